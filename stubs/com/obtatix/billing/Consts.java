// Stand-in for the constants of the store's in-app billing client, which is not part of these
// sources: only the states and codes that Billing and BillingService use.
package com.obtatix.billing;

public class Consts {
	public enum PurchaseState {
		PURCHASED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}

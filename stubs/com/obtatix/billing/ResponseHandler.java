// Stand-in for the store's in-app billing client, which is not part of these sources: it keeps
// the observer that BillingService answers.
package com.obtatix.billing;

public class ResponseHandler {
	static volatile PurchaseObserver observer;

	public static void register(PurchaseObserver o) {
		observer = o;
	}

	public static void unregister(PurchaseObserver o) {
		if (observer == o)
			observer = null;
	}
}

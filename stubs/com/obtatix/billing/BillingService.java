// Stand-in for the store's in-app billing service client, which is not part of these sources and
// cannot be reached here. It answers unpaid: a purchase request is never completed and a restore
// finds no purchase. The answers reach the registered observer through its Handler.
package com.obtatix.billing;

import android.content.Context;

public class BillingService {
	private Context context;

	public static class RequestPurchase {
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported(final String type) {
		final PurchaseObserver o = ResponseHandler.observer;
		if (o != null)
			o.handler.post(new Runnable() {
				public void run() {
					o.onBillingSupported(true, type);
				}
			});
		return true;
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		final PurchaseObserver o = ResponseHandler.observer;
		if (o != null)
			o.handler.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(new RequestPurchase(), Consts.ResponseCode.RESULT_USER_CANCELED);
				}
			});
		return true;
	}

	public boolean restoreTransactions() {
		final PurchaseObserver o = ResponseHandler.observer;
		if (o != null)
			o.handler.post(new Runnable() {
				public void run() {
					o.onRestoreTransactionsResponse(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
				}
			});
		return true;
	}

	public void unbind() {
		context = null;
	}
}

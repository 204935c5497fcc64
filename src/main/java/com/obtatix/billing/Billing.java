/*
 * Wraps an in-app billing service for the TopMenu activity. The constructor hands the activity to
 * a new BillingService, asks whether "subs" billing is supported and registers a purchase observer
 * with ResponseHandler. subscribe and restore forward to the service and return its result.
 * onStart and onStop register and unregister the observer, and onDestroy unbinds the service. Of
 * the observer's callbacks, only purchase-state changes do anything, passing a purchased flag to
 * the activity.
 */
package com.obtatix.billing;

import android.os.Handler;

import com.obtatix.mgp.TopMenu;

public class Billing {
	private TopMenu activity;
	private MyPurchaseObserver observer;
	
	private BillingService billingService;
	
	public Billing(TopMenu activity){
		this.activity=activity;
		// Create the PurchaseObserver and billing Service
		observer = new MyPurchaseObserver(new Handler());
		billingService = new BillingService();
		billingService.setContext(activity);

		// Check if billing is supported.
		billingService.checkBillingSupported("subs"); 
		
		// The observer is registered here as well as in onStart, while onStop unregisters it.
		ResponseHandler.register(observer);
	}
	
	public boolean subscribe(){
		// Asks for the monthly subscription item as type "subs" with an empty developer payload.
		return billingService.requestPurchase("subscription_monthly", "subs","");
	}
	
	public boolean restore(){
		return billingService.restoreTransactions();
	}
	
	public void onDestroy(){
		billingService.unbind();
	}

	public void onStart(){
		ResponseHandler.register(observer);
	}
	
	public void onStop(){
		ResponseHandler.unregister(observer);
	}


    private class MyPurchaseObserver extends PurchaseObserver {
		public MyPurchaseObserver(Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported,String type) {
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,int quantity, long purchaseTime, String developerPayload) {
   			// Any state other than PURCHASED reaches the activity as false.
   			activity.stateChanged(purchaseState==Consts.PurchaseState.PURCHASED);
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,Consts.ResponseCode responseCode) {
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,Consts.ResponseCode responseCode) {
        }
    }
}

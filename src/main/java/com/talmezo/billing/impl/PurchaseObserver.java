/*
 * Moves every billing callback onto the UI thread. Each method captures its arguments and hands
 * runOnUiThread a Runnable that calls the same method on mRealObserver. The field is read when the
 * Runnable runs, not when the callback arrives, so whichever observer is set at that moment
 * receives the event.
 */
package com.talmezo.billing.impl;

import android.app.Activity;

import com.talmezo.billing.Consts.PurchaseState;
import com.talmezo.billing.Consts.ResponseCode;
import com.talmezo.billing.IPurchaseObserver;
import com.talmezo.billing.impl.wrappers.RequestPurchase;
import com.talmezo.billing.impl.wrappers.RestoreTransactions;

/**
 * Hands each answer from ResponseHandler to mRealObserver on the activity's UI thread.
 */
public class PurchaseObserver implements IPurchaseObserver {
	private final Activity mActivity;
	/**
	 * Public and set by other code. Every Runnable calls it without a null check, so it has to be
	 * assigned before the first posted callback runs.
	 */
	public IPurchaseObserver mRealObserver = null;

	public PurchaseObserver(Activity activity) {
		mActivity = activity;
	}

	public void onRemoteException() {
		// runOnUiThread runs the Runnable at once when called on the UI thread and otherwise posts
		// it to that thread's queue.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mRealObserver.onRemoteException();
			}
		});
	}

	public void onBillingSupported(final boolean supported, final String type) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mRealObserver.onBillingSupported(supported, type);
			}
		});
	}

	public void onPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload, final String notificationId) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mRealObserver.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload,
						notificationId);
			}
		});
	}

	public void onRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mRealObserver.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	public void onRestoreTransactionsResponse(final RestoreTransactions request, final ResponseCode responseCode) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mRealObserver.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}

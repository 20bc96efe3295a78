/*
 * Callbacks for the billing service's results. ResponseHandler hands each event to the one
 * registered implementation, and both KaniBillingAdapter and PurchaseObserver implement it, so an
 * event can pass through a chain of observers.
 */
package com.talmezo.billing;

import com.talmezo.billing.Consts.PurchaseState;
import com.talmezo.billing.Consts.ResponseCode;
import com.talmezo.billing.impl.wrappers.RequestPurchase;
import com.talmezo.billing.impl.wrappers.RestoreTransactions;

/**
 * Gets the billing service's answers.
 */
public interface IPurchaseObserver {
	void onRemoteException();

	void onBillingSupported(boolean supported, String type);

	void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
			String developerPayload, String notificationId);

	void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}

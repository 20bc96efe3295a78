/*
 * Static hub between the billing service and the game. KaniBillingAdapter records each purchase or
 * restore request the service took under its request id. The listener built in Helpers reports
 * response codes and purchase changes, and everything is forwarded to the single registered
 * observer. Every method is synchronized on the class, so registration, the request map and
 * forwarding do not interleave across threads.
 */
package com.talmezo.billing.impl;

import com.talmezo.billing.Consts.PurchaseState;
import com.talmezo.billing.Consts.ResponseCode;
import com.talmezo.billing.IPurchaseObserver;
import com.talmezo.billing.impl.wrappers.RequestPurchase;
import com.talmezo.billing.impl.wrappers.RestoreTransactions;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the billing service's answers to the registered observer; with none registered they are
 * dropped.
 */
public class ResponseHandler {
	private static IPurchaseObserver sObserver = null;
	private static final Map<Long, Object> sRequests = new HashMap<Long, Object>();

	public static synchronized void register(IPurchaseObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(IPurchaseObserver observer) {
		// Clears the observer only when this same instance is still registered, so unregistering
		// one that was already replaced keeps the newer observer.
		if (sObserver == observer)
			sObserver = null;
	}

	/** Keeps a request that the service took, until its response code comes. */
	public static synchronized void requestSent(long requestId, Object request) {
		sRequests.put(requestId, request);
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported, String type) {
		if (sObserver != null)
			sObserver.onBillingSupported(supported, type);
	}

	public static synchronized void remoteException() {
		if (sObserver != null)
			sObserver.onRemoteException();
	}

	public static synchronized void responseCodeReceived(long requestId, ResponseCode responseCode) {
		// The entry is removed even when no observer is registered, so it does not stay in the
		// map. An unknown id gives null, which matches neither wrapper type and produces no
		// callback.
		Object request = sRequests.remove(requestId);
		if (sObserver == null)
			return;
		if (request instanceof RequestPurchase)
			sObserver.onRequestPurchaseResponse((RequestPurchase) request, responseCode);
		else if (request instanceof RestoreTransactions)
			sObserver.onRestoreTransactionsResponse((RestoreTransactions) request, responseCode);
	}

	public static synchronized void purchaseStateChanged(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload, String notificationId) {
		if (sObserver != null)
			sObserver.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload, notificationId);
	}
}

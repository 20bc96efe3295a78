/*
 * Builds version-2 request bundles and sends each one synchronously through
 * MarketBillingService.sendBillingRequest. For purchase and restore requests, it records a wrapper
 * in ResponseHandler under the request id the service returned, so the later asynchronous response
 * code can be matched to that request. It also implements IPurchaseObserver by forwarding each
 * callback to an optional listener, which lets it sit between ResponseHandler and the game. With a
 * null service no request is sent, though checkBillingSupported still reports false.
 */
package com.talmezo.billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.MarketBillingService;
import com.talmezo.billing.Consts.PurchaseState;
import com.talmezo.billing.Consts.ResponseCode;
import com.talmezo.billing.impl.ResponseHandler;
import com.talmezo.billing.impl.wrappers.RequestPurchase;
import com.talmezo.billing.impl.wrappers.RestoreTransactions;

/**
 * Sends the game's requests to the billing service and hands each answer on to its listener.
 * Every request answers true when the service took it; with no service, every one answers false.
 */
public class KaniBillingAdapter implements IPurchaseObserver {
	private final MarketBillingService mService;
	private final IPurchaseObserver mListener;

	public KaniBillingAdapter(MarketBillingService service, IPurchaseObserver listener) {
		mService = service;
		mListener = listener;
	}

	public boolean isBillingEnabled() {
		// Checks the "inapp" item type, so each call also triggers an onBillingSupported report.
		return checkBillingSupported("inapp");
	}

	/** Asks the service now, and reports the answer as onBillingSupported too. */
	public boolean checkBillingSupported(String type) {
		Bundle request = makeRequest("CHECK_BILLING_SUPPORTED");
		request.putString(Consts.ITEM_TYPE, type);
		// No wrapper is passed, so nothing is kept in ResponseHandler; the answer is known at once
		// from the response code.
		boolean supported = send(request, null);
		// Reported even when send failed, so the observer hears false for a missing service or a
		// RemoteException; in the RemoteException case onRemoteException comes first.
		ResponseHandler.checkBillingSupportedResponse(supported, type);
		return supported;
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		Bundle request = makeRequest("REQUEST_PURCHASE");
		request.putString(Consts.ITEM_ID, productId);
		request.putString(Consts.ITEM_TYPE, type);
		request.putString(Consts.DEVELOPER_PAYLOAD, developerPayload);
		// The wrapper carries productId back in onRequestPurchaseResponse once the asynchronous
		// response code arrives. The purchase itself is reported separately, through
		// onPurchaseStateChange.
		return send(request, new RequestPurchase(productId));
	}

	public boolean restoreTransactions() {
		return send(makeRequest("RESTORE_TRANSACTIONS"), new RestoreTransactions());
	}

	public boolean confirmPurchaseOk(String notificationId) {
		Bundle request = makeRequest("CONFIRM_NOTIFICATIONS");
		// One notification id per call. The billing service answers RESULT_DEVELOPER_ERROR for an
		// id that is not pending, for example one confirmed twice, and this method then returns
		// false.
		request.putStringArray(Consts.NOTIFY_IDS, new String[] { notificationId });
		return send(request, null);
	}

	public void unbind() {
		if (mService != null)
			mService.unbind();
	}

	private Bundle makeRequest(String method) {
		Bundle request = new Bundle();
		request.putString(Consts.BILLING_REQUEST, method);
		request.putInt(Consts.BILLING_API_VERSION, Consts.API_VERSION);
		return request;
	}

	/** True when the service took the request; its later answer then comes back with sent. */
	private boolean send(Bundle request, Object sent) {
		// No service: nothing is sent and nothing is recorded.
		if (mService == null)
			return false;
		try {
			Bundle response = mService.sendBillingRequest(request);
			// Any code other than RESULT_OK counts as refused, including an undefined number that
			// valueOf maps to RESULT_ERROR. In that case the wrapper is not recorded.
			if (ResponseCode.valueOf(response.getInt(Consts.RESPONSE_CODE)) != ResponseCode.RESULT_OK)
				return false;
			if (sent != null)
				ResponseHandler.requestSent(response.getLong(Consts.REQUEST_ID), sent);
			return true;
		} catch (RemoteException e) {
			ResponseHandler.remoteException();
			return false;
		}
	}

	/**
	 * This and the following callbacks pass their arguments on unchanged and are dropped when no
	 * listener was given.
	 */
	public void onRemoteException() {
		if (mListener != null)
			mListener.onRemoteException();
	}

	public void onBillingSupported(boolean supported, String type) {
		if (mListener != null)
			mListener.onBillingSupported(supported, type);
	}

	public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
			String developerPayload, String notificationId) {
		if (mListener != null)
			mListener.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload, notificationId);
	}

	public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
		if (mListener != null)
			mListener.onRequestPurchaseResponse(request, responseCode);
	}

	public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
		if (mListener != null)
			mListener.onRestoreTransactionsResponse(request, responseCode);
	}
}

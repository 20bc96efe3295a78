package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing service; Google Play is not rebuilt here. It answers
 * the version 2 requests CHECK_BILLING_SUPPORTED ("inapp" is supported), REQUEST_PURCHASE,
 * RESTORE_TRANSACTIONS and CONFIRM_NOTIFICATIONS for one account kept in memory. It answers
 * unpaid: a purchase ends with RESULT_USER_CANCELED unless a test's own call to markPaid has paid
 * for that product. The answer to a request comes now; the outcome of a purchase or a restore
 * comes later to the listener, on the main thread.
 */
public class MarketBillingService {
	public interface Listener {
		void onResponseCode(long requestId, int responseCode);

		void onPurchaseStateChanged(String notificationId, String productId, int purchaseState, long purchaseTime,
				String developerPayload);
	}

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int PURCHASED = 0;

	/** Products paid for and not bought yet, products bought, notification ids not confirmed yet. */
	private static final Set<String> sPaid = new HashSet<String>();
	private static final List<Order> sBought = new ArrayList<Order>();
	private static final Set<String> sPending = new HashSet<String>();
	private static long sNextId = 1;

	private static class Order {
		String notificationId, productId, developerPayload;
		long purchaseTime;
	}

	private final Handler mHandler;
	private final Listener mListener;
	private boolean mBound = true;

	private MarketBillingService(Context context, Listener listener) {
		mHandler = new Handler(context.getMainLooper());
		mListener = listener;
	}

	public static MarketBillingService bind(Context context, Listener listener) {
		return new MarketBillingService(context, listener);
	}

	public void unbind() {
		mBound = false;
	}

	/** For tests only: pays for the next purchase of productId. */
	public static synchronized void markPaid(String productId) {
		sPaid.add(productId);
	}

	public Bundle sendBillingRequest(Bundle request) throws RemoteException {
		if (!mBound)
			throw new DeadObjectException();
		synchronized (MarketBillingService.class) {
			String method = request.getString("BILLING_REQUEST");
			long requestId = sNextId++;
			int code = RESULT_OK;
			if ("CHECK_BILLING_SUPPORTED".equals(method)) {
				if (!"inapp".equals(request.getString("ITEM_TYPE")))
					code = RESULT_BILLING_UNAVAILABLE;
			} else if ("REQUEST_PURCHASE".equals(method)) {
				purchase(requestId, request.getString("ITEM_ID"), request.getString("DEVELOPER_PAYLOAD"));
			} else if ("RESTORE_TRANSACTIONS".equals(method)) {
				respond(requestId, RESULT_OK);
				for (Order order : sBought)
					notifyPurchase(order);
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				List<String> ids = Arrays.asList(request.getStringArray("NOTIFY_IDS"));
				if (sPending.containsAll(ids))
					sPending.removeAll(ids);
				else
					code = RESULT_DEVELOPER_ERROR;
			} else {
				code = RESULT_DEVELOPER_ERROR;
			}
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", code);
			response.putLong("REQUEST_ID", requestId);
			return response;
		}
	}

	private void purchase(long requestId, String productId, String developerPayload) {
		if (productId == null || productId.length() == 0) {
			respond(requestId, RESULT_DEVELOPER_ERROR);
		} else if (!sPaid.remove(productId)) {
			respond(requestId, RESULT_USER_CANCELED);
		} else {
			Order order = new Order();
			order.notificationId = "notification" + sNextId++;
			order.productId = productId;
			order.developerPayload = developerPayload;
			order.purchaseTime = System.currentTimeMillis();
			sBought.add(order);
			sPending.add(order.notificationId);
			respond(requestId, RESULT_OK);
			notifyPurchase(order);
		}
	}

	private void respond(final long requestId, final int responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onResponseCode(requestId, responseCode);
			}
		});
	}

	private void notifyPurchase(final Order order) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onPurchaseStateChanged(order.notificationId, order.productId, PURCHASED, order.purchaseTime,
						order.developerPayload);
			}
		});
	}
}

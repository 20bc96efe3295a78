/*
 * Binds the billing service and adapts its raw listener calls into ResponseHandler calls, turning
 * the integer codes into the Consts enums.
 */
package com.talmezo.billing.impl;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;
import com.talmezo.billing.Consts.PurchaseState;
import com.talmezo.billing.Consts.ResponseCode;

public class Helpers {
	/** Connects to the billing service; its later answers go to ResponseHandler. */
	public static MarketBillingService InitBillingService(Context context) {
		return MarketBillingService.bind(context, new MarketBillingService.Listener() {
			public void onResponseCode(long requestId, int responseCode) {
				// A number outside 0 to 6 becomes RESULT_ERROR through ResponseCode.valueOf.
				ResponseHandler.responseCodeReceived(requestId, ResponseCode.valueOf(responseCode));
			}

			public void onPurchaseStateChanged(String notificationId, String productId, int purchaseState,
					long purchaseTime, String developerPayload) {
				// The state number indexes PurchaseState by ordinal, where 0 is PURCHASED. The
				// quantity is passed as 1.
				ResponseHandler.purchaseStateChanged(PurchaseState.values()[purchaseState], productId, 1,
						purchaseTime, developerPayload, notificationId);
			}
		});
	}
}

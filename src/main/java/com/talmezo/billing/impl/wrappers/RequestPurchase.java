package com.talmezo.billing.impl.wrappers;

/**
 * A purchase request, handed back with the service's response code.
 */
public class RequestPurchase {
	public final String mProductId;

	public RequestPurchase(String productId) {
		mProductId = productId;
	}
}

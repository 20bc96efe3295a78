package com.talmezo.billing;

/**
 * Names and codes of Google Play's in-app billing, version 2.
 */
public class Consts {
	/** The native side receives the ordinal, so the order stays as it is. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	/** Numbered 0 to 6, as the billing service answers. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** The code the service numbered index; a number it does not define is RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

	public static final int API_VERSION = 2;

	// Keys of the request and response bundles
	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public static final String BILLING_API_VERSION = "API_VERSION";
	public static final String ITEM_TYPE = "ITEM_TYPE";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String NOTIFY_IDS = "NOTIFY_IDS";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String REQUEST_ID = "REQUEST_ID";
}

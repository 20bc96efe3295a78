package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for Tapjoy's SDK; Tapjoy's service is not rebuilt here. It keeps the connection that
 * the game asks for.
 */
public class TapjoyConnect {
	private static TapjoyConnect sConnection = null;
	private final Context mContext;

	private TapjoyConnect(Context context) {
		mContext = context;
	}

	public static TapjoyConnect connect(Context context, String appId, String secretKey) {
		sConnection = new TapjoyConnect(context);
		return sConnection;
	}

	public static TapjoyConnect getConnection() {
		return sConnection;
	}

	public Context getContext() {
		return mContext;
	}
}

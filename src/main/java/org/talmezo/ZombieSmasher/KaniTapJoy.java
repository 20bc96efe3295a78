/*
 * Opens the Tapjoy connection for the activity as soon as an instance is constructed.
 */
package org.talmezo.ZombieSmasher;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;

/**
 * Connects the game to Tapjoy.
 */
public class KaniTapJoy {
	private final String mAppId = "YOUR_TAPJOY_APP_ID";
	private final String mSecretKey = "YOUR_TAPJOY_SECRET_KEY";
	private TapjoyConnect mConnection = null;

	public KaniTapJoy(Activity act) {
		mConnection = TapjoyConnect.connect(act, mAppId, mSecretKey);
	}
}

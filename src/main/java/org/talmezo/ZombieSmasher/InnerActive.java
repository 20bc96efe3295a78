/*
 * The constructor creates a banner view and adds it to the given RelativeLayout, full width and
 * aligned to the bottom. Because it is added last, it becomes the layout's last child.
 */
package org.talmezo.ZombieSmasher;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.inneractive.api.ads.InneractiveAd;

/**
 * Puts an Inneractive banner at the bottom of the game screen's layout.
 */
public class InnerActive {
	private final String mAppId = "YOUR_INNERACTIVE_APP_ID";

	public InnerActive(Context context, Activity activity, RelativeLayout layout) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(new InneractiveAd(context, mAppId), params);
	}
}

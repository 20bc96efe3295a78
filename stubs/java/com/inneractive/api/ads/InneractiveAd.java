package com.inneractive.api.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Inneractive ad SDK's banner; the ad service is not rebuilt here. The banner is
 * a placeholder: a solid bar with the word "Ad".
 */
public class InneractiveAd extends TextView {
	public InneractiveAd(Context context, String appId) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(90, 90, 90));
	}
}

/*
 * Checks the game screen's views, the pausing of its GL view, and the static property calls for
 * language, version, model and device id.
 */
package org.talmezo.ZombieSmasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GameScreenTest extends GameTestBase {
	@Test
	public void theGameScreenStartsWithItsBannerAndTapjoy() {
		Cocos2dxGLSurfaceView glView = (Cocos2dxGLSurfaceView) mGame.findViewById(R.id.game_gl_surfaceview);
		assertSame(mGame.findViewById(R.id.textField), glView.getTextField());
		RelativeLayout adLayout = (RelativeLayout) mGame.findViewById(R.id.ADLayout);
		// The banner is expected as the ad layout's last child, a TextView reading "Ad" in these
		// tests.
		assertEquals("Ad", ((TextView) adLayout.getChildAt(adLayout.getChildCount() - 1)).getText().toString());
		assertSame(mGame, TapjoyConnect.getConnection().getContext());

		mController.pause();
		assertTrue(glView.isPaused());
		mController.resume();
		assertFalse(glView.isPaused());
	}

	@Test
	public void theLanguagePropertyChangesLaterToasts() {
		// "FI" selects Finnish despite its case. The null value and null key that follow must
		// leave that choice unchanged.
		ZombieSmasher.setProperty("language", "FI");
		ZombieSmasher.setProperty("language", null);
		ZombieSmasher.setProperty(null, "en");
		ZombieBillingListener.confirmPurchaseOk("unknown");
		idle();
		assertEquals("Yhteys Google Playhin epäonnistui.", ShadowToast.getTextOfLatestToast());

		// The key matches ignoring case, and the unknown code "xx" returns the texts to English.
		ZombieSmasher.setProperty("LANGUAGE", "xx");
		ZombieBillingListener.confirmPurchaseOk("unknown");
		idle();
		assertEquals("Failed to connect to Google Play.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void propertiesGiveTheVersionAndTheModel() {
		assertEquals("1.0", ZombieSmasher.getProperty("version"));
		assertEquals(Build.MODEL, ZombieSmasher.getProperty("Model"));
		// Keys with no value, including language and null, give "-1"; "Model" matched ignoring
		// case above.
		assertEquals("-1", ZombieSmasher.getProperty("language"));
		assertEquals("-1", ZombieSmasher.getProperty(null));
	}

	@Test
	public void theDeviceIdIsTheAndroidId() {
		assertEquals(DEVICE_ID, mGame.getDeviceID());
	}
}

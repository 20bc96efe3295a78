package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's activity; the engine is not rebuilt here. It keeps the
 * package name that the game gives it.
 */
public class Cocos2dxActivity extends Activity {
	private static String sPackageName;

	protected void setPackageName(String packageName) {
		sPackageName = packageName;
	}
}

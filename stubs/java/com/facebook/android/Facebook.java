package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's session and dialogs; Facebook's sign-in service is not rebuilt
 * here. The account that signs in is the one named by the system properties facebook.user.id and
 * facebook.user.name; with none set, a sign-in is cancelled.
 */
public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** How long a session lasts from its start or its last extension. */
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;
	private static long sNextRequestId = 1;

	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (System.getProperty("facebook.user.id") == null) {
			listener.onCancel();
			return;
		}
		mAccessToken = UUID.randomUUID().toString().replace("-", "");
		mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize starts no sign-in activity, so there is nothing to finish here
	}

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** Pushes a valid session's expiry forward. */
	public void extendAccessTokenIfNeeded(Context context, DialogListener listener) {
		if (!isSessionValid())
			return;
		mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		if (listener != null)
			listener.onComplete(new Bundle());
	}

	/** The JSON answer of the Graph API path: "me" is the signed-in account. */
	public String request(String graphPath, Bundle parameters) {
		String id = System.getProperty("facebook.user.id");
		if (!isSessionValid() || id == null)
			return error("OAuthException", "An active access token must be used to query information about the current user.");
		if (!"me".equals(graphPath))
			return error("GraphMethodException", "Unsupported get request.");
		return "{\"id\":" + JSONObject.quote(id) + ",\"name\":"
				+ JSONObject.quote(System.getProperty("facebook.user.name", "")) + "}";
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onError(new DialogError("The " + action + " dialog needs a signed-in user."));
			return;
		}
		Bundle values = new Bundle();
		values.putString("request", String.valueOf(sNextRequestId++));
		listener.onComplete(values);
	}

	private static String error(String type, String message) {
		return "{\"error\":{\"type\":" + JSONObject.quote(type) + ",\"message\":" + JSONObject.quote(message) + "}}";
	}
}

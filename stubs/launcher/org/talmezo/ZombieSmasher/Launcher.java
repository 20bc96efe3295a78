package org.talmezo.ZombieSmasher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the part of the game's native code, which is not rebuilt here: starts the game under
 * Robolectric and calls the static methods named in the system property "calls", separated by
 * ";", each as "Class.method arg..." with a class of the game's package, as the native code does
 * through JNI. After each call it lets queued messages and the threads that the code started
 * finish, then prints the return value, the toasts, the started intents and a showing dialog's
 * message. With no calls it prints the game screen's views.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private ZombieSmasher mGame;
	private int mToasts = 0;

	@Test
	public void start() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5fe2a9c01b7d4e36");
		mGame = Robolectric.buildActivity(ZombieSmasher.class).setup().get();
		String calls = System.getProperty("calls", "").trim();
		if (calls.isEmpty())
			printViews(mGame.getWindow().getDecorView(), "");
		for (String call : calls.split(";")) {
			if (!call.trim().isEmpty())
				call(call.trim().split("\\s+"));
		}
	}

	private void call(String[] words) throws Exception {
		int dot = words[0].lastIndexOf('.');
		Class<?> type = Class.forName(getClass().getPackage().getName() + "." + words[0].substring(0, dot));
		for (Method method : type.getMethods()) {
			if (method.getName().equals(words[0].substring(dot + 1)) && method.getParameterCount() == words.length - 1) {
				Object[] args = new Object[words.length - 1];
				for (int i = 0; i < args.length; i++) {
					Class<?> parameter = method.getParameterTypes()[i];
					args[i] = parameter == int.class ? Integer.valueOf(words[i + 1])
							: parameter == long.class ? (Object) Long.valueOf(words[i + 1]) : words[i + 1];
				}
				System.out.println("> " + String.join(" ", words));
				Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
				Object result = method.invoke(null, args);
				settle(before);
				report(result);
				return;
			}
		}
		throw new NoSuchMethodException(String.join(" ", words));
	}

	/** Idles the main looper until the threads started since before are idle or ended; 10 s at most. */
	private static void settle(Set<Thread> before) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		boolean busy = true;
		while (busy && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (!before.contains(thread) && thread.getState() != Thread.State.WAITING
						&& thread.getState() != Thread.State.TIMED_WAITING && thread.getState() != Thread.State.TERMINATED)
					busy = true;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void report(Object result) {
		System.out.println("returned: " + result);
		if (ShadowToast.shownToastCount() > mToasts)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast()
					+ (ShadowToast.shownToastCount() > mToasts + 1 ? " (the last of " + (ShadowToast.shownToastCount() - mToasts) + ")" : ""));
		mToasts = ShadowToast.shownToastCount();
		for (Intent intent = shadowOf(mGame).getNextStartedActivity(); intent != null; intent = shadowOf(mGame).getNextStartedActivity()) {
			System.out.println("intent: " + intent + extras(intent));
			if (intent.hasExtra(Intent.EXTRA_INTENT))
				System.out.println("  with: " + intent.getParcelableExtra(Intent.EXTRA_INTENT) + extras(intent.getParcelableExtra(Intent.EXTRA_INTENT)));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing())
			System.out.println("dialog: " + ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage());
	}

	private static String extras(Intent intent) {
		StringBuilder text = new StringBuilder();
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new HashSet<String>() : extras.keySet())
			if (!key.equals(Intent.EXTRA_INTENT))
				text.append(' ').append(key).append('=').append(Arrays.deepToString(new Object[] { extras.get(key) }));
		return text.toString();
	}

	private static void printViews(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		System.out.println(indent + view.getClass().getName() + id);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}

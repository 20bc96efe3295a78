/*
 * Checks KaniFacebook3's sign-in, sign-out, user id, invitations, links and score loading through
 * its static calls. The outcomes are read from toasts, dialogs, saved preferences, started intents
 * and the text the game prints. The signed-in account comes from the facebook.user.id and
 * facebook.user.name properties that GameTestBase sets.
 */
package org.talmezo.ZombieSmasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends GameTestBase {
	@Test
	public void signInSavesTheSessionForTheNextStart() throws Exception {
		signIn();
		assertEquals("Logged in to Facebook.", ShadowToast.getTextOfLatestToast());
		assertTrue(KaniFacebook3.currentlyLogged());
		SharedPreferences prefs = mGame.getPreferences(Context.MODE_PRIVATE);
		// The session's token is expected in the activity's private preferences, where the next
		// activity started below must find it.
		assertEquals(((Facebook) getStatic(KaniFacebook3.class, "mFacebook")).getAccessToken(), prefs.getString("access_token", null));

		// Clearing mUserId makes the new activity start like a new process, so the second signIn
		// waits for the id to be fetched again.
		setStatic(KaniFacebook3.class, "mUserId", null);
		Robolectric.buildActivity(ZombieSmasher.class).setup();
		assertTrue(KaniFacebook3.currentlyLogged());
		signIn(); // waits for the user id again
	}

	@Test
	public void withNoAccountNobodySignsIn() {
		// Without the account property the authorisation finds no user, and idle runs the queued
		// work before the checks.
		System.clearProperty("facebook.user.id");
		KaniFacebook3.authorize();
		idle();
		assertFalse(KaniFacebook3.currentlyLogged());
		assertFalse(output().contains("actionComplete(0)"));
	}

	@Test
	public void signOutClearsTheSession() throws Exception {
		signIn();
		KaniFacebook3.logout();
		waitFor("actionComplete(1)");
		idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("Logging out...", shadowOf((ProgressDialog) loading).getMessage());
		// The logging-out progress dialog was shown and must already be dismissed.
		assertFalse(loading.isShowing());
		assertEquals("Logged out of Facebook.", ShadowToast.getTextOfLatestToast());
		assertNull(mGame.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));
		assertFalse(KaniFacebook3.currentlyLogged());
	}

	@Test
	public void theUserIdIsTheFacebookIdOrTheDeviceId() throws Exception {
		// While signed out, the id falls back to the ANDROID_ID that GameTestBase sets.
		assertEquals(DEVICE_ID, KaniFacebook3.getUserID());
		signIn();
		assertEquals(USER_ID, KaniFacebook3.getUserID());

		// a saved session whose user cannot be fetched
		mGame.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "saved")
				.putLong("access_expires", System.currentTimeMillis() + 100000).commit();
		System.clearProperty("facebook.user.id");
		setStatic(KaniFacebook3.class, "mUserId", null);
		Robolectric.buildActivity(ZombieSmasher.class).setup();
		// A saved, unexpired token whose user cannot be fetched is expected to give "-2".
		assertEquals("-2", KaniFacebook3.getUserID());

		setStatic(KaniFacebook3.class, "mHandler", null);
		// With no handler at all, the id is "-1".
		assertEquals("-1", KaniFacebook3.getUserID());
	}

	@Test
	public void invitedFriendsReachTheGame() throws Exception {
		signIn();
		KaniFacebook3.inviteFriends();
		waitFor("actionComplete(10)");
	}

	@Test
	public void linksOpenTheirAddresses() {
		KaniFacebook3.likeUs();
		assertEquals("http://www.facebook.com/GamePublisher", startedActivity().getDataString());
		KaniFacebook3.openLicenseUrl();
		assertEquals("http://www.game-publisher.example/rope/license", startedActivity().getDataString());
		KaniFacebook3.openSupportMail();
		// The mail intent is read from the EXTRA_INTENT extra of the intent that was started.
		Intent mail = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@game-studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		KaniFacebook3.openRateUrl();
		Intent rate = startedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=org.talmezo.ZombieSmasher", rate.getDataString());
	}

	private Intent startedActivity() {
		// Idling first lets posted work start the activity; the intent is then taken from the
		// shadow's queue of started intents.
		idle();
		return shadowOf(mGame).getNextStartedActivity();
	}

	@Test
	public void cancellingTheLoadingDialogStopsScoreReports() throws Exception {
		signIn();
		KaniFacebook3.publishUserScore(10, "-1");
		waitFor("actionCompleteWithUserdata(40, 10)");
		// The dialog is hidden and cancelled while the fetch is still held. After release, the
		// test expects no score data to reach the game.
		synchronized (sServer) { // holds the fetch at the server
			KaniFacebook3.requestScoresForGlobalBest();
			idle();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			KaniFacebook3.forceKillLoading();
			idle();
			assertFalse(loading.isShowing());
			loading.cancel();
			idle();
		}
		waitFor("forceHideScoreTable()");
		waitFor("result i : ");
		// The sleep and idle give a late answer time to arrive before checking that no
		// scoreDataAcquired was printed.
		Thread.sleep(300);
		idle();
		assertFalse(output().contains("scoreDataAcquired"));
	}

	@Test
	public void resumingExtendsTheSessionAndResultsReachFacebook() throws Exception {
		signIn();
		Facebook facebook = (Facebook) getStatic(KaniFacebook3.class, "mFacebook");
		long soon = System.currentTimeMillis() + 1000;
		// Expiry is set one second ahead, and resuming is expected to push it more than 100 s
		// further.
		facebook.setAccessExpires(soon);
		mController.pause().resume();
		assertTrue(facebook.getAccessExpires() > soon + 100000);

		// The activity result is passed straight to the game, which must leave the user logged in.
		mGame.onActivityResult(32665, Activity.RESULT_OK, new Intent());
		assertTrue(KaniFacebook3.currentlyLogged());
	}
}

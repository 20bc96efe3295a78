/*
 * Checks achievements, score publishing and the three score lists against ScoreServer while signed
 * in as USER_ID. Other players' scores are added by direct requests that pass through the same
 * proxy.
 */
package org.talmezo.ZombieSmasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;

public class ScoresTest extends GameTestBase {
	/** Publishes a guest's score to the server as another device's game would. */
	private static void publishGuest(String id, int score) throws Exception {
		// The request follows the JVM proxy and trust settings from GameTestBase, so it reaches
		// the test server rather than the named host.
		InputStream answer = new URL("https://game-studio.example/score/zs2/publish_score3.php?score=" + score
				+ "&faboid=" + id + "&faboname=" + id).openStream();
		answer.close();
	}

	@Test
	public void anAchievementIsRecordedByTheServer() throws Exception {
		signIn();
		KaniFacebook3.publishUserAchievement(7);
		waitFor("actionCompleteWithUserdata(30, 7)");
		assertTrue(sServer.hasAchievement(USER_ID, "7"));
		assertEquals("Success!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScoreIsPublishedWithTheGamesChecksum() throws Exception {
		signIn();
		KaniFacebook3.publishUserScore(20, "-2");
		waitFor("actionCompleteWithUserdata(40, 20)");
		// The game is expected to ask its native side for a checksum of user 1001 and score 20.
		assertTrue(output().contains("calculateCheckSum(1001, 20, 1)"));
		assertEquals("Score uploaded.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScoreFailsWhenSignedOut() throws Exception {
		KaniFacebook3.publishUserScore(20, "abc");
		waitFor("actionComplete(39)");
		idle();
		assertEquals("Score upload failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theThreeListsReachTheGameWithPictures() throws Exception {
		signIn();
		KaniFacebook3.publishUserScore(300, "-1");
		waitFor("actionCompleteWithUserdata(40, 300)");
		publishGuest("guestA", 400);
		publishGuest("guestB", 200);

		KaniFacebook3.requestScoresForGlobalBest();
		// Entries read name_id_score_rank_, ranked 400, 300, 200. The trailing number is 1 here, 2
		// for own standing and 0 for friends.
		waitFor("scoreDataAcquired(guestA_guestA_400_1_;Test Player_1001_300_2_;guestB_guestB_200_3_;, 1)");
		waitFor("profilePictureAcquired(guestB, ");
		// The back-reference requires the same byte count twice, and the picture for guestA must
		// come with list 1.
		assertTrue(output().matches("(?s).*profilePictureAcquired\\(guestA, (\\d+) bytes, \\1, 1\\).*"));

		KaniFacebook3.requestScoresForGlobalOwnStanding(300, "-1");
		waitFor("Test Player_1001_300_2_;guestB_guestB_200_3_;, 2)");
		KaniFacebook3.requestScoresForFriends();
		waitFor("guestB_guestB_200_3_;, 0)");
		waitFor("profilePictureAcquired(guestB, ");
	}

	@Test
	public void anEmptyListIsAFailedFetch() throws Exception {
		signIn();
		ScoreServer empty = new ScoreServer(0);
		// Only HTTPS moves to the new server, which holds no scores, so the friends request is
		// expected to fail.
		System.setProperty("https.proxyPort", String.valueOf(empty.getPort()));
		KaniFacebook3.requestScoresForFriends();
		waitFor("actionComplete(49)");
		empty.stop();
	}
}

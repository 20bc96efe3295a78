/*
 * Base for the game's Robolectric tests. Before each test it routes HTTP and HTTPS through the
 * shared ScoreServer as a proxy and trusts its keystore. It also sets the Facebook account
 * properties, resets the language and user id, fixes ANDROID_ID, captures System.out and starts a
 * ZombieSmasher activity. Tests then drive the game and poll the captured output with waitFor,
 * which idles the main looper so posted work runs.
 */
package org.talmezo.ZombieSmasher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.talmezo.common.L;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import scoreserver.ScoreServer;

/**
 * Starts the game as a device would, signed out, with the score server stand-in reached through
 * the JVM's proxy settings; what the native side receives is read from System.out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected static final String DEVICE_ID = "device-1";
	protected static final String USER_ID = "1001";
	/**
	 * Static, so it is shared by every test class. It is created once, on port 0, for the whole
	 * JVM.
	 */
	protected static ScoreServer sServer;

	protected ActivityController<ZombieSmasher> mController;
	protected ZombieSmasher mGame;
	private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
	private PrintStream mStdout;

	@Before
	public void startGame() throws Exception {
		if (sServer == null)
			sServer = new ScoreServer(0);
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(sServer.getPort()));
		}
		System.setProperty("javax.net.ssl.trustStore", ScoreServer.KEYSTORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", ScoreServer.PASSWORD);
		System.setProperty("facebook.user.id", USER_ID);
		System.setProperty("facebook.user.name", "Test Player");
		L.setLanguage("en");
		setStatic(KaniFacebook3.class, "mUserId", null); // a new process starts with none
		// Set before the activity starts, so the game reads this value as its device id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		mStdout = System.out;
		// Autoflush makes each println visible in mOutput at once; restoreOutput puts the real
		// stream back after the test.
		System.setOut(new PrintStream(mOutput, true));
		mController = Robolectric.buildActivity(ZombieSmasher.class).setup();
		mGame = mController.get();
	}

	@After
	public void restoreOutput() {
		System.setOut(mStdout);
	}

	protected String output() {
		return mOutput.toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the output holds text; 10 s at most. */
	protected void waitFor(String text) throws InterruptedException {
		// Each round idles the looper, checks the output and sleeps 20 ms, so background threads
		// can print while the main queue drains. For example, an answer taking 3 s is seen after
		// about 150 rounds.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (output().contains(text))
				return;
		}
		fail("no \"" + text + "\" in:\n" + output());
	}

	protected void signIn() throws InterruptedException {
		KaniFacebook3.authorize();
		waitFor("actionComplete(0)");
		// The completion can be printed before the id is fetched, so this polls getUserID until it
		// equals USER_ID, failing after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !KaniFacebook3.getUserID().equals(USER_ID); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("the user id was not fetched");
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}

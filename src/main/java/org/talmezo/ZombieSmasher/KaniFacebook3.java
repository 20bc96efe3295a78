/*
 * Connects the game's native code to Facebook login, friend invites and an HTTP score and
 * achievement server. Static entry points store their arguments in static fields and post a
 * message code to the shared mHandler. handleMessageFromHandler switches on those same codes and
 * starts the matching work; publishing, achievements and score fetches run on new threads. Results
 * go back through native methods such as actionComplete, scoreDataAcquired and
 * profilePictureAcquired. The constructor must run first, because until it sets mHandler the entry
 * points that check mHandler do nothing.
 */
package org.talmezo.ZombieSmasher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.talmezo.common.L;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class KaniFacebook3 implements IMessageHandler, DialogInterface.OnDismissListener {
	/**
	 * Base URL shared by the fetch, publish and achievement requests; the file names below and the
	 * query strings are appended to it.
	 */
	private final String mScoreServer = "https://game-studio.example/score/zs2/";
	private final String mFetchPhp = "fetch_scores3.php";
	private final String mPublishPhp = "publish_score3.php";
	private final String mAppId = "YOUR_FACEBOOK_APP_ID";
	private Activity mMainActivity = null;
	private static WeakHandler mHandler = null;
	private static Facebook mFacebook = null;
	private AsyncFacebookRunner mAsyncRunner = null;
	/**
	 * Cached Graph identity, filled lazily from getUserIdAndName and cleared on logout; volatile
	 * because the worker threads read and write it.
	 */
	private static volatile String mUserId = null;
	private static volatile String mUserName = null;
	/**
	 * Returned by getUserID as the player's id while no Facebook session is valid.
	 */
	private static volatile String mDeviceId = null;
	private SharedPreferences mPrefs;
	private ProgressDialog mLoadingDlg = null;
	/**
	 * Gate for score delivery: set false when a fetch is dispatched and true again when the
	 * loading dialog is dismissed, so a fetch that finishes after dismissal reports nothing to
	 * native code.
	 */
	boolean mDoNotReportScoresToEngine;

	/**
	 * Static fields used as a mailbox: each entry point writes its argument here before posting a
	 * code, and the handler or worker reads it back later.
	 */
	private static String mLoadingMsg;
	private String mToastMsg;
	private static int mScoreToBePublished;
	private static String mScoreChecksum;
	private static int mAchievementToBePublished;

	/**
	 * UI message codes, handled in the same switch as the FB_ codes below, so every code must stay
	 * distinct.
	 */
	private static final int TOAST = 100;
	private static final int LOADING_SHOW = 101;
	private static final int LOADING_HIDE = 102;
	private static final int OPEN_USER_AGREEMENT = 998;
	private static final int OPEN_SUPPORT_MAIL = 999;
	private static final int OPEN_RATE_US = 1000;

	/**
	 * Request codes posted to mHandler. Several are also passed to actionComplete, for example
	 * FB_PUBLISH_SCORE_FAILED and FB_FETCH_SCORES_FAILED.
	 */
	private static final int FB_SIGNIN = 0;
	private static final int FB_SIGNOUT = 1;
	private static final int FB_INVITE_FRIENDS = 10;
	private static final int FB_LIKE_US = 20;
	private static final int FB_PUBLISH_ACHIEVEMENT = 30;
	private static final int FB_PUBLISH_SCORE = 40;
	private static final int FB_PUBLISH_SCORE_FAILED = 39;
	private static final int FB_FETCH_FRIEND_SCORES = 41;
	private static final int FB_FETCH_GLOBAL_BEST_SCORES = 42;
	private static final int FB_FETCH_GLOBAL_OWN_STANDING_SCORES = 43;
	private static final int FB_FETCH_SCORES_FAILED = 49;

	/**
	 * Codes passed to actionComplete when login, logout or a friend request finishes.
	 */
	private static final int ACTION_LOGIN = 0;
	private static final int ACTION_LOGOUT = 1;
	private static final int ACTION_REQUEST = 10;
	private static final int ACTION_LIKE_US = 20;

	/**
	 * Restores a saved session before any request: a null token or a zero expiry is skipped,
	 * leaving the new Facebook object with its defaults. Each construction replaces the static
	 * mHandler and mFacebook.
	 */
	public KaniFacebook3(Activity act) {
		mMainActivity = act;

		mDeviceId = getUniqueDeviceID();
		mFacebook = new Facebook(mAppId);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		mLoadingDlg = new ProgressDialog(act);
		mLoadingDlg.setOnDismissListener(this);
		mDoNotReportScoresToEngine = true;

		// Preferences are per activity, so the token is found again only through the same
		// activity.
		mPrefs = act.getPreferences(Context.MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);
		if (access_token != null) {
			mFacebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			mFacebook.setAccessExpires(expires);
		}
		mHandler = new WeakHandler(this);
		// With a restored valid session, the user id and name are fetched in the background at
		// once, so later requests can skip the Graph lookup.
		if (mFacebook.isSessionValid()) {
			getAndSetUserIdsInBackground();
		}
	}

	/**
	 * Dismissing the loading dialog abandons any score view in progress: it blocks delivery of
	 * pending fetch results and tells native code to hide the score table.
	 */
	public void onDismiss(DialogInterface dialog) {
		mDoNotReportScoresToEngine = true;
		forceHideScoreTable();
	}

	/**
	 * Dispatches each message code to its action. The fetch cases clear mDoNotReportScoresToEngine
	 * before starting the worker so that its result is delivered unless the dialog is dismissed
	 * first.
	 */
	public void handleMessageFromHandler(Message msg) {
		switch (msg.what) {
		case FB_SIGNIN:
			authorizeUser();
			break;
		case FB_SIGNOUT:
			logoutUser();
			break;
		case FB_INVITE_FRIENDS:
			invokeFriendRequestDialog();
			break;
		case FB_LIKE_US:
			likeUsAtFacebook();
			break;
		case FB_PUBLISH_ACHIEVEMENT:
			publishAchievement(mAchievementToBePublished);
			break;
		case FB_PUBLISH_SCORE:
			publishScore(mScoreToBePublished, mScoreChecksum);
			break;
		case FB_FETCH_FRIEND_SCORES:
			mDoNotReportScoresToEngine = false;
			requestScores(FB_FETCH_FRIEND_SCORES, mScoreToBePublished, mScoreChecksum);
			break;
		case FB_FETCH_GLOBAL_BEST_SCORES:
			mDoNotReportScoresToEngine = false;
			requestScores(FB_FETCH_GLOBAL_BEST_SCORES, mScoreToBePublished, mScoreChecksum);
			break;
		case FB_FETCH_GLOBAL_OWN_STANDING_SCORES:
			mDoNotReportScoresToEngine = false;
			requestScores(FB_FETCH_GLOBAL_OWN_STANDING_SCORES, mScoreToBePublished, mScoreChecksum);
			break;
		case TOAST:
			// mToastMsg is read here, so senders must set it before posting TOAST.
			Toast toast = Toast.makeText(mMainActivity.getApplicationContext(), mToastMsg, Toast.LENGTH_SHORT);
			toast.show();
			break;
		case LOADING_SHOW:
			mLoadingDlg.setMessage(mLoadingMsg);
			mLoadingDlg.show();
			break;
		case LOADING_HIDE:
			// hide() keeps the dialog object for reuse on the next LOADING_SHOW.
			if (mLoadingDlg.isShowing()) {
				mLoadingDlg.hide();
			}
			break;
		case OPEN_USER_AGREEMENT:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.game-publisher.example/rope/license"));
			mMainActivity.startActivity(browserIntent);
			break;
		case OPEN_SUPPORT_MAIL:
			Intent emailIntent = new Intent(Intent.ACTION_SEND); 
			emailIntent.setType("plain/text"); 
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@game-studio.example" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Zombie Smasher 2");
			mMainActivity.startActivity(Intent.createChooser(emailIntent, "Zombie Smasher 2"));
			break;
		case OPEN_RATE_US:
			Intent browserIntent2 = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=org.talmezo.ZombieSmasher"));
			mMainActivity.startActivity(browserIntent2);
			break;
		}
	}

	public Facebook getFacebook() {
		return mFacebook;
	}

	public void extendAccessToken(Activity act) {
		mFacebook.extendAccessTokenIfNeeded(act, null);
	}

	/**
	 * Runs getAndSetUserIdsImpl on an AsyncTask, because getUserIdAndName makes a blocking network
	 * request.
	 */
	public void getAndSetUserIdsInBackground() {
		new GetAndSetIDsTask().execute();
	}

	/**
	 * Fetches the id and name only when no id is cached; a null result from getUserIdAndName
	 * leaves both fields unchanged.
	 */
	public void getAndSetUserIdsImpl() {
		try {
			if (mUserId == null) {
				String[] info = getUserIdAndName();
				if (info != null) {
					mUserId = info[0];
					mUserName = info[1];
				}
			}
		} catch (Exception e) {
			Toast.makeText(mMainActivity, "Failed to login Facebook", Toast.LENGTH_LONG).show();
			System.out.println("Failed to get userid");
			e.printStackTrace();
		}
	}

	/**
	 * Requests publish_actions permission. On success, the token and expiry are saved to
	 * preferences so the constructor can restore them, the ids are fetched again and native code
	 * gets ACTION_LOGIN. Error and cancel callbacks do nothing, so native code gets no notice in
	 * those cases.
	 */
	public void authorizeUser() {
		mFacebook.authorize(mMainActivity, new String[] { "publish_actions" }, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("access_token", mFacebook.getAccessToken());
				editor.putLong("access_expires", mFacebook.getAccessExpires());
				editor.commit();
				getAndSetUserIdsInBackground();
				mToastMsg = L.getText("fabologgedintoast");
				mHandler.sendEmptyMessage(TOAST);
				actionComplete(ACTION_LOGIN);
			}
			public void onFacebookError(FacebookError error) {}
			public void onError(DialogError e) {}
			public void onCancel() {}
		});
	}

	/**
	 * Final step of every logout path: it clears the stored token, writing expiry 0, which the
	 * constructor treats as absent. It then hides the loading dialog, shows a toast and reports
	 * ACTION_LOGOUT.
	 */
	private void logoutImpl() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("access_token", null);
		editor.putLong("access_expires", 0);
		editor.commit();
		mHandler.sendEmptyMessage(LOADING_HIDE);
		mToastMsg = L.getText("fabologgedouttoast");
		mHandler.sendEmptyMessage(TOAST);
		actionComplete(ACTION_LOGOUT);
	}

	/**
	 * Every callback of the async logout, success or any failure, ends in logoutImpl, so native
	 * code always gets ACTION_LOGOUT once the request finishes.
	 */
	public void logoutUser() {
		mAsyncRunner.logout(mMainActivity, new AsyncFacebookRunner.RequestListener() {
			public void onComplete(String response, Object state) {
				logoutImpl();
			}

			public void onIOException(IOException e, Object state) {
				logoutImpl();
			}

			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				logoutImpl();
			}

			public void onMalformedURLException(MalformedURLException e, Object state) {
				logoutImpl();
			}

			public void onFacebookError(FacebookError e, Object state) {
				logoutImpl();
			}
		});
		// The runner above keeps the old Facebook object, while later calls use this fresh
		// unauthenticated one. The cached ids are dropped, so the next request looks them up
		// again.
		mFacebook = new Facebook(mAppId);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		mUserId = null;
		mUserName = null;
	}

	/**
	 * Opens the apprequests dialog; only onComplete notifies native code, with ACTION_REQUEST.
	 */
	public void invokeFriendRequestDialog() {
		Bundle params = new Bundle();
		params.putString("message", L.getText("faborequest"));
		mFacebook.dialog(mMainActivity, "apprequests", params, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				System.out.println("COMPLETE!");
				actionComplete(ACTION_REQUEST);
			}
			public void onFacebookError(FacebookError error) {}
			public void onError(DialogError e) {}
			public void onCancel() {
				System.out.println("CANCEL!");
			}
		});
	}

	public void likeUsAtFacebook() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/GamePublisher"));
		mMainActivity.startActivity(browserIntent);
	}

	/**
	 * On a new thread, sends the achievement to the server and reports success when the response
	 * has been read to the end. The achievement in the URL and in the report comes from
	 * mAchievementToBePublished, which publishUserAchievement sets.
	 */
	public void publishAchievement(int type) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					// Looks the user up synchronously when no id is cached; a failed lookup ends
					// in the catch below.
					if (mUserId == null) {
						String[] info = getUserIdAndName();
						mUserId = info[0];
						mUserName = info[1];
					}
					URL url = new URL(mScoreServer + "achievements/complete_achievement.php?" +
							"access_token=" + mFacebook.getAccessToken() +
							"&uid=" + mUserId +
							"&achievement=" + mAchievementToBePublished);
					System.out.println("url: " + url.getPath());
					URLConnection conn = url.openConnection();
					conn.setDoInput(true);
					InputStream inStream = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
					String result = null;
					// Response lines are only logged; their content does not affect success.
					for (result = reader.readLine(); result != null; result = reader.readLine()) {
						System.out.println("Result: " + result);
					}
					if (reader != null) {
						reader.close();
					}
					mHandler.sendEmptyMessage(LOADING_HIDE);
					mToastMsg = L.getText("success");
					mHandler.sendEmptyMessage(TOAST);
					actionCompleteWithUserdata(FB_PUBLISH_ACHIEVEMENT, mAchievementToBePublished);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(LOADING_HIDE);
					System.out.println("Unable to publish: " + e.toString());
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Uploads a score and returns a status: 1 on server reply "0" or "1", -2 on any other reply,
	 * -3 on a connection or URL error, -4 on an empty reply, -5 when the user is unknown or the
	 * URL cannot be built. Every failure also sends FB_PUBLISH_SCORE_FAILED to native code.
	 */
	public int publishScoreImpl(int scoreToPublish, String checksumParam) {
		String checksum = checksumParam;
		BufferedReader reader = null;
		URL url;
		try {
			if (mUserId == null) {
				String[] info = getUserIdAndName();
				mUserId = info[0];
				mUserName = info[1];
			}
			
			// "-1" and "-2" are the placeholder ids that getUserID returns, so a checksum built
			// from one of them is replaced by one computed natively from the real user id, score
			// and revision.
			if (checksum.equals("-2") || checksum.equals("-1")) {
				checksum = calculateCheckSum(mUserId, scoreToPublish, ZombieSmasher.ZOMBIESMASHER_REVISION);
			}

			// A null id or name is checked only after the lookup, because getUserIdAndName may
			// have failed.
			if (mUserId == null || mUserName == null) {
				mToastMsg = L.getText("fabouploadfailed");
				mHandler.sendEmptyMessage(TOAST);
				actionComplete(FB_PUBLISH_SCORE_FAILED);
				return -5;
			}

			// The name goes into the query string, so it is encoded first.
			String nameToUpload = cleanUsersName(mUserName);

			url = new URL(mScoreServer + mPublishPhp + "?" +
					"score=" + scoreToPublish +
					"&access_token=" + mFacebook.getAccessToken() +
					"&faboid=" + mUserId +
					"&faboname=" + nameToUpload +
					"&version=" + ZombieSmasher.ZOMBIESMASHER_REVISION +
					"&checksum=" + checksum);
		} catch (Exception e) {
			mToastMsg = L.getText("fabouploadfailed");
			mHandler.sendEmptyMessage(TOAST);
			actionComplete(FB_PUBLISH_SCORE_FAILED);
			return -5;
		}
		try {
			System.out.println("url: " + url.getPath());
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			InputStream inStream = conn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inStream));
			// Only the first line of the reply decides the result; for example, "1" gives return 1
			// and "error 3" gives -2, with the reply appended to the toast.
			String result = reader.readLine();
			if (result != null) {
				System.out.println("Result: " + result);
				if (result.equals("0") || result.equals("1")) {
					mToastMsg = L.getText("faboscoreuploaded");
					mHandler.sendEmptyMessage(TOAST);
					actionCompleteWithUserdata(FB_PUBLISH_SCORE, scoreToPublish);
					return 1;
				} else {
					mToastMsg = L.getText("fabouploadfailed") + " " + result;
					mHandler.sendEmptyMessage(TOAST);
					actionComplete(FB_PUBLISH_SCORE_FAILED);
					return -2;
				}
			}

			actionComplete(FB_PUBLISH_SCORE_FAILED);
			return -4;
		} catch (MalformedURLException e) {
			actionComplete(FB_PUBLISH_SCORE_FAILED);
			e.printStackTrace();
			return -3;
		} catch (IOException e) {
			actionComplete(FB_PUBLISH_SCORE_FAILED);
			e.printStackTrace();
			return -3;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
			}
		}
	}

	/**
	 * URL-encodes the name, then strips ";" and "_", which the score fetch uses as record and
	 * field separators. For example "Ann_Lee" becomes "AnnLee" and "Ann Lee" becomes "Ann+Lee". If
	 * encoding fails, the raw name is kept, and a null name becomes "name".
	 */
	private String cleanUsersName(String userName) {
		String name = userName;
		try {
			name = URLEncoder.encode(userName, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (name == null) {
			name = "name";
		}
		if (name.contains(";")) {
			name = name.replace(";", "");
		}
		if (name.contains("_")) {
			name = name.replace("_", "");
		}
		return name;
	}

	/**
	 * Runs publishScoreImpl on a new thread; its status code is discarded, since it has already
	 * reported to native code.
	 */
	public void publishScore(int score, String checksum) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					publishScoreImpl(score, checksum);
				} catch (Exception ignored) {}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Maps the request code to the server's mode: friends gives 2, global best gives 0 and any
	 * other code gives 1. The worker maps that mode to the type given to native code: 2 gives 0, 0
	 * gives 1 and 1 gives 2.
	 */
	public void requestScores(int scoreType, int scoreToBePublished, String scoreChecksumForPublish) {
		final int serverScoreMode;
		if (scoreType == FB_FETCH_FRIEND_SCORES) {
			serverScoreMode = 2;
		} else if (scoreType == FB_FETCH_GLOBAL_BEST_SCORES) {
			serverScoreMode = 0;
		} else {
			serverScoreMode = 1;
		}
		Runnable r = new Runnable() {
			public void run() {
				try {
					String tmpFriendScores = "";
					int fetchedScoreType;
					if (serverScoreMode == 0) {
						fetchedScoreType = 1;
					} else if (serverScoreMode == 1) {
						fetchedScoreType = 2;
					} else {
						fetchedScoreType = 0;
					}
					ArrayList<ScoreData> scoreData = new ArrayList<ScoreData>();
					int connectionCounter = 0;
					// Retries up to 3 connections until the first record has a name at least two
					// characters long. A parse error leaves the placeholder "Error", which meets
					// that test and stops the retries.
					while ((scoreData.size() == 0 || scoreData.get(0).name == null || scoreData.get(0).name.length() < 2) && connectionCounter < 3) {
						connectionCounter++;
						scoreData.clear();
						URL url;
						try {
							if (mUserId == null) {
								String[] info = getUserIdAndName();
								mUserId = info[0];
								mUserName = info[1];
							}
							url = new URL(mScoreServer + mFetchPhp + "?access_token=" + mFacebook.getAccessToken()
									+ "&appid=" + mAppId
									+ "&faboid=" + mUserId
									+ "&scores=" + serverScoreMode
									+ "&version=" + ZombieSmasher.ZOMBIESMASHER_REVISION);
						} catch (Exception e) {
							// Without a usable id or token URL the fetch aborts; the outer catch
							// reports FB_FETCH_SCORES_FAILED.
							throw new RuntimeException("Dont fetch anonymous scores");
						}
						URLConnection conn = url.openConnection();
						conn.setDoInput(true);
						InputStream inStream = conn.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
						String result = reader.readLine();
						// an empty response fails on split and ends as a failed fetch
						while (result != null || scoreData.size() == 0) {
							// Each line holds ";"-separated records of five "_"-separated fields:
							// name, id, score, standing and guest flag. For example
							// "Ann_42_500_3_0" gives score 500, standing 3 and guest false, since
							// only flag 1 means guest.
							String[] results = result.split(";");
							for (int i = 0; i < results.length; i++) {
								try {
									System.out.println("result i : " + results[i]);
									String[] data = results[i].split("_");
									ScoreData score = new ScoreData();
									score.name = data[0];
									score.id = data[1];
									score.score = data[2];
									score.standing = data[3];

									if (Integer.parseInt(data[4]) == 1) {
										score.guest = true;
									} else {
										score.guest = false;
									}
									scoreData.add(score);
								} catch (Exception e) {
									System.out.println("Failed to get userdata: ");
									e.printStackTrace();
									ScoreData score = new ScoreData();
									score.name = "Error";
									score.id = "1";
									score.score = "999";
									score.standing = "999";
									scoreData.add(score);
								}
							}
							System.out.println("Result: " + result);
							result = reader.readLine();
						}
						if (reader != null) {
							reader.close();
						}
					}
					// Sorts by score, highest first. Friend mode then renumbers standings from 1,
					// so scores 900, 500 and 120 get standings 1, 2 and 3; other modes keep the
					// server's standings.
					orderScoreArray(scoreData);
					if (serverScoreMode == 2) {
						for (int i = 0; i < scoreData.size(); i++) {
							scoreData.get(i).standing = String.valueOf(i + 1);
						}
					}
					// Re-serializes for native code in the same record form, but without the guest
					// flag: "name_id_score_standing_;" per entry.
					for (int i = 0; i < scoreData.size(); i++) {
						tmpFriendScores += scoreData.get(i).name + "_" + scoreData.get(i).id +
								"_" + scoreData.get(i).score + "_" + scoreData.get(i).standing + "_;";
					}
					// Scores are delivered before pictures. The picture fetch starts its own
					// thread, so profilePictureAcquired calls arrive after scoreDataAcquired.
					if (!mDoNotReportScoresToEngine) {
						scoreDataAcquired(tmpFriendScores, fetchedScoreType);
						mHandler.sendEmptyMessage(LOADING_HIDE);
						findImagesForIds(scoreData, fetchedScoreType);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(LOADING_HIDE);
					System.out.println("Unable to request scores: " + e.toString());
					actionComplete(FB_FETCH_SCORES_FAILED);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Compares the scores as integers, so a non-numeric score throws here and the fetch fails as a
	 * whole.
	 */
	private void orderScoreArray(ArrayList<ScoreData> scoreData) {
		Collections.sort(scoreData, new Comparator<ScoreData>() {
			public int compare(ScoreData o1, ScoreData o2) {
				return Integer.parseInt(o2.score) - Integer.parseInt(o1.score);
			}
		});
	}

	/**
	 * Makes a blocking Graph "me" request and returns {id, name}, or null if the request or JSON
	 * parsing fails; callers must run it off the main thread.
	 */
	public static String[] getUserIdAndName() {
		String[] info = null;
		try {
			String fabo_json = mFacebook.request("me", new Bundle());
			JSONObject json = Util.parseJson(fabo_json);
			String userId = json.getString("id");
			String userName = json.getString("name");
			info = new String[] { userId, userName };
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Returns null on any request or parsing failure.
	 */
	public String getAppAccessToken() {
		String appToken = null;
		try {
			String fabo_json = mFacebook.request("oauth/access_token?", new Bundle());
			appToken = Util.parseJson(fabo_json).getString("id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appToken;
	}

	/**
	 * Copies id, name, score and guest into a new list for the picture thread, so later changes to
	 * the caller's list do not affect it. Each failed picture is skipped, and the others are still
	 * sent.
	 */
	private void findImagesForIds(ArrayList<ScoreData> scoreData, final int scoreType) {
		final ArrayList<ScoreData> tmpScoreData = new ArrayList<ScoreData>();
		for (int i = 0; i < scoreData.size(); i++) {
			ScoreData tmp = new ScoreData();
			tmp.id = scoreData.get(i).id;
			tmp.name = scoreData.get(i).name;
			tmp.score = scoreData.get(i).score;
			tmp.guest = scoreData.get(i).guest;
			tmpScoreData.add(tmp);
		}
		Runnable r = new Runnable() {
			public void run() {
				for (int i = 0; i < tmpScoreData.size(); i++) {
					try {
						byte[] pictureArray = getSmallProfileImage(tmpScoreData.get(i).id, tmpScoreData.get(i).guest);
						profilePictureAcquired(tmpScoreData.get(i).id, pictureArray, pictureArray.length, scoreType);
					} catch (Exception e) {
						System.out.println("Unable to request picture: " + e.toString());
					}
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Reads exactly the advertised content length into the array. A GIF reply, detected by its
	 * first three bytes, sets the flag and the loop retries with the default head image, which
	 * guests get directly. Any exception leaves data as the last value assigned, which is null
	 * when the first attempt fails.
	 */
	private byte[] getSmallProfileImage(String id, boolean guest) {
		byte[] data = null;
		try {
			boolean stupidGifFlag = false;
			boolean imageSuccessfullyAquired = false;
			do {
				URL url;
				if (guest || stupidGifFlag) {
					url = new URL("http://game-studio.example/score/zs2/character_regular_head.jpg");
				} else {
					url = new URL("https://graph.facebook.com/" + id + "/picture?type=square");
				}
				URLConnection conn = url.openConnection();
				int contentLength = conn.getContentLength();
				InputStream rawStream = conn.getInputStream();
				InputStream input = new BufferedInputStream(rawStream);
				data = new byte[contentLength];
				int bytesRead;
				for (int offset = 0; offset < contentLength; offset += bytesRead) {
					bytesRead = input.read(data, offset, data.length - offset);
					if (bytesRead == -1) {
						break;
					}
				}
				if (input != null) {
					input.close();
				}
				// a GIF picture ("GIF" header) is replaced by the default head image
				if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
					stupidGifFlag = true;
				} else {
					imageSuccessfullyAquired = true;
				}
			} while (!imageSuccessfullyAquired);
		} catch (Exception e) {
			System.out.println("Error fetching image: " + e.toString());
		}
		return data;
	}

	/**
	 * Requires the activity to be a ZombieSmasher, or the cast throws.
	 */
	public String getUniqueDeviceID() {
		return ((ZombieSmasher) mMainActivity).getDeviceID();
	}

	/**
	 * Yields "guest" followed by a number from 10000000 to 909999998, since the random factor is
	 * below 1 and the cast truncates.
	 */
	public String getDeviceQuestName() {
		return "guest" + String.valueOf(10000000 + (int)(Math.random() * 899999999.0D));
	}

	/**
	 * Each static entry point posts a code only once the constructor has set mHandler; before
	 * that, the call is ignored.
	 */
	public static void authorize() {
		if (mHandler != null) {
			System.out.println("Authorize!");
			mHandler.sendEmptyMessage(FB_SIGNIN);
		}
	}

	/**
	 * Shows the loading dialog first, pauses the calling thread for 150 ms, then posts the
	 * sign-out, so the dialog is queued ahead of logoutUser, whose logoutImpl hides it.
	 */
	public static void logout() {
		if (mHandler != null) {
			System.out.println("Logout!");
			mLoadingMsg = L.getText("loggingout");
			mHandler.sendEmptyMessage(LOADING_SHOW);
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessage(FB_SIGNOUT);
		}
	}

	/**
	 * Native callbacks into the game; action codes from this class, such as ACTION_LOGIN or
	 * FB_PUBLISH_SCORE_FAILED, are passed as plain ints.
	 */
	public native void actionComplete(int action);

	public native void actionCompleteWithUserdata(int action, int score);

	public native void profilePictureAcquired(String userId, byte[] picture, int size, int friend);

	public native void forceHideScoreTable();

	/**
	 * Returns false when no Facebook object exists yet or when the session check throws.
	 */
	public static boolean currentlyLogged() {
		boolean logged = false;
		if (mFacebook != null) {
			try {
				if (mFacebook.isSessionValid()) {
					logged = true;
				}
			} catch (Exception e) {
				System.out.println("currentlyLogged threw exception:");
				e.printStackTrace();
			}
		}
		return logged;
	}

	public native void scoreDataAcquired(String scoreData, int type);

	public native String calculateCheckSum(String userId, int score, int version);

	public static void inviteFriends() {
		if (mHandler != null) {
			System.out.println("Invite friends!");
			mHandler.sendEmptyMessage(FB_INVITE_FRIENDS);
		}
	}

	public static void likeUs() {
		if (mHandler != null) {
			System.out.println("Like us!");
			mHandler.sendEmptyMessage(FB_LIKE_US);
		}
	}

	/**
	 * Stores the achievement before posting, because the handler reads mAchievementToBePublished
	 * rather than a message argument.
	 */
	public static void publishUserAchievement(int type) {
		if (mHandler != null) {
			System.out.println("Publish an achievement: " + type);
			mLoadingMsg = L.getText("publishingachievement");
			mAchievementToBePublished = type;
			mHandler.sendEmptyMessage(LOADING_SHOW);
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessage(FB_PUBLISH_ACHIEVEMENT);
		}
	}

	/**
	 * Score and checksum travel through the static fields, which the FB_PUBLISH_SCORE case passes
	 * on to publishScore.
	 */
	public static void publishUserScore(int score, String checksum) {
		if (mHandler != null) {
			System.out.println("Publish score: " + score + " with checksum: " + checksum);
			mLoadingMsg = L.getText("publishingscore");
			mScoreToBePublished = score;
			mScoreChecksum = checksum;
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessage(FB_PUBLISH_SCORE);
		}
	}

	/**
	 * Resets mScoreToBePublished to 0 before the fetch, since the fetch cases pass the stored
	 * score along.
	 */
	public static void requestScoresForFriends() {
		if (mHandler != null) {
			System.out.println("Requesting scores for friends!");
			mLoadingMsg = "Loading...";
			mScoreToBePublished = 0;
			mHandler.sendEmptyMessage(LOADING_SHOW);
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessage(FB_FETCH_FRIEND_SCORES);
		}
	}

	public static void requestScoresForGlobalBest() {
		if (mHandler != null) {
			System.out.println("Requesting global best scores!");
			mLoadingMsg = "Loading...";
			mScoreToBePublished = 0;
			mHandler.sendEmptyMessage(LOADING_SHOW);
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessage(FB_FETCH_GLOBAL_BEST_SCORES);
		}
	}

	/**
	 * Stores the player's score and checksum in the shared fields before the fetch is posted.
	 */
	public static void requestScoresForGlobalOwnStanding(int score, String checksum) {
		if (mHandler != null) {
			System.out.println("Requesting global own standing scores!");
			mLoadingMsg = L.getText("fetchingdata");
			mScoreToBePublished = score;
			mScoreChecksum = checksum;
			mHandler.sendEmptyMessage(LOADING_SHOW);
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessage(FB_FETCH_GLOBAL_OWN_STANDING_SCORES);
		}
	}

	/**
	 * Returns "-1" before construction, the cached Graph id while the session is valid, "-2" when
	 * the session is valid but the id is not yet known, and the device id otherwise.
	 */
	public static String getUserID() {
		String userId = "-1";
		if (mHandler != null) {
			System.out.println("Requesting own id");
			if (mFacebook.isSessionValid()) {
				if (mUserId != null) {
					userId = mUserId;
				} else {
					userId = "-2";
				}
			} else {
				userId = mDeviceId;
			}
		}
		return userId;
	}

	/**
	 * Lets native code close the loading dialog directly; this does not trigger onDismiss, so a
	 * pending fetch can still report.
	 */
	public static void forceKillLoading() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(LOADING_HIDE);
		}
	}

	public static void openLicenseUrl() {
		System.out.println("openUrl!");
		if (mHandler != null) {
			mHandler.sendEmptyMessage(OPEN_USER_AGREEMENT);
		}
	}

	public static void openSupportMail() {
		System.out.println("openMail!");
		if (mHandler != null) {
			mHandler.sendEmptyMessage(OPEN_SUPPORT_MAIL);
		}
	}

	public static void openRateUrl() {
		System.out.println("openRate!");
		if (mHandler != null) {
			mHandler.sendEmptyMessage(OPEN_RATE_US);
		}
	}

	/**
	 * Runs the id lookup on a background thread; an exception is stored in the field and not
	 * reported.
	 */
	class GetAndSetIDsTask extends AsyncTask<Void, Void, Void> {
		private Exception exception;

		protected Void doInBackground(Void... params) {
			try {
				getAndSetUserIdsImpl();
			} catch (Exception e) {
				exception = e;
			}
			return null;
		}

		protected void onPostExecute() {}
	}

	/**
	 * One parsed leaderboard row. Score and standing stay as strings as received and are parsed
	 * only when sorting.
	 */
	class ScoreData {
		String name;
		String id;
		String score;
		String standing;
		boolean guest;
	}
}

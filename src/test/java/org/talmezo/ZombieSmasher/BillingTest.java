/*
 * Drives the game's billing path end to end through ZombieBillingListener's static calls against
 * the in-memory billing service, waiting on the text the game prints for its native side. A
 * purchase succeeds only when MarketBillingService.markPaid ran first; anything unpaid is
 * cancelled by the service.
 */
package org.talmezo.ZombieSmasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.MarketBillingService;
import com.talmezo.billing.Consts.ResponseCode;
import com.talmezo.billing.impl.wrappers.RestoreTransactions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends GameTestBase {
	/** Buys productId as a test pays for it. */
	private void buyPaid(String productId) throws Exception {
		// markPaid covers only the next purchase of that product, because the service removes it
		// from the paid set when it is bought.
		MarketBillingService.markPaid(productId);
		ZombieBillingListener.requestPurchase(productId, "inapp", "");
		// The leading 0 is the ordinal of PURCHASED.
		waitFor("onPurchaseStateChangeNATIVE(0, " + productId);
	}

	@Test
	public void staticCallsAnswerWhetherBillingIsSupported() throws Exception {
		// With no handler and support marked false, the static call is expected to refuse; setting
		// up a new activity must make it accept again.
		setStatic(ZombieBillingListener.class, "mHandler", null);
		setStatic(ZombieBillingListener.class, "mBillingSupported", false);
		assertFalse(ZombieBillingListener.restoreTransactions());

		Robolectric.buildActivity(ZombieSmasher.class).setup();
		assertTrue(ZombieBillingListener.restoreTransactions());
	}

	@Test
	public void withoutTheServiceNothingIsSentAndAToastTellsIt() throws Exception {
		// An unbound service throws DeadObjectException, a RemoteException, so the adapter reports
		// onRemoteException and records nothing for a later response.
		mController.destroy(); // unbinds the billing service
		ZombieBillingListener.requestPurchase("sword", "inapp", "");
		idle();
		assertEquals("In-app purchases are not supported on this device.", ShadowToast.getTextOfLatestToast());
		assertTrue(output().contains("onRemoteException"));
		assertFalse(output().contains("onRequestPurchaseResponse"));
	}

	@Test
	public void anUnpaidPurchaseIsCancelledAndAPaidOneReachesTheGame() throws Exception {
		ZombieBillingListener.requestPurchase("sword", "inapp", "");
		waitFor("onRequestPurchaseResponse. Id: sword, responseCode: RESULT_USER_CANCELED");
		assertFalse(output().contains("onPurchaseStateChangeNATIVE"));

		buyPaid("sword");
		// The quantity 1 comes from Helpers, and the empty payload from the request.
		assertTrue(output().matches("(?s).*onPurchaseStateChangeNATIVE\\(0, sword, 1, \\d+, , notification\\d+\\).*"));
	}

	@Test
	public void aPurchaseWithoutAProductFailsWithItsCode() throws Exception {
		ZombieBillingListener.requestPurchase("", "inapp", "");
		// The service answers an empty product id with RESULT_DEVELOPER_ERROR.
		waitFor("responseCode: RESULT_DEVELOPER_ERROR");
		assertEquals("Purchase failed: RESULT_DEVELOPER_ERROR", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreBringsBackWhatWasBought() throws Exception {
		buyPaid("shield");
		int before = output().length();

		ZombieBillingListener.restoreTransactions();
		waitFor("onRestoreTransactionsResponse, responseCode: RESULT_OK");
		waitFor("onPurchaseStateChangeNATIVE(0, shield");
		assertTrue(output().substring(before).contains("onPurchaseStateChangeNATIVE(0, shield"));
	}

	@Test
	public void aFailedRestoreShowsItsCode() {
		new ZombieBillingListener(mGame).onRestoreTransactionsResponse(new RestoreTransactions(), ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		assertEquals("Restoring purchases failed: RESULT_SERVICE_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aConfirmedNotificationIsNoLongerPending() throws Exception {
		buyPaid("potion");
		Matcher purchase = Pattern.compile("potion, 1, \\d+, , (notification\\d+)").matcher(output());
		assertTrue(purchase.find());
		int toasts = ShadowToast.shownToastCount();

		// The first confirmation removes the pending id and shows no toast. The second finds the
		// id gone, the service answers RESULT_DEVELOPER_ERROR, and the test expects the
		// connection-failure toast.
		ZombieBillingListener.confirmPurchaseOk(purchase.group(1));
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		ZombieBillingListener.confirmPurchaseOk(purchase.group(1));
		idle();
		assertEquals("Failed to connect to Google Play.", ShadowToast.getTextOfLatestToast());
	}
}

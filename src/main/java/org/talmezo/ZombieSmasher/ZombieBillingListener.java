/*
 * Bridges in-app billing between the game's native code and the billing adapter. The static
 * methods requestPurchase, restoreTransactions and confirmPurchaseOk only post a message to a
 * static WeakHandler. The listener then handles that message on the thread that built it: it
 * checks billing support, showing a toast if support is absent, calls the adapter, and shows a
 * toast if the call fails. Billing callbacks arrive through IPurchaseObserver. Support status is
 * kept in a static flag that the static methods return, and purchase state changes are passed to
 * native code. The statics are shared, so the most recently constructed listener receives all
 * posted work.
 */
package org.talmezo.ZombieSmasher;

import android.app.Activity;
import android.os.Message;
import android.widget.Toast;

import com.talmezo.billing.Consts.PurchaseState;
import com.talmezo.billing.Consts.ResponseCode;
import com.talmezo.billing.IPurchaseObserver;
import com.talmezo.billing.KaniBillingAdapter;
import com.talmezo.billing.impl.Helpers;
import com.talmezo.billing.impl.PurchaseObserver;
import com.talmezo.billing.impl.ResponseHandler;
import com.talmezo.billing.impl.wrappers.RequestPurchase;
import com.talmezo.billing.impl.wrappers.RestoreTransactions;
import com.talmezo.common.L;

public class ZombieBillingListener implements IPurchaseObserver, IMessageHandler {

	PurchaseObserver mPO=null;
	Activity mContext;

	/**
	 * Native code receives the PurchaseState ordinal rather than the enum, so reordering
	 * PurchaseState constants changes the numbers native code sees.
	 */
	public native void onPurchaseStateChangeNATIVE(int state,String itemId, int quantity, long purchaseTime, String developerPayload,String notificationId);
	
	public ZombieBillingListener(Activity context) {
		this.mContext = context;
		
		// Constant switch: when it is false, the adapter is built with no billing service and no
		// observer.
		boolean NETWORK_ENABLED=true;
		if (!NETWORK_ENABLED)
		{
			mBilling = new KaniBillingAdapter(null, null);
		}
		else
		{
			mBilling = new KaniBillingAdapter(Helpers.InitBillingService(mContext), this);
		}
		
		// mBilling must be built before it can be set as mPO's real observer, and mPO is
		// registered before the first support check.
		mPO = new PurchaseObserver(mContext);
		mPO.mRealObserver = mBilling;
		ResponseHandler.register(mPO);
		mBilling.isBillingEnabled();
		
	    // Created last and stored statically; until this runs, the static request methods return
	    // false without posting anything.
	    mHandler = new WeakHandler(this);
	}
	
	/**
	 * Message codes sent through mHandler and dispatched by handleMessageFromHandler.
	 */
	static final private int START_CHECK_BILLING_SUPPORTED=1;
	static final private int CHECK_BILLING_SUPPORTED_TOAST_IF_NOT=2;
	static final private int BUY_ITEM=3;
	static final private int RESTORE_TRANSACTIONS=4;
	static final private int CONFIRM_PURCHASE=5;
	
	KaniBillingAdapter mBilling;
	
	public void onDestroy() {
		if (mBilling != null)
			mBilling.unbind();
		ResponseHandler.unregister(this);
	}
	public void onResume() {
	}
	
	
	/**
	 * Asks the adapter about the "inapp" type, shows a localized toast when the answer is false,
	 * and returns that same answer.
	 */
	public boolean checkBillingSupportedAndToast()
	{
		boolean bilSupported = mBilling.checkBillingSupported("inapp");
		if (!bilSupported)
			Toast.makeText(mContext, L.getText("inappnotsupported") , Toast.LENGTH_LONG).show();
		return bilSupported;
	}
	

	@Override
	public void handleMessageFromHandler(Message msg) {
		String failedToConnectText = L.getText("failedtoconnectgoogle");
		switch (msg.what) {
			case START_CHECK_BILLING_SUPPORTED:
				mBilling.checkBillingSupported("inapp");
				break;
			case CHECK_BILLING_SUPPORTED_TOAST_IF_NOT:
				checkBillingSupportedAndToast();
				break;
			// Purchases the id that requestPurchase stored statically; the id is read only when
			// the message is handled, so a second request posted before then replaces it.
			case BUY_ITEM:
				if (checkBillingSupportedAndToast())
					if (!mBilling.requestPurchase(mProductIdToBuy,"inapp",""))
						Toast.makeText(mContext, failedToConnectText , Toast.LENGTH_LONG).show();
					break;
			case RESTORE_TRANSACTIONS:
				if (checkBillingSupportedAndToast())
					if (!mBilling.restoreTransactions())
						Toast.makeText(mContext, failedToConnectText , Toast.LENGTH_LONG).show();
				break;
			// msg.obj carries the notification id that confirmPurchaseOk posted.
			case CONFIRM_PURCHASE:
				if (checkBillingSupportedAndToast())
					if (!mBilling.confirmPurchaseOk((String)msg.obj))
						Toast.makeText(mContext, failedToConnectText , Toast.LENGTH_LONG).show();
					break;
	    }
	}

	private static String mProductIdToBuy="";
	private static WeakHandler mHandler = null;
	
	@Override
	public void onRemoteException() {
		System.out.println("onRemoteException");
		
	}
	/**
	 * Written by onBillingSupported and returned by the static request methods, so their result
	 * reflects the last reported support status, not the outcome of the request they posted.
	 */
	private static boolean mBillingSupported=false;
	@Override
	public void onBillingSupported(boolean supported, String type) {
		System.out.println("onBillingSupported: "+supported+", type: "+type);
		mBillingSupported=supported;
	}

	@Override
	public void onPurchaseStateChange(PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload, String notificationId) {
		System.out.println("onPurchaseStateChange, calling native. state: "+purchaseState+", item: "+itemId);
		// Null strings become empty before the native call, so these two arguments never reach
		// native code as null.
		if (developerPayload==null)
			developerPayload = "";
		if (notificationId==null)
			notificationId = "";
		onPurchaseStateChangeNATIVE(purchaseState.ordinal(),itemId,quantity,purchaseTime,developerPayload,notificationId);

	}

	@Override
	public void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode) {
		System.out.println("onRequestPurchaseResponse. Id: " + request.mProductId+", responseCode: "+responseCode);
		// Only these five codes raise a toast, with the code appended to the localized text; any
		// other code is only logged.
		if (responseCode==ResponseCode.RESULT_BILLING_UNAVAILABLE ||
			responseCode==ResponseCode.RESULT_DEVELOPER_ERROR ||
			responseCode==ResponseCode.RESULT_ERROR ||
			responseCode==ResponseCode.RESULT_ITEM_UNAVAILABLE ||
			responseCode==ResponseCode.RESULT_SERVICE_UNAVAILABLE)
			Toast.makeText(mContext, L.getText("purchasefailedgoogle")+responseCode , Toast.LENGTH_LONG).show();		
		
	}

	@Override
	public void onRestoreTransactionsResponse(RestoreTransactions request,	ResponseCode responseCode) {
		System.out.println("onRestoreTransactionsResponse, responseCode: "+responseCode);
		if (responseCode==ResponseCode.RESULT_BILLING_UNAVAILABLE ||
				responseCode==ResponseCode.RESULT_DEVELOPER_ERROR ||
				responseCode==ResponseCode.RESULT_ERROR ||
				responseCode==ResponseCode.RESULT_ITEM_UNAVAILABLE ||
				responseCode==ResponseCode.RESULT_SERVICE_UNAVAILABLE)
				Toast.makeText(mContext, L.getText("restorefailedgoogle")+responseCode , Toast.LENGTH_LONG).show();			
	}

	/**
	 * Lets native or static callers start a purchase without holding an instance. Returns false if
	 * no listener exists yet; otherwise it returns the last reported support flag.
	 */
	public static boolean requestPurchase(String productId, String itemType, String developerPayload)
	{
		System.out.println("requestPurchase. Id: " + productId);
		if (mHandler == null) {
			System.out.println("HANDLER NULL. requestPurchase. Id: " + productId);
			return false;
		}
		else
		{
			mProductIdToBuy = productId;
			mHandler.sendEmptyMessage(BUY_ITEM);
			return mBillingSupported;
		}
	}
	
	public static boolean restoreTransactions()
	{
		System.out.println("restoreTransactions.");
		if (mHandler == null) {
			System.out.println("HANDLER NULL. restoreTransactions");
			return false;
		}
		else
		{
			mHandler.sendEmptyMessage(RESTORE_TRANSACTIONS);
			return mBillingSupported;
		}
	}
	
	/**
	 * The notification id travels in the Message's obj field, which handleMessageFromHandler casts
	 * back to String.
	 */
	public static boolean confirmPurchaseOk(String notificationId)
	{
		if (mHandler == null) {
			System.out.println("HANDLER NULL. confirmPurchaseOk");
			return false;
		}
		else
		{
			mHandler.sendMessage(Message.obtain(null,CONFIRM_PURCHASE, notificationId));
			return mBillingSupported;
		}
	}	
}

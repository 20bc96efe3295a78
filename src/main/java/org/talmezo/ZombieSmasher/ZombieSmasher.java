/*
 * Game activity built on Cocos2dxActivity. It loads the native "game" library, inflates the layout
 * that holds the GL surface, text field and ad container, and creates the KaniFacebook3,
 * InnerActive, KaniTapJoy and billing helpers in onCreate. Lifecycle events are passed on: pause
 * and resume go to the GL view, resume also calls extendAccessToken, activity results go to
 * authorizeCallback, and destroy releases billing. The static setProperty and getProperty let
 * callers without an instance set the language and read the version name and device model captured
 * in onCreate.
 */
package org.talmezo.ZombieSmasher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talmezo.common.L;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class ZombieSmasher extends Cocos2dxActivity {
	public
	static final int ZOMBIESMASHER_REVISION =1;
	
    private Cocos2dxGLSurfaceView mGLView;
    private RelativeLayout mMasterLayout;
    private KaniFacebook3 mKaniFacebook = null;
    private InnerActive mInneractive = null;
    private KaniTapJoy mTapJoy = null;
    private ZombieBillingListener mBillingListener=null;
    
    private static String mVersion; //static so it can be read from a static context
    private static String mModel;

    /**
     * Compile-time switches; when one is false, the matching helper field stays null.
     */
    private final static boolean TAPJOY_ENABLED = true;
    private final static boolean INNERACTIVE_ENABLED = true;


    static {
        // Runs once when the class loads, before any instance or onCreate exists.
        System.loadLibrary("game");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);
        try {
            // If the lookup fails, mVersion keeps its previous value, which is null on a first
            // launch, and getProperty("version") returns that value.
            mVersion = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mModel = Build.MODEL;
        setContentView(R.layout.game_demo);
        mGLView = findViewById(R.id.game_gl_surfaceview);
        // This needs the layout set just above, because mGLView and the text field are both looked
        // up from it.
        mGLView.setTextField(findViewById(R.id.textField));
        mMasterLayout = findViewById(R.id.ADLayout);

        mKaniFacebook = new KaniFacebook3(this);
        
        if (INNERACTIVE_ENABLED) {
            mInneractive = new InnerActive(this, this, mMasterLayout);
        }

        if (TAPJOY_ENABLED) {
			mTapJoy = new KaniTapJoy(this);
		}
        
        // Created last; its constructor also sets the static handler that ZombieBillingListener's
        // static request methods depend on.
        mBillingListener = new ZombieBillingListener(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBillingListener is only assigned in onCreate, so this relies on onCreate having
        // completed.
        mBillingListener.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
        mKaniFacebook.extendAccessToken(this);

    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Every activity result goes to the authorization callback, whatever its request code.
    	mKaniFacebook.getFacebook().authorizeCallback(requestCode, resultCode, data);
    }
    
    // Returns the Android ID, or "-1" if it cannot be read
    public String getDeviceID()
    {
        String androidId = "-1";
        try {
        	androidId=Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            Toast.makeText(this, "Failed to get DeviceID",
                    Toast.LENGTH_SHORT).show();
        }
    
        return androidId;
    }

    public static void setProperty(String propname,String value)
    {
    	if (propname==null || value==null)
    		return;
    	
    	// Only "language" is recognized, case-insensitively; any other name is ignored.
    	if (propname.equalsIgnoreCase("language"))
    	{
    		L.setLanguage(value);
    	}
    }
    public static String getProperty(String propname)
    {
    	// A null or unknown name yields "-1". Known names yield the value captured in onCreate,
    	// which is null if onCreate has not run.
    	String retval = "-1";
    	if (propname==null)
    		return retval;
    	
    	if (propname.equalsIgnoreCase("version"))
    	{
    		retval = mVersion;
    	}
    	else if (propname.equalsIgnoreCase("model"))
    	{
    		retval = mModel;
    	}
    	return retval;
    }
}

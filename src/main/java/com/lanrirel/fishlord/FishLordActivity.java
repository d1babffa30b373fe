/*
 * Hosts the Unity player and exposes public methods that return configuration values, game data
 * and manifest meta-data, or show dialogs and start launch and network checks on background
 * threads. onCreate builds the helper objects these methods use, so they work only after it has
 * run. Lifecycle callbacks, onActivityResult and onNewIntent are passed to PluginWrapper before
 * the superclass call. takePhoto starts WebViewActivity after resetting that class's static state
 * so its flow begins fresh and returns here.
 */
package com.lanrirel.fishlord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.anysdk.framework.PluginWrapper;
import com.anysdk.framework.unity.AnySDKActivity;
import com.unity3d.player.UnityPlayerActivity;
import com.lanrirel.com.Config;
import com.lanrirel.com.GameDataManager;
import com.lanrirel.com.GameOption;
import com.lanrirel.com.LaunchManager;
import com.lanrirel.com.UpdateManager;
import com.lanrirel.com.WebViewActivity;

public class FishLordActivity extends UnityPlayerActivity {

	/**
	 * Assigned in onCreate and used by takePhoto as the context for its intent.
	 */
	Context mContext = null;
	private GameOption mGameOption;
	private UpdateManager mUpdateManager;
	private GameDataManager mGameDataMgr;
	private LaunchManager m_launch;
	
	 private static final String TAG = "Unity";

	static {
		// Runs once when the class is first initialized, before any instance's onCreate.
		System.loadLibrary("PluginProtocol");
        Log.d(TAG, "loadLibrary anysdk success...");
	}
	
	public void checkNetWorkType() {
		// Each helper of this kind starts a new thread with its own Looper so the called code can
		// post messages or build dialogs off the calling thread. Looper.loop() blocks, so the
		// thread lives until its looper is quit.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				m_launch.checkNetWorkType();
				Looper.loop();
			}
		}.start();
	}

	public void checkUpdateInfo(final String apkUrl, final String apkVersion, final boolean forceUpdate) {
		Log.d(TAG, "FishLordActivity::checkUpdateInfo()" + " apkUrl:" + apkUrl + " apkVersion:" + apkVersion);
		
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mUpdateManager.showNoticeDialog(apkUrl, apkVersion, forceUpdate);
				Looper.loop();
			}
		}.start();		
		
		// This logs as soon as the thread starts, not after the dialog is handled.
		Log.d(TAG, "FishLordActivity::EndcheckUpdateInfo()");
	}

	public void dismissProgressDialog() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mUpdateManager.dismissDialog();
				Looper.loop();
			}
		}.start();
	}

	public String getAppID() {
		return Config.getAppID();
	}

	public String getBundleVersion() {
		return Config.getVerName(this);
	}

	public String getChannel() {
		return Config.getChannel();
	}

	public byte[] getGameData(String path) {
		Log.d(TAG, "FishLordActivity::getGameData()");
		return mGameDataMgr.getGameData(path);
	}

	/**
	 * Reads the "talking_type" string from the application's manifest meta-data. It returns "" if
	 * the package lookup fails and null if the key is absent.
	 */
	public String getMeta() {
		String orderMeta = "";
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			orderMeta = appInfo.metaData.getString("talking_type");
			Log.d(TAG, "FishLordActivity::talking_type: " + orderMeta);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "FishLordActivity::talking_type error: " + e.toString());
		}

		return orderMeta;
	}

	public boolean getNeedTab() {
		return Config.getNeedTab();
	}

	public String getTakingType() {
		return Config.getTalkingType();
	}

	public int getVersionCode() {
		return Config.getVerCode(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Results for the plugin are forwarded before the Unity activity handles them.
	    // WebViewActivity's results never arrive here, because takePhoto starts it with
	    // startActivity.
	    PluginWrapper.onActivityResult(requestCode, resultCode, data);    
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		mContext = this;
		
		Config.init(mContext);
		
		PluginWrapper.init(this);
		AnySDKActivity.nativeLoadPlugins();
		
		// These helpers back the public methods above; a call before this point would reach a null
		// field.
		mUpdateManager = new UpdateManager(this);
		mGameDataMgr = new GameDataManager();
		mGameOption = new GameOption(this.getWindow());
		m_launch = new LaunchManager(this);
		
		// Keeps the display on while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		PluginWrapper.onDestroy();
		
		super.onDestroy();		
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
	    PluginWrapper.onNewIntent(intent);
	    super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		PluginWrapper.onPause();
		super.onPause();		
	}

	@Override
	protected void onRestart()
	{
	    PluginWrapper.onRestart();
	    super.onRestart();
	}

	@Override
	protected void onResume() {
		PluginWrapper.onResume();
		super.onResume();
	}

	@Override
	public void onStop()
	{
	    PluginWrapper.onStop();
	    super.onStop();
	}
	
	public void setBrightness(float value) {
		Log.d(TAG, "FishLordActivity::setBrightness()");

		mGameOption.setBrightness(value);
	}

	public void showNoNetworkDialog() {
		Log.d(TAG, "FishLordActivity::showNoNetworkDialog()");
		
		new Thread() {
			@Override
			public void run() {
				Looper.prepare(); 
				mUpdateManager.showNoNetworkDialog();
				Looper.loop();
			}
		}.start();
	}

	public void showQuitDialog() {
		Log.d("UnityForAndriod", "FishLordActivity::showQuitDialog()");

		new Thread() {
			@Override
			public void run() {
				
				Looper.prepare(); 
				mUpdateManager.showQuitDialog();
				Looper.loop();
			}
		}.start();
	}

	public void showServerMaintainDialog(final String maintenance_title, final String maintenance_info) {
		Log.d(TAG, "FishLordActivity::showServerMaintainDialog()");
		
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mUpdateManager.showServerMaintainDialog(maintenance_title,
						maintenance_info);
				Looper.loop();
			}
		}.start();
		
		Log.d(TAG, "FishLordActivity::EndshowServerMaintainDialog()");
	}
	
	public void startLaunch() {
		new Thread(){
			public void run(){
				Looper.prepare();
				// Runs the launch check on a looper thread, in the same way as the dialog helpers.
				m_launch.check();
				Looper.loop();
			}
		}.start();
	}
	
	@SuppressLint("NewApi")
	public void takePhoto(String type) {
		Log.d("UnityForAndriod", "FishLordActivity::takePhoto()");
		// NONE lets WebViewActivity.onCreate open the camera or picker, and cls makes its
		// returnHead come back to this activity; type is passed through as the "type" extra.
		WebViewActivity.m_state = WebViewActivity.NONE;
		WebViewActivity.cls = FishLordActivity.class;
		Intent intent = new Intent(mContext, WebViewActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}
}

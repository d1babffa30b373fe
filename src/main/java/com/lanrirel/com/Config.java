/*
 * Copies four settings from the application's manifest meta-data into static fields, which the
 * getters then return; the package's version name and code are looked up again on each call
 * instead. init must run before the getters, or they give the initial values: empty strings and
 * false. A NameNotFoundException is logged and never thrown to the caller.
 */
package com.lanrirel.com;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/** The application's settings: the manifest's meta-data and the installed package's version */
public class Config {
	private static final String TAG = "Config";

	private static String app_id = "";
	private static String channel = "";
	private static boolean need_tab = false;
	private static String talking_type = "";

	/** Reads the meta-data of the application in the manifest */
	public static void init(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = appInfo.metaData;
			// Bundle.getString gives null for a key missing from the meta-data, so a missing key
			// replaces the empty default with null; getBoolean gives false instead.
			app_id = meta.getString("app_id");
			channel = meta.getString("channel");
			need_tab = meta.getBoolean("need_tab");
			talking_type = meta.getString("talking_type");
			Log.d(TAG, "Config::init() app_id:" + app_id + " channel:" + channel + " need_tab:" + need_tab + " talking_type:" + talking_type);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Config::init() error: " + e.toString());
		}
	}

	public static String getAppID() {
		return app_id;
	}

	public static String getChannel() {
		return channel;
	}

	public static boolean getNeedTab() {
		return need_tab;
	}

	public static String getTalkingType() {
		return talking_type;
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Config::getVerName() error: " + e.toString());
			// An empty name tells the caller the version could not be read.
			return "";
		}
	}

	/**
	 * The warning is silenced for PackageInfo.versionCode, which newer Android levels replace with
	 * a long version code.
	 */
	@SuppressWarnings("deprecation")
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Config::getVerCode() error: " + e.toString());
			// 0 tells the caller the version code could not be read.
			return 0;
		}
	}
}

/*
 * Detects the device's active connection type and reports it through dialogs and a message to
 * Unity. getNetWorkType asks ConnectivityManager for the active network and maps it to a small
 * code, using getNetworkClass to split mobile subtypes into 2G, 3G and 4G. checkNetWorkType only
 * shows a warning on mobile networks. check starts a flow that ends in onSuccess on Wi-Fi or an
 * unknown type, and after the user confirms the warning on mobile. With no network it keeps
 * showing the no-network dialog, so onSuccess is not reached until a later check finds a
 * connection.
 */
package com.lanrirel.com;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LaunchManager {
	/**
	 * Indexed directly by network_2G, network_3G and network_4G (0 to 2), so the order of entries
	 * must match those codes.
	 */
	private static final String[] m_infos = { "\u4f60\u6b63\u5728\u4f7f\u75282G\u7f51\u7edc\u8fdb\u884c\u6e38\u620f!", "\u4f60\u6b63\u5728\u4f7f\u75283G\u7f51\u7edc\u8fdb\u884c\u6e38\u620f!", "\u4f60\u6b63\u5728\u4f7f\u75284G\u7f51\u7edc\u8fdb\u884c\u6e38\u620f!" };
	/**
	 * Value 5 lies outside m_infos, so every caller tests for it before indexing the array.
	 */
	private static final int network_unknown = 5;
	public static final int network_2G = 0;
	public static final int network_3G = 1;
	public static final int network_4G = 2;
	public static final int network_wifi = 3;
	public static final int network_null = 4;
	private final String TAG = "LaunchManager";

	// 变量
	private Context m_context = null;

	// 构造函数
	public LaunchManager(Context c) {
		m_context = c;
	}

	/** 检测网络类型 */
	public void checkNetWorkType() {
		// Unlike check, this path never notifies Unity, whatever the network.
		int networkType = getNetWorkType();
		// 没网络
		if (networkType == network_null) {
			// With no network nothing is shown and nothing is logged.
			return;
		}
		// 尚未被支持的网络类型
		if (networkType == network_unknown) {
			Log.d(TAG, "\u672a\u77e5\u7f51\u7edc\u7c7b\u578b!!");
		}
		// WIFI,检测WIFI的话，则不限制，否则的话需要弹出提示框
		else if (networkType == network_wifi) {
			Log.d(TAG, "\u68c0\u6d4b\u51faWIFI\u7f51\u7edc\uff0c\u4e0d\u5f39\u63d0\u793a\u6846!");
		}
		// 其他网络(2G/3G/4G)
		else if (networkType != network_wifi) {
			// 打印一下消息
			Log.d(TAG, "\u68c0\u6d4b\u51fa\u975eWIFI\u7f51\u7edc\uff0c\u5f39\u51fa\u63d0\u793a\u6846!  " + m_infos[networkType]);
			// 显示提示框
			showDialog(m_infos[networkType]);
		}
	}

	/** 获取网络信息 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public int getNetWorkType() {
		// Stays unknown for any active connection that is neither mobile nor Wi-Fi.
		int netType = network_unknown;
		// 获取系统的连接服务管理器
		ConnectivityManager connectivityManager = (ConnectivityManager) m_context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// 判断是否当前已经有网络连接
		if (info == null) {
			// A null active network means no connection at all, which is reported as network_null
			// rather than unknown.
			return network_null;
		}
		// 获取网络类型
		switch (info.getType()) {
		// 移动网络
		case ConnectivityManager.TYPE_MOBILE:
			// 获得网络细分，是2G、3G还是4G网络
			netType = getNetworkClass(info.getSubtype());
			break;
		// WIFI
		case ConnectivityManager.TYPE_WIFI:
			netType = network_wifi;
			break;
		// 其他网络
		default:
			break;
		}
		return netType;
	}

	/** 根据移动网络的细分类型获取网络制式 */
	private int getNetworkClass(int networkType) {
		int verType;
		// For example, a subtype of NETWORK_TYPE_HSPA gives network_3G (1), which later selects
		// m_infos[1]. Any subtype not listed falls to network_unknown.
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GPRS:
			verType = network_2G;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			verType = network_3G;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			verType = network_4G;
			break;
		default:
			verType = network_unknown;
			break;
		}
		return verType;
	}

	/** 显示对话框 */
	private void showDialog(String message) {
		// The single button only closes the dialog, and nothing follows it.
		Builder alertDialog = new Builder(m_context);
		alertDialog.setTitle("\u63d0\u9192");
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false); // 不能点击外部取消
		alertDialog.setNegativeButton("\u786e\u5b9a",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog ad = alertDialog.create();
		ad.show();
	}

	/** 显示网络连接对话框 */
	private void showNoNetworkDialog() {
		Builder alertDialog = new Builder(m_context);
		alertDialog.setTitle("\u63d0\u9192");
		alertDialog.setMessage("\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7f51\u7edc\u8fde\u63a5!");
		alertDialog.setCancelable(false); // 不能点击外部取消
		// Retry re-runs the whole check. The dialog therefore loops until a connection is found,
		// which then leads to onSuccess or the mobile warning.
		alertDialog.setPositiveButton("\u91cd\u8bd5", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				check();
			}
		});
		alertDialog.setNegativeButton("\u8bbe\u7f6e\u7f51\u7edc", new OnClickListener() {// 打开系统界面，让其自己设置
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system settings and immediately re-shows this dialog, so it is
						// still waiting for a retry when the user comes back.
						Intent it = new Intent(Settings.ACTION_SETTINGS);
						m_context.startActivity(it);
						dialog.dismiss();
						showNoNetworkDialog();
					}
				});
		AlertDialog ad = alertDialog.create();
		ad.show();
	}

	/** 检测网路 */
	public void check() {
		// Entry point for the flow that eventually tells Unity the check passed.
		retryCheckBefore();
	}

	/** 检测网路之后，要做的事情 */
	private void retryCheckBefore() {
		int networkType = getNetWorkType();
		// 没网络
		if (networkType == network_null) {
			// 显示没网络的提示(让其打开系统的网络设置来自己打开)
			Log.d(TAG, "\u65e0\u7f51\u7edc\uff0c\u5f39\u51fa\u63d0\u793a\u6846!");
			showNoNetworkDialog();
		}
		// 尚未被支持的网络类型
		else if (networkType == network_unknown) {
			Log.d(TAG, "\u672a\u77e5\u7f51\u7edc\u7c7b\u578b!!");
			// An unrecognised type is let through like Wi-Fi rather than blocking the game.
			onSuccess();
		}
		// WIFI,检测WIFI的话，则不限制，否则的话需要弹出提示框
		else if (networkType == network_wifi) {
			Log.d(TAG, "\u68c0\u6d4b\u51faWIFI\u7f51\u7edc\uff0c\u4e0d\u5f39\u63d0\u793a\u6846!");
			onSuccess();
		}
		// 其他网络(2G/3G/4G)
		else if (networkType != network_wifi) {
			// Only codes 0 to 2 reach here, because null, unknown and Wi-Fi are handled above, so
			// the index into m_infos stays in range.
			Log.d(TAG, "\u68c0\u6d4b\u51fa\u975eWIFI\u7f51\u7edc\uff0c\u5f39\u51fa\u63d0\u793a\u6846!  " + m_infos[networkType]);
			showDialogBefore(m_infos[networkType]);
		}
	}

	/** 显示一个对话框，点击确定后继续 */
	private void showDialogBefore(String message) {
		Builder alertDialog = new Builder(m_context);
		alertDialog.setTitle("\u63d0\u9192");
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false); // 不能点击外部取消
		alertDialog.setNegativeButton("\u786e\u5b9a",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Success is deferred until the user taps the button. The dialog cannot be
						// cancelled, so tapping is the only way on.
						onSuccess();
						dialog.dismiss();
					}
				});
		AlertDialog ad = alertDialog.create();
		ad.show();
	}

	/** 网络检测通过时通知Unity */
	private void onSuccess() {
		Log.d(TAG, "\u6210\u529f....onSuccess");
		// Sends the message to the Unity GameObject named "Main Object", calling its
		// onCheckNetWorkSuccess method with an empty argument. The scene must contain an object
		// with that exact name for the call to arrive.
		UnityPlayer.UnitySendMessage("Main Object", "onCheckNetWorkSuccess", "");
	}
}

// Stand-in for AnySDK's Unity bridge (sign-in, billing and ads SDK): loading the plug-ins is only
// logged.
package com.anysdk.framework.unity;

import android.util.Log;

public class AnySDKActivity {
	public static void nativeLoadPlugins() {
		Log.d("AnySDKActivity", "nativeLoadPlugins");
	}
}

/*
 * Reports whether the device has an active, connected network, using a static context that must be
 * set before the first call.
 */
package com.sellerex.fatawi.ramadan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

	/** The application context, set by AudioCacheService.onCreate. */
	static Context context;

	public static boolean isConnected(){
		NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and that counts as not
		// connected.
		return info != null && info.isConnected();
	}
}

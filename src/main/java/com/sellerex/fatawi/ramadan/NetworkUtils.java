/*
 * Decides whether downloads may start, based only on connectivity.
 */
package com.sellerex.fatawi.ramadan;

public class NetworkUtils {

	/** Downloads are allowed whenever the device has a connected network. */
	public static boolean isDownloadAllowed(){
		return ConnectivityChecker.isConnected();
	}
}

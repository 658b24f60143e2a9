package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

/**
 * Stand-in for the AdMarvel ad SDK, which can't be had here: only the members the app calls, and
 * no ad network behind them.
 */
public class AdMarvelUtils {

	public enum SDKAdNetwork {
	}

	public enum ErrorReason {
		NO_AD_NETWORK
	}

	public static void enableLogging(boolean enabled) {
	}

	public static void initialize(Activity activity, Map<SDKAdNetwork, String> publisherIds) {
	}
}

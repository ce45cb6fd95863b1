// Stand-in for the mobile ads service, which is not rebuilt here (see README).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the mobile ads service (not rebuilt here): initialising only logs the app id.
 */
public class MobileAds {

	/**
	 * Only logs; the real call starts the ads SDK.
	 */
	public static void initialize(Context context, String applicationId) {
		Log.i("Ads", "initialize " + applicationId);
	}

}

/*
 * Stores the Application in a static field for code that has no Context, and starts the Mobile Ads
 * SDK at launch; getAppContext returns null until onCreate has run.
 */
package ndt.mobile.dictionary.enth.common;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class DictionaryApplication extends Application {
	private static Context context;

	public static Context getAppContext() {
		return DictionaryApplication.context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DictionaryApplication.context = this;

		// init ads mob
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
	}
}

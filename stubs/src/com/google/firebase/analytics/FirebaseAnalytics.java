// Stand-in for the analytics service, which is not rebuilt here (see README).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics service (nothing is sent): each event is logged under the tag
 * "Analytics" with its parameters.
 */
public class FirebaseAnalytics {

	public static class Param {
		public static final String ITEM_NAME = "item_name";
	}

	public static class Event {
		public static final String VIEW_ITEM = "view_item";
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return new FirebaseAnalytics();
	}

	/**
	 * Only logs, where the real service records the event to send; a null params throws here.
	 */
	public void logEvent(String name, Bundle params) {
		StringBuilder text = new StringBuilder(name);
		for (String key : params.keySet()) {
			text.append(' ').append(key).append('=').append(params.get(key));
		}
		Log.i("Analytics", text.toString());
	}

}

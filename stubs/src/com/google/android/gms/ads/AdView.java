// Stand-in for the mobile ads service, which is not rebuilt here (see README).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ads service's banner view (no ads are fetched): a plain grey box of the ad
 * size that logs each call it gets under the tag "Ads".
 */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.width * density));
		setMinimumHeight((int) (adSize.height * density));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	public void setAdUnitId(String adUnitId) {
		Log.i("Ads", "unit " + adUnitId);
	}

	/**
	 * Only logs here, where the real AdView requests and shows an ad.
	 */
	public void loadAd(AdRequest request) {
		Log.i("Ads", "loadAd");
	}

	public void resume() {
		Log.i("Ads", "resume");
	}

	public void pause() {
		Log.i("Ads", "pause");
	}

	public void destroy() {
		Log.i("Ads", "destroy");
	}

}

package ndt.mobile.dictionary.enth.view;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import ndt.mobile.dictionary.enth.R;
import ndt.mobile.dictionary.enth.common.Logger;
import ndt.mobile.dictionary.enth.fragment.TabFragment;

/**
 * Entry activity: shows the dictionary tab on start and logs its own view to analytics.
 */
public class TuDienActivity extends FragmentActivity {

	private FirebaseAnalytics analytics; 
	/**
	 * Needs analytics, which is only set in onCreate; an earlier call throws NullPointerException.
	 */
	protected void logViewItem(String name) {
	    Bundle params = new Bundle();
	    params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
	    analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
	}
	
	private TabFragment tabFragment = null;

	/**
	 * tabFragment is set in onCreate, so this must not be called before then.
	 */
	public void refreshTabs() {
		tabFragment.showHistory();
	}
	

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up to create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured.
	 *
	 * Always followed by onStart().
	 *
	 * @param savedInstanceState
	 *            The activity's previously frozen state, if there was one.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Always call the superclass first
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/*
		 * Sets the activity's content from the layout file whose resource ID in
		 * this application is given by R.layout.main.
		 */
		setContentView(R.layout.main);
		Logger.loadLevel();
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
		analytics = FirebaseAnalytics.getInstance(this);

		// The fragment is declared in R.layout.main, so it can only be found after setContentView.
		tabFragment = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tab);
		tabFragment.showDictionary();
		
		logViewItem(TuDienActivity.class.getSimpleName());
	}

	@Override
	@SuppressWarnings("deprecation")
	public void startManagingCursor(Cursor c) {
		super.startManagingCursor(c);
	}
}

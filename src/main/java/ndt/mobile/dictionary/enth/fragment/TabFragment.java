/*
 * Draws the three-tab bar and swaps the fragment shown in R.id.fragment_content when a tab is
 * tapped. currentTab records the open tab and starts at 0, so the first call to any show method
 * passes the tab check, and repeat taps on the open tab do nothing. updateTabs only restyles the
 * buttons; each show method pairs it with a fragment replacement through the hosting
 * FragmentManager. A queued handler message sets the bar background by orientation after the view
 * is built and after each configuration change.
 */
package ndt.mobile.dictionary.enth.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import ndt.mobile.dictionary.enth.R;

public class TabFragment extends Fragment {

	private View rootView = null;
	private Button dictionaryButton;
	private Button historyButton;
	private Button savedButton;
	private int currentTab;
	/**
	 * Message 14 uses the portrait background when height is at least width and the landscape one
	 * otherwise; for example 1080 wide by 1920 high gives bg_top. It acts only once rootView
	 * exists.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 14) {
				if (rootView != null) {
					DisplayMetrics metrics = getActivity().getResources()
							.getDisplayMetrics();
					if (metrics.heightPixels >= metrics.widthPixels) {
						rootView.setBackgroundResource(R.drawable.bg_top);
					} else {
						rootView.setBackgroundResource(R.drawable.bg_lanscape_top);
					}
				}
			}
			return false;
		}
	});

	/**
	 * Highlights the button for index 1 (dictionary), 2 (history) or 3 (saved) and resets the
	 * other two; any other index leaves all buttons as they are.
	 */
	private void updateTabs(int index) {
		switch (index) {
		case 1: {
			dictionaryButton.setBackgroundResource(R.drawable.bg_button_on);
			historyButton.setBackgroundResource(R.drawable.bg_button_default);
			savedButton.setBackgroundResource(R.drawable.bg_button_default);
			break;
		}

		case 2: {
			dictionaryButton.setBackgroundResource(R.drawable.bg_button_default);
			historyButton.setBackgroundResource(R.drawable.bg_button_on);
			savedButton.setBackgroundResource(R.drawable.bg_button_default);
			break;
		}
		case 3: {
			dictionaryButton.setBackgroundResource(R.drawable.bg_button_default);
			historyButton.setBackgroundResource(R.drawable.bg_button_default);
			savedButton.setBackgroundResource(R.drawable.bg_button_on);
			break;
		}

		default: {

		}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tab, container, false);
		dictionaryButton = (Button) rootView
				.findViewById(R.id.dictionary_view_tab);
		historyButton = (Button) rootView.findViewById(R.id.history_view_tab);
		savedButton = (Button) rootView.findViewById(R.id.my_wordbook_view_tab);

		dictionaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDictionary();
			}
		});
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistory();
			}
		});

		savedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSaved();
			}
		});
		ImageButton changeDict = (ImageButton) rootView
				.findViewById(R.id.changeDict);
		// The switcher opens the host activity's options menu rather than a menu of its own.
		changeDict.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().openOptionsMenu();
			}
		});
		// Queued rather than applied inline, so the background is set after onCreateView returns,
		// when rootView is already assigned.
		handler.sendEmptyMessage(14);
		return rootView;
	}

	public void showHistory() {
		// currentTab and the highlight change before the manager check, so without a
		// FragmentManager the tab shows as selected but the content is not swapped.
		if (currentTab != 2) {
			currentTab = 2;
			updateTabs(currentTab);
			FragmentTransaction fragmentTransaction;
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null) {
				fragmentTransaction = fragmentManager.beginTransaction();
				// Each tap builds a fresh fragment that replaces whatever the container holds; the
				// transaction is not added to the back stack.
				fragmentTransaction.replace(R.id.fragment_content,
						new WordListFragment());
				fragmentTransaction.commit();
			}
		}
	}

	public void showSaved() {
		if (currentTab != 3) {
			currentTab = 3;
			updateTabs(currentTab);
			FragmentTransaction fragmentTransaction;
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null) {
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_content,
						new WordListFragment2());
				fragmentTransaction.commit();
			}
		}
	}

	public void showDictionary() {
		if (currentTab != 1) {
			currentTab = 1;
			updateTabs(currentTab);
			FragmentTransaction fragmentTransaction;
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null) {
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_content,
						new DictionaryFragment());
				fragmentTransaction.commit();
			}
		}
	}

	/**
	 * Orientation may have swapped width and height, so the background is chosen again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handler.sendEmptyMessage(14);
	}

}

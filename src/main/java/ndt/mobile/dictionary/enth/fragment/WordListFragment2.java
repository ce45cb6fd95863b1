/*
 * Shows the user's saved words from the "tb_saved" table of "dict.db" as a list, with a WebView
 * detail pane and a banner ad below. onActivityCreated creates the store and starts LoadWordsTask,
 * which reads every word off the UI thread and posts message 1 so the handler can build the
 * adapter on the handler's thread. Message 14 hides the keyboard and resizes the list for the
 * current orientation; it is sent when the view is created and again on configuration changes.
 * Tapping a row renders that word's HTML, long-pressing asks to delete it, and the options menu
 * can remove every saved word.
 */
package ndt.mobile.dictionary.enth.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ndt.mobile.dictionary.enth.R;
import ndt.mobile.dictionary.enth.common.Constants;
import ndt.mobile.dictionary.enth.common.DimenUtils;
import ndt.mobile.dictionary.enth.error.DictionaryException;
import ndt.mobile.dictionary.enth.model.Word;
import ndt.mobile.dictionary.enth.store.DictionaryStore;
import ndt.mobile.dictionary.enth.store.DictionaryStoreFactory;
import ndt.mobile.dictionary.enth.view.adapter.WordAdapter;

public class WordListFragment2 extends Fragment {

	/**
	 * Assigned by LoadWordsTask on a background thread and only read by the handler after message
	 * 1, so the adapter is never built from a half-loaded list.
	 */
	ArrayList<Word> words = null;
	private ListView listView;
	private EditText searchEditText = null;
	private LinearLayout detailLayout = null;
	private WebView webView = null;
	private LinearLayout bottomLayout = null;
	private Word selectedWord = null;
	private WordAdapter adapter;
	private DictionaryStore wordDao = null;
	private Button saveButton = null;

	private AdView adView = null;
	private EditText searchEditTextLandscape = null;
	private ProgressDialog progressDialog;

	/**
	 * Cached pixel sizes, refreshed by message 14 and onCreateView; the click listener compares
	 * them to tell portrait from landscape.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Built with no Looper argument, so it runs messages on the looper of the thread that
	 * constructs the fragment; that is how results posted from doInBackground reach the views.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Any other code falls through to default and does nothing, including 2, which the
			// load task sends on failure.
			switch (msg.what) {
			case 1:// saved words loaded
				if (listView != null && words != null) {
					// A new adapter is built on each message 1 so it wraps the list just loaded;
					// the click listeners are attached at the same time because they index through
					// this adapter.
					adapter = new WordAdapter(getActivity(),
							R.layout.item_word,
							R.id.textView1, words);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(itemClickListener);
					listView.setOnItemLongClickListener(itemLongClickListener);

					if (words.size() == 0) {
						showToast(getString(R.string.msg_not_save_word_yet));
					}
				}
				break;
			// The screen size is read here rather than taken from the fields, because onCreateView
			// posts this message before it sets them.
			case 14:// hide keyboard and fit the layout to the orientation
				Context context = getActivity();

				if (context != null && searchEditText != null) {
					InputMethodManager mgr = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				}

				if (bottomLayout != null && context != null) {
					DisplayMetrics metrics = context
							.getResources().getDisplayMetrics();
					screenWidth = metrics.widthPixels;
					screenHeight = metrics.heightPixels;

					LayoutParams lp;
					// A square screen counts as portrait. The list spans the full width unless the
					// detail pane is open, in which case it shrinks to 30%; for example, a
					// 1080-pixel-wide screen gives (int)(1080 * 0.3) = 324 pixels.
					if (screenHeight >= screenWidth) {// portrait
						bottomLayout.setBackgroundResource(R.drawable.bg_bottom);
						lp = new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);

						if (detailLayout.getVisibility() == View.VISIBLE) {
							lp = new LayoutParams((int) (screenWidth * 0.3),
									LayoutParams.WRAP_CONTENT);
						}

					} else {// landscape
						bottomLayout
								.setBackgroundResource(R.drawable.bg_lanscape_bottom);
						// Landscape always keeps 42% for the list, e.g. 1920 * 0.42 = 806 pixels,
						// leaving room for the detail pane.
						lp = new LayoutParams((int) (screenWidth * 0.42),
								LayoutParams.WRAP_CONTENT);

					}
					listView.setLayoutParams(lp);
				}
				break;
			default:
				break;
			}
			// Returning false lets Handler.handleMessage run next, which does nothing for a plain
			// Handler.
			return false;
		}
	});

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// header and footer rows hold no word
			if (getActivity() != null && position >= 1 && position <= adapter.getCount()) {
				selectedWord = adapter.getItem(position - 1);
				detailLayout.setVisibility(View.VISIBLE);

				detailLayout.setBackgroundColor(Color.TRANSPARENT);

				// Opening the detail pane narrows the list to 30% of the width in portrait or 42%
				// in landscape, matching what message 14 applies while the pane is visible.
				LayoutParams lp = new LayoutParams(
						(int) (screenWidth * 0.3),
						LayoutParams.WRAP_CONTENT);
				if (screenHeight < screenWidth) {// landscape
					lp = new LayoutParams((int) (screenWidth * 0.42),
							LayoutParams.WRAP_CONTENT);
				}
				listView.setLayoutParams(lp);

				// The word's stored content is inserted as raw HTML after the head. The style
				// block points the body at a font bundled in the app's assets.
				String content = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
						+ "<style>@font-face {font-family: 'myfont';"
						+ "src: url('file:///android_asset/fonts/font.ttf');}"
						+ "body {font-family: 'myfont';color: #008000;"
						+ "text-align: left;font-size:120%;}</style></head>"
						+ selectedWord.getContent()
						+ "</font></body></html>";
				webView.loadDataWithBaseURL("file:///android_asset/", content,
						"text/html", "utf-8", null);

			}
		}

	};

	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// header and footer rows hold no word
			if (position >= 1 && position <= adapter.getCount()) {
				confirmDelete(position);
			}
			// Returning true consumes the long press, so the same touch does not also fire
			// onItemClick.
			return true;
		}

	};

	/**
	 * Takes the word out of the list only when the store reports success. A DictionaryException is
	 * logged and leaves the list unchanged.
	 */
	private void deleteWord(Word word) {

		boolean result = false;
		try {
			result = wordDao.removeWord(word.getId());
		} catch (DictionaryException e) {
			Log.e(Constants.packageName, e.getMessage(), e);
		}

		if (result) {
			Log.d(Constants.packageName, "Removed word: " + word.getWord());
			adapter.remove(word);
			adapter.notifyDataSetChanged();
		}

	}

	private void showAboutDialog() {
		Context context = getActivity();
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.author_title))
			.setMessage(getString(R.string.author_copy_right))
			.setPositiveButton(getString(R.string.author_ok),
					null);
			builder.show();
		}
	}

	/**
	 * Asks before wiping every saved word. The dialog cannot be dismissed by back or an outside
	 * tap, so the user must choose yes or no.
	 */
	private void showRemoveAllDialog() {
		final Context context = getActivity();

		if (context == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.remove_all_confirm))
		.setCancelable(false)
		.setPositiveButton(R.string.yes_btn,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				try {
					boolean result = wordDao.removeAllWords();
					// no adapter when loading failed
					if (result && adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();

						// Hides the detail pane so it does not keep showing a word that no longer
						// exists.
						if (detailLayout.getVisibility() == View.VISIBLE) {
							detailLayout.setVisibility(View.GONE);
						}

					}
				} catch (DictionaryException e) {
					Log.e(Constants.packageName, e.getMessage(), e);
				}

			}
		})
		.setNegativeButton(R.string.no_btn,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showToast(String msg) {
		Context context = getActivity();
		if (context != null) {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
		}
	}

	/**
	 * Takes a list position that still counts the header row, hence the position - 1 lookup.
	 */
	private void confirmDelete(int position) {
		final Context context = getActivity();

		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The word is captured when the dialog opens, so "yes" deletes the word named in the
			// message even if the list changes in the meantime.
			final Word word = adapter
					.getItem(position - 1);
			builder.setMessage(String.format(getString(R.string.deleted_confirm), word.getWord()))
			.setCancelable(false)
			.setPositiveButton(R.string.yes_btn,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					deleteWord(word);
				}
			})
			.setNegativeButton(R.string.no_btn,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_location_list,
				container, false);

		LinearLayout layout01 = (LinearLayout) view.findViewById(R.id.layout01);
		bottomLayout = (LinearLayout) view.findViewById(R.id.main_layout);
		layout01.setBackgroundColor(Color.TRANSPARENT);

		LinearLayout layoutList = (LinearLayout) view
				.findViewById(R.id.layout_list);
		layoutList.setBackgroundColor(Color.TRANSPARENT);

		saveButton = (Button) view.findViewById(R.id.btn_save);
		// This layout is shared with a screen that has a save button and search boxes. Here they
		// are hidden because the words shown are already saved.
		saveButton.setVisibility(View.GONE);

		View headerView = inflater.inflate(R.layout.header, null);

		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setBackgroundColor(Color.TRANSPARENT);
		// The same header layout is inflated twice, as header and footer, which shifts every row
		// position by one; the listeners rely on that.
		listView.addHeaderView(headerView);
		listView.addFooterView(inflater.inflate(R.layout.header, null));

		searchEditText = (EditText) view.findViewById(R.id.edittext_seacher);
		searchEditText.setVisibility(View.GONE);
		searchEditTextLandscape = (EditText) view
				.findViewById(R.id.edittext_seacher_lanscape);
		searchEditTextLandscape.setVisibility(View.GONE);

		InputMethodManager mgr = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

		detailLayout = (LinearLayout) view.findViewById(R.id.layout_content);
		webView = (WebView) view.findViewById(R.id.webview_content);
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");

		settings.setDefaultFontSize(13);

		// Posted instead of run directly, so the resize happens after onCreateView returns.
		handler.sendEmptyMessage(14);

		LinearLayout bottomLinearLayout = (LinearLayout) view
				.findViewById(R.id.linearLayout2);

		bottomLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		DisplayMetrics metrics = getActivity().getResources()
				.getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// On screens at least 520 pixels wide, the ad row gets a 20dp left margin.
		if (screenWidth >= 520) {
			final LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.setMargins((int) DimenUtils.dpToPx(getActivity(), 20), 0, 0, 0);
			bottomLinearLayout.setLayoutParams(params);
		}

		// The banner is created in code and added to the bottom row. onResume, onPause and
		// onDestroy forward the lifecycle to it.
		adView = new AdView(getActivity());
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		bottomLinearLayout.addView(adView, Constants.bottomLayoutParams);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_save, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_about) {
			showAboutDialog();
		} else if (itemId == R.id.menu_remove_all) {
			showRemoveAllDialog();
		}
		// The menu item is handled, but the method still returns whatever the superclass reports.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context context = getActivity();
		// Without this call the fragment's menu callbacks would not be invoked.
		setHasOptionsMenu(true);

		if (context != null) {
			words = new ArrayList<Word>();
			wordDao = DictionaryStoreFactory.create(context,
					"dict.db", "tb_saved");

			// Loading starts only when getActivity() returned a context. Otherwise wordDao stays null.
			new LoadWordsTask().execute();

		}

	}

	private class LoadWordsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// An indeterminate dialog that cannot be cancelled blocks input until onPostExecute
			// dismisses it.
			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.loading), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The result is cast to ArrayList, so the store must return that type, or a
				// ClassCastException ends the task.
				words = (ArrayList<Word>) wordDao.getAllWords();
				handler.sendEmptyMessage(1);
			} catch (DictionaryException e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Log.d(Constants.packageName, e.getMessage(), e);
				handler.sendEmptyMessage(2);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-runs the orientation layout after a rotation, using freshly read display metrics.
		handler.sendEmptyMessage(14);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		// The ad is paused before super.onPause and destroyed before super.onDestroy, so it stops
		// work while the fragment is still attached.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

}

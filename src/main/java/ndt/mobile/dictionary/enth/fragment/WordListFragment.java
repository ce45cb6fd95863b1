/*
 * Shows the lookup history from the tb_history table of dict.db as a list, with a detail pane, a
 * Save action into tb_saved, an options menu and a banner ad. onActivityCreated opens both stores
 * and starts LoadHistoryTask, which reads every word off the main thread and posts message 1. The
 * handler then builds the adapter, attaches the item listener and trims stored history beyond 150
 * entries. Tapping a row fills the WebView and narrows the list, and message 14 redoes the list
 * width and background whenever orientation may have changed.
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

public class WordListFragment extends Fragment {
	/**
	 * Filled by LoadHistoryTask on a background thread and read by the handler after message 1; it
	 * holds the words as loaded, including any that the handler then removes from the store.
	 */
	ArrayList<Word> words = null;
	private ProgressDialog loadingDialog;
	private ListView wordList;
	private EditText searchEdit = null;
	private LinearLayout detailLayout = null;
	private WebView detailWebView = null;
	private WordAdapter adapter;
	/**
	 * Null until a row is tapped, so Save does nothing before then.
	 */
	private Word selectedWord = null;
	/**
	 * Both stores are created in onActivityCreated and are null before it.
	 */
	private DictionaryStore historyStore = null;
	private DictionaryStore savedStore = null;
	private Button saveButton = null;
	private LinearLayout mainLayout = null;
	private AdView adView = null;
	private EditText landscapeSearchEdit = null;
	/**
	 * Display size in pixels, refreshed in onCreateView and on message 14; the item listener sizes
	 * the list from these values.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Bound to the Looper of the thread that constructs the fragment, so messages posted from
	 * LoadHistoryTask are handled there and not on the background thread.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// The item listener is attached only here, once the adapter exists, because the
				// listener calls adapter.getCount().
				if (wordList != null && words != null) {
					adapter = new WordAdapter(getActivity(),
							R.layout.item_word, R.id.textView1, words);
					wordList.setAdapter(adapter);

					wordList.setOnItemClickListener(onItemClickListener);

					// drop stored history entries beyond the first 150
					int sizeOfWords = words.size();
					if (sizeOfWords > 150) {
						// Walks from the end down to index 150: with 152 words it removes
						// words.get(151) and then words.get(150) from the store. A failed removal
						// is logged and the remaining removals still run, and only the store
						// changes.
						for (int index = sizeOfWords; index > 150; index--) {
							try {
								historyStore.removeWord(words.get(index - 1)
										.getId());
							} catch (DictionaryException e) {
								Log.e(Constants.packageName, e.getMessage(), e);
							}
						}
					}

					if (words.size() == 0) {
						showToast(getString(R.string.msg_not_lookup_yet));
					}
				}
				break;
			}
			case 14: {
				// Hides the soft keyboard, then sizes the list by orientation; getActivity() is
				// null once the fragment is detached, and both steps are then skipped.
				Context context = getActivity();
				if (context != null && searchEdit != null) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							searchEdit.getWindowToken(), 0);

				}
				if (mainLayout != null && context != null) {
					DisplayMetrics metrics = context.getResources()
							.getDisplayMetrics();
					screenWidth = metrics.widthPixels;
					screenHeight = metrics.heightPixels;
					LinearLayout.LayoutParams lParams = null;
					// In portrait the list fills the width, or takes 30% of it while the detail
					// pane is open, e.g. (int)(0.3*1080) = 324 px; in landscape it always takes
					// 42%, e.g. (int)(0.42*1920) = 806 px.
					if (screenHeight >= screenWidth) {
						mainLayout.setBackgroundResource(R.drawable.bg_bottom);
						lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						if(detailLayout.getVisibility()==View.VISIBLE)
							lParams = new LinearLayout.LayoutParams(((int)(0.3*screenWidth)), LinearLayout.LayoutParams.WRAP_CONTENT);
					} else {
						mainLayout.setBackgroundResource(R.drawable.bg_lanscape_bottom);
						lParams = new LinearLayout.LayoutParams(((int)(0.42*screenWidth)), LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					wordList.setLayoutParams(lParams);
				}
				break;
			}
			}
			return false;
		}
	});
	/**
	 * Opens the tapped word in the detail pane; with 3 words only positions 1 to 3 pass the check,
	 * since 0 is the header and 4 the footer.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Context context = getActivity();
			// header and footer rows hold no word
			if (context != null && position >= 1 && position <= adapter.getCount()) {
				// position 0 is the list header
				selectedWord = adapter.getItem(position - 1);
				detailLayout.setVisibility(View.VISIBLE);
				detailLayout.setBackgroundColor(Color.TRANSPARENT);
				// Uses the same 30% portrait and 42% landscape widths as message 14, so a later
				// rotation keeps the list matched to the open pane.
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(((int)(0.3*screenWidth)), LinearLayout.LayoutParams.WRAP_CONTENT);
				if (screenHeight < screenWidth) {
					lParams = new LinearLayout.LayoutParams(((int)(0.42*screenWidth)), LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				wordList.setLayoutParams(lParams);
				// The word's stored content goes into the page as markup, unchanged; the style
				// sets the asset font, green text and a 120% size.
				String html = "<html><head>"+
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"+
				"<style>"+
				"@font-face {"+
				"font-family: 'myfont';"+
				"src: url('file:///android_asset/fonts/font.ttf');"+
				"}"+
				"body {"+
				"font-family: 'myfont';"+
				"color: #008000;"+
				"text-align: left;"+
				"font-size:120%;"+
				"}"+
				"</style>"+
				"</head>"+
				selectedWord.getContent()+
				"</font>"+
				"</body></html>";
				// The asset base URL lets relative references in the content resolve against the
				// app's assets.
				detailWebView.loadDataWithBaseURL("file:///android_asset/",
						html, "text/html", "utf-8", null);
			}
		}
	};

	/**
	 * Shows a non-cancelable progress dialog, loads every history word off the main thread and
	 * hands the list to the handler with message 1; onPostExecute closes the dialog.
	 */
	private class LoadHistoryTask extends
			AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The cast requires getAllWords to return an ArrayList.
				words = (ArrayList<Word>) historyStore.getAllWords();
				handler.sendEmptyMessage(1);
			} catch (DictionaryException d) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Log.d(Constants.packageName, d.getMessage(), d);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading),
					true, false);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}

	}

	/**
	 * Removes any existing copy before adding, so the saved table holds the word once; the toast
	 * appears only when both calls succeed.
	 */
	View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (selectedWord != null) {
				try {
					if (savedStore.containsWord(selectedWord)) {
						savedStore.removeWord(selectedWord.getId());
					}
					savedStore.addWord(selectedWord);
					showToast(getString(R.string.msg_saved_word));
				} catch (DictionaryException d) {
					Log.e(Constants.packageName, d.getMessage(), d);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_location_list, container,
				false);
		mainLayout = (LinearLayout) v.findViewById(R.id.main_layout);
		LinearLayout layout01 = (LinearLayout) v.findViewById(R.id.layout01);
		layout01.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout listLayout = (LinearLayout) v.findViewById(R.id.layout_list);
		listLayout.setBackgroundColor(Color.TRANSPARENT);
		saveButton = (Button) v.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(saveClickListener);
		// The footer is a second copy of the header view, as a view can stand in one place only. The
		// header shifts item positions by one, which is why the click listener subtracts one.
		View headerView = inflater.inflate(R.layout.header, null);
		wordList = (ListView) v.findViewById(R.id.list_view);
		wordList.setBackgroundColor(Color.TRANSPARENT);
		wordList.addHeaderView(headerView);
		wordList.addFooterView(inflater.inflate(R.layout.header, null));
		searchEdit = (EditText) v.findViewById(R.id.edittext_seacher);
		// This fragment offers no search, so both search fields are hidden.
		searchEdit.setVisibility(View.GONE);
		landscapeSearchEdit = (EditText) v
				.findViewById(R.id.edittext_seacher_lanscape);
		landscapeSearchEdit.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

		detailLayout = (LinearLayout) v.findViewById(R.id.layout_content);
		detailWebView = (WebView) v.findViewById(R.id.webview_content);
		detailWebView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = detailWebView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setDefaultFontSize(13);
		// Queued, so the layout pass runs after the view is returned; mainLayout, wordList and
		// detailLayout are all assigned before this point.
		handler.sendEmptyMessage(14);

		LinearLayout ll01 = (LinearLayout) v.findViewById(R.id.linearLayout2);
		ll01.setBackgroundColor(Color.TRANSPARENT);
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// On displays at least 520 px wide the ad container gets a 20 dp left margin; narrower
		// ones keep the params from the layout.
		if (screenWidth >= 520) {
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lParams.setMargins((int) DimenUtils.dpToPx(getActivity(), 20), 0, 0, 0);
			ll01.setLayoutParams(lParams);
		}
		adView = new AdView(getActivity());
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		ll01.addView(adView, Constants.bottomLayoutParams);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		return v;
	}

	/**
	 * The stores and the load task start here because they need the activity Context; words stays
	 * empty until the task replaces it, and setHasOptionsMenu lets the menu_hist items reach
	 * onOptionsItemSelected.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context context = getActivity();
		setHasOptionsMenu(true);
		if (context != null) {
			words = new ArrayList<>();
			historyStore = DictionaryStoreFactory.create(context, "dict.db",
					"tb_history");
			savedStore = DictionaryStoreFactory.create(context, "dict.db",
					"tb_saved");
			new LoadHistoryTask().execute();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_hist, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handler.sendEmptyMessage(14);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items still return the superclass result.
		int itemID = item.getItemId();
		if (itemID == R.id.menu_about) {
			showAboutDialog();
		} else if (itemID == R.id.menu_clear_all) {
			confirmClearAll();
		}
		return super.onOptionsItemSelected(item);
	}

	private void showAboutDialog() {
		Context context = getActivity();
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.author_title));
			builder.setMessage(getString(R.string.author_copy_right));
			builder.setPositiveButton(getString(R.string.author_ok), null);
			builder.show();
		}
	}

	/**
	 * Asks before clearing; the back button cannot dismiss the dialog, and Yes runs the removal on
	 * the UI thread.
	 */
	private void confirmClearAll() {
		Context context = getActivity();
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getString(R.string.clear_all_confirm))
					.setCancelable(false)
					.setPositiveButton(R.string.yes_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										// The list and detail pane are cleared only when the store
										// reports that removal succeeded; there is no adapter when
										// loading failed.
										if (historyStore.removeAllWords() && adapter != null) {
											adapter.clear();
											adapter.notifyDataSetChanged();
											if (detailLayout.getVisibility() == View.VISIBLE) {
												detailLayout
														.setVisibility(View.GONE);
											}
										}
									} catch (DictionaryException d) {
										Log.e(Constants.packageName,
												d.getMessage(), d);
									}
								}
							}).setNegativeButton(R.string.no_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Shows a centered short toast; nothing is shown when the fragment has no activity, e.g. after
	 * it is detached.
	 */
	private void showToast(String text) {
		Context context = getActivity();
		if (context != null) {
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * The ad is paused here, and destroyed in onDestroy, before the superclass call; onResume
	 * resumes it after the superclass call.
	 */
	@Override
	public void onPause() {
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

/*
 * Shows a two-way word dictionary: it makes sure two dictionary files exist on external storage,
 * lists words from a content provider and renders the chosen word's HTML in a WebView.
 * onActivityCreated picks the path: if both files exist, LoadWordsTask fills the list; otherwise a
 * storage-permission check leads to DownloadTask, then UnzipTask, then handler message 6, then
 * LoadWordsTask. Typing in either search box runs searchWords, which swaps in a cursor adapter and
 * shows the first match. Clicks set selectedWord, which LoadContentTask renders and records in
 * history. One Handler on the main looper serializes UI work by message code, and the tasks and
 * listeners share fields such as selectedWord, adapter, dictName, searchQuery and the screen size.
 */
package ndt.mobile.dictionary.enth.fragment;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import ndt.mobile.dictionary.enth.R;
import ndt.mobile.dictionary.enth.common.Constants;
import ndt.mobile.dictionary.enth.common.DimenUtils;
import ndt.mobile.dictionary.enth.common.Logger;
import ndt.mobile.dictionary.enth.common.PrefUtils;
import ndt.mobile.dictionary.enth.error.DictionaryException;
import ndt.mobile.dictionary.enth.model.Word;
import ndt.mobile.dictionary.enth.provider.DictionaryProvider;
import ndt.mobile.dictionary.enth.store.DictionaryStore;
import ndt.mobile.dictionary.enth.store.DictionaryStoreFactory;
import ndt.mobile.dictionary.enth.view.TuDienActivity;
import ndt.mobile.dictionary.enth.view.adapter.WordAdapter;

import org.apache.commons.io.IOUtils;

/**
 * Views are found in onCreateView, which the fragment lifecycle runs before onActivityCreated, so
 * every task started from onActivityCreated finds the list, WebView and layouts already assigned.
 */
public class DictionaryFragment extends Fragment {

    /**
     * Word list handed to WordAdapter; onActivityCreated sets it to an empty list, and
     * LoadWordsTask replaces it with its query result, which is null if the provider returns no
     * cursor. searchWords only updates the list while this is non-null.
     */
    ArrayList<Word> words = null;
    private ListView wordListView;
    /**
     * WordAdapter behind the first-15 list; searchWords sets its own SimpleCursorAdapter on the
     * list and leaves this field unchanged.
     */
    private WordAdapter adapter;
    // the cursor of the last search, closed when the next search replaces it
    private Cursor searchCursor;

    private EditText searchEdit = null;
    private LinearLayout contentLayout = null;
    private WebView webView = null;
    private String dictName;
    /**
     * Lowercased, trimmed text of the search box with each single quote doubled; reset to "" when
     * the dictionary direction changes.
     */
    private String searchQuery = "";

    private LinearLayout bottomLayout = null;

    /**
     * The word that is shown and saved. Item clicks, message 5 (first list row), searchWords
     * (first cursor row) and showWordAt set it; LoadContentTask reads it on a background thread,
     * and the save button reads it on the UI thread.
     */
    private Word selectedWord = null;
    /**
     * Saved-word store over table tb_saved in "dict.db", created in onActivityCreated, so it is
     * null until then.
     */
    private DictionaryStore savedWords = null;
    /**
     * History store over table tb_history in the same database; LoadContentTask adds a word here
     * only when its argument is true.
     */
    private DictionaryStore historyWords = null;

    private Button saveButton = null;

    private AdView adView = null;
    private EditText landscapeSearchEdit = null;

    /**
     * Screen size in pixels, refreshed by onCreateView and message 14; the layout code treats
     * height < width as landscape.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    // Version code used to look up the main expansion file.
    private int expansionVersion = 9;

    // Expected size of the expansion file and of the downloaded archive.
    private long expectedFileSize = 7293752l;
    /**
     * Archive source passed to DownloadTask; starts as Constants.dictUrl and is replaced by the
     * expansion file path when that file is present.
     */
    private String dictDir = Constants.dictUrl;

    /**
     * Runs all view work for the tasks and listeners on the UI thread, so background code, such as
     * DownloadTask sending 2 or 4, can ask for dialogs through it. Codes: 1 and 6/7 rebuild the
     * list, 2 and 4 show errors, 3 re-runs the search, 5 shows the first row, 14 re-lays out,
     * 14121 refills the adapter in place.
     */
    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (wordListView != null && words != null) {
                        adapter = new WordAdapter(getActivity(), R.layout.item_word, R.id.textView1, words);

                        wordListView.setAdapter(adapter);
                        wordListView.setOnItemClickListener(itemClickListener);

                        // Clearing pending 5s before sending a new one means several list rebuilds
                        // within 20 ms lead to a single auto-display of the first row.
                        handler.removeMessages(5);
                        handler.sendEmptyMessageDelayed(5, 20);
                    }

                    break;
                case 14:
                    // Re-layout the search box and word list for the current orientation.
                    Context context = getActivity();

                    // The views used below are assigned in onCreateView before it first sends 14,
                    // so that run finds them set.
                    if (context != null) {
                        if (searchEdit != null) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the keyboard so the new layout is measured without it.
                            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        }

                        if (bottomLayout != null) {
                            if (context != null) {
                                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                LinearLayout.LayoutParams lp;

                                screenWidth = metrics.widthPixels;
                                screenHeight = metrics.heightPixels;

                                // Landscape example, 1280x720: the landscape search box is
                                // (int)(1280*0.42) = 537 px wide and the list is also 537 px.
                                // Portrait example, 720x1280: the portrait box is 576 px, and the
                                // list is full width, or 216 px (30%) while a word's content is
                                // visible.
                                if (screenHeight < screenWidth) {
                                    bottomLayout.setBackgroundResource(R.drawable.bg_lanscape_bottom);

                                    landscapeSearchEdit.setVisibility(View.VISIBLE);
                                    searchEdit.setVisibility(View.GONE);

                                    int w = (int) (screenWidth * 0.42);
                                    int h = (int) DimenUtils.dpToPx(context, 25);
                                    lp = new LinearLayout.LayoutParams(w, h);
                                    lp.setMargins(0, (int) DimenUtils.dpToPx(context, 5), (int) DimenUtils.dpToPx(context, 10), (int) DimenUtils.dpToPx(context, 10));
                                    landscapeSearchEdit.setLayoutParams(lp);

                                    w = (int) (screenWidth * 0.42);
                                    lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    wordListView.setLayoutParams(lp);
                                } else {
                                    bottomLayout.setBackgroundResource(R.drawable.bg_bottom);

                                    landscapeSearchEdit.setVisibility(View.GONE);
                                    searchEdit.setVisibility(View.VISIBLE);

                                    int w = (int) (screenWidth * 0.80);
                                    int h = (int) DimenUtils.dpToPx(context, 25);
                                    lp = new LinearLayout.LayoutParams(w, h);
                                    lp.setMargins((int) DimenUtils.dpToPx(context, 35), (int) DimenUtils.dpToPx(context, 5), 0, (int) DimenUtils.dpToPx(context, 10));
                                    searchEdit.setLayoutParams(lp);

                                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                    // The list narrows only when the content panel is showing, so
                                    // list and definition share the row.
                                    if (contentLayout.getVisibility() == View.VISIBLE) {
                                        w = (int) (screenWidth * 0.30);
                                        lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    }
                                    wordListView.setLayoutParams(lp);
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    showErrorDialog(getString(R.string.msg_error_occurred));
                    break;
                case 3:
                    Logger.debug(Constants.packageName, "textOnTextChange: " + searchQuery);
                    searchWords(searchQuery);
                    break;
                case 4:
                    showErrorDialog(getString(R.string.msg_network_unavailable));
                    break;
                case 5:
                    // Auto-displays the first row with false, so it does not enter history; only
                    // explicit clicks do.
                    if (adapter != null && adapter.getCount() > 0) {
                        selectedWord = adapter.getItem(0);

                        new LoadContentTask().execute(false);
                    }
                    break;
                case 6:
                    new LoadWordsTask().execute();
                    break;
                case 7:
                    new LoadWordsTask().execute();
                    break;
                // Refills the existing adapter instead of replacing it. The setSelection call is
                // posted so it runs after the list has laid out the new rows.
                case 14121:
                    if (words != null) {
                        adapter.clear();

                        for (Word word : words) {
                            adapter.add(word);
                        }

                        adapter.notifyDataSetChanged();

                        wordListView.post(new Runnable() {
                            @Override
                            public void run() {
                                wordListView.setSelection(0);
                            }
                        });
                    }
                    break;
                default:
                    break;
            }

            // Returning false lets Handler also run its own handleMessage, which does nothing for
            // a plain Handler.
            return false;
        }

    });

    /**
     * Used for WordAdapter lists only. With the header at 0 and the footer after the last row, 15
     * words occupy positions 1 to 15. A click on 0 or 16 is ignored, and position p maps to
     * adapter item p - 1.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // header and footer rows hold no word
            if (getActivity() != null && position >= 1 && position <= DictionaryFragment.this.adapter.getCount()) {
                Logger.info(Constants.packageName, "position: " + position);

                // The list has a header view, so positions are shifted by one.
                selectedWord = DictionaryFragment.this.adapter.getItem(position - 1);

                // true: an explicit click adds the word to history.
                new LoadContentTask().execute(true);
            }
        }
    };

    /**
     * Shared by the portrait and landscape boxes; only one of them is visible at a time. For
     * example, typing "  Don't " yields the query "don''t": lowercased, trimmed, with the single
     * quote doubled as in an SQL string literal.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            searchQuery = text.toString().toLowerCase(Locale.getDefault()).trim().replaceAll("'", "''");
            searchWords(searchQuery);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Renders selectedWord. The Boolean argument decides whether the word is also moved to the
     * most recent history entry. The background step only reads the content already held by the
     * Word, and all view and store work happens in onPostExecute.
     */
    private class LoadContentTask extends AsyncTask<Boolean, Void, String> {

        @Override
        protected String doInBackground(Boolean... params) {
            // Stored in a field so that showContent, run later on the UI thread, knows whether to
            // record history; AsyncTask makes doInBackground's writes visible to onPostExecute.
            addToHistory = params[0];

            return loadContent(addToHistory);
        }

        private boolean addToHistory = false;

        /**
         * Returns null when no word is selected or getContent throws; showContent then leaves the
         * screen unchanged.
         */
        protected String loadContent(boolean addToHistory) {
            Logger.debug(Constants.packageName, "start");

            String content = null;

            if (selectedWord != null) {
                try {
                    content = selectedWord.getContent();

                    Logger.debug(Constants.packageName, "content: " + content);
                } catch (Exception e) {
                    Logger.errorWithCause(Constants.packageName, e.getMessage(), e);

                    return null;
                }
            }

            Logger.debug(Constants.packageName, "end");

            return content;
        }

        protected void showContent(String content) {
            if (content != null) {
                Logger.info(Constants.packageName, "content: " + content);
                contentLayout.setVisibility(View.VISIBLE);
                contentLayout.setBackgroundColor(Color.TRANSPARENT);

                // The list keeps 30% of the width in portrait and 42% in landscape; for example,
                // 720 px wide gives 216 px and 1280 px wide gives 537 px, leaving the rest to the
                // content.
                int w = (int) (screenWidth * 0.30);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);

                if (screenHeight < screenWidth) {
                    w = (int) (screenWidth * 0.42);
                    lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
                }

                wordListView.setLayoutParams(lp);

                String header = "<html><head>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                        "<style>" + "@font-face {" + "font-family: 'myfont';" + "src: url('file:///android_asset/fonts/font.ttf');" + "}"
                        + "body {font-family: 'myfont';" + "color: #008000;" + "text-align: " + "left" + ";"
                        + "font-size:120%;" +
                        "}" + "</style></head>";
                content = header + content + "</font></body></html>";
                webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);

                // Removing before adding leaves one history entry per word no matter how often it
                // is opened. A store failure is only logged, and the content stays shown.
                try {
                    if (addToHistory) {
                        if (historyWords.containsWord(selectedWord)) {
                            historyWords.removeWord(selectedWord.getId());
                        }

                        historyWords.addWord(selectedWord);
                    }
                } catch (DictionaryException e) {
                    Logger.errorWithCause(Constants.packageName, e.getMessage(), e);
                }
            }
        }

        @Override
        protected void onPostExecute(String content) {
            showContent(content);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Same remove-then-add rule as history, so saving twice keeps one entry. The toast appears
     * only when the store calls succeed; a DictionaryException is only logged.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (selectedWord != null) {
                try {
                    if (savedWords.containsWord(selectedWord)) {
                        savedWords.removeWord(selectedWord.getId());
                    }

                    savedWords.addWord(selectedWord);

                    showToast(getString(R.string.msg_saved_word));
                } catch (DictionaryException e) {
                    Logger.errorWithCause(Constants.packageName, e.getMessage(), e);
                }
            }
        }
    };

    /**
     * Calls refreshWords, which touches the adapter, so it must run on the UI thread.
     */
    Runnable updateListRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info(Constants.packageName, "update word list now");
            Logger.debug(Constants.packageName, "textOnTextChange: " + searchQuery);
            refreshWords();
        }
    };

    /**
     * Loads the first 15 words of the current dictionary behind a modal, non-cancelable progress
     * dialog and installs them in a new WordAdapter.
     */
    private class LoadWordsTask extends AsyncTask<Void, Void, ArrayList<Word>> {
        private ProgressDialog progressDialog;

        protected ArrayList<Word> loadWords(Void... params) {
            // An empty query with limit 15 asks the provider for the first 15 entries of dictName;
            // the result also replaces the shared words field.
            words = queryWords("", 15);

            return words;
        }

        protected void showWords(ArrayList<Word> result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Skips the view update if the list was never created, the query gave null, or the
            // activity has gone or is finishing; the dialog is dismissed either way.
            if (wordListView != null && words != null && getActivity() != null && !getActivity().isFinishing()) {
                adapter = new WordAdapter(getActivity(), R.layout.item_word, R.id.textView1, words);

                wordListView.setAdapter(adapter);
                wordListView.setOnItemClickListener(itemClickListener);

                // Schedules the first row to be shown, as message 1 does.
                handler.removeMessages(5);
                handler.sendEmptyMessageDelayed(5, 20);
            }
        }

        @Override
        protected ArrayList<Word> doInBackground(Void... params) {
            return loadWords(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Word> result) {
            showWords(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, false);
        }
    }

    /**
     * Extracts the two dictionary entries "enth.dict" and "then.dict" from the archive at
     * params[1] into the directory params[2], then asks the handler to load the word list.
     */
    private class UnzipTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;

        /**
         * Copies one archive entry to path/name. The finally block closes both streams even when
         * the copy fails.
         */
        private void extractEntry(ZipResourceFile expansionFile, String path, String name) throws IOException {
            InputStream in = expansionFile.getInputStream(name);

            File v = new File(path, name);

            // If the parent directory cannot be created, ensureDirectory throws a
            // RuntimeException, which unzipAll's IOException handler does not catch.
            if (!v.getParentFile().exists()) {
                ensureDirectory(v.getParentFile());
            }

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(v));
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
        }

        private void ensureDirectory(File dir) {
            if (dir.exists()) {
                return;
            }

            if (!dir.mkdirs()) {
                throw new RuntimeException("Can not create dir " + dir);
            }
        }

        /**
         * An IOException on the first entry skips the second. Errors are only logged, and the
         * finish step still sends message 6.
         */
        protected Void unzipAll(String... params) {
            try {
                ZipResourceFile expansionFile = new ZipResourceFile(params[1]);
                extractEntry(expansionFile, params[2], "enth.dict");
                extractEntry(expansionFile, params[2], "then.dict");
            } catch (IOException e) {
                Logger.errorWithCause(Constants.packageName, e.getMessage(), e);

            }
            return null;
        }

        protected void onUnzipFinished(Void result) {
            // Message 6 starts LoadWordsTask, whose own dialog replaces this one.
            handler.sendEmptyMessage(6);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return unzipAll(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onUnzipFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.initializing), true, false);
        }
    }

    /**
     * Gets the archive for UnzipTask. params[0] is either an http URL or a local archive path,
     * such as the expansion file; params[1] is the file name under the tmp directory. A true
     * result starts UnzipTask with savePath and dictDirPath.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        private static final int DOWNLOAD_STATE_STOP = 1;
        private static final int DOWNLOAD_STATE_PROGRESSING = 0;
        private ProgressDialog progressDialog;

        /**
         * Stays PROGRESSING while the read loop runs and becomes STOP when the loop exits
         * normally.
         */
        private int downloadState = DOWNLOAD_STATE_PROGRESSING;
        private String fileName = "";
        private HttpURLConnection connection = null;

        /**
         * Doubles so the percent and kilobyte math below does not use integer division.
         */
        private double totalBytes = 0, bytesDownloaded = 0;

        private String savePath;
        private InputStream input = null;

        private String dictDirPath;

        public DownloadTask() {
            downloadState = DOWNLOAD_STATE_PROGRESSING;
        }

        protected Boolean downloadFile(String... params) {
            File latestFile;
            FileOutputStream output = null;
            Exception ex;

            String download_filePath;

            try {
                // Archive goes to <external storage>/Android/data/<package>/tmp/ and extracted
                // files to .../dicts/, the same dicts path that onActivityCreated checks. A
                // failure here, for example a detached fragment whose getActivity() is null, sends
                // message 2 and ends the task.
                download_filePath = Environment.getExternalStorageDirectory().toString() + File.separator + String.format("Android/data/%s/tmp", getActivity().getPackageName()) + File.separator;
                File downloadDir = new File(download_filePath);

                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                dictDirPath = Environment.getExternalStorageDirectory().toString() + File.separator + String.format("Android/data/%s/dicts", getActivity().getPackageName()) + File.separator;
                savePath = download_filePath;
                File dictsDir = new File(dictDirPath);
                if (!dictsDir.exists()) {
                    dictsDir.mkdirs();
                }
            } catch (Exception e) {
                Logger.errorWithCause(Constants.packageName, e.getMessage(), e);
                handler.sendEmptyMessage(2);
                return false;
            }

            try {
                // A non-http source is already a local archive path.
                if (!params[0].startsWith("http")) {
                    // The local file is the archive itself, so nothing is downloaded and fileName
                    // stays "".
                    savePath = params[0];
                    return true;
                }
                fileName = params[1];
                latestFile = new File(download_filePath + fileName);

                // A cached archive is reused only if its length equals expectedFileSize (7293752
                // bytes); a missing or partial file is downloaded again, which needs a network, or
                // message 4 is sent.
                if (!latestFile.exists() || latestFile.length() != expectedFileSize) {
                    if (!isNetworkAvailable()) {
                        handler.sendEmptyMessage(4);
                        return false;
                    }

                    URL url = new URL(params[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(8000);
                    totalBytes = connection.getContentLength();

                    connection.connect();
                    // Dialog progress is counted in kilobytes: 7293752 / 1024 = 7122.8, so the
                    // maximum is 7122.
                    progressDialog.setMax((int) (totalBytes / 1024.0));

                    input = connection.getInputStream();
                    output = new FileOutputStream(download_filePath + fileName);

                    byte data[];
                    int count;
                    // Reads 1 KB at a time and then only what remains. For 7293752 bytes that is
                    // 7122 full chunks (7292928 bytes) and one final read of 824 bytes. A read
                    // result of -1 (end of stream) reports 100% and ends the loop.
                    while (downloadState == DOWNLOAD_STATE_PROGRESSING) {
                        if (totalBytes - bytesDownloaded > 1024.0) {
                            data = new byte[1024];
                        } else {
                            data = new byte[(int) (totalBytes - bytesDownloaded)];
                        }

                        count = input.read(data);
                        if (count == -1) {
                            publishProgress(100);
                            break;
                        }

                        output.write(data, 0, count);
                        bytesDownloaded += count;

                        // Percent of the total so far: after 3646876 of 7293752 bytes it publishes
                        // 50.
                        publishProgress((int) ((bytesDownloaded / totalBytes) * 100));

                        output.flush();
                    }

                    if (downloadState == DOWNLOAD_STATE_PROGRESSING) {
                        downloadState = DOWNLOAD_STATE_STOP;
                    }

                    input.close();
                    connection.disconnect();
                    output.close();
                }

                // On both the fresh-download and cached paths, the archive handed to UnzipTask is
                // the file in tmp.
                savePath = latestFile.getAbsolutePath();

                return true;
            } catch (Exception e) {
                ex = e;
                IOUtils.closeQuietly(output);
                IOUtils.closeQuietly(input);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            Logger.errorWithCause(Constants.packageName, ex.getMessage(), ex);
            handler.sendEmptyMessage(2);
            return false;
        }

        /**
         * On false only the dialog closes; the error dialog has already been requested through
         * message 2 or 4.
         */
        protected void onDownloadFinished(Boolean result) {
            progressDialog.dismiss();

            if (result) {
                UnzipTask task = new UnzipTask();
                task.execute(fileName, savePath, dictDirPath);
            }
        }

        /**
         * Message example for 7293752 bytes: "7122Kb (7.0Mb)", since 7293752 / 1048576 = 6.96.
         * Progress converts percent back to kilobytes: 50% gives 50 * 7293752 / 1024 / 100 = 3561.
         * At 100 the text switches to the initializing message while extraction starts.
         */
        protected void updateProgress(Integer... progress) {

            String format = String.format("%sKb (%.1fMb)", (int) (totalBytes / 1024.0), totalBytes / 1048576.0);
            progressDialog.setMessage(String.format(getActivity().getString(R.string.downloading), format));

            progressDialog.setProgress((int) ((progress[0] * totalBytes / 1024.0) / 100));

            if (progress[0] == 100) {
                progressDialog.setMessage(getActivity().getString(R.string.initializing));
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Horizontal and non-cancelable. It is built here on the UI thread before
            // doInBackground sets its maximum.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(String.format(getActivity().getString(R.string.downloading), ""));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }
    }

    /**
     * Queries the provider with a URI built from dictName and text, passing the text and the limit
     * as the projection array. Column 0 is the id, 1 the word and 2 the content blob, decoded with
     * the platform default charset. Returns null for a null cursor and an empty list when there
     * are no rows.
     */
    private ArrayList<Word> queryWords(String text, int limit) {
        ArrayList<Word> words = new ArrayList<Word>();
        Cursor cursor = getActivity().getContentResolver().query(DictionaryProvider.buildListUri(dictName, text), new String[]{
                text, Integer.toString(limit)}, null, null, null);

        if (cursor == null) {
            return null;
        }

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int wordId = cursor.getInt(0);
                String word = cursor.getString(1);
                String content = new String(cursor.getBlob(2));
                words.add(new Word(wordId, word, content));

                cursor.moveToNext();
            }
        }

        cursor.close();

        cursor.deactivate();

        return words;
    }

    /**
     * Same query as queryWords but with searchQuery and limit 15, filling the current WordAdapter
     * in place. When no rows match, the old items stay, because the adapter is cleared only after
     * moveToFirst succeeds.
     */
    private void refreshWords() {
        Cursor cursor = getActivity().getContentResolver().query(DictionaryProvider.buildListUri(dictName, searchQuery), new String[]{
                searchQuery, Integer.toString(15)}, null, null, null);

        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            adapter.clear();

            while (!cursor.isAfterLast()) {
                int wordId = cursor.getInt(0);
                String word = cursor.getString(1);
                String content = new String(cursor.getBlob(2));
                Word item = new Word(wordId, word, content);

                adapter.add(item);

                cursor.moveToNext();
            }
        }

        cursor.close();

        cursor.deactivate();
    }

    /**
     * Storage permission is checked because downloads and extracted files live on external
     * storage.
     */
    private boolean hasStoragePermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The rationale toast appears only when the system reports an earlier denial. Request code
     * 10001 is matched in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {

        String[] permissions = new String[]{permission.WRITE_EXTERNAL_STORAGE};
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(getActivity(), "Write External Storage permission allows us to do store dictionary data. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        }

        requestPermissions(permissions, 10001);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_list, container, false);

        bottomLayout = (LinearLayout) view.findViewById(R.id.main_layout);

        LinearLayout lo = (LinearLayout) view.findViewById(R.id.layout01);
        lo.setBackgroundColor(Color.TRANSPARENT);

        lo = (LinearLayout) view.findViewById(R.id.layout_list);
        lo.setBackgroundColor(Color.TRANSPARENT);

        saveButton = (Button) view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(saveClickListener);

        // The header shifts adapter positions by one; the footer is a second copy of it, as a view
        // can stand in one place only.
        View header = inflater.inflate(R.layout.header, null);
        wordListView = (ListView) view.findViewById(R.id.list_view);
        wordListView.setBackgroundColor(Color.TRANSPARENT);

        // Header and footer are added here, before any adapter is set, which older ListView
        // versions require.
        wordListView.addHeaderView(header);
        wordListView.addFooterView(inflater.inflate(R.layout.header, null));

        searchEdit = (EditText) view.findViewById(R.id.edittext_seacher);
        searchEdit.addTextChangedListener(searchWatcher);
        // Both search boxes start hidden; message 14 shows the one that fits the orientation.
        searchEdit.setVisibility(View.GONE);

        landscapeSearchEdit = (EditText) view.findViewById(R.id.edittext_seacher_lanscape);
        landscapeSearchEdit.addTextChangedListener(searchWatcher);
        landscapeSearchEdit.setVisibility(View.GONE);

        contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);

        webView = (WebView) view.findViewById(R.id.webview_content);

        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setDefaultFontSize(13);

        // Handled after this method returns, by which time every field it reads is assigned.
        handler.sendEmptyMessage(14);

        // This local is the row that receives the ad (linearLayout2), a different view from the
        // field of the same name (main_layout).
        LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.linearLayout2);
        bottomLayout.setBackgroundColor(Color.TRANSPARENT);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Screens 520 px wide or more get a 20 dp left margin on the ad row.
        if (screenWidth >= 520) {
            LinearLayout.LayoutParams bottomLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bottomLayoutLp.setMargins((int) DimenUtils.dpToPx(getActivity(), 20), 0, 0, 0);
            bottomLayout.setLayoutParams(bottomLayoutLp);
        }

        // Banner created in code and tied to the fragment's lifecycle in onPause, onResume and
        // onDestroy.
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        bottomLayout.addView(adView, Constants.bottomLayoutParams);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        return view;
    }

    /**
     * Continues onActivityCreated after the permission dialog. A grant starts the download with
     * dictDir, which may already point at the expansion file.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 10001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.error("value", "Permission Granted, Now you can use local drive .");
                    new DownloadTask().execute(dictDir, "enth.zip");
                } else {
                    Logger.error("value", "Permission Denied, You cannot use local drive .");
                    // A denial requests the permission again, unless the user chose not to be
                    // asked again: the system then denies at once, and asking would loop.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission.WRITE_EXTERNAL_STORAGE)) {
                        requestStoragePermission();
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item's title and icon name the direction it switches to: with "then.dict" active it
        // offers menu_en_th, and with "enth.dict" it offers menu_th_en.
        inflater.inflate(R.menu.menu_dict, menu);

        MenuItem dictItem = menu.findItem(R.id.menu_change_dict);
        // Calls equals on the saved name, relying on onActivityCreated having stored a default.
        dictName = getSavedDictName();

        if (dictName.equals("then.dict")) {
            dictItem.setTitle(R.string.menu_en_th);
            dictItem.setIcon(R.drawable.ic_en);
        } else {
            dictItem.setTitle(R.string.menu_th_en);
            dictItem.setIcon(R.drawable.ic_th);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                showAboutDialog();
                break;
            case R.id.menu_change_dict:
                // Clearing a box fires searchWatcher; its searches are posted to the handler and
                // read dictName when they run, which is after this method has switched it.
                landscapeSearchEdit.setText("");

                // Hides the definition and gives the list its full width back in portrait, or 42%
                // in landscape.
                contentLayout.setVisibility(View.GONE);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                if (screenHeight < screenWidth) {
                    int w = (int) (screenWidth * 0.42);
                    lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
                }

                wordListView.setLayoutParams(lp);

                // Toggle between the two dictionary directions.
                if (item.getTitle().equals(getString(R.string.menu_th_en))) {
                    dictName = "then.dict";
                    item.setTitle(R.string.menu_en_th);
                    item.setIcon(R.drawable.ic_en);
                } else if (item.getTitle().equals(getString(R.string.menu_en_th))) {
                    dictName = "enth.dict";
                    item.setTitle(R.string.menu_th_en);
                    item.setIcon(R.drawable.ic_th);
                }

                // Persisted so that onActivityCreated and onCreateOptionsMenu restore the same
                // direction later.
                saveDictName(dictName);
                searchQuery = "";
                searchEdit.setText("");

                // After 150 ms, well after the searches posted by the setText calls, message 7
                // replaces their cursor list with the first 15 words of the new dictionary.
                handler.sendEmptyMessageDelayed(7, 150);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the startup path: restore the dictionary direction, open the stores, choose the
     * archive source, then download or load the words.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();

        setHasOptionsMenu(true);

        if (context == null) {
            return;
        }

        dictName = getSavedDictName();

        // A missing name is stored as "enth.dict" so later reads of the preference find a value.
        if (dictName == null || dictName.equals("")) {
            // default dictionary is English -> Thai.
            dictName = "enth.dict";
            saveDictName(dictName);
        }

        words = new ArrayList<Word>();

        savedWords = DictionaryStoreFactory.create(context, "dict.db", "tb_saved");
        historyWords = DictionaryStoreFactory.create(context, "dict.db", "tb_history");

        // Use the expansion file as the archive source when it is present.
        if (hasExpansionFile()) {
            dictDir = new File(Helpers.generateSaveFileName(getActivity(), Helpers.getExpansionAPKFileName(getActivity(), true, expansionVersion))).toString();
        }

        // Must match dictDirPath in DownloadTask, where UnzipTask writes the files.
        String pathDb = Environment.getExternalStorageDirectory().toString() + File.separator + String.format("Android/data/%s/dicts", getActivity().getPackageName()) + File.separator;

        Logger.debug(Constants.packageName, "pathDb: " + pathDb);

        File enthFile = new File(pathDb + "enth.dict");
        File thenFile = new File(pathDb + "then.dict");

        // If either file is missing, the whole archive is fetched or reused and both entries are
        // extracted again. From Android 6.0 (M) storage permission is granted at runtime; when it
        // is missing the method stops here and onRequestPermissionsResult resumes. Older versions
        // grant it at install.
        if (!enthFile.exists() || !thenFile.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasStoragePermission()) {
                    requestStoragePermission();
                    return;
                }
                new DownloadTask().execute(dictDir, "enth.zip");
            } else {
                new DownloadTask().execute(dictDir, "enth.zip");
            }

        } else {
            new LoadWordsTask().execute();
        }
    }

    /**
     * Checks for the main expansion file (true) of version expansionVersion with size
     * expectedFileSize; false keeps a file whose size does not match instead of deleting it.
     */
    private boolean hasExpansionFile() {
        String expansionFileName = Helpers.getExpansionAPKFileName(getActivity(), true, expansionVersion);
        return Helpers.doesFileExist(getActivity(), expansionFileName, expectedFileSize, false);
    }

    /**
     * Non-cancelable, so the user must press OK, which calls refreshTabs on the host; the cast
     * requires the host to be TuDienActivity.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setMessage(message).setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TuDienActivity) getActivity()).refreshTabs();
            }
        }).show();
    }

    /**
     * Posted to the handler so the query and the view updates run on the UI thread. The cursor
     * goes to a SimpleCursorAdapter that keeps it until the next search replaces it.
     */
    private void searchWords(final String query) {
        // A query exception is only logged, and a null cursor leaves the list untouched. Otherwise
        // the new adapter goes on the list before the previous cursor is closed, so the list never
        // reads a closed cursor.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;

                try {
                    cursor = getActivity().getContentResolver().query(DictionaryProvider.buildListUri(dictName, query), new String[]{query, Integer.toString(15)}, null, null, null);
                } catch (Exception e) {
                    Logger.errorWithCause(Constants.packageName, e.getMessage(), e);
                }

                if (wordListView != null && words != null) {

                    if (cursor == null) {
                        return;
                    }

                    String[] uiBindFrom = {"word"};
                    int[] uiBindTo = {R.id.textView1};
                    Context context = getActivity();

                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.item_word, cursor, uiBindFrom, uiBindTo,
                            SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

                    wordListView.setAdapter(adapter);
                    if (searchCursor != null) {
                        searchCursor.close();
                    }
                    searchCursor = cursor;
                    wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The raw list position goes to showWordAt; the list maps it past the
                            // header itself.
                            showWordAt(position, true);
                        }
                    });

                    // The first match is shown directly, without LoadContentTask, so it is not
                    // added to history. With no match the list empties and the content panel keeps
                    // its previous state.
                    if (cursor != null && cursor.moveToFirst()) {
                        int wordId = cursor.getInt(0);
                        String word = cursor.getString(1);
                        byte[] blob = cursor.getBlob(2);
                        String content = new String(blob);

                        Logger.info("test", "wordId: " + wordId);
                        Logger.info("test", "word: " + word);
                        Logger.info("test", "content: " + content);

                        selectedWord = new Word(wordId, word, content);

                        contentLayout.setVisibility(View.VISIBLE);

                        contentLayout.setBackgroundColor(Color.TRANSPARENT);

                        int w = (int) (screenWidth * 0.30);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);

                        if (screenHeight < screenWidth) {
                            w = (int) (screenWidth * 0.42);
                            lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
                        }

                        wordListView.setLayoutParams(lp);

                        String header = "<html><head>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                                "<style>" + "@font-face {" + "font-family: 'myfont';" + "src: url('file:///android_asset/fonts/font.ttf');" + "}" + "body {font-family: 'myfont';" +
                                "color: #008000;" + "text-align: " + "left" + ";" +
                                "font-size:120%;" +
                                "}" + "</style></head>";

                        content = header + content + "</font></body></html>";
                        webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
                    }
                }
            }
        });
    }

    private void showWordAt(int index, boolean addToHistory) {
        // For a cursor adapter the list returns the cursor moved to that row. Header and footer
        // rows were added with null data, so a click on them yields null and returns here.
        Cursor cursor = (Cursor) wordListView.getItemAtPosition(index);

        if (cursor == null) {
            return;
        }

        int wordId = cursor.getInt(0);
        String word = cursor.getString(1);
        String content = new String(cursor.getBlob(2));

        Logger.info("test", "wordId: " + wordId);
        Logger.info("test", "word: " + word);
        Logger.info("test", "content: " + content);

        selectedWord = new Word(wordId, word, content);

        // searchWords passes true, so words clicked in search results enter history.
        new LoadContentTask().execute(addToHistory);
    }

    /**
     * Stored under "dict_key"; holds "enth.dict" or "then.dict".
     */
    private void saveDictName(String dictName) {
        PrefUtils.putString(getActivity(), "dict_key", dictName);
    }

    private String getSavedDictName() {
        return PrefUtils.getString(getActivity(), "dict_key");
    }

    /**
     * A network that is still connecting counts as available, so the download may start and then
     * fail on connect, which sends message 2.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            Logger.info(Constants.packageName, "netInfo: true");

            return true;
        }

        Logger.info(Constants.packageName, "netInfo: false");

        return false;
    }

    /**
     * Centered short toast, skipped when the fragment is detached.
     */
    private void showToast(String message) {
        Context context = getActivity();

        if (context != null) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * About dialog with an OK button that just closes it and a neutral button that opens the
     * privacy policy page in a browser.
     */
    private void showAboutDialog() {
        Context context = getActivity();

        if (context != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(getString(R.string.author_title));
            alertDialogBuilder.setMessage(getString(R.string.author_copy_right));

            alertDialogBuilder.setPositiveButton(getString(R.string.author_ok), null);

            alertDialogBuilder.setNeutralButton("Privacy Policy", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Show Privacy Policy
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://dictionary-app.example/html/privacy.html"));
                    startActivity(browserIntent);
                }
            });

            alertDialogBuilder.show();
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
     * The ad is paused before the fragment itself pauses.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Called only when the host activity handles configuration changes itself instead of being
     * recreated; message 14 then re-lays out for the new width and height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        handler.sendEmptyMessage(14);
    }

    @Override
    public void onDestroy() {
        // Destroying the ad here releases it with the fragment.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}

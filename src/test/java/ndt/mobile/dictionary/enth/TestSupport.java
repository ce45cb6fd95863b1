/*
 * Gives Robolectric tests of the dictionary app their shared steps: an archive server answering at
 * the URL in the dict.url system property, its zip unpacked into the app's external dicts folder,
 * and TuDienActivity launched with its AsyncTasks sent to a paused executor. Tests must call
 * launch or launchAndLoad first, because idleUntil and settle drain the executor that launch
 * stores in the static tasks field. The menu, dialog and permission helpers drive the activity and
 * then settle, so queued work is done before the test asserts.
 */
package ndt.mobile.dictionary.enth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import ndt.mobile.dictionary.enth.model.Word;
import ndt.mobile.dictionary.enth.store.DictionaryStoreFactory;
import ndt.mobile.dictionary.enth.view.TuDienActivity;

/**
 * Shared test steps: the archive stand-in (stubs/dict_server.py) on the port of the setting
 * dict.url, the dictionaries unpacked in place, and waiting for the app's AsyncTasks.
 */
public final class TestSupport {

	public static final String PACKAGE = "ndt.mobile.dictionary.enth";

	/**
	 * Set only when dictUrl had to start the script itself; a shutdown hook destroys it when the
	 * JVM exits.
	 */
	private static Process server;
	/**
	 * Receives every AsyncTask of the current launch; it is null until launch runs, so idleUntil
	 * and settle throw NullPointerException before that.
	 */
	private static PausedExecutorService tasks;

	/** Starts the stand-in once, unless something already serves the port. */
	public static synchronized URL dictUrl() throws Exception {
		URL url = new URL(System.getProperty("dict.url"));
		// A probe connection decides, so anything already listening on that host and port is
		// reused rather than started again.
		if (!reachable(url)) {
			// Output is discarded, so a script that fails to start shows only as the timeout
			// assertion below.
			server = new ProcessBuilder("python3", "stubs/dict_server.py", "--port",
					String.valueOf(url.getPort())).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Polls every 100 ms for up to 15 s.
			long deadline = System.currentTimeMillis() + 15000;
			while (!reachable(url)) {
				assertTrue("archive stand-in did not start", System.currentTimeMillis() < deadline);
				Thread.sleep(100);
			}
		}
		return url;
	}

	private static boolean reachable(URL url) {
		// The connection is opened and closed at once; any IOException, such as refused or unknown
		// host, counts as unreachable.
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static File dataDir(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/" + name);
	}

	public static byte[] archive() throws Exception {
		try (InputStream in = dictUrl().openStream()) {
			return in.readAllBytes();
		}
	}

	/** Unpacks the stand-in's archive into dicts/, as a finished first run leaves it. */
	public static void installDictionaries() throws Exception {
		File dir = dataDir("dicts");
		dir.mkdirs();
		// Entry names become flat file names inside dicts/, and existing files are overwritten; an
		// entry whose name holds a folder that does not exist there makes FileOutputStream throw.
		try (ZipInputStream zip = new ZipInputStream(dictUrl().openStream())) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				try (FileOutputStream out = new FileOutputStream(new File(dir, e.getName()))) {
					zip.transferTo(out);
				}
			}
		}
	}

	/** Launches the app with the dictionaries in place and waits for the first words. */
	public static ActivityController<TuDienActivity> launchWithDictionaries() throws Exception {
		installDictionaries();
		return launchAndLoad();
	}

	/**
	 * Launches the app. Its background tasks run only while the test waits for them, so none
	 * outlives its test.
	 */
	public static ActivityController<TuDienActivity> launch() {
		// Shutting down the previous launch's executor drops its queued tasks, so they cannot run
		// during this test.
		if (tasks != null) {
			tasks.shutdownNow();
		}
		tasks = new PausedExecutorService();
		// From here on every AsyncTask goes to this executor and runs only inside runAll calls.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return Robolectric.buildActivity(TuDienActivity.class).setup();
	}

	public static ActivityController<TuDienActivity> launchAndLoad() throws Exception {
		ActivityController<TuDienActivity> controller = launch();
		ListView list = (ListView) controller.get().findViewById(R.id.list_view);
		// More than two rows in the list's adapter counts as loaded; a list that never passes two
		// rows fails after 15 s.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		settle();
		return controller;
	}

	/** The options menu as the activity builds it, with the shown fragment's items. */
	public static Menu optionsMenu(Activity activity) {
		// The PopupMenu serves only to get an empty Menu tied to the activity; nothing is shown.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.fragment_content)).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Preparing after creating lets the activity and its fragments adjust items as they would
		// before the menu appears.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	public static void select(Activity activity, Menu menu, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		settle();
	}

	public static String shownContent(Activity activity) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(
				(WebView) activity.findViewById(R.id.webview_content)).getLastLoadDataWithBaseURL();
		// Null when the web view has had no loadDataWithBaseURL call; content loaded by other
		// calls is not seen here.
		return page == null ? null : page.data;
	}

	/** Words of a store table of dict.db, newest first. */
	public static List<String> stored(String table) throws Exception {
		List<String> words = new ArrayList<>();
		// A new store is created on each call, so the list reflects what dict.db holds at that
		// moment.
		for (Word word : DictionaryStoreFactory.create(RuntimeEnvironment.getApplication(), "dict.db", table).getAllWords()) {
			words.add(word.getWord());
		}
		return words;
	}

	public static void clickDialogButton(int which) {
		// Acts on the most recently shown dialog; which is one of the DialogInterface BUTTON
		// constants.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		settle();
	}

	/**
	 * Answers the last permission request as the system does, through the activity's result
	 * dispatch, which also ends the pending request.
	 */
	public static ShadowActivity.PermissionsRequest answerPermission(Activity activity, boolean granted) {
		// Throws NullPointerException below if the activity has made no request.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (granted) {
			// Granting in the shadow application first makes later permission checks agree with
			// this answer.
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		Intent result = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {
						granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		// The request code comes from the recorded request so that the activity matches the result
		// to its own call.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
				request.requestCode, Activity.RESULT_OK, result);
		return request;
	}

	/** Runs the main looper, and lets background tasks work, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			// Background tasks run before the main looper idles, so results they post are
			// delivered in the same round, and the condition is checked only after both.
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Rounds follow each other with no pause, so this spins until the condition holds or
			// 15 s pass.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
		}
	}

	/** Lets queued and delayed main-thread messages (e.g. the 20 ms first-row pick) run. */
	public static void settle() {
		// Five rounds of 200 ms advance the main clock by 1 s in all, so messages delayed up to
		// about that long run, and tasks those messages start get the next round.
		for (int i = 0; i < 5; i++) {
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		}
	}
}

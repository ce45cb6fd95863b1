/*
 * Covers the first run of TuDienActivity when no dictionaries are installed. That run includes the
 * storage permission request and its answers, downloading the archive from the URL given by
 * TestSupport.dictUrl, and unpacking it into enth.dict and then.dict. Without network it reuses an
 * expansion file or a cached archive of the expected size, and it shows error dialogs. Tests
 * either grant storage beforehand or answer the request through TestSupport.answerPermission, and
 * wait with TestSupport.idleUntil for files or dialogs that appear later.
 */
package ndt.mobile.dictionary.enth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import ndt.mobile.dictionary.enth.fragment.DictionaryFragment;
import ndt.mobile.dictionary.enth.fragment.WordListFragment;
import ndt.mobile.dictionary.enth.view.TuDienActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Before
	public void startArchiveHost() throws Exception {
		// The URL is resolved before each test; the failing-source test builds its missing-archive
		// URL from this same value.
		TestSupport.dictUrl();
	}

	@Test
	public void deniedPermissionIsAskedAgainUnlessNeverAskAgainAndGrantStartsDownload() throws Exception {
		TuDienActivity activity = TestSupport.launch().get();
		// never ask again: the system answers at once, so asking again would loop
		ShadowActivity.PermissionsRequest first = TestSupport.answerPermission(activity, false);
		// Denied with no rationale to show, the app does not ask again, so the last request is
		// still the first one.
		assertSame(first, shadowOf(activity).getLastRequestedPermission());

		activity = TestSupport.launch().get();
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		first = TestSupport.answerPermission(activity, false);
		ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
		assertNotSame(first, again);
		// With a rationale the app asks again with code 10001 in the low 16 bits, and no progress
		// dialog appears while the permission is denied.
		assertEquals(10001, again.requestCode & 0xffff);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		TestSupport.answerPermission(activity, true);
		// Granting starts the download with a progress dialog, and the test waits until enth.dict
		// is unpacked.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		TestSupport.idleUntil(() -> new File(TestSupport.dataDir("dicts"), "enth.dict").exists());
	}

	@Test
	public void downloadSavesArchiveUnpacksAndListsWords() throws Exception {
		grantStorage();
		TuDienActivity activity = TestSupport.launchAndLoad().get();
		// The archive is kept as tmp/enth.zip, and both dictionaries are unpacked into the dicts
		// directory.
		assertTrue(new File(TestSupport.dataDir("tmp"), "enth.zip").exists());
		assertTrue(new File(TestSupport.dataDir("dicts"), "enth.dict").exists());
		assertTrue(new File(TestSupport.dataDir("dicts"), "then.dict").exists());
		// The progress dialog is dismissed once loading ends.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		assertEquals(15 + 2, list.getAdapter().getCount());
		assertTrue(TestSupport.shownContent(activity).contains("<b>apple</b>"));
	}

	@Test
	public void expansionFileIsUsedWithoutNetwork() throws Exception {
		grantStorage();
		noNetwork();
		writeArchiveOfExpectedSize(new File(android.os.Environment.getExternalStorageDirectory(),
				"Android/obb/" + TestSupport.PACKAGE + "/main.9." + TestSupport.PACKAGE + ".obb"));
		TuDienActivity activity = TestSupport.launchAndLoad().get();
		// With no network and no tmp archive written, the dictionaries come from the expansion
		// file.
		assertFalse(new File(TestSupport.dataDir("tmp"), "enth.zip").exists());
		assertTrue(new File(TestSupport.dataDir("dicts"), "then.dict").exists());
		assertTrue(TestSupport.shownContent(activity).contains("<b>apple</b>"));
	}

	@Test
	public void cachedArchiveOfExpectedSizeIsReusedWithoutNetwork() throws Exception {
		grantStorage();
		noNetwork();
		// A tmp/enth.zip of exactly the expected size is reused without network.
		writeArchiveOfExpectedSize(new File(TestSupport.dataDir("tmp"), "enth.zip"));
		TuDienActivity activity = TestSupport.launchAndLoad().get();
		assertTrue(TestSupport.shownContent(activity).contains("<b>apple</b>"));
	}

	/**
	 * Writes zero bytes and then the test archive, so the file is 7293752 bytes long; an archive
	 * larger than that gives a negative array size and throws.
	 */
	private static void writeArchiveOfExpectedSize(File file) throws Exception {
		file.getParentFile().mkdirs();
		byte[] archive = TestSupport.archive();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// zip readers skip bytes before the archive; they bring it to the expected 7293752 bytes
			out.write(new byte[7293752 - archive.length]);
			out.write(archive);
		}
	}

	@Test
	public void failingSourceOrNoNetworkShowsErrorAndOkOpensHistory() throws Exception {
		TuDienActivity activity = TestSupport.launch().get();
		// The private dictDir field of the content fragment is set by reflection before the
		// permission is granted, so the download reads the missing archive from the test host.
		Field source = DictionaryFragment.class.getDeclaredField("dictDir");
		source.setAccessible(true);
		source.set(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content),
				new java.net.URL(TestSupport.dictUrl(), "/missing.zip").toString());
		TestSupport.answerPermission(activity, true);
		// A failed download shows msg_error_occurred.
		assertEquals(activity.getString(R.string.msg_error_occurred), awaitErrorMessage());

		// Clearing the earlier dialog keeps awaitErrorMessage from returning its message for the
		// second launch.
		ShadowAlertDialog.reset();
		noNetwork();
		activity = TestSupport.launch().get();
		assertEquals(activity.getString(R.string.msg_network_unavailable), awaitErrorMessage());
		// OK on the network error replaces the content fragment with WordListFragment.
		TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_content) instanceof WordListFragment);
	}

	private static String awaitErrorMessage() {
		// ProgressDialog is itself an AlertDialog, so the wait passes over it and returns only
		// once another dialog is the latest.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void noNetwork() {
		// A null active network reads as no connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
}

/*
 * Checks a first launch with no dictionaries and a launch with dictionaries already installed. The
 * first shows the tab and dictionary fragments, requests storage, logs analytics and ad setup, and
 * filters log output by level. The second loads content without any request or download.
 */
package ndt.mobile.dictionary.enth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import ndt.mobile.dictionary.enth.common.DictionaryApplication;
import ndt.mobile.dictionary.enth.common.Logger;
import ndt.mobile.dictionary.enth.fragment.DictionaryFragment;
import ndt.mobile.dictionary.enth.fragment.TabFragment;
import ndt.mobile.dictionary.enth.view.TuDienActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsTabsAndDictionaryAndAsksForStorage() {
		TuDienActivity activity = TestSupport.launch().get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof DictionaryApplication);
		Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_tab);
		assertTrue(tabs instanceof TabFragment);
		assertNotNull(activity.findViewById(R.id.dictionary_view_tab));
		assertTrue(activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_content) instanceof DictionaryFragment);

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertNotNull(request);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Only the low 16 bits are compared, since the request path can put other bits above the
		// code 10001.
		assertEquals(10001, request.requestCode & 0xffff);

		// The first Analytics entry records a view of TuDienActivity, and the first Ads entry is
		// initialize.
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.startsWith("view_item item_name=TuDienActivity"));
		assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.startsWith("initialize"));
		// Log.properties sets the level to ERROR
		Logger.info("LaunchTest", "info");
		Logger.error("LaunchTest", "error");
		// With the level at ERROR the info call is dropped, leaving one entry under this tag.
		assertEquals(1, ShadowLog.getLogsForTag("LaunchTest").size());
	}

	@Test
	public void secondLaunchWithDictionariesLoadsWithoutDownload() throws Exception {
		TuDienActivity activity = TestSupport.launchWithDictionaries().get();
		// No permission request and no tmp directory mean nothing was downloaded.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertFalse(TestSupport.dataDir("tmp").exists());
		assertTrue(TestSupport.shownContent(activity).contains("<b>apple</b>"));
	}
}

/*
 * Drives the dictionary tab of TuDienActivity under Robolectric, launched with dictionaries
 * already installed. The tests cover the word list, search from either search field, tapping rows,
 * saving, switching dictionary direction, the about dialog, orientation layouts and the ad banner
 * lifecycle. Each test launches a fresh activity through TestSupport and calls TestSupport.settle
 * after each input before asserting. Results are read back from the list, the shown HTML page, and
 * the stored history and saved tables. HistoryAndSavedTest reuses the static helpers at the
 * bottom.
 */
package ndt.mobile.dictionary.enth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ndt.mobile.dictionary.enth.model.Word;
import ndt.mobile.dictionary.enth.view.TuDienActivity;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTabTest {

	@Test
	public void listShowsFirstWordsAndFirstContentWithoutHistory() throws Exception {
		TuDienActivity activity = TestSupport.launchWithDictionaries().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		// The list holds the first 15 words plus a header and a footer, so the adapter counts 17.
		assertEquals(15 + 2, list.getAdapter().getCount());
		assertHeaderAndFooterApart(list);
		// Child 0 is the header, so child 1 is the first word and child 15 the last word before
		// the footer at 16.
		assertEquals("apple", ((TextView) list.getChildAt(1)).getText().toString());
		assertEquals("orange", ((TextView) list.getChildAt(15)).getText().toString());
		String page = TestSupport.shownContent(activity);
		// The shown page refers to the font asset and shows the first word's content, although no
		// row was tapped.
		assertTrue(page.contains("fonts/font.ttf"));
		assertTrue(page.contains("<b>apple</b>"));
		// Showing the first content at launch adds nothing to history.
		assertEquals(Collections.emptyList(), TestSupport.stored("tb_history"));
	}

	@Test
	public void searchListsWordsFromTheTextAndShowsFirstMatch() throws Exception {
		TuDienActivity activity = TestSupport.launchWithDictionaries().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		((EditText) activity.findViewById(R.id.edittext_seacher)).setText("Ki");
		TestSupport.settle();
		// With a search, row items are cursors; column 1 holds the word, as in ProviderTest.
		android.database.Cursor ki = (android.database.Cursor) list.getItemAtPosition(1);
		assertEquals("king", ki.getString(1));
		// Typing Ki lists 11 words from king onward, plus header and footer, and shows king's
		// content.
		assertEquals(11 + 2, list.getAdapter().getCount());
		assertTrue(TestSupport.shownContent(activity).contains("<b>king</b>"));

		// The landscape search field drives the same list while the activity is still in portrait.
		EditText landscape = (EditText) activity.findViewById(R.id.edittext_seacher_lanscape);
		landscape.setText("s");
		TestSupport.settle();
		assertTrue(TestSupport.shownContent(activity).contains("<b>sun</b>"));
		// Replacing the search result closes the previous cursor.
		assertTrue(ki.isClosed());
		landscape.setText("zzz");
		TestSupport.settle();
		// Text with no match leaves only the header and footer, and the content of the last match
		// stays shown.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(TestSupport.shownContent(activity).contains("<b>sun</b>"));
	}

	@Test
	public void tappingRowsShowsContentAndKeepsEachWordOnceInHistory() throws Exception {
		TuDienActivity activity = TestSupport.launchWithDictionaries().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		// Positions 0 and 16 are the header and footer and change nothing; position 2 is book.
		tap(list, 0);
		tap(list, 16);
		tap(list, 2);
		assertTrue(TestSupport.shownContent(activity).contains("<b>book</b>"));
		tap(list, 3);
		tap(list, 2);
		// After book, cat, book, history holds each word once, newest first.
		assertEquals(Arrays.asList("book", "cat"), TestSupport.stored("tb_history"));

		((EditText) activity.findViewById(R.id.edittext_seacher)).setText("d");
		TestSupport.settle();
		tap(list, 1);
		assertTrue(TestSupport.shownContent(activity).contains("<b>dog</b>"));
		// In the list filtered by d, position 1 is dog, which goes to the front of history.
		assertEquals(Arrays.asList("dog", "book", "cat"), TestSupport.stored("tb_history"));
	}

	@Test
	public void saveStoresShownWordOnceWithToast() throws Exception {
		TuDienActivity activity = TestSupport.launchWithDictionaries().get();
		activity.findViewById(R.id.btn_save).performClick();
		activity.findViewById(R.id.btn_save).performClick();
		// Two clicks store apple, the word shown at launch, only once.
		assertEquals(Collections.singletonList("apple"), TestSupport.stored("tb_saved"));
		assertEquals(activity.getString(R.string.msg_saved_word), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchingDirectionReloadsFromOtherDictionaryAndIsKept() throws Exception {
		TuDienActivity activity = TestSupport.launchWithDictionaries().get();
		// The options menu exists only after the change-dictionary button is clicked.
		assertNull(shadowOf(activity).getOptionsMenu());
		activity.findViewById(R.id.changeDict).performClick();
		assertNotNull(shadowOf(activity).getOptionsMenu());
		Menu menu = TestSupport.optionsMenu(activity);
		// Before the switch the item is titled menu_th_en; after it, the title is menu_en_th and
		// the icon is ic_en.
		assertEquals(activity.getString(R.string.menu_th_en), menu.findItem(R.id.menu_change_dict).getTitle());
		((EditText) activity.findViewById(R.id.edittext_seacher)).setText("k");
		TestSupport.settle();
		TestSupport.select(activity, menu, R.id.menu_change_dict);

		assertEquals(activity.getString(R.string.menu_en_th), menu.findItem(R.id.menu_change_dict).getTitle());
		assertEquals(R.drawable.ic_en, shadowOf(menu.findItem(R.id.menu_change_dict).getIcon()).getCreatedFromResId());
		// Switching clears the search text and reloads the list from the other dictionary, whose
		// rows are Word objects.
		assertEquals("", ((EditText) activity.findViewById(R.id.edittext_seacher)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		assertEquals("กระโดด", ((Word) list.getItemAtPosition(1)).getWord());

		// A new activity comes up in the direction chosen last, both in its list and in its menu
		// title.
		TuDienActivity next = TestSupport.launchAndLoad().get();
		list = (ListView) next.findViewById(R.id.list_view);
		assertEquals("กระโดด", ((Word) list.getItemAtPosition(1)).getWord());
		assertEquals(next.getString(R.string.menu_en_th),
				TestSupport.optionsMenu(next).findItem(R.id.menu_change_dict).getTitle());
	}

	@Test
	public void aboutShowsAuthorAndOpensPrivacyPolicy() throws Exception {
		TuDienActivity activity = TestSupport.launchWithDictionaries().get();
		TestSupport.select(activity, TestSupport.optionsMenu(activity), R.id.menu_about);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.author_copy_right), dialog.getMessage().toString());
		// The neutral button opens the privacy page with an ACTION_VIEW intent.
		TestSupport.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getData().toString().endsWith("privacy.html"));
	}

	@Test
	public void orientationChangeRelaysOutSearchListAndBackgrounds() throws Exception {
		ActivityController<TuDienActivity> controller = TestSupport.launchWithDictionaries();
		TuDienActivity activity = controller.get();
		rotate(controller, "+land");
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edittext_seacher_lanscape).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.edittext_seacher).getVisibility());
		// In landscape the list takes 42% of the screen width, truncated; at 800 px wide it is 336
		// px.
		assertEquals((int) (width * 0.42), activity.findViewById(R.id.list_view).getLayoutParams().width);
		assertEquals(R.drawable.bg_lanscape_bottom, backgroundOf(activity.findViewById(R.id.main_layout)));
		assertEquals(R.drawable.bg_lanscape_top, backgroundOf((View) activity.findViewById(R.id.changeDict).getParent()));

		// Rotating back restores the portrait search field and backgrounds on the same activity
		// object.
		rotate(controller, "+port");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edittext_seacher).getVisibility());
		assertEquals(R.drawable.bg_bottom, backgroundOf(activity.findViewById(R.id.main_layout)));
		assertEquals(R.drawable.bg_top, backgroundOf((View) activity.findViewById(R.id.changeDict).getParent()));
	}

	@Test
	public void adBannerFollowsTheScreen() throws Exception {
		ActivityController<TuDienActivity> controller = TestSupport.launchWithDictionaries();
		ViewGroup adRow = (ViewGroup) controller.get().findViewById(R.id.linearLayout2);
		assertTrue(adRow.getChildAt(0) instanceof AdView);
		assertBannerHighAndListFilled(controller.get());
		// Ad calls are logged under the Ads tag. After launch the last one is resume, and pause
		// and destroy follow the controller.
		assertEquals("resume", lastAdCall());
		controller.pause();
		assertEquals("pause", lastAdCall());
		controller.stop().destroy();
		assertEquals("destroy", lastAdCall());
	}

	/**
	 * Returns the message of the newest Ads log entry; with no entries, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	static String lastAdCall() {
		List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("Ads");
		return calls.get(calls.size() - 1).msg;
	}

	/** The ad row is one banner (50 dp) high; the list and content get the rest of the screen. */
	static void assertBannerHighAndListFilled(android.app.Activity activity) {
		View root = activity.getWindow().getDecorView();
		float density = activity.getResources().getDisplayMetrics().density;
		// The height is 50 dp truncated to pixels, so at density 1.5 the row is 75 px high.
		assertEquals((int) (50 * density), activity.findViewById(R.id.linearLayout2).getHeight());
		// The list layout must get more than half the window height.
		assertTrue(activity.findViewById(R.id.layout_list).getHeight() > root.getHeight() / 2);
	}

	/** Laid out in full, the list holds each row, and its header and footer as two views. */
	static void assertHeaderAndFooterApart(ListView list) {
		// An explicit measure and layout at a fixed 480 by 2000 px gives every position a child
		// view; if the rows stopped fitting in 2000 px, the count check would fail.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		assertEquals(list.getCount(), list.getChildCount());
		assertNotSame(list.getChildAt(0), list.getChildAt(list.getChildCount() - 1));
	}

	/**
	 * Qualifiers are set before configurationChange so the new configuration picks up the
	 * orientation; settle then runs before any layout is checked.
	 */
	static void rotate(ActivityController<?> controller, String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		controller.configurationChange();
		TestSupport.settle();
	}

	static int backgroundOf(View view) {
		// Compares by the drawable resource the background was created from, not by drawable
		// instance.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static void tap(ListView list, int position) {
		// Passes a null view and the adapter's id for the position.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		TestSupport.settle();
	}
}

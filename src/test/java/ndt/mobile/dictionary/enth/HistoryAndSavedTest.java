/*
 * Tests the history and saved-word tabs of TuDienActivity. Words are written straight into the
 * tb_history or tb_saved table through DictionaryStore, then the app is launched with dictionaries
 * installed and switched to the tab. The open helper fills controller, activity and list, which
 * the tests and the tap, word and longPress helpers then use, so open must run first in every
 * test. Checks cover order, trimming, empty-tab hints, showing and saving content, deleting after
 * confirmation, the about dialog, and the same orientation and ad rules as the dictionary tab.
 */
package ndt.mobile.dictionary.enth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.ads.AdView;

import ndt.mobile.dictionary.enth.model.Word;
import ndt.mobile.dictionary.enth.store.DictionaryStore;
import ndt.mobile.dictionary.enth.store.DictionaryStoreFactory;
import ndt.mobile.dictionary.enth.view.TuDienActivity;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndSavedTest {

	/**
	 * Set by open; null until it runs.
	 */
	private ActivityController<TuDienActivity> controller;
	private TuDienActivity activity;
	private ListView list;

	/** Launches with dictionaries, stores the words oldest first, and opens a tab. */
	private void open(String table, int tab, String... words) throws Exception {
		TestSupport.installDictionaries();
		DictionaryStore store = DictionaryStoreFactory.create(RuntimeEnvironment.getApplication(), "dict.db", table);
		for (int i = 0; i < words.length; i++) {
			// Ids run from 1 in the given order, and the content is minimal HTML with the word in
			// bold, which the shownContent checks look for.
			store.addWord(new Word(i + 1, words[i], "<body><font><b>" + words[i] + "</b>"));
		}
		controller = TestSupport.launchAndLoad();
		activity = controller.get();
		// Cleared so the latest toast is one raised by the tab, such as an empty-tab hint.
		ShadowToast.reset();
		activity.findViewById(tab).performClick();
		TestSupport.settle();
		list = (ListView) activity.findViewById(R.id.list_view);
		// Waits until the list is wrapped with a header and footer and holds exactly one row per
		// stored word; with no words, that is zero rows.
		TestSupport.idleUntil(() -> list.getAdapter() instanceof android.widget.HeaderViewListAdapter
				&& ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == words.length);
		TestSupport.settle();
	}

	private void tap(int position) {
		// Passes a null view and id 0, unlike DictionaryTabTest's tap, which passes the adapter
		// id.
		list.performItemClick(null, position, 0);
		TestSupport.settle();
	}

	private String word(int position) {
		return ((Word) list.getItemAtPosition(position)).getWord();
	}

	@Test
	public void historyListsNewestFirstShowsAndSaves() throws Exception {
		open("tb_history", R.id.history_view_tab, "apple", "book");
		// Newest first: book, stored last, is at position 1.
		assertEquals("book", word(1));
		DictionaryTabTest.assertHeaderAndFooterApart(list);
		tap(0);
		// Positions 0 and 3 are the header and footer around the two rows; position 2 is apple.
		tap(3);
		tap(2);
		assertTrue(TestSupport.shownContent(activity).contains("<b>apple</b>"));
		activity.findViewById(R.id.btn_save).performClick();
		assertEquals(Collections.singletonList("apple"), TestSupport.stored("tb_saved"));
		assertEquals(activity.getString(R.string.msg_saved_word), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyOverLimitIsTrimmedToNewest150() throws Exception {
		String[] words = new String[152];
		for (int i = 0; i < words.length; i++) {
			words[i] = "w" + (i + 1);
		}
		open("tb_history", R.id.history_view_tab, words);
		// Opening the history tab trims it: of w1 to w152, only the 150 newest remain, w152 first
		// and w3 last, so w1 and w2 are gone.
		List<String> stored = TestSupport.stored("tb_history");
		assertEquals(150, stored.size());
		assertEquals("w152", stored.get(0));
		assertEquals("w3", stored.get(149));
	}

	@Test
	public void emptyTabsShowHints() throws Exception {
		open("tb_history", R.id.history_view_tab);
		// An empty history tab shows a hint toast, and an empty saved tab shows its own.
		assertEquals(activity.getString(R.string.msg_not_lookup_yet), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.my_wordbook_view_tab).performClick();
		TestSupport.settle();
		assertEquals(activity.getString(R.string.msg_not_save_word_yet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearAllHistoryAsksFirst() throws Exception {
		open("tb_history", R.id.history_view_tab, "apple", "book");
		// A word is shown first, so the later check that clearing hides the content has something
		// to hide.
		tap(1);
		TestSupport.select(activity, TestSupport.optionsMenu(activity), R.id.menu_clear_all);
		// No on the confirm dialog keeps both rows.
		TestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, TestSupport.stored("tb_history").size());

		TestSupport.select(activity, TestSupport.optionsMenu(activity), R.id.menu_clear_all);
		assertEquals(activity.getString(R.string.clear_all_confirm),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirmEmptied("tb_history");
	}

	@Test
	public void aboutOnHistoryAndSaved() throws Exception {
		open("tb_history", R.id.history_view_tab, "apple");
		TestSupport.select(activity, TestSupport.optionsMenu(activity), R.id.menu_about);
		assertEquals(activity.getString(R.string.author_copy_right),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Reset so the second check reads the dialog opened from the saved tab.
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.my_wordbook_view_tab).performClick();
		TestSupport.settle();
		TestSupport.select(activity, TestSupport.optionsMenu(activity), R.id.menu_about);
		assertEquals(activity.getString(R.string.author_copy_right),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void savedListsNewestFirstAndShowsWithoutSave() throws Exception {
		open("tb_saved", R.id.my_wordbook_view_tab, "apple", "book");
		assertEquals("book", word(1));
		// The saved tab hides the save button.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_save).getVisibility());
		DictionaryTabTest.assertHeaderAndFooterApart(list);
		tap(2);
		assertTrue(TestSupport.shownContent(activity).contains("<b>apple</b>"));
	}

	@Test
	public void longPressDeletesOneSavedWordAfterYes() throws Exception {
		open("tb_saved", R.id.my_wordbook_view_tab, "apple", "book");
		ShadowAlertDialog.reset();
		longPress(0);
		longPress(3);
		// Long presses on the header and footer open no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		longPress(1);
		// The message is the deleted_confirm format filled with the word at position 1.
		assertEquals(String.format(activity.getString(R.string.deleted_confirm), "book"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		// No keeps both words, still newest first.
		assertEquals(Arrays.asList("book", "apple"), TestSupport.stored("tb_saved"));
		longPress(1);
		TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList("apple"), TestSupport.stored("tb_saved"));
		// Yes deletes book from the store and the list, leaving apple at position 1.
		assertEquals("apple", word(1));
	}

	@Test
	public void removeAllSavedAfterYes() throws Exception {
		open("tb_saved", R.id.my_wordbook_view_tab, "apple", "book");
		tap(1);
		TestSupport.select(activity, TestSupport.optionsMenu(activity), R.id.menu_remove_all);
		confirmEmptied("tb_saved");
	}

	@Test
	public void historyAndSavedFollowOrientationAndAdLifecycle() throws Exception {
		for (int tab : new int[] { R.id.history_view_tab, R.id.my_wordbook_view_tab }) {
			// Each pass opens a new activity and ends by destroying it, so the second tab starts
			// from a fresh launch.
			open(tab == R.id.history_view_tab ? "tb_history" : "tb_saved", tab, "apple");
			assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.linearLayout2)).getChildAt(0) instanceof AdView);
			DictionaryTabTest.assertBannerHighAndListFilled(activity);
			assertEquals("resume", DictionaryTabTest.lastAdCall());
			DictionaryTabTest.rotate(controller, "+land");
			int width = activity.getResources().getDisplayMetrics().widthPixels;
			// The landscape list width follows the same 42% rule as the dictionary tab.
			assertEquals((int) (width * 0.42), list.getLayoutParams().width);
			assertEquals(R.drawable.bg_lanscape_bottom, DictionaryTabTest.backgroundOf(activity.findViewById(R.id.main_layout)));
			DictionaryTabTest.rotate(controller, "+port");
			assertEquals(R.drawable.bg_bottom, DictionaryTabTest.backgroundOf(activity.findViewById(R.id.main_layout)));
			controller.pause();
			assertEquals("pause", DictionaryTabTest.lastAdCall());
			controller.stop().destroy();
			assertEquals("destroy", DictionaryTabTest.lastAdCall());
		}
	}

	/** Yes on the confirm dialog empties the store and the list and hides the content. */
	private void confirmEmptied(String table) throws Exception {
		TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.emptyList(), TestSupport.stored(table));
		// Only the header and footer remain.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_content).getVisibility());
	}

	private void longPress(int position) {
		// Calls the registered long-click listener directly, with a null view and id 0, bypassing
		// the view's touch handling.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		TestSupport.settle();
	}
}

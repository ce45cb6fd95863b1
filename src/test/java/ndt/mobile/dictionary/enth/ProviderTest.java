/*
 * Queries, updates and deletes dictionary rows through DictionaryProvider's content URIs. The
 * first path segment names the dictionary file, so one provider serves enth.dict, then.dict and
 * others. List URIs read the projection as a start text and a row limit, and one URIs address a
 * single row by numeric id or by word. Each test installs fresh dictionaries first and reads words
 * from cursor column 1.
 */
package ndt.mobile.dictionary.enth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ndt.mobile.dictionary.enth.provider.DictionaryProvider;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private ContentResolver resolver;

	@Before
	public void installDictionaries() throws Exception {
		TestSupport.installDictionaries();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void queriesListFromAWordAndFindOneByIdOrWord() {
		// The projection carries the start text and the limit: from k with a limit of 15, 11 words
		// come back, starting with king.
		List<String> words = words(resolver.query(DictionaryProvider.buildListUri("enth.dict", ""),
				new String[] { "k", "15" }, null, null, null));
		assertEquals("king", words.get(0));
		assertEquals(11, words.size());
		assertEquals(15, words(resolver.query(DictionaryProvider.buildListUri("enth.dict", ""),
				new String[] { "", "15" }, null, null, null)).size());
		// A start word in the URI with no projection lists from that word on: sun, tree and water.
		assertEquals(List.of("sun", "tree", "water"), words(resolver.query(
				DictionaryProvider.buildListUri("enth.dict", "sun"), null, null, null, null)));
		// A numeric last segment selects by id, and any other segment selects by word.
		assertEquals(List.of("cat"), words(resolver.query(uri("enth.dict/one/3"), null, null, null, null)));
		assertEquals(List.of("dog"), words(resolver.query(uri("enth.dict/one/dog"), null, null, null, null)));
		// another dictionary through the same provider
		assertEquals("กระโดด", words(resolver.query(DictionaryProvider.buildListUri("then.dict", ""),
				new String[] { "", "15" }, null, null, null)).get(0));

		String list = "ndt.android.cursor.dir/ndt.mobile.dictionaries.wordlist";
		String item = "ndt.android.cursor.item/ndt.mobile.dictionaries.word";
		// List URIs, with or without a start word, report the directory type; one URIs report the
		// item type.
		assertEquals(list, resolver.getType(uri("enth.dict/list")));
		assertEquals(list, resolver.getType(uri("enth.dict/list/sun")));
		assertEquals(item, resolver.getType(uri("enth.dict/one/3")));
		assertEquals(item, resolver.getType(uri("enth.dict/one/dog")));
	}

	@Test
	public void updatesAndDeletesRows() {
		ContentValues values = new ContentValues();
		// Content is written as bytes and read back as a blob from column 2.
		values.put("content", "changed".getBytes());
		assertEquals(1, resolver.update(uri("enth.dict/one/3"), values, null, null));
		assertEquals(1, resolver.update(uri("enth.dict/list"), values, "word = ?", new String[] { "dog" }));
		Cursor cat = resolver.query(uri("enth.dict/one/3"), null, null, null, null);
		cat.moveToFirst();
		assertEquals("changed", new String(cat.getBlob(2)));
		// An extra selection is combined with the id; row 3 is not dog, so nothing changes.
		assertEquals(0, resolver.update(uri("enth.dict/one/3"), values, "word = ?", new String[] { "dog" }));
		// Updating by word through a one URI is refused, although deleting by word works.
		assertThrows(IllegalArgumentException.class, () -> resolver.update(uri("enth.dict/one/dog"), values, null, null));

		assertEquals(1, resolver.delete(uri("enth.dict/one/3"), null, null));
		assertEquals(1, resolver.delete(uri("enth.dict/one/dog"), null, null));
		// Through the list URI the selection applies to the whole table, so egg and fish are both
		// removed.
		assertEquals(2, resolver.delete(uri("enth.dict/list"), "word IN (?, ?)", new String[] { "egg", "fish" }));
		assertEquals(List.of(), words(resolver.query(uri("enth.dict/one/3"), null, null, null, null)));
		assertEquals("apple", words(resolver.query(DictionaryProvider.buildListUri("enth.dict", ""),
				new String[] { "", "15" }, null, null, null)).get(0));
		// After four deletions the list still starts at apple and still fills the limit of 15.
		assertEquals(15, words(resolver.query(DictionaryProvider.buildListUri("enth.dict", ""),
				new String[] { "", "15" }, null, null, null)).size());
	}

	@Test
	public void insertIsRefusedAndUnknownUrisThrow() {
		// Insert returns null instead of a URI.
		assertNull(resolver.insert(uri("enth.dict/list"), new ContentValues()));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(uri("enth.dict/all"), null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri("enth.dict/all")));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(uri("enth.dict/all"), null, null));
	}

	@Test
	public void reopeningADictionaryOfAnotherVersionIsRefused() throws Exception {
		File other = new File(TestSupport.dataDir("dicts"), "old.dict");
		Files.copy(new File(TestSupport.dataDir("dicts"), "then.dict").toPath(), other.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, 0);
		db.setVersion(2);
		db.close();
		// enth.dict opens normally, but the copy whose user version was set to 2 throws
		// SQLiteException.
		resolver.query(uri("enth.dict/one/1"), null, null, null, null).close();
		assertThrows(SQLiteException.class, () -> resolver.query(uri("old.dict/one/1"), null, null, null, null));
	}

	private static Uri uri(String path) {
		return Uri.withAppendedPath(DictionaryProvider.CONTENT_URI, path);
	}

	/**
	 * Collects column 1 of every row and closes the cursor; an empty cursor gives an empty list.
	 */
	private static List<String> words(Cursor cursor) {
		List<String> words = new ArrayList<>();
		while (cursor.moveToNext()) {
			words.add(cursor.getString(1));
		}
		cursor.close();
		return words;
	}
}

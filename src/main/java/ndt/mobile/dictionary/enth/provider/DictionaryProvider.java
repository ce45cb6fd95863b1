package ndt.mobile.dictionary.enth.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import ndt.mobile.dictionary.enth.common.Constants;
import ndt.mobile.dictionary.enth.common.Logger;
import ndt.mobile.dictionary.enth.store.DictionaryDatabaseHelper;

/**
 * Serves per-dictionary databases. The second path segment names the dictionary, as in
 * dictionaries/<name>/list[/<word>] and dictionaries/<name>/one/<id or word>.
 */
public class DictionaryProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://ndt.mobile.dictionary.enth.provider.Dictionaries/dictionaries");

	/*
	 * Constants used by the Uri matcher to choose an action based on the
	 * pattern of the incoming URI
	 */
	// The incoming URI matches the LIST URI pattern
	private static final int LIST = 0;
	// The incoming URI matches the LIST_WORD URI pattern
	private static final int LIST_WORD = 1;
	// The incoming URI matches the WORD_ID URI pattern
	private static final int WORD_ID = 2;
	// The incoming URI matches the WORD_WORD URI pattern
	private static final int WORD_WORD = 3;

	/**
	 * Column projection map for the dictionary table.
	 */
	private static final HashMap<String, String> projectionMap;

	// Handle to a new DatabaseHelper.
	private DictionaryDatabaseHelper dbHelper;

	/**
	 * A UriMatcher instance
	 */
	private static final UriMatcher uriMatcher;

	private String tableName = "tb_dictionary";

	/**
	 * Name of the dictionary whose database is held in database; getDatabase reopens only when the
	 * requested name differs.
	 */
	private String currentName = null;

	/**
	 * A block that instantiates and sets static objects
	 */

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("ndt.mobile.dictionary.enth.provider.Dictionaries",
				"dictionaries/*/list", LIST);
		uriMatcher.addURI("ndt.mobile.dictionary.enth.provider.Dictionaries",
				"dictionaries/*/list/*", LIST_WORD);
		uriMatcher.addURI("ndt.mobile.dictionary.enth.provider.Dictionaries",
				"dictionaries/*/one/#", WORD_ID);
		uriMatcher.addURI("ndt.mobile.dictionary.enth.provider.Dictionaries",
				"dictionaries/*/one/*", WORD_WORD);

		projectionMap = new HashMap<String, String>();
		projectionMap.put("id", "id");
		projectionMap.put("word", "word");
		projectionMap.put("content", "content");
	}

	/**
	 * A null or empty str gives the LIST form; dic "en" with str "abc" gives
	 * .../dictionaries/en/list/abc. A '/' in str adds a path segment, and the URI then matches no
	 * pattern.
	 */
	public static final Uri buildListUri(final String dic, final String str) {
		String url = "";
		if (str == null || "".equals(str)) {
			url = "content://ndt.mobile.dictionary.enth.provider.Dictionaries/dictionaries/"
					+ dic;
			url += "/list";
		} else {
			url = "content://ndt.mobile.dictionary.enth.provider.Dictionaries/dictionaries/"
					+ dic;
			url += "/list/" + str;
		}

		return Uri.parse(url);
	}

	SQLiteDatabase database;

	/**
	 * Opens the named dictionary database, reopening it when the name changes,
	 * and makes sure the lookup indexes exist.
	 */
	private SQLiteDatabase getDatabase(String name) {
		// IF NOT EXISTS keeps repeated opens harmless; the indexes serve the word range lookups
		// and the id lookups in query.
		if (database == null) {
			dbHelper.setDatabasePath(name);
			database = dbHelper.getReadableDatabase();
			database.execSQL("CREATE INDEX IF NOT EXISTS word_index ON tb_dictionary (word ASC)");
			database.execSQL("CREATE INDEX IF NOT EXISTS id_index ON tb_dictionary (id ASC)");
		} else {
			if (currentName == null || !currentName.equals(name)) {
				dbHelper.setDatabasePath(name);
				database = dbHelper.openReadOnlyDatabase(dbHelper
						.getDatabasePath());
				database.execSQL("CREATE INDEX IF NOT EXISTS word_index ON tb_dictionary (word ASC)");
				database.execSQL("CREATE INDEX IF NOT EXISTS id_index ON tb_dictionary (id ASC)");
			}
		}
		// Recorded on every call, so the next call with the same name reuses the open handle.
		currentName = name;
		return database;
	}

	/**
	 * Returns the selection arguments with the given value placed first.
	 */
	private static String[] prependArg(String value, String[] args) {
		// The URI value goes first because its "?" comes first in the built clause; ("5", {"a"})
		// gives {"5", "a"}.
		if (args == null) {
			return new String[] { value };
		}
		String[] result = new String[args.length + 1];
		result[0] = value;
		System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}

	/**
	 * {@inheritDoc} <br>
	 * Deletes the rows matching the incoming URI and selection and returns the
	 * number of deleted rows.
	 */
	@Override
	public int delete(Uri uri, String selection,
			String[] selectionArgs) {

		// Read before matching; for dictionaries/en/one/5 the segments are [dictionaries, en, one,
		// 5]. A URI with fewer than two segments throws IndexOutOfBoundsException, not
		// IllegalArgumentException.
		String name = uri.getPathSegments().get(1);
		database = getDatabase(name);

		int count = 0;

		switch (uriMatcher.match(uri)) {
		case LIST:
		case LIST_WORD:
			count = database.delete(tableName, selection,
					selectionArgs);
			break;
		case WORD_ID:
			String id = uri.getPathSegments().get(3);
			// The caller's clause is wrapped in parentheses, so an OR inside it cannot widen the
			// match beyond the id.
			count = database.delete(tableName,
					"id = ?"
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")"
									: ""), prependArg(id, selectionArgs));

			break;
		case WORD_WORD:
			String word = uri.getPathSegments().get(3);
			count = database.delete(tableName,
					"word = ?"
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")"
									: ""), prependArg(word, selectionArgs));

			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		/*
		 * Gets a handle to the content resolver for your application to notify
		 * observers of the change.
		 */
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * This is called when a client calls
	 * {@link android.content.ContentResolver #getType(Uri)}. Returns the MIME
	 * data type of the URI given as a parameter.
	 * 
	 * @param uri
	 *            The URI whose MIME type is desired.
	 * @return The MIME type of the URI.
	 * @throws IllegalArgumentException
	 *             if the incoming URI pattern is invalid.
	 */
	@Override
	public String getType(Uri uri) {

		/**
		 * Chooses the MIME type based on the incoming URI pattern
		 */
		switch (uriMatcher.match(uri)) {

		// If the pattern is for a word list, returns the list content type.
		case LIST:
			return "ndt.android.cursor.dir/ndt.mobile.dictionaries.wordlist";
		case LIST_WORD:

			return "ndt.android.cursor.dir/ndt.mobile.dictionaries.wordlist";
			// If the pattern is for a single word, returns the word content type.
		case WORD_ID:
			return "ndt.android.cursor.item/ndt.mobile.dictionaries.word";
		case WORD_WORD:
			return "ndt.android.cursor.item/ndt.mobile.dictionaries.word";

			// If the URI pattern doesn't match any permitted patterns, throws an
			// exception.
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * {@inheritDoc} Inserting is not supported; this method always returns
	 * null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * {@inheritDoc} Only creates the database helper; the database is opened
	 * on first access.
	 */

	@Override
	public boolean onCreate() {
		/*
		 * Creates a new helper object. Note that the database itself isn't
		 * opened until something tries to access it.
		 */
		dbHelper = new DictionaryDatabaseHelper(getContext());
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * For the list patterns, returns up to 15 words starting from the given
	 * word (taken from the first projection element or from the URI). For the
	 * single word patterns, returns the row whose id or word matches the last
	 * URI segment.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		String stringQuery = "";
		// Value compared against the word or id column, bound as a query argument
		String queryValue = null;
		Logger.info(Constants.packageName, "uri: " + uri.toString());
		switch (uriMatcher.match(uri)) {

		case LIST:
			Logger.info(Constants.packageName, "sUriMatcher.match(uri): "
					+ uriMatcher.match(uri));
			// LIMIT 0,15 means offset 0 with at most 15 rows.
			stringQuery = "select id as _id, word, content from " + tableName
					+ " where word >= ?" + " limit 0," + 15;
			// The projection carries the start word, and any further elements are ignored. A null
			// or empty projection throws.
			queryValue = projection[0];
			break;
		case LIST_WORD:
			// Gets the word from the URI.
			String word = uri.getLastPathSegment();
			Logger.info(Constants.packageName, "sUriMatcher.match(uri): "
					+ uriMatcher.match(uri));
			stringQuery = "select id as _id, word, content from " + tableName
					+ " where word >= ?" + " limit 0," + 15;
			queryValue = word;
			break;
		case WORD_WORD:
			// Gets the word from the URI.
			word = uri.getLastPathSegment();

			Logger.info(Constants.packageName, "id: " + word);

			Logger.info(Constants.packageName, "sUriMatcher.match(uri): "
					+ uriMatcher.match(uri));

			stringQuery = "select id as _id, word, content from " + tableName
					+ " where word = ?";
			queryValue = word;
			break;
		case WORD_ID:
			// Gets the id from the URI.
			String id = uri.getLastPathSegment();

			Logger.info(Constants.packageName, "id: " + id);

			Logger.info(Constants.packageName, "sUriMatcher.match(uri): "
					+ uriMatcher.match(uri));

			stringQuery = "select id as _id, word, content from " + tableName
					+ " where id = ?";
			queryValue = id;
			break;

		default:
			// Handle incorrect URI

			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		String name = uri.getPathSegments().get(1);
		database = getDatabase(name);

		// This handle is shared. If a transaction is already open on it, callers get null instead
		// of a cursor and must handle that.
		if (database.inTransaction()) {
			return null;
		}
		Cursor cursor = null;
		database.beginTransaction();
		try {
			Logger.debug("Dictionary.DataBase", "Start query: " + stringQuery);
			// String.valueOf turns a null value into the text "null", which is then bound as the
			// argument.
			cursor = database.rawQuery(stringQuery,
					new String[] { String.valueOf(queryValue) });
			Logger.debug("Dictionary.DataBase", "End query: " + stringQuery);
			database.setTransactionSuccessful();
		} finally {
			// Ended in finally so the shared handle is never left inside a transaction. Otherwise
			// every later query would return null.
			database.endTransaction();
			Logger.debug("Dictionary.DataBase", "Ended");
		}

		// Returns the cursor to the caller.
		return cursor;
	}

	/**
	 * {@inheritDoc} Updates the rows matching the incoming URI and selection
	 * and returns the number of updated rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String name = uri.getPathSegments().get(1);
		database = getDatabase(name);

		int count = 0;

		// Only LIST and WORD_ID are accepted here; LIST_WORD and WORD_WORD fall through to the
		// exception.
		switch (uriMatcher.match(uri)) {
		case LIST:
			count = database.update(tableName, values, selection, selectionArgs);
			break;
		case WORD_ID:
			String id = uri.getPathSegments().get(3);
			count = database.update(tableName, values,
					"id = ?"
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")" : ""), prependArg(id, selectionArgs));

			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		/*
		 * Gets a handle to the content resolver for your application to notify
		 * observers of the change.
		 */
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
}

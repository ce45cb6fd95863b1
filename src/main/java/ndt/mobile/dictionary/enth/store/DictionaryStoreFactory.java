/*
 * Returns a new SqliteDictionaryStore, each with its own helper, for the given database and table.
 */
package ndt.mobile.dictionary.enth.store;

import android.content.Context;

public class DictionaryStoreFactory {
	public static DictionaryStore create(Context context, String databaseName, String tableName) {
		return new SqliteDictionaryStore(context, databaseName, tableName);
	}
}

/*
 * Abstract base that gives store subclasses a shared table name and database helper.
 */
package ndt.mobile.dictionary.enth.store;

public abstract class BaseDictionaryStore implements DictionaryStore {
	
	protected String tableName;
	protected DictionaryDatabaseHelper helper;
}

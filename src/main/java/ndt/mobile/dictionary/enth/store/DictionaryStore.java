package ndt.mobile.dictionary.enth.store;

import java.util.List;

import ndt.mobile.dictionary.enth.model.Word;

/**
 * Storage contract for word lists; removeWord takes a word id, not a row position.
 */
public abstract interface DictionaryStore {
	
	public abstract List<Word> getAllWords();
	public abstract void addWord(Word entry);
	public abstract boolean removeWord(int entryId);
	public abstract boolean removeAllWords();
	public abstract boolean containsWord(Word entry);
}

package ndt.mobile.dictionary.enth.store;

import java.util.List;

import ndt.mobile.dictionary.enth.error.DictionaryException;
import ndt.mobile.dictionary.enth.model.Word;

/**
 * Storage contract for word lists; removeWord takes a word id, not a row position.
 */
public abstract interface DictionaryStore {
	
	public abstract List<Word> getAllWords() throws DictionaryException;
	public abstract void addWord(Word entry) throws DictionaryException;
	public abstract boolean removeWord(int entryId) throws DictionaryException;
	public abstract boolean removeAllWords() throws DictionaryException;
	public abstract boolean containsWord(Word entry) throws DictionaryException;
}

/*
 * Declares the operations a word store offers: list every entry, add one, remove one by id or
 * remove all, and test membership; each may throw DictionaryException.
 */
package ndt.mobile.dictionary.enth.store;

import java.util.List;

import ndt.mobile.dictionary.enth.error.DictionaryException;
import ndt.mobile.dictionary.enth.model.Word;

public interface DictionaryStore {
	
	public List<Word> getAllWords() throws DictionaryException;
	public void addWord(Word entry) throws DictionaryException;
	public boolean removeWord(int entryId) throws DictionaryException;
	public boolean removeAllWords() throws DictionaryException;
	public boolean containsWord(Word entry) throws DictionaryException;
}

/*
 * Checked exception used around store calls; it has only the implicit constructor, so its message
 * is null.
 */
package ndt.mobile.dictionary.enth.error;

public class DictionaryException extends Exception {

}

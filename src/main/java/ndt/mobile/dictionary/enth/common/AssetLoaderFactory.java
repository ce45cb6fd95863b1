/*
 * Builds an AssetLoader on the application Context, which DictionaryApplication.onCreate must
 * already have set.
 */
package ndt.mobile.dictionary.enth.common;

public class AssetLoaderFactory {

	public static AssetLoader create() {
		return new AssetLoader(DictionaryApplication.getAppContext());
	}

}

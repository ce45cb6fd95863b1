/*
 * Opens named files from the app's assets through the stored Context; callers must close each
 * returned stream.
 */
package ndt.mobile.dictionary.enth.common;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {

	private Context context;

	public AssetLoader(Context context) {
		this.context = context;
	}

	public InputStream openAsset(String name) throws IOException {
		return this.context.getAssets().open(name);
	}

}

// Stand-in for the mobile ads service, which is not rebuilt here (see README).
package com.google.android.gms.ads;

/**
 * Stand-in for the ads service's request: it carries nothing.
 */
public final class AdRequest {

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}

}

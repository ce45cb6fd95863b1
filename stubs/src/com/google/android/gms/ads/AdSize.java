// Stand-in for the mobile ads service, which is not rebuilt here (see README).
package com.google.android.gms.ads;

/**
 * Stand-in for the ads service's banner size, in dp.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

}

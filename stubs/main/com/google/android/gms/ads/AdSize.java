/*
 * Stand-in for the ad library's banner size: only the size DGlassCast asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	/**
	 * Private here, unlike the library's public width-and-height constructor.
	 */
	private AdSize() {
	}
}

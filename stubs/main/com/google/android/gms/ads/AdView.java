/*
 * Stand-in for the ad library's banner view (the library is served by no registry here, and ad
 * services are not rebuilt). It shows and loads no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize pAdSize) {
	}

	public void setAdUnitId(String pAdUnitId) {
	}

	/**
	 * Loads nothing, unlike the library's AdView, which fetches and shows a banner.
	 */
	public void loadAd(AdRequest request) {
	}
}

/*
 * Stand-in for Google Play services' ad banner (not served): an empty strip that takes the ad
 * request and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		this.request = request;
	}

	/** The last request handed to loadAd, for tests to read. */
	public AdRequest getRequest() {
		return request;
	}

	public void resume() {
	}

	public void pause() {
	}
}

/*
 * Stand-in for the ad service's banner view (the ads SDK is not served here). It is a plain View
 * that a layout inflates; loadAd takes the request and shows no ad, with no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}

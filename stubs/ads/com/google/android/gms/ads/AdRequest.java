/*
 * Stand-in for the ad service's ad request (the ads SDK is not served here): built empty and
 * taken by AdView.loadAd.
 */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}

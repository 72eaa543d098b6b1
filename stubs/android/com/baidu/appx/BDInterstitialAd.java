// Stand-in for the interstitial ad service's SDK, which is not rebuilt here: it has just the
// members ContentActivity calls, never has an ad, and tells its listener so on every load.
package com.baidu.appx;

import android.content.Context;

public class BDInterstitialAd {
	private InterstitialAdListener listener;

	public BDInterstitialAd(Context context, String appKey, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		if (listener != null)
			listener.onAdvertisementDataDidLoadFailure();
	}

	public boolean isLoaded() {
		return false;
	}

	public void showAd() {
	}

	public interface InterstitialAdListener {
		void onAdvertisementViewWillStartNewIntent();

		void onAdvertisementViewDidShow();

		void onAdvertisementViewDidHide();

		void onAdvertisementViewDidClick();

		void onAdvertisementDataDidLoadSuccess();

		void onAdvertisementDataDidLoadFailure();
	}
}

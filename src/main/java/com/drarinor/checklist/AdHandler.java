/*
 * Listens for ad view events and changes the visibility of the ad view it was built with. The view
 * is shown when an ad arrives, and hidden but still taking layout space when a request fails; the
 * other callbacks only log.
 */
package com.drarinor.checklist;

import android.util.Log;
import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;

public class AdHandler implements AdMarvelView.AdMarvelViewListener {
	public static final String PARTNERID = "YOUR_ADMARVEL_PARTNER_ID";
	public static final String AABNR_SITEID = "YOUR_ADMARVEL_SITE_ID";
	/**
	 * The callbacks act on this view, not on the adMarvelView argument they receive.
	 */
	public AdMarvelView _adView;

	public AdHandler(AdMarvelView adView) {
		_adView = adView;
	}
	
	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
		Log.d("AdHandler","onReceiveAd");
		_adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
		Log.d("AdHandler","onFailedToReceiveAd");
		_adView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClickAd(AdMarvelView adMarvelView, String url) {
		Log.d("AdHandler","onClickAd: "+url);
	}

	@Override
	public void onRequestAd(AdMarvelView adMarvelView) {
		Log.d("AdHandler","onRequestAd");
	}

	@Override
	public void onExpand() {
		Log.d("AdHandler","onExpand");
	}

	@Override
	public void onClose() {
		Log.d("AdHandler","onClose");
	}

}

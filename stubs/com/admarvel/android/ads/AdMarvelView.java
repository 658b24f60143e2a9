/*
 * With no listener set, requestNewAd does nothing; with one, both callbacks run at once on the
 * calling thread, and the error code passed is the enum constant's ordinal.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

/**
 * Stand-in for the AdMarvel banner view: no ad network is reachable, so every request is answered
 * with onRequestAd and then onFailedToReceiveAd; the rest does nothing.
 */
public class AdMarvelView extends View {

	public interface AdMarvelViewListener {
		void onReceiveAd(AdMarvelView adMarvelView);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

		void onClickAd(AdMarvelView adMarvelView, String url);

		void onRequestAd(AdMarvelView adMarvelView);

		void onExpand();

		void onClose();
	}

	private AdMarvelViewListener listener;

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
		if (listener != null) {
			listener.onRequestAd(this);
			listener.onFailedToReceiveAd(this, AdMarvelUtils.ErrorReason.NO_AD_NETWORK.ordinal(), AdMarvelUtils.ErrorReason.NO_AD_NETWORK);
		}
	}

	public void setEnableClickRedirect(boolean enabled) {
	}

	public void setDisableAnimation(boolean disabled) {
	}

	public void setEnableAutoScaling(boolean enabled) {
	}

	public void start(Activity activity) {
	}

	public void stop(Activity activity) {
	}

	public void resume(Activity activity) {
	}

	public void pause(Activity activity) {
	}

	public void destroy() {
	}
}

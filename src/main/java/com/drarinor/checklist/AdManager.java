/*
 * Sets up the banner ad for an activity unless the user owns the paid package. It reads the app
 * version and builds an AssetValidationEngine for the purchase check. It then wires an AdHandler
 * to the activity's ad view and requests an ad with keyword and version targeting. Any failure at
 * a step is logged and the method returns without an ad.
 */
package com.drarinor.checklist;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.admarvel.android.ads.AdMarvelView;

import java.util.HashMap;
import java.util.Map;

public class AdManager {

	protected static void buildAd(Activity caller) {
		// Resolve app version.
		String app_ver;
		
		try {
			app_ver = caller.getPackageManager().getPackageInfo(caller.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.d("AdManagerAppVer",String.valueOf(e.getMessage()));
			// A missing version ends the method before any ad view is touched.
			return;
		}
		
		// Build a Validation Engine
		AssetValidationEngine asset_validation_engine;
		try {
			asset_validation_engine = new AssetValidationEngine(caller);
		} catch (Exception e) {
			Log.d("AdManagerAVE",String.valueOf(e.getMessage()));
			return;
		}
		
		try {
			if (asset_validation_engine.hasBoughtHandP(caller))
			{
				Log.d("AdManager","Skipping ad because they already spent money.");
			} else {

				AdMarvelView adView = (AdMarvelView) caller.findViewById(R.id.ad);
				AdHandler handler = new AdHandler(adView);
				Map<String, Object> targetParams = new HashMap<String,Object>();
				targetParams.put("KEYWORDS", "medical");
				targetParams.put("APP_VERSION", app_ver);

				adView.setListener(handler);
				adView.requestNewAd(targetParams, AdHandler.PARTNERID, AdHandler.AABNR_SITEID, caller);
				adView.setEnableClickRedirect(true);
				adView.setDisableAnimation(false);
				adView.setEnableAutoScaling(true);
			
				// The view starts with no layout space; AdHandler makes it visible when an ad
				// arrives, or invisible on failure.
				adView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.d("AdManagerShowing",String.valueOf(e.getMessage()));
		}
	}
}

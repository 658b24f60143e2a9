/*
 * Checks two things reached once the EULA is accepted. The first is the banner's visibility as the
 * ad callback handler reports success and then failure. The second is which checklists the access
 * engine lets through without a purchase.
 */
package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessAndAdsTest {

	@Test
	public void bannerIsRequestedThenShownOnAnAdAndHiddenOnAFailure() {
		MECActivity activity = MECActivityTest.startAccepted();
		AdMarvelView ad = activity.findViewById(R.id.ad);
		// The banner starts GONE, taking no layout space, until an ad arrives.
		assertEquals(View.GONE, ad.getVisibility());

		AdHandler handler = new AdHandler(ad);
		handler.onReceiveAd(ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// A failure sets INVISIBLE rather than GONE, so the banner keeps its space in the layout.
		handler.onFailedToReceiveAd(ad, 0, AdMarvelUtils.ErrorReason.NO_AD_NETWORK);
		assertEquals(View.INVISIBLE, ad.getVisibility());
	}

	@Test
	public void onlyTheSevenFreeChecklistsPass() {
		MECActivity activity = MECActivityTest.startAccepted();
		AssetValidationEngine engine = new AssetValidationEngine(activity);
		String[][] free = {{"1", "General History"}, {"2", "General / Vital Signs Exam"}, {"3", "Cardiac Exam"},
				{"7", "Pulmonary Exam"}, {"15", "Abdominal Exam"}, {"16", "Extremities Exam"}, {"18", "Breast Exam"}};
		for (String[] checklist : free) {
			assertTrue(checklist[1], engine.validateAccess(activity, checklist[0], checklist[1], null, null, null));
		}
		// The same id "3" passes with its own name above but fails here with another checklist's
		// name, so the id and the name are checked together.
		assertFalse(engine.validateAccess(activity, "3", "HEENT Exam", null, null, null));
		String keyprovider = "content://com.drarinor.checklist.comprehensive.keyprovider/";
		assertFalse(engine.validateAccess(activity, "10", "HEENT Exam", null, keyprovider, 1));
		assertFalse(engine.validateAccess(activity, "10", "HEENT Exam", new byte[128], keyprovider, 1));
		assertFalse(engine.hasBoughtHandP(activity));
	}
}

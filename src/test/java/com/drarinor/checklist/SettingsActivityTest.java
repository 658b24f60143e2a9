/*
 * Opens SettingsActivity under Robolectric and checks that the EULA and EMR buttons each show a
 * dialog whose message is exactly the matching string resource; latestDialog reads whichever
 * dialog was shown last, so each check must come right after its own click.
 */
package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void reviewEulaAndEmrShowTheirTexts() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.review_eula_button).performClick();
		assertEquals(settings.getString(R.string.eula_content), shadowOf(MECActivityTest.latestDialog()).getMessage().toString());
		settings.findViewById(R.id.emr_settings_button).performClick();
		assertEquals(settings.getString(R.string.emr), shadowOf(MECActivityTest.latestDialog()).getMessage().toString());
	}
}

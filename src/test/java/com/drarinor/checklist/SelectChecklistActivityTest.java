/*
 * Robolectric tests that drive SelectChecklistActivity screens started from a PatientActivity and
 * check what each screen shows and starts. No real activity stack runs, so a parent never gets a
 * child's result by itself: open builds the child from the intent its parent's click recorded, and
 * returnTo hands the finished child's result code and intent back to the parent by hand. Rows are
 * always taken from the adapter, so clicks on them run the listeners the adapter binds. Further
 * tests cover the locked-checklist purchase offer, row recycling and the options menu.
 */
package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectChecklistActivityTest {
	/**
	 * Market URI that both the locked-checklist offer and the buy menu item are expected to start.
	 */
	private static final String MARKET = "market://details?id=com.drarinor.checklist.comprehensive";

	static PatientActivity startPatient(int patientid) {
		Intent intent = new Intent().putExtra("com.drarinor.checklist.patientid", patientid);
		return Robolectric.buildActivity(PatientActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list row bound for the entry with this name, with the listeners its adapter sets. */
	static View row(SelectChecklistActivity activity, String name) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time; the first row
			// whose name matches wins, and none matching fails the test with the missing name.
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("No row " + name);
	}

	private static SelectChecklistActivity open(Activity from, String category) {
		// A null category means the parent is the patient screen and its histories button starts
		// the first level; otherwise from must be a SelectChecklistActivity, or the cast throws.
		if (category != null) {
			row((SelectChecklistActivity) from, category).performClick();
		} else {
			from.findViewById(R.id.btnHistories).performClick();
		}
		// Takes the intent the click recorded, so each open call must follow exactly one click
		// that started an activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(SelectChecklistActivity.class, intent).setup().get();
	}

	private static void returnTo(Activity parent, SelectChecklistActivity child) {
		// The child must already have finished through Done or back, so its result is final before
		// it is delivered.
		assertTrue(child.isFinishing());
		ShadowActivity shadow = shadowOf(child);
		// The child's own intent serves as the request key, letting Robolectric find the request
		// code the parent used to start it.
		shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test
	public void selectionMergesUpFromNestedScreensToThePatient() {
		PatientActivity patient = startPatient(1);
		// No checklist has been selected yet, so the encounter cannot begin.
		assertFalse(patient.findViewById(R.id.btnBeginClinicalEncounter).isEnabled());

		SelectChecklistActivity top = open(patient, null);
		assertEquals("Exams/Histories > ", text(top, R.id.txtBreadcrumbs));
		SelectChecklistActivity exams = open(top, "Exams");
		assertEquals("Exams/Histories > Exams > ", text(exams, R.id.txtBreadcrumbs));
		View vitals = row(exams, "General / Vital Signs Exam");
		// The click toggles the checkbox in this same row view, because row returns the view its
		// listeners were bound to.
		vitals.performClick();
		assertTrue(((CheckBox) vitals.findViewById(R.id.select_checklist_checked)).isChecked());

		SelectChecklistActivity heartAndLungs = open(exams, "Heart and Lungs");
		assertEquals("Exams/Histories > Exams > Heart and Lungs > ", text(heartAndLungs, R.id.txtBreadcrumbs));
		row(heartAndLungs, "Cardiac Exam").performClick();
		heartAndLungs.findViewById(R.id.btnDone).performClick();
		returnTo(exams, heartAndLungs);
		// Leaving by back rather than Done must also pass this level's selections up, since
		// returnTo then requires exams to be finishing.
		exams.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnTo(top, exams);
		top.findViewById(R.id.btnDone).performClick();
		returnTo(patient, top);

		// Two is the vital signs checklist picked in Exams plus the cardiac checklist merged up
		// from Heart and Lungs, both carried through two levels.
		assertEquals("2 histories/exams selected", text(patient, R.id.select_histories_text));
		assertTrue(patient.findViewById(R.id.btnBeginClinicalEncounter).isEnabled());
		// Choosing checklists records no answers, so notes stay unavailable; the next test shows
		// them enabled once a response is stored.
		assertFalse(patient.findViewById(R.id.btnGenerateNotes).isEnabled());
	}

	@Test
	public void generateNotesIsEnabledOnceThePatientHasAnswers() {
		// This first activity only gives DataHelper a context to store a response for patient 1;
		// the second instance sees it when it sets up.
		new DataHelper(startPatient(1)).setPatientResponse("1", "101", "cough");
		PatientActivity patient = startPatient(1);
		assertTrue(patient.findViewById(R.id.btnGenerateNotes).isEnabled());
		patient.findViewById(R.id.btnGenerateNotes).performClick();
		Intent notes = shadowOf(patient).getNextStartedActivity();
		assertEquals(GenerateNotesActivity.class.getName(), notes.getComponent().getClassName());
		assertEquals(1, notes.getIntExtra("com.drarinor.checklist.patientid", 0));
	}

	@Test
	public void lockedChecklistOffersThePackage() {
		Intent intent = new Intent().putExtra("com.drarinor.checklist.categoryid", 2)
				.putExtra("com.drarinor.checklist.previously_selected_checklist_ids", new HashMap<Integer, Boolean>());
		SelectChecklistActivity exams = Robolectric.buildActivity(SelectChecklistActivity.class, intent).setup().get();
		View heent = row(exams, "HEENT Exam");
		// The locked row's checkbox is disabled, so a click on the row shows the offer instead of
		// selecting it.
		assertFalse(heent.findViewById(R.id.select_checklist_checked).isEnabled());
		heent.performClick();
		AlertDialog offer = MECActivityTest.latestDialog();
		assertEquals("Get this package", shadowOf(offer).getTitle().toString());
		MECActivityTest.click(offer, DialogInterface.BUTTON_POSITIVE);
		assertEquals(MARKET, shadowOf(exams).getNextStartedActivity().getDataString());
		// Accepting the offer only starts the market link and leaves nothing selected.
		assertTrue(((SelectChecklistAdapter) exams.getListAdapter()).getChecklistSelections().isEmpty());
	}

	@Test
	public void rowsStartedWithoutSelectionsAndRecycledShowTheirOwnControls() {
		// No previously selected map is passed, so the screen must start with an empty selection
		// of its own.
		Intent intent = new Intent().putExtra("com.drarinor.checklist.categoryid", 2);
		SelectChecklistActivity exams = Robolectric.buildActivity(SelectChecklistActivity.class, intent).setup().get();
		View vitals = row(exams, "General / Vital Signs Exam");
		vitals.performClick();
		assertTrue(((CheckBox) vitals.findViewById(R.id.select_checklist_checked)).isChecked());

		// Position 0 is the Heart and Lungs category, 1 the vital signs checklist.
		ListView list = exams.getListView();
		// Reusing the checked checklist row for a category must hide its checkbox; reusing it back
		// for the checklist at 134 must hide the category's next button, so the adapter has to
		// reset visibility both ways.
		View recycled = list.getAdapter().getView(0, vitals, list);
		assertEquals(View.GONE, recycled.findViewById(R.id.select_checklist_checked).getVisibility());
		list.getAdapter().getView(1, recycled, list);
		assertEquals(View.GONE, recycled.findViewById(R.id.btnNextCategory).getVisibility());
	}

	@Test
	public void menuBuysAndOpensSettingsAndAbout() {
		// Built with no intent, this is the top-level screen, with no category extra.
		SelectChecklistActivity top = Robolectric.buildActivity(SelectChecklistActivity.class).setup().get();
		MECActivityTest.chooseMenuItem(top, R.id.menu_item_buyit);
		assertEquals(MARKET, shadowOf(top).getNextStartedActivity().getDataString());
		MECActivityTest.chooseMenuItem(top, R.id.menu_item_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		MECActivityTest.chooseMenuItem(top, R.id.menu_item_about);
		assertTrue(shadowOf(MECActivityTest.latestDialog()).getMessage().toString().endsWith(" Version 1.0"));
	}
}

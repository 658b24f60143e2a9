/*
 * Tests the launcher screen and holds helpers that the other test classes share. The helpers idle
 * the main looper after each action, so posted dialogs and handlers run before the asserts.
 * startAccepted launches the activity and accepts the EULA dialog, which is the starting point for
 * most flows. The tests cover accepting and declining the EULA, creating and opening patients,
 * deleting one after a confirmation, and the options menu.
 */
package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MECActivityTest {

	static AlertDialog latestDialog() {
		// Idles first so that a dialog posted by the last action exists before the latest one is
		// fetched. The result is null when no dialog has been shown.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity's options menu and picks the item, as a tap on it does. */
	static void chooseMenuItem(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	static MECActivity startAccepted() {
		MECActivity activity = Robolectric.buildActivity(MECActivity.class).setup().get();
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		return activity;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void eulaAcceptedOnceIsNotShownAgain() {
		startAccepted();
		// Clearing the recorded dialogs means the null check below sees only the second launch, so
		// acceptance has to carry over to a new activity instance.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MECActivity.class).setup();
		assertNull(latestDialog());
	}

	@Test
	public void declineClosesTheApp() {
		MECActivity activity = Robolectric.buildActivity(MECActivity.class).setup().get();
		AlertDialog eula = latestDialog();
		assertEquals("EULA", shadowOf(eula).getTitle().toString());
		assertFalse(activity.isFinishing());
		// The EULA's negative button declines, and it finishes the activity.
		click(eula, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newPatientOpensThePatientAndIsListedOnReturn() {
		MECActivity activity = startAccepted();
		activity.findViewById(R.id.Button01).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PatientActivity.class.getName(), opened.getComponent().getClassName());
		// In an empty database the first new patient gets id 1.
		assertEquals(1, opened.getIntExtra("com.drarinor.checklist.patientid", 0));
		Robolectric.buildActivity(PatientActivity.class, opened).setup();

		// Returning with RESULT_CANCELED still refreshes the recent list, and patient rows start
		// at index 2 of the table.
		shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
		TableLayout table = activity.findViewById(R.id.table_recent_patients);
		assertEquals(3, table.getChildCount());
		assertEquals("Patient 1", text(table.getChildAt(2), R.id.patient_name));
		// Only the leading "20" of the date is checked, so the assert does not depend on the day
		// the test runs.
		assertTrue(text(table.getChildAt(2), R.id.patient_last_encounter).startsWith("Last encounter: 20"));
	}

	@Test
	public void recentPatientOpensAndIsDeletedAfterYes() {
		DataHelper datahelper = new DataHelper(Robolectric.buildActivity(Activity.class).get());
		String first = datahelper.createPatient().toString();
		datahelper.setPatientResponse(first, "101", "cough");
		datahelper.createPatient();
		MECActivity activity = startAccepted();
		TableLayout table = activity.findViewById(R.id.table_recent_patients);
		// With two patients, index 2 holds patient 1, which is why patient 2 moves up into that
		// row after the delete below.
		View row = table.getChildAt(2).findViewById(R.id.recent_patient);

		row.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PatientActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("com.drarinor.checklist.patientid", 0));

		// Item 1 of the long-press menu asks for confirmation. The negative button keeps all four
		// rows, and the positive button deletes patient 1 together with their answers.
		assertTrue(row.performLongClick());
		AlertDialog menu = latestDialog();
		shadowOf(menu).clickOnItem(1);
		AlertDialog confirm = latestDialog();
		assertEquals("Delete Patient 1", shadowOf(confirm).getTitle().toString());
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(4, table.getChildCount());

		row.performLongClick();
		shadowOf(latestDialog()).clickOnItem(1);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, table.getChildCount());
		assertEquals("Patient 2", text(table.getChildAt(2), R.id.patient_name));
		assertEquals(0, datahelper.getCountOfResponsesForPatient(first));
	}

	@Test
	public void optionsMenuShowsAboutWithVersionAndOpensSettings() {
		MECActivity activity = startAccepted();
		chooseMenuItem(activity, R.id.menu_item_about);
		// The About message is the about string with " Version 1.0" appended.
		assertEquals(activity.getString(R.string.about) + " Version 1.0", shadowOf(latestDialog()).getMessage().toString());

		chooseMenuItem(activity, R.id.menu_item_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

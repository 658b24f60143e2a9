/*
 * Checks the progress note built from a patient's stored answers. Each test writes the answers
 * straight through DataHelper and starts GenerateNotesActivity. It waits until the progress dialog
 * is gone and the note thread has ended, then compares the text that follows the fixed disclaimer.
 * The cases cover copying and sharing, the No Notes path, cancelling during the load, list
 * joining, sub-templates, references and text clean-up.
 */
package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GenerateNotesActivityTest {
	private static final String DISCLAIMER = "All material provided in this progress note is for educational purposes only.\n\n";
	/**
	 * JUnit builds a new instance for each test, so each test gets its own patient from
	 * createPatient.
	 */
	private final DataHelper datahelper = new DataHelper(RuntimeEnvironment.getApplication());
	private final String patient = datahelper.createPatient().toString();

	private Intent intent() {
		return new Intent().putExtra("com.drarinor.checklist.patientid", Integer.parseInt(patient));
	}

	private GenerateNotesActivity generate() {
		final GenerateNotesActivity activity = Robolectric.buildActivity(GenerateNotesActivity.class, intent()).setup().get();
		// The progress dialog goes when the notes, or the No Notes dialog, are shown.
		FlowchartActivityTest.waitFor(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
		FlowchartActivityTest.assertEnds(activity.notesLoadThread);
		return activity;
	}

	/** The note's lines after the disclaimer. */
	private String note() {
		// Each call builds the note again from the stored answers, so a test can change the
		// answers and call it a second time.
		String text = ((TextView) generate().findViewById(R.id.notes_textview)).getText().toString();
		assertTrue(text.startsWith(DISCLAIMER));
		return text.substring(DISCLAIMER.length());
	}

	private void answer(String questionid, String response) {
		datahelper.setPatientResponse(patient, questionid, response);
	}

	private void choose(String questionid, String... responseids) {
		datahelper.setPatientMultiResponse(patient, questionid, responseids);
	}

	@Test
	public void noteIsShownAndCanBeCopiedAndShared() {
		answer("101", "chest pain");
		answer("102", "45");
		choose("102", "1021");
		choose("104", "1042");
		choose("105", "1051", "1053");
		answer("107", "Non-answer");
		GenerateNotesActivity activity = generate();
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		TextView notes = activity.findViewById(R.id.notes_textview);
		String text = DISCLAIMER + "Patient is a 45 year-old presenting with chest pain.\nSmokes one pack a day.\n"
				+ "Allergic to penicillin and latex. \nDrug allergies: penicillin.\nHistory reviewed with the patient.\n";
		assertEquals(text, notes.getText().toString());

		// A long press offers copy as item 0 and share as item 1. The menu's share item sends the
		// same text through a chooser.
		notes.performLongClick();
		shadowOf(MECActivityTest.latestDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		notes.performLongClick();
		shadowOf(MECActivityTest.latestDialog()).clickOnItem(1);
		assertEquals(text, sharedText(activity));
		MECActivityTest.chooseMenuItem(activity, R.id.menu_item_share);
		assertEquals(text, sharedText(activity));
	}

	/**
	 * Takes the next started activity, checks that it is a chooser wrapping an ACTION_SEND intent,
	 * and returns that intent's text.
	 */
	private static String sharedText(GenerateNotesActivity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
	}

	@Test
	public void answersWithoutNotesGiveTheNoNotesDialog() {
		// An answer whose question yields no note text leads to the No Notes dialog, and that
		// dialog's positive button finishes the activity.
		answer("103", "0");
		GenerateNotesActivity activity = generate();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Notes", shadowOf(dialog).getTitle().toString());
		MECActivityTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancellingBeforeTheNotesAreReadyShowsNoDialog() {
		answer("103", "0");
		// Only create is run, and then the progress dialog's cancel listener is called by hand.
		// The activity must finish and the note thread must end. After idling, the latest alert
		// dialog is still the progress dialog, so no No Notes dialog was posted.
		GenerateNotesActivity activity = Robolectric.buildActivity(GenerateNotesActivity.class, intent()).create().get();
		Thread loader = activity.notesLoadThread;
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		assertTrue(activity.isFinishing());
		FlowchartActivityTest.assertEnds(loader);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void multiAnswersJoinWithAndThenWithCommas() {
		// Two picks are joined with "and", while three are joined with commas and ", and".
		choose("105", "1051", "1053");
		assertTrue(note().startsWith("Allergic to penicillin and latex. \n"));
		choose("105", "1051", "1052", "1053");
		assertTrue(note().startsWith("Allergic to penicillin, sulfa drugs, and latex. \n"));
	}

	@Test
	public void singleAndCatenatedAnswersAndSubtemplatesFillIn() {
		choose("104", "1042");
		choose("105", "1054");
		answer("106", "bee stings");
		// Response 1054 brings in a sentence that carries question 106's free text.
		assertEquals("Smokes one pack a day.\nAllergic to another substance. Describes the other allergy as bee stings.\n", note());
	}

	@Test
	public void referencesSharingAPrefixAndVariablesWithoutASubFillIn() {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("checklist.db", Context.MODE_PRIVATE, null);
		// Template 3 is rewritten to hold $105.2, @4 and @41, and template 41 is added and enabled
		// by question 106. A reference whose number begins with another reference's number must
		// still pick its own template. The expected note also shows $106 inside template 41 adding
		// no text.
		db.execSQL("UPDATE Note_templates SET template=? WHERE _id=?", new Object[] {"Allergic to $105.2. @4 @41\\n", 3});
		db.execSQL("INSERT INTO Note_templates VALUES (?,?,?)", new Object[] {41, 0, "Reaction: $106 severe."});
		db.execSQL("INSERT INTO Question_enables_note_template VALUES (?,?)", new Object[] {106, 41});
		db.close();
		choose("105", "1054");
		answer("106", "bee stings");
		assertEquals("Allergic to another substance. Describes the other allergy as bee stings. Reaction: severe.\n", note());
	}

	@Test
	public void perResponseListDropsItsTemplateWhenNoneIsAnswered() {
		choose("105", "1052", "1053");
		// Once only 1053 is picked, the Drug allergies line goes away entirely instead of being
		// printed with an empty list.
		assertEquals("Allergic to sulfa drugs and latex. \nDrug allergies: sulfa drugs.\n", note());
		choose("105", "1053");
		assertEquals("Allergic to latex. \n", note());
	}

	@Test
	public void cleanUpFixesArticlesSpacesFullStopsAndCapitals() {
		// The expected note shows the answer split into sentences, the doubled space and the space
		// before the stop removed, and "strong" capitalised at the start of its line.
		answer("101", "cough.  fever for two days .");
		answer("102", "45");
		choose("102", "1021");
		choose("201", "2012");
		answer("1602", "strong");
		assertEquals("Patient is a 45 year-old presenting with cough. Fever for two days.\n"
				+ "General: an ill-appearing adult.\nStrong pedal pulses.\n", note());
	}
}

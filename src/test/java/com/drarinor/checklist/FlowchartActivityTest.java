/*
 * Drives the encounter screen through Robolectric. An encounter starts with a patient id and a map
 * of selected checklists, and the test waits for its loader thread to end. It then answers each
 * kind of question and checks the saved values, the visibility of linked questions, row reuse in
 * the adapter and the help buttons. Every interaction idles the main looper, so posted work runs
 * before the asserts. Other test classes reuse waitFor, startEncounter and assertEnds.
 */
package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlowchartActivityTest {

	/** Runs the main looper until the condition holds, while the loader thread works. */
	static void waitFor(BooleanSupplier condition) {
		// The 30-second limit turns a loader that never finishes into a test failure instead of a
		// hung build.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Each pass runs 100 ms of main-looper time so that posts from the loader get handled.
			// It then yields so the loader thread gets a turn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.yield();
		}
	}

	private static Intent encounter(int patientid, Integer... checklists) {
		// Each listed checklist id maps to true. Unlisted ids are absent from the map rather than
		// false.
		HashMap<Integer, Boolean> selected = new HashMap<Integer, Boolean>();
		for (Integer checklist : checklists) {
			selected.put(checklist, true);
		}
		return new Intent().putExtra("com.drarinor.checklist.patientid", patientid)
				.putExtra("com.drarinor.checklist.selected_checklists", selected);
	}

	static ActivityController<FlowchartActivity> startEncounter(int patientid, Integer... checklists) {
		ActivityController<FlowchartActivity> controller = Robolectric.buildActivity(FlowchartActivity.class, encounter(patientid, checklists)).setup();
		final FlowchartActivity activity = controller.get();
		// The progress dialog is taken right after setup, while it is the latest dialog. The
		// loader is read from a private field so its end can be awaited.
		final Dialog progress = ShadowDialog.getLatestDialog();
		Thread loader = ReflectionHelpers.getField(activity, "flowchartLoadThread");
		// The loader thread shows the questions, then the progress dialog goes once the spinners
		// have settled, and then the thread ends.
		waitFor(() -> activity.findViewById(R.id.btnDone) != null && !progress.isShowing());
		assertEnds(loader);
		return controller;
	}

	static void assertEnds(Thread thread) {
		try {
			// Waits at most 10 seconds. An interrupt becomes an assertion failure, so callers need
			// not handle a checked exception.
			thread.join(10000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		assertFalse("thread still running", thread.isAlive());
	}

	static View answer(FlowchartActivity activity, String questionid, int id) {
		// Each question's row is tagged with its question id, so the row is found by that tag and
		// the answer widget inside it by view id.
		return activity.findViewById(R.id.flowchart_list).findViewWithTag(questionid).findViewById(id);
	}

	private static boolean shown(FlowchartActivity activity, String questionid) {
		return activity.findViewById(R.id.flowchart_list).findViewWithTag(questionid).getVisibility() == View.VISIBLE;
	}

	private static void select(FlowchartActivity activity, String questionid, int position) {
		((Spinner) answer(activity, questionid, R.id.flowchart_spinner)).setSelection(position, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog openMultiSelect(FlowchartActivity activity, String questionid) {
		answer(activity, questionid, R.id.flowchart_multiselect).performClick();
		return MECActivityTest.latestDialog();
	}

	private static void tick(AlertDialog dialog, int position) {
		shadowOf(dialog).clickOnItem(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyAnswerTypeIsSavedAndShownOnReopening() {
		ActivityController<FlowchartActivity> controller = startEncounter(1, 1, 3);
		FlowchartActivity activity = controller.get();
		DataHelper datahelper = new DataHelper(activity);
		// Question 107 already holds "Non-answer" as soon as the encounter has loaded, with
		// nothing entered.
		assertEquals("Non-answer", datahelper.getPatientResponse("1", "107"));

		answer(activity, "103", R.id.flowchart_yesno).performClick();
		// The toggle saves "1" at once, without idling. The idle that follows lets question 104
		// appear before its spinner is set.
		assertEquals("1", datahelper.getPatientResponse("1", "103"));
		shadowOf(Looper.getMainLooper()).idle();
		select(activity, "104", 2);
		assertEquals("More than a pack a day", datahelper.getConcatPatientMultiResponse("1", "104"));

		EditText age = (EditText) answer(activity, "102", R.id.flowchart_number);
		age.requestFocus();
		age.setText("45");
		select(activity, "102", 1);
		EditText complaint = (EditText) answer(activity, "101", R.id.flowchart_freetext);
		// Moving focus off the number field is what saves "45". The unit picked in the same row's
		// spinner is stored as a multi-response, "months" at position 1.
		complaint.requestFocus();
		assertEquals("45", datahelper.getPatientResponse("1", "102"));
		assertEquals("months", datahelper.getConcatPatientMultiResponse("1", "102"));
		complaint.setText("chest pain");

		AlertDialog allergies = openMultiSelect(activity, "105");
		tick(allergies, 0);
		tick(allergies, 2);
		// The negative button closes the list with the ticks kept, and the button text then joins
		// the ticked items with ", ".
		MECActivityTest.click(allergies, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Penicillin, Latex", ((Button) answer(activity, "105", R.id.flowchart_multiselect)).getText().toString());

		// Robolectric's Activity keeps its own current focus, where Android asks the window
		shadowOf(activity).setCurrentFocus(complaint);
		// Done is pressed with the complaint field focused, and the typed text is expected in the
		// database once pause has run.
		activity.findViewById(R.id.btnDone).performClick();
		assertTrue(activity.isFinishing());
		controller.pause();
		assertEquals("chest pain", datahelper.getPatientResponse("1", "101"));

		// A second encounter for the same patient rebuilds every widget from the stored answers.
		FlowchartActivity reopened = startEncounter(1, 1, 3).get();
		assertTrue(((ToggleButton) answer(reopened, "103", R.id.flowchart_yesno)).isChecked());
		assertEquals(2, ((Spinner) answer(reopened, "104", R.id.flowchart_spinner)).getSelectedItemPosition());
		assertEquals("45", ((EditText) answer(reopened, "102", R.id.flowchart_number)).getText().toString());
		assertEquals(1, ((Spinner) answer(reopened, "102", R.id.flowchart_spinner)).getSelectedItemPosition());
		assertEquals("chest pain", ((EditText) answer(reopened, "101", R.id.flowchart_freetext)).getText().toString());
		assertEquals("Penicillin, Latex", ((Button) answer(reopened, "105", R.id.flowchart_multiselect)).getText().toString());
	}

	@Test
	public void linkedQuestionsShowAndHideWithTheAnswers() {
		FlowchartActivity activity = startEncounter(1, 1, 3).get();
		shadowOf(Looper.getMainLooper()).idle();
		ToggleButton smokes = (ToggleButton) answer(activity, "103", R.id.flowchart_yesno);
		// Question 103 starts unchecked and reads "No", and 104 stays hidden until 103 is switched
		// on. Switching it off again saves "0" and hides 104.
		assertEquals("No", smokes.getText().toString());
		assertFalse(shown(activity, "104"));
		smokes.performClick();
		assertTrue(shown(activity, "104"));
		smokes.performClick();
		assertEquals("0", new DataHelper(activity).getPatientResponse("1", "103"));
		assertFalse(shown(activity, "104"));

		select(activity, "301", 1);
		assertTrue(shown(activity, "302"));
		select(activity, "301", 0);
		assertFalse(shown(activity, "302"));

		AlertDialog allergies = openMultiSelect(activity, "105");
		// In the allergy list only item 3 controls question 106. Ticking item 0 as well leaves 106
		// shown, and unticking item 3 hides it even though item 0 stays ticked.
		tick(allergies, 3);
		assertTrue(shown(activity, "106"));
		tick(allergies, 0);
		assertTrue(shown(activity, "106"));
		tick(allergies, 3);
		assertFalse(shown(activity, "106"));
		assertEquals("Penicillin", new DataHelper(activity).getConcatPatientMultiResponse("1", "105"));
	}

	@Test
	public void destroyingAPausedEncounterEndsItsLoaderAndDialog() {
		// Only create, start and resume are run, so the loader may still be working when the
		// activity is paused, stopped and destroyed. Destroying it must end the thread and close
		// the progress dialog.
		ActivityController<FlowchartActivity> controller = Robolectric.buildActivity(FlowchartActivity.class, encounter(1, 1)).create().start().resume();
		Dialog progress = ShadowDialog.getLatestDialog();
		Thread loader = ReflectionHelpers.getField(controller.get(), "flowchartLoadThread");
		controller.pause().stop().destroy();
		assertEnds(loader);
		assertFalse(progress.isShowing());
	}

	@Test
	public void aReboundRowShowsOnlyItsOwnAnswerAndHelp() {
		FlowchartActivity activity = startEncounter(1, 1, 3).get();
		Cursor questions = new DataHelper(activity).getAllQuestionsForChecklists("1,3");
		// A separate adapter over the questions of checklists 1 and 3 lets rows be built directly,
		// outside the list.
		FlowchartAdapter adapter = new FlowchartAdapter(activity, R.layout.flowchart_item_layout, questions, "1");
		ViewGroup list = activity.findViewById(R.id.flowchart_list);
		// Position 9 is question 303 (Yes/No with a video), position 6 is 107 (no answer, no help).
		View row = adapter.getView(9, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.flowchart_speakable_button).getVisibility());
		// Rebinding the row that held 303 to question 107 must leave exactly one checkbox and a
		// hidden help button, so nothing from the earlier question survives.
		adapter.getView(6, row, list);
		ViewGroup answers = row.findViewById(R.id.flowchart_item_answer_layout);
		assertEquals(1, answers.getChildCount());
		assertTrue(answers.getChildAt(0) instanceof CheckBox);
		assertEquals(View.GONE, row.findViewById(R.id.flowchart_speakable_button).getVisibility());
	}

	@Test
	public void helpButtonOpensTheVideoOrTheSpokenExample() {
		FlowchartActivity activity = startEncounter(1, 1, 3).get();
		// Question 303's help button starts VideoActivity with its id, while 101's help button
		// shows a spoken example in a dialog.
		answer(activity, "303", R.id.flowchart_speakable_button).performClick();
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("303", video.getStringExtra("com.drarinor.checklist.questionid"));

		answer(activity, "101", R.id.flowchart_speakable_button).performClick();
		AlertDialog example = MECActivityTest.latestDialog();
		assertEquals("Example question", shadowOf(example).getTitle().toString());
		assertEquals("What brings you in today?", shadowOf(example).getMessage().toString());
	}
}

/*
 * Checks the exam-demonstration list reached from the main screen, and the video screen it opens.
 * The list is filled in the background, so the test waits on done_laying_out before reading any
 * rows. A tap on a free item starts VideoActivity with the question id, and a tap on a locked item
 * shows the purchase dialog instead.
 */
package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ExamDemonstrationActivityTest {

	@Test
	public void listsVideosByChecklistAndOpensFreeOnesOnly() {
		MECActivity start = MECActivityTest.startAccepted();
		start.findViewById(R.id.btnExamDemo).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		final ExamDemonstrationActivity activity = Robolectric.buildActivity(ExamDemonstrationActivity.class, intent).setup().get();
		// The table cannot be read reliably until the activity sets this flag, so the main looper
		// is run until it does.
		FlowchartActivityTest.waitFor(() -> activity.done_laying_out);

		TableLayout table = activity.findViewById(R.id.table_exam_demos);
		// Checklist headers, such as row 0, and their items, such as row 1, share the one table,
		// 15 rows in all.
		assertEquals(15, table.getChildCount());
		assertEquals("General / Vital Signs Exam", MECActivityTest.text(table.getChildAt(0), R.id.question_name));
		assertEquals("General appearance", MECActivityTest.text(table.getChildAt(1), R.id.question_name));
		assertEquals("HEENT Exam", MECActivityTest.text(table.getChildAt(13), R.id.question_name));

		table.getChildAt(1).findViewById(R.id.exam_demo_item).performClick();
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("201", video.getStringExtra("com.drarinor.checklist.questionid"));

		// Row 14 sits under the HEENT Exam header, which is not among the free checklists, so its
		// click is refused with the purchase dialog.
		table.getChildAt(14).findViewById(R.id.exam_demo_item).performClick();
		assertEquals("Get this package", shadowOf(MECActivityTest.latestDialog()).getTitle().toString());

		activity.findViewById(R.id.btnDone).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoShowsTheQuestionAndPlaysItsRawVideo() {
		Intent intent = new Intent().putExtra("com.drarinor.checklist.questionid", "201");
		VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		assertEquals("General appearance", MECActivityTest.text(activity.getWindow().getDecorView(), R.id.txtVidTitle));
		assertEquals("Look at the patient as you greet them.", MECActivityTest.text(activity.getWindow().getDecorView(), R.id.txtVidDesc));
		VideoView video = activity.findViewById(R.id.video);
		// The URI is built from the package name and the raw resource id, and setup alone is
		// enough to start playback.
		assertEquals("android.resource://com.drarinor.checklist/" + R.raw.video6332s, shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		activity.findViewById(R.id.btnDone).performClick();
		assertTrue(activity.isFinishing());
	}
}

/*
 * Exercises DataHelper against the checklist database in Robolectric's application context. The
 * tests cover patient answers surviving an upgrade, counts of selected checklists, category
 * breadcrumbs and per-patient deletion. Answers are keyed by patient id as a string and by
 * question id.
 */
package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads the row count and then closes the cursor, so no query in a test leaves a cursor open.
	 */
	private static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void upgradeKeepsPatientsAndReloadsTheContent() {
		DataHelper datahelper = new DataHelper(context);
		String patient = datahelper.createPatient().toString();
		datahelper.setPatientResponse(patient, "101", "chest pain");
		datahelper.setPatientMultiResponse(patient, "105", new String[] {"1051"});
		int questions = count(datahelper.getAllQuestionsForChecklists("1,2,3,7,10,15,16,18"));

		// Empties both content tables and sets the stored version back to 9, so the next
		// DataHelper opens an older database. The patient answers are not touched.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("checklist.db").getPath(), null, 0);
		db.execSQL("DELETE FROM Questions");
		db.execSQL("DELETE FROM Question_responses");
		db.setVersion(9);
		db.close();

		DataHelper upgraded = new DataHelper(context);
		assertEquals("chest pain", upgraded.getPatientResponse(patient, "101"));
		// The multi-response was stored as response id "1051" and is read back as its text, so
		// that text has to come from the reloaded responses table.
		assertEquals("Penicillin", upgraded.getConcatPatientMultiResponse(patient, "105"));
		assertEquals(questions, count(upgraded.getAllQuestionsForChecklists("1,2,3,7,10,15,16,18")));
		assertEquals(26, questions);
	}

	@Test
	public void countsOnlySelectedHistoriesAndExams() {
		DataHelper datahelper = new DataHelper(context);
		HashMap<Integer, Boolean> selected = new HashMap<Integer, Boolean>();
		// An empty map and a null map both count zero. The false entry for 7 is not counted. Of
		// the three true ids, 1 counts as a history and 2 and 3 count as exams, as the asserts
		// show.
		assertEquals(0, datahelper.getCountOfHistoriesAndExams(selected));
		selected.put(1, true);
		selected.put(2, true);
		selected.put(3, true);
		selected.put(7, false);
		assertEquals(1, datahelper.getCountOfHistories(selected));
		assertEquals(2, datahelper.getCountOfExams(selected));
		assertEquals(3, datahelper.getCountOfHistoriesAndExams(selected));
		assertEquals(0, datahelper.getCountOfHistoriesAndExams(null));
	}

	@Test
	public void breadcrumbsWalkUpNestedCategories() {
		DataHelper datahelper = new DataHelper(context);
		// "-1" gives only the root crumb, and "3" walks up through its parents. Question 301 gets
		// its category's trail, and an unknown question falls back to the root.
		assertEquals("Exams/Histories > ", datahelper.getBreadcrumbsForCategoryid("-1"));
		assertEquals("Exams/Histories > Exams > Heart and Lungs > ", datahelper.getBreadcrumbsForCategoryid("3"));
		assertEquals("Exams/Histories > Exams > Heart and Lungs > ", datahelper.getBreadcrumbsForQuestion("301"));
		assertEquals("Exams/Histories > ", datahelper.getBreadcrumbsForQuestion("9999"));
	}

	@Test
	public void deletingAPatientRemovesOnlyTheirAnswers() {
		DataHelper datahelper = new DataHelper(context);
		String gone = datahelper.createPatient().toString();
		String kept = datahelper.createPatient().toString();
		for (String patient : new String[] {gone, kept}) {
			datahelper.setPatientResponse(patient, "101", "cough");
			datahelper.setPatientMultiResponse(patient, "105", new String[] {"1051", "1053"});
		}
		datahelper.deletePatient(gone);
		assertEquals(0, datahelper.getCountOfResponsesForPatient(gone));
		assertEquals(3, datahelper.getCountOfResponsesForPatient(kept));
		assertEquals(1, count(datahelper.getAllPatients()));
	}
}

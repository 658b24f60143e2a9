package com.drarinor.checklist;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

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

		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("checklist.db").getPath(), null, 0);
		db.execSQL("DELETE FROM Questions");
		db.execSQL("DELETE FROM Question_responses");
		db.setVersion(9);
		db.close();

		DataHelper upgraded = new DataHelper(context);
		assertEquals("chest pain", upgraded.getPatientResponse(patient, "101"));
		assertEquals("Penicillin", upgraded.getConcatPatientMultiResponse(patient, "105"));
		assertEquals(questions, count(upgraded.getAllQuestionsForChecklists("1,2,3,7,10,15,16,18")));
		assertEquals(26, questions);
	}
}

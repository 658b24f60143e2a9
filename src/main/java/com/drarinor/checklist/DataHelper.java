package com.drarinor.checklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DataHelper {

	private static final String DATABASE_NAME = "checklist.db";
	
	private static final int DATABASE_VERSION = 10;

	private Context context;
	private SQLiteDatabase db;
	private SQLiteStatement deletePatientMultiResponseStatement;
	private SQLiteStatement insertPatientResponseStatement;
	private SQLiteStatement selectPatientResponsesStatement;
	private SQLiteStatement insertPatientMultiResponseStatement;

	private static final String DELETE_PATIENT_MULTI_RESPONSE = "DELETE FROM Patient_multi_responses WHERE patientid=? AND questionid=?";
	/**
	 * INSERT OR REPLACE makes a second answer overwrite the first only if the table has a unique
	 * key on patientid and questionid.
	 */
	private static final String INSERT_PATIENT_RESPONSE = "INSERT OR REPLACE INTO Patient_responses (patientid, questionid, response) values (?,?,?)";
	private static final String SELECT_PATIENT_RESPONSE = "SELECT response FROM Patient_responses WHERE patientid=? AND questionid=? and response is not null and response <> ''";
	private static final String INSERT_PATIENT_MULTI_RESPONSE = "INSERT INTO Patient_multi_responses (patientid, questionid, responseid) values (?,?,?)";
	/**
	 * Only responses with a non-empty value are returned, ordered by the checklist's own response
	 * order rather than insertion order.
	 */
	private static final String SELECT_PATIENT_MULTI_RESPONSE = "SELECT Question_responses._id as responseid, Question_responses.note_value as "
			+ "response,  Question_responses.response as popup_response "
			+ "FROM Patient_multi_responses "
			+ "JOIN Question_responses ON Patient_multi_responses.responseid = Question_responses._id "
			+ "WHERE Patient_multi_responses.patientid=? "
			+ "AND Patient_multi_responses.questionid=? "
			+ "and response is not null "
			+ "and response <> '' "
			+ "ORDER BY Question_responses.orderby";


	public DataHelper(Context context) {
		this.context = context;

		OpenHelper openHelper = new OpenHelper(this.context);
		this.db = openHelper.getWritableDatabase();
		this.deletePatientMultiResponseStatement = db.compileStatement(DELETE_PATIENT_MULTI_RESPONSE);
		this.insertPatientResponseStatement = db.compileStatement(INSERT_PATIENT_RESPONSE);
		this.selectPatientResponsesStatement = db.compileStatement(SELECT_PATIENT_RESPONSE);
		this.insertPatientMultiResponseStatement = db.compileStatement(INSERT_PATIENT_MULTI_RESPONSE);
	}
	
	/**
	 * The database is closed only when the object is collected, so it stays open as long as this
	 * helper is referenced.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if ((this.db != null) && this.db.isOpen()) {
			this.db.close();
		}
	}

	public Integer createPatient() {
		SQLiteStatement insertable = this.db.compileStatement("INSERT INTO Patients DEFAULT VALUES");

		long returnable = insertable.executeInsert();
		// Row ids above Integer.MAX_VALUE cannot be returned as an int, so the conversion is left
		// to safeLongToInt.
		int new_patientid = safeLongToInt(returnable);
		return new_patientid;
	}

	public void deletePatient(String patientid) {
		String[] bindable = {patientid};
		// All three deletes share one transaction so a patient is never left with orphaned
		// responses or removed only in part.
		db.beginTransaction();
		try	{
			db.execSQL("DELETE FROM Patients where _id=?", bindable);
			db.execSQL("DELETE FROM Patient_responses where patientid=?", bindable);
			db.execSQL("DELETE FROM Patient_multi_responses where patientid=?", bindable);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		} 
	}

	private String getDateTime() {

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	public boolean isEULAAccepted() {
		boolean accepted = false;
		String[] whereclause = {"EULA_v1_acceptance_date"};
		Cursor this_cursor = this.db.rawQuery("SELECT _id from MPC_app_data where key=?", whereclause);
		// Acceptance is recorded as the presence of the key row; its stored date is never read
		// here.
		accepted = this_cursor.getCount() > 0;
		this_cursor.close(); 
		return accepted;
	}

	public void acceptEULA() {
		// The timestamp comes from getDateTime, e.g. "2020/01/31 14:05:09", so only digits,
		// slashes, spaces and colons are concatenated into the SQL.
		this.db.execSQL("INSERT INTO MPC_app_data(key, value) VALUES('EULA_v1_acceptance_date', '" + getDateTime() +"')");
	}

	public long createQuestion(ContentValues values) {
		Log.d("DataHelper","Creating Question...");
		return this.db.insert("Questions", null, values);
	}

	public long createChecklist(ContentValues values) {
		Log.d("DataHelper","Creating Checklist...");
		return this.db.insert("Checklists", null, values);
	}
	
	public void updatePatientEncounterDateTime(int patientid) {
		updatePatientEncounterDateTime(String.valueOf(patientid));
	}

	public void updatePatientEncounterDateTime(String patientid) {
		Log.d("DataHelper","Updating datetime for patient " + patientid);
		String[] bindable = {patientid};
		// Uses SQLite's local-time clock, not the device-side formatter in getDateTime, so both
		// stamps share the "now" only approximately.
		this.db.execSQL("UPDATE Patients set last_encounter=datetime('now','localtime') where _id=?",bindable);		
	}

	public Cursor getAllPatients() {
		String[] columns = {"_id",
				"last_encounter"};
		return this.db.query("Patients", columns, null, null, null, null, "_id");
	}
	public Cursor getAllDemonstratableSpeakables() {
		Cursor returnable = null;
		try 
		{
			returnable = this.db.rawQuery("SELECT Questions._id, Questions.question, Questions.checklistid, Checklists._id as checklistid, Checklists.name, Checklists.signature, Checklists.intentname, Checklists.keyid from Questions INNER JOIN Checklists ON Questions.checklistid = Checklists._id WHERE Questions.video not null and Questions.video != '' ORDER BY Checklists.orderby, Questions.orderby", null);
		} catch (SQLiteDoneException e)
		{
			// returns null on failure
		}
		return returnable;
	}
	
	public int getCountOfResponsesForPatient(Integer patientid)
	{
		if (patientid == null)
		{
			return 0;
		}
		else
		{
			return getCountOfResponsesForPatient(patientid.toString());
		}
	}
	
	public int getCountOfResponsesForPatient(String patientid)
	{
		int count = 0;
		if (patientid != null)
		{
			String[] whereclause = {patientid, patientid};
			// UNION drops duplicate rows, so an _id present in both tables is counted once; the
			// sum of the two tables can be larger than this count.
			Cursor this_cursor = this.db.rawQuery("SELECT _id from Patient_responses where patientid=? UNION SELECT _id from Patient_multi_responses where patientid=?", whereclause);
			// getCount is only read when the cursor has a row; an empty result leaves count at 0.
			if (this_cursor.moveToFirst()) {
				count = this_cursor.getCount();
			}
			this_cursor.close(); 
		}
		return count;
	}
	
	public int getCountOfHistories(HashMap<Integer, Boolean> selected_checklists)
	{
		if (selected_checklists == null)
		{
			return 0;
		}
		else
		{
			return getCountOfChecklistsOfType(selected_checklists, "H");
		}
	}
	
	public int getCountOfExams(HashMap<Integer, Boolean> selected_checklists)
	{
		if (selected_checklists == null)
		{
			return 0;
		}
		else
		{
			return getCountOfChecklistsOfType(selected_checklists, "E");
		}
	}
	
	public int getCountOfHistoriesAndExams(HashMap<Integer, Boolean> selected_checklists)
	{
		if (selected_checklists == null)
		{
			return 0;
		}
		else
		{
			// Two separate queries; a checklist counts once per matching type, so the sum equals
			// the count of selected H or E checklists.
			return getCountOfChecklistsOfType(selected_checklists, "H") + getCountOfChecklistsOfType(selected_checklists, "E");
		}
	}
	
	private int getCountOfChecklistsOfType(HashMap<Integer, Boolean> selected_checklists, String type)
	{
		if (selected_checklists == null)
		{
			return 0;
		}
		else
		{
			int count = 0;
			String checklistids = getStringFromHashMapKeys(selected_checklists);
			String[] whereclause = {type};
			// The ids are spliced into the IN list as text, so an empty map yields "in ()" and the
			// statement depends on getStringFromHashMapKeys returning a comma list of integers.
			Cursor this_cursor = this.db.rawQuery("SELECT count(_id) from Checklists where type=? and _id in (" + checklistids + ")", whereclause);
			if (this_cursor.moveToFirst()) {
				count = this_cursor.getInt(0);
			}
			this_cursor.close(); 
			return count;
		}
	}

	/**
	 * Replaces the whole set of choices for one question: all old rows go first, then one row per
	 * id, inside one transaction so a failure mid-loop leaves the old set intact. An empty array
	 * just clears the question; a null array throws after the delete and rolls it back.
	 */
	public void setPatientMultiResponse(String patientid, String questionid, String[] responseids) {
		db.beginTransaction();
		try	{
			Log.d("DataHelper","DELETE FROM Patient_multi_responses WHERE patientid=? AND questionid=? " + patientid + " " + questionid);
			// The compiled statements are shared fields, so bindings are cleared before each reuse
			// to avoid leftover values from the previous call.
			this.deletePatientMultiResponseStatement.clearBindings();
			this.deletePatientMultiResponseStatement.bindString(1, patientid);
			this.deletePatientMultiResponseStatement.bindString(2, questionid);
			this.deletePatientMultiResponseStatement.execute();
			for (int i=0; i < responseids.length; i++)
			{
				this.insertPatientMultiResponseStatement.clearBindings();
				this.insertPatientMultiResponseStatement.bindString(1, patientid);
				this.insertPatientMultiResponseStatement.bindString(2, questionid);
				this.insertPatientMultiResponseStatement.bindString(3, responseids[i]);
				Log.d("DataHelper","INSERT INTO Patient_multi_responses (patientid, questionid, responseid) values (?,?,?) " + patientid + " " + questionid + " " + responseids[i]);
				this.insertPatientMultiResponseStatement.executeInsert();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		} 
	}
	
	/**
	 * Toggles one choice of a multi-select question. "which" is a position in
	 * getAllResponsesForQuestion's cursor, not a response id, so the list must be shown in that
	 * cursor's order. Returns the resolved response id, or null when the position is out of range
	 * and nothing is written.
	 */
	public String setPatientMultiResponse(String patientid, String questionid, int which, boolean ischecked) {
		String responseid = null;

		Cursor all_responses = getAllResponsesForQuestion(questionid);
		if (all_responses != null)
		{
			// A position past the end skips both the write and the close, so the cursor stays open
			// in that case.
			if (all_responses.moveToPosition(which)) {
				responseid = all_responses.getString(all_responses.getColumnIndex("_id"));
				all_responses.close();

				db.beginTransaction();
				try	{
					if (ischecked == true)
					{
						this.insertPatientMultiResponseStatement.clearBindings();
						this.insertPatientMultiResponseStatement.bindString(1, patientid);
						this.insertPatientMultiResponseStatement.bindString(2, questionid);
						this.insertPatientMultiResponseStatement.bindString(3, responseid);
						Log.d("DataHelper","INSERT INTO Patient_multi_responses (patientid, questionid, responseid) values (?,?,?) " + patientid + " " + questionid + " " + responseid);
						// Checking the same choice twice inserts a second row; unchecking removes
						// every matching row, so duplicates vanish together.
						this.insertPatientMultiResponseStatement.executeInsert();
					}
					else
					{
						String sql = "Delete from Patient_multi_responses where patientid=? and questionid=? and responseid=?";
						String[] bindable = {patientid, questionid, responseid};
						Log.d("DataHelper", sql + " " + patientid + " " + questionid + " " + responseid);
						/* the next line will delete all items that match the criteria */
						this.db.delete("Patient_multi_responses", "patientid=? and questionid=? and responseid=?", bindable );
					}

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		return responseid;
	}
	
	public Cursor getPatientMultiResponse(String patientid, String questionid) {
		Cursor returnable = null;
		String[] bindable = {patientid, questionid};
		Log.d("DataHelper",SELECT_PATIENT_MULTI_RESPONSE + " " + patientid + " " + questionid);
		try
		{
			returnable = this.db.rawQuery(SELECT_PATIENT_MULTI_RESPONSE, bindable);
		} 
		catch (SQLiteDoneException e)
		{
			returnable = null;
		}
		return returnable;
	}

	public String getConcatPatientMultiResponse(String patientid, String questionid){
		String returnable = "";
		String delimiter = "";
		Cursor responses = getPatientMultiResponse(patientid, questionid);
		if (responses != null)
		{
			if (responses.moveToFirst())
			{
				do {
					// The delimiter is empty for the first item, giving "a, b, c"; no responses
					// yield an empty string.
					returnable += delimiter;
					delimiter = ", ";
					returnable += responses.getString(responses.getColumnIndex("popup_response"));
				} while (responses.moveToNext());
			}
			responses.close();
		}

		return returnable;
	}

}

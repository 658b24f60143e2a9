/*
 * Wraps the app's SQLite database: a nested SQLiteOpenHelper creates it, and static arrays seed
 * the checklist content. The class then offers reads and writes for patients and their answers.
 * The constructor opens a writable database and compiles four reusable statements that the single-
 * and multi-answer methods share, so each use clears and rebinds them before running. Checklist
 * content (categories, checklists, questions, responses, enabling links, note templates) is
 * dropped and rebuilt on creation and on every version upgrade, while the patient tables are
 * created only once. Methods that return a Cursor leave it open for the caller to close; the
 * private lookups close their own.
 */
package com.drarinor.checklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class DataHelper {

	private static final String DATABASE_NAME = "checklist.db";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * rebuilds the content tables from the arrays below and leaves the patient tables untouched.
	 */
	private static final int DATABASE_VERSION = 10;

	private Context context;
	private SQLiteDatabase db;
	/**
	 * These are compiled once in the constructor and reused across calls; every use calls
	 * clearBindings first, so values bound by a previous call never carry over into the next one.
	 */
	private SQLiteStatement deletePatientMultiResponseStatement;
	private SQLiteStatement insertPatientResponseStatement;
	private SQLiteStatement selectPatientResponsesStatement;
	private SQLiteStatement insertPatientMultiResponseStatement;

	/**
	 * Paired with the multi-response insert to replace a question's whole selection in
	 * setPatientMultiResponse.
	 */
	private static final String DELETE_PATIENT_MULTI_RESPONSE = "DELETE FROM Patient_multi_responses WHERE patientid=? AND questionid=?";
	/**
	 * Because Patient_responses has UNIQUE(patientid, questionid), a second answer to the same
	 * question replaces the earlier row instead of adding another.
	 */
	private static final String INSERT_PATIENT_RESPONSE = "INSERT OR REPLACE INTO Patient_responses (patientid, questionid, response) values (?,?,?)";
	/**
	 * The empty-string filter makes a blank answer read back as no answer: simpleQueryForString
	 * finds no row and getPatientResponse returns null.
	 */
	private static final String SELECT_PATIENT_RESPONSE = "SELECT response FROM Patient_responses WHERE patientid=? AND questionid=? and response is not null and response <> ''";
	private static final String INSERT_PATIENT_MULTI_RESPONSE = "INSERT INTO Patient_multi_responses (patientid, questionid, responseid) values (?,?,?)";
	/**
	 * Maps each stored responseid back to its Question_responses row, exposing note_value as
	 * response and the displayed text as popup_response, ordered by the option's orderby rather
	 * than by when it was chosen.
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


	/**
	 * getWritableDatabase runs OpenHelper.onCreate on first use or onUpgrade after a version bump
	 * before returning, so the tables exist when the statements below are compiled against them.
	 */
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
	 * Closes the connection when this helper is finalized, and only if it is still open, so a
	 * database already closed is not closed again.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if ((this.db != null) && this.db.isOpen()) {
			this.db.close();
		}
	}

	/**
	 * Inserts a row holding only defaults, so last_encounter stays null until
	 * updatePatientEncounterDateTime runs, and returns the new AUTOINCREMENT _id. executeInsert
	 * gives -1 on failure, which safeLongToInt passes through unchanged as -1. An id above
	 * Integer.MAX_VALUE throws IllegalArgumentException instead of wrapping.
	 */
	public Integer createPatient() {
		SQLiteStatement insertable = this.db.compileStatement("INSERT INTO Patients DEFAULT VALUES");

		long returnable = insertable.executeInsert();
		insertable.close();
		int new_patientid = safeLongToInt(returnable);
		return new_patientid;
	}

	/**
	 * Removes the patient and both kinds of answers in one transaction. If any delete throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back all three, so a
	 * half-finished delete leaves no orphaned responses.
	 */
	public void deletePatient(String patientid) {
		String[] bindable = {patientid};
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

	/**
	 * Formats the current local time as year/month/day and hour:minute:second on a 24-hour clock;
	 * the only caller stores it as the EULA acceptance value.
	 */
	private String getDateTime() {

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Acceptance is just the presence of at least one MPC_app_data row with this key, and the
	 * stored date is never read. A row under any other key string does not count.
	 */
	public boolean isEULAAccepted() {
		boolean accepted = false;
		String[] whereclause = {"EULA_v1_acceptance_date"};
		Cursor this_cursor = this.db.rawQuery("SELECT _id from MPC_app_data where key=?", whereclause);
		accepted = this_cursor.getCount() > 0;
		this_cursor.close(); 
		return accepted;
	}

	/**
	 * A plain INSERT with no uniqueness rule on key, so calling it twice stores two rows;
	 * isEULAAccepted still returns true because it only tests for a count above zero.
	 */
	public void acceptEULA() {
		this.db.execSQL("INSERT INTO MPC_app_data(key, value) VALUES('EULA_v1_acceptance_date', '" + getDateTime() +"')");
	}

	/**
	 * Returns the new row id, or -1 if insert fails. Rows added this way are lost the next time
	 * recreateQuestions runs, because it drops and rebuilds Questions.
	 */
	public long createQuestion(ContentValues values) {
		Log.d("DataHelper","Creating Question...");
		return this.db.insert("Questions", null, values);
	}

	/**
	 * Returns the new row id or -1. Like createQuestion, the row is dropped the next time the
	 * content tables are rebuilt.
	 */
	public long createChecklist(ContentValues values) {
		Log.d("DataHelper","Creating Checklist...");
		return this.db.insert("Checklists", null, values);
	}
	
	public void updatePatientEncounterDateTime(int patientid) {
		updatePatientEncounterDateTime(String.valueOf(patientid));
	}

	/**
	 * Stamps last_encounter with SQLite's local wall-clock time; an id that matches no patient
	 * updates nothing and raises no error.
	 */
	public void updatePatientEncounterDateTime(String patientid) {
		Log.d("DataHelper","Updating datetime for patient " + patientid);
		String[] bindable = {patientid};
		this.db.execSQL("UPDATE Patients set last_encounter=datetime('now','localtime') where _id=?",bindable);		
	}

	/**
	 * Rows come back in _id order, which is the order the patients were created in.
	 */
	public Cursor getAllPatients() {
		String[] columns = {"_id",
				"last_encounter"};
		return this.db.query("Patients", columns, null, null, null, null, "_id");
	}
	/**
	 * Returns every question with a non-empty video value, joined to its checklist's name,
	 * signature, intentname and keyid, and ordered by checklist orderby and then question orderby.
	 * The result has two columns named checklistid, which hold the same value because of the join
	 * condition. The method returns null only when SQLiteDoneException is caught.
	 */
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
	
	/**
	 * A null id gives 0 here instead of a NullPointerException from toString.
	 */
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
	
	/**
	 * Counts single answers plus every selected multi-choice option; for example, three single
	 * answers and two ticked options give 5. A null id or an empty result leaves the count at 0.
	 */
	public int getCountOfResponsesForPatient(String patientid)
	{
		int count = 0;
		if (patientid != null)
		{
			String[] whereclause = {patientid, patientid};
			// UNION ALL keeps every row, so an _id present in both tables is counted twice, once
			// per response.
			Cursor this_cursor = this.db.rawQuery("SELECT _id from Patient_responses where patientid=? UNION ALL SELECT _id from Patient_multi_responses where patientid=?", whereclause);
			if (this_cursor.moveToFirst()) {
				count = this_cursor.getCount();
			}
			this_cursor.close(); 
		}
		return count;
	}
	
	/**
	 * "H" is the type value the seed data gives history checklists, such as General History.
	 */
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
	
	/**
	 * Runs one query per type, so a selected checklist whose type is neither "H" nor "E" is not
	 * counted.
	 */
	public int getCountOfHistoriesAndExams(HashMap<Integer, Boolean> selected_checklists)
	{
		if (selected_checklists == null)
		{
			return 0;
		}
		else
		{
			return getCountOfChecklistsOfType(selected_checklists, "H") + getCountOfChecklistsOfType(selected_checklists, "E");
		}
	}
	
	/**
	 * Counts the selected checklists (keys mapped to true) that have the given type. The id list
	 * is pasted into the IN clause; when no key is true the clause becomes "_id in ()", which
	 * SQLite treats as matching nothing, so the count is 0. For example, {1:true, 2:true, 3:false}
	 * with "E" gives ids 1 and 2, and only checklist 2 is an exam, so the result is 1.
	 */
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
			Cursor this_cursor = this.db.rawQuery("SELECT count(_id) from Checklists where type=? and _id in (" + checklistids + ")", whereclause);
			if (this_cursor.moveToFirst()) {
				count = this_cursor.getInt(0);
			}
			this_cursor.close(); 
			return count;
		}
	}

	/**
	 * Replaces the whole selection for one question: it deletes every existing option row and then
	 * inserts one row per id, all in one transaction so a failure midway restores the old
	 * selection. An empty array just clears the selection. A duplicate id is inserted twice,
	 * because the table has no uniqueness rule. A null array throws at length after the delete,
	 * and the rollback undoes that delete.
	 */
	public void setPatientMultiResponse(String patientid, String questionid, String[] responseids) {
		db.beginTransaction();
		try	{
			Log.d("DataHelper","DELETE FROM Patient_multi_responses WHERE patientid=? AND questionid=? " + patientid + " " + questionid);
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
	 * Toggles one option chosen by its zero-based position in getAllResponsesForQuestion's
	 * orderby-ascending cursor. For example, which=1 on question 105 is Sulfa drugs, id 1052.
	 * Returns that option id, or null if the position does not exist, in which case nothing is
	 * written. Checking does not test for an existing row, so checking the same option twice
	 * stores two rows.
	 */
	public String setPatientMultiResponse(String patientid, String questionid, int which, boolean ischecked) {
		String responseid = null;

		Cursor all_responses = getAllResponsesForQuestion(questionid);
		if (all_responses != null)
		{
			if (all_responses.moveToPosition(which)) {
				responseid = all_responses.getString(all_responses.getColumnIndex("_id"));
				// The id is copied out before the cursor is closed, because the cursor cannot be
				// read after close.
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
	
	/**
	 * The caller owns the returned cursor; it is null only when SQLiteDoneException is caught.
	 */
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

	/**
	 * Joins the popup_response text of each chosen option with ", " in option orderby. For
	 * example, Penicillin and Latex chosen for question 105 give "Penicillin, Latex". No
	 * selection, or a null cursor, gives the empty string. The delimiter starts empty and switches
	 * after the first item, so the result never begins with a comma.
	 */
	public String getConcatPatientMultiResponse(String patientid, String questionid){
		String returnable = "";
		String delimiter = "";
		Cursor responses = getPatientMultiResponse(patientid, questionid);
		if (responses != null)
		{
			if (responses.moveToFirst())
			{
				do {
					returnable += delimiter;
					delimiter = ", ";
					returnable += responses.getString(responses.getColumnIndex("popup_response"));
				} while (responses.moveToNext());
			}
			responses.close();
		}

		return returnable;
	}

	/**
	 * DATABASE_NAME and DATABASE_VERSION let SQLiteOpenHelper choose onCreate when no database
	 * file exists, and onUpgrade when the stored version is lower.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the four app-data and patient tables, then the content tables through
			// recreateQuestions, all inside one transaction so a failure leaves no partly built
			// schema.
			db.beginTransaction();
			try {
				String query = "CREATE TABLE MPC_app_data (" +
													"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
													"key TEXT, " +
													"value TEXT" +
						")";
				db.execSQL(query);
				query = "CREATE TABLE Patients (" +
													"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
													"last_encounter DATETIME" +
						")";
				db.execSQL(query);
				// The UNIQUE pair is what makes INSERT OR REPLACE overwrite a patient's earlier
				// answer to the same question.
				query = "CREATE TABLE Patient_responses (" +
													"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
													"patientid INTEGER, " +
													"questionid INTEGER, " +
													"response TEXT, " +
													"UNIQUE(patientid, questionid)" +
						")";
				db.execSQL(query);
				// There is no uniqueness rule here: each selected option is its own row, so one
				// question can have many rows per patient.
				query = "CREATE TABLE Patient_multi_responses (" +
													"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
													"patientid INTEGER, " +
													"questionid INTEGER, " +
													"responseid INTEGER" +
						")";
				db.execSQL(query);
				recreateQuestions(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Patients and their answers stay; only the checklist content is reloaded.
			recreateQuestions(db);
		}
	}
	/**
	 * Drops and rebuilds the checklist content tables; the patient tables are left alone.
	 */
	static void recreateQuestions(SQLiteDatabase db) {
		// Each entry is a table name followed by its column list, and the name is everything
		// before the first space, so every entry must have a space directly after the name.
		final String[] tables = {
				"Categories (_id INTEGER PRIMARY KEY, name TEXT, description TEXT, parent_categoryid INTEGER)",
				"Checklists (_id INTEGER PRIMARY KEY, name TEXT, description TEXT, type TEXT, categoryid INTEGER, orderby INTEGER, signature TEXT, intentname TEXT, keyid INTEGER)",
				"Questions (_id INTEGER PRIMARY KEY, checklistid INTEGER, question TEXT, speakable TEXT, type TEXT, default_visible INTEGER, notes TEXT, orderby INTEGER, video TEXT)",
				"Question_responses (_id INTEGER PRIMARY KEY, questionid INTEGER, response TEXT, note_value TEXT, orderby INTEGER)",
				"Response_enables_question (questionid INTEGER, responseid INTEGER, enabled_questionid INTEGER)",
				"Note_templates (_id INTEGER PRIMARY KEY, top INTEGER, template TEXT)",
				"Question_enables_note_template (questionid INTEGER, templateid INTEGER)"};
		// Must stay in the same order as tables, because the shared index t pairs each definition
		// with its rows.
		final Object[][][] contents = {CATEGORIES, CHECKLISTS, QUESTIONS, QUESTION_RESPONSES,
				RESPONSE_ENABLES_QUESTION, NOTE_TEMPLATES, QUESTION_ENABLES_NOTE_TEMPLATE};
		for (int t = 0; t < tables.length; t++) {
			// For example, "Note_templates (_id INTEGER ..." gives "Note_templates".
			final String table = tables[t].substring(0, tables[t].indexOf(' '));
			db.execSQL("DROP TABLE IF EXISTS " + table);
			db.execSQL("CREATE TABLE " + tables[t]);
			for (Object[] row : contents[t]) {
				// Builds one placeholder per value, so a 5-value row gives VALUES (?,?,?,?,?).
				// Values are bound rather than pasted in, so null entries become SQL NULL. Each
				// row needs at least one value, because an empty row would call repeat(-1), which
				// throws. String.repeat requires Java 11 or later.
				db.execSQL("INSERT INTO " + table + " VALUES (?" + ",?".repeat(row.length - 1) + ")", row);
			}
		}
	}

	// The checklist content, one array per table, in the column order of the tables above. Top
	// level is category -1; HEENT Exam (10) belongs to the paid package and has no signature.
	private static final String KEYPROVIDER = "content://com.drarinor.checklist.comprehensive.keyprovider/";
	/**
	 * Columns are _id, name, description and parent_categoryid. The parent id -1 is the stop value
	 * the breadcrumb walks test for.
	 */
	private static final Object[][] CATEGORIES = {
			{1, "Histories", "History taking", -1},
			{2, "Exams", "Physical examination", -1},
			{3, "Heart and Lungs", "Cardiac and pulmonary exams", 2}};
	/**
	 * Columns are _id, name, description, type, categoryid, orderby, signature, intentname and
	 * keyid. The _id values have gaps, so orderby, not _id, sets the display order. The type
	 * values are "H" and "E", the two types counted by getCountOfHistories and getCountOfExams.
	 */
	private static final Object[][] CHECKLISTS = {
			{1, "General History", "Complaint, age, smoking and allergies", "H", 1, 1, null, null, null},
			{2, "General / Vital Signs Exam", "Appearance, heart rate and temperature", "E", 2, 2, null, null, null},
			{3, "Cardiac Exam", "Rhythm and murmurs", "E", 3, 3, null, null, null},
			{7, "Pulmonary Exam", "Breath sounds and work of breathing", "E", 3, 4, null, null, null},
			{15, "Abdominal Exam", "Palpation of the abdomen", "E", 2, 5, null, null, null},
			{16, "Extremities Exam", "Edema and pulses", "E", 2, 6, null, null, null},
			{18, "Breast Exam", "Inspection and palpation", "E", 2, 7, null, null, null},
			{10, "HEENT Exam", "Head, eyes, ears, nose and throat", "E", 2, 8, null, KEYPROVIDER, 1}};
	// _id, checklistid, question, speakable, type, default_visible, notes, orderby, video
	private static final Object[][] QUESTIONS = {
			{101, 1, "Chief complaint", "What brings you in today?", "F", 1, null, 1, null},
			{102, 1, "Age", "How old are you?", "Age", 1, null, 2, null},
			{103, 1, "Does the patient smoke?", "Do you smoke?", "YN", 1, null, 3, null},
			{104, 1, "How much does the patient smoke?", "How much do you smoke each day?", "S", 0, null, 4, null},
			{105, 1, "Allergies", "Are you allergic to any medicines or materials?", "M", 1, null, 5, null},
			{106, 1, "Describe the other allergy", "What are you allergic to?", "F", 0, null, 6, null},
			{107, 1, "History reviewed with the patient", null, "N", 1, null, 7, null},
			{201, 2, "General appearance", "Look at the patient as you greet them.", "S", 1, null, 11, "6332s"},
			{202, 2, "Heart rate (beats per minute)", null, "F", 1, null, 12, null},
			{203, 2, "Fever?", "Have you had a fever?", "YN", 1, null, 13, null},
			{204, 2, "Temperature (degrees C)", null, "F", 0, null, 14, null},
			{301, 3, "Heart rhythm", "Listen at the apex for a full minute.", "S", 1, null, 21, "6335"},
			{302, 3, "Describe the irregular rhythm", null, "F", 0, null, 22, null},
			{303, 3, "Murmur heard?", "Listen at all four valve areas.", "YN", 1, null, 23, "63356339"},
			{304, 3, "Describe the murmur", null, "F", 0, null, 24, null},
			{701, 7, "Breath sounds", "Listen over both lungs, front and back.", "M", 1, null, 31, "6339"},
			{702, 7, "Increased work of breathing?", null, "YN", 1, null, 32, null},
			{703, 7, "Describe the work of breathing", null, "F", 0, null, 33, null},
			{1501, 15, "Abdomen", "Palpate gently, then deeply.", "S", 1, null, 41, "6340"},
			{1502, 15, "All four quadrants palpated", null, "N", 1, null, 42, null},
			{1601, 16, "Peripheral edema", "Press over the shins for five seconds.", "S", 1, null, 51, "6342"},
			{1602, 16, "Pulses", null, "F", 1, null, 52, null},
			{1801, 18, "Breast exam findings", "Palpate each quadrant and the axilla.", "S", 1, null, 61, "6343"},
			{1802, 18, "Examined with a chaperone present", null, "N", 1, null, 62, null},
			{1001, 10, "Pupils", "Shine a light in each eye.", "S", 1, null, 71, "1139"},
			{1002, 10, "Throat", null, "F", 1, null, 72, null}};
	// _id, questionid, response, note_value, orderby
	private static final Object[][] QUESTION_RESPONSES = {
			{1021, 102, "years", "year-old", 1}, {1022, 102, "months", "month-old", 2}, {1023, 102, "days", "day-old", 3},
			{1041, 104, "Less than a pack a day", "less than one pack", 1},
			{1042, 104, "A pack a day", "one pack", 2},
			{1043, 104, "More than a pack a day", "more than one pack", 3},
			{1051, 105, "Penicillin", "penicillin", 1}, {1052, 105, "Sulfa drugs", "sulfa drugs", 2},
			{1053, 105, "Latex", "latex", 3}, {1054, 105, "Other", "another substance", 4},
			{2011, 201, "Well appearing", "well-appearing", 1}, {2012, 201, "Ill appearing", "ill-appearing", 2},
			{2013, 201, "In distress", "distressed", 3},
			{3011, 301, "Regular", "regular", 1}, {3012, 301, "Irregular", "irregular", 2},
			{7011, 701, "Clear", "clear", 1}, {7012, 701, "Wheezes", "wheezes", 2}, {7013, 701, "Crackles", "crackles", 3},
			{15011, 1501, "Soft, non-tender", "soft and non-tender", 1}, {15012, 1501, "Tender", "tender", 2},
			{16011, 1601, "None", "no edema", 1}, {16012, 1601, "Present", "edema", 2},
			{18011, 1801, "Normal", "no masses", 1}, {18012, 1801, "Mass felt", "a palpable mass", 2},
			{10011, 1001, "Equal and reactive", "equal and reactive", 1}, {10012, 1001, "Unequal", "unequal", 2}};
	// questionid, responseid (1 Yes and 0 No for YN, else a Question_responses _id), enabled_questionid
	private static final Object[][] RESPONSE_ENABLES_QUESTION = {
			{103, 1, 104}, {105, 1054, 106}, {203, 1, 204}, {301, 3012, 302}, {303, 1, 304}, {702, 1, 703}};
	// _id, top (0: used only through @n), template
	private static final Object[][] NOTE_TEMPLATES = {
			{1, 1, "Patient is a|an $102.1 $102.2 presenting with $101.1.\\n"},
			{2, 1, "Smokes $104.3 a day.\\n"},
			{3, 1, "Allergic to $105.2. @4\\n"},
			{4, 0, "Describes the other allergy as $106.1."},
			{5, 1, "Drug allergies: $105.4.1051.1052.\\n"},
			{6, 1, "History reviewed with the patient.\\n"},
			{7, 1, "General: a|an $201.2 adult.\\n"},
			{8, 1, "Heart rate $202.1 beats per minute.\\n"},
			{9, 1, "Temperature $204.1 degrees C.\\n"},
			{10, 1, "Heart rhythm is $301.2.\\n"},
			{11, 1, "Irregular rhythm: $302.1.\\n"},
			{12, 1, "Murmur: $304.1.\\n"},
			{13, 1, "Breath sounds: $701.2.\\n"},
			{14, 1, "Increased work of breathing: $703.1.\\n"},
			{15, 1, "Abdomen is $1501.2.\\n"},
			{16, 1, "All four quadrants palpated.\\n"},
			{17, 1, "Extremities: $1601.2.\\n"},
			{18, 1, "$1602.1 pedal pulses.\\n"},
			{19, 1, "Breast exam: $1801.2.\\n"},
			{20, 1, "Examined with a chaperone present.\\n"},
			{21, 1, "Pupils are $1001.2.\\n"},
			{22, 1, "Throat: $1002.1.\\n"}};
	// questionid, templateid
	private static final Object[][] QUESTION_ENABLES_NOTE_TEMPLATE = {
			{101, 1}, {102, 1}, {104, 2}, {105, 3}, {106, 4}, {105, 5}, {107, 6}, {201, 7}, {202, 8}, {204, 9},
			{301, 10}, {302, 11}, {304, 12}, {701, 13}, {703, 14}, {1501, 15}, {1502, 16}, {1601, 17},
			{1602, 18}, {1801, 19}, {1802, 20}, {1001, 21}, {1002, 22}};
	/**
	 * Writes or overwrites the single answer for one patient/question pair. The replace deletes
	 * the old row and inserts a new one, so the returned row id changes with every save; it is -1
	 * on failure. bindString rejects null with IllegalArgumentException, so an answer is cleared
	 * by saving an empty string, which getPatientResponse then reads as null.
	 */
	public long setPatientResponse(String patientid, String questionid, String response) {
		// Used only in the log line; the compiled statement already holds this SQL.
		String query = "INSERT OR REPLACE INTO Patient_responses (patientid, questionid, response) values (?,?,?)";
		insertPatientResponseStatement.clearBindings();
		insertPatientResponseStatement.bindString(1, patientid);
		insertPatientResponseStatement.bindString(2, questionid);
		insertPatientResponseStatement.bindString(3, response);
		Log.d("DataHelper", query + " " + patientid + " " + questionid + " " + response);
		long returnable = insertPatientResponseStatement.executeInsert();
		return returnable;
	}
	/**
	 * simpleQueryForString throws SQLiteDoneException when no row matches, whether the answer is
	 * missing or empty. The exception is swallowed, so the method returns null.
	 */
	public String getPatientResponse(String patientid, String questionid) {
		String query = "SELECT response FROM Patient_responses WHERE patientid=? AND questionid=? and response is not null and response <> ''";
		String returnable = null;
		selectPatientResponsesStatement.clearBindings();
		selectPatientResponsesStatement.bindString(1, patientid);
		selectPatientResponsesStatement.bindString(2, questionid);
		Log.d("DataHelper", query + " " + patientid + " " + questionid);
		try {
			returnable = selectPatientResponsesStatement.simpleQueryForString();
		}
		catch (SQLiteDoneException ex) { }
		return returnable;
	}
	/**
	 * Returns true when at least one row exists for this exact option, so duplicate rows from
	 * repeated checks still give true.
	 */
	public boolean isPatientMultiResponseActive(String patientid, String questionid, String responseid) {
		String query = "SELECT _id from Patient_multi_responses where patientid=? and questionid=? and responseid=?";
		String[] bindable = {patientid, questionid, responseid};
		boolean returnable = false;
		Cursor testable = db.rawQuery(query, bindable);
		if (testable != null) {
			if (testable.getCount() > 0) {
				returnable = true;
			}
			else {
				returnable = false;
			}
			testable.close();
		}
		return returnable;
	}
	/**
	 * Returns checklists of one type in orderby; for example, "E" returns the seven exam
	 * checklists, starting with General / Vital Signs and ending with HEENT.
	 */
	public Cursor getAllChecklistsCursorByType(final String checklist_type) {
		final String[] selection_args = {checklist_type};
		return db.query("Checklists", new String[] {BaseColumns._ID, "name", "signature", "intentname", "keyid"}, "type=?", selection_args, null, null, "orderby asc");
	}
	/**
	 * The match is on the primary key, so at most one row comes back and the sort has no effect.
	 */
	public Cursor getQuestionById(final String questionid) {
		final String[] selection_args = {questionid};
		return db.query("Questions", new String[] {BaseColumns._ID, "checklistid", "question", "speakable", "type", "default_visible", "notes", "orderby", "video"}, "_id=?", selection_args, null, null, "orderby asc");
	}
	/**
	 * Lists one level of the tree: the child categories and the checklists under categoryid, in
	 * one cursor, told apart by entrytype. Categories get orderby 0, so they sort before the
	 * seeded checklists, whose orderby starts at 1. For example, "2" gives Heart and Lungs first,
	 * then General / Vital Signs, Abdominal, Extremities, Breast and HEENT.
	 */
	public Cursor getAllCategoriesAndChecklistsForCategoryid(final String categoryid) {
		final String query =
				"SELECT _id, name, description, 'category' as entrytype, '' as signature, '' as intentname, 0 as keyid, 0 as orderby from Categories where parent_categoryid=? " +
						"UNION " +
						"SELECT _id, name, description, 'checklist' as entrytype, signature, intentname, keyid, orderby from Checklists where categoryid=? " +
						"order by orderby asc, entrytype asc, name asc";
		final String[] selection_args = {categoryid, categoryid};
		return db.rawQuery(query, selection_args);
	}
	/**
	 * Walks parent links upward, putting each name in front, until it reaches -1, an empty id or a
	 * missing row; bail stops a cycle in parent_categoryid after 100 steps. For example, "3" gives
	 * "Exams/Histories > Exams > Heart and Lungs > ", trailing separator included.
	 */
	public String getBreadcrumbsForCategoryid(String categoryid) {
		String returnable = "";
		int bail = 100;
		while (bail-- > 0 && categoryid != null && !categoryid.equals("-1") && !categoryid.equals("")) {
			Log.d("DataHelper", "Hunting breadcrumbs for categoryid " + categoryid);
			returnable = getNameForCategoryid(categoryid) + " > " + returnable;
			categoryid = getParentIdForCategoryid(categoryid);
		}
		return "Exams/Histories > " + returnable;
	}
	/**
	 * Runs the same walk, starting from the category of the question's checklist. For example,
	 * question 301 leads to checklist 3 and category 3, giving "Exams/Histories > Exams > Heart
	 * and Lungs > ". An unknown question gives an empty checklist id and category id, so only the
	 * prefix is returned.
	 */
	public String getBreadcrumbsForQuestion(final String questionid) {
		String returnable = "";
		final String checklistid = getChecklistidForQuestion(questionid);
		String categoryid = getCategoryidForChecklist(checklistid);
		int bail = 100;
		while (bail-- > 0 && categoryid != null && !categoryid.equals("-1") && !categoryid.equals("")) {
			Log.d("DataHelper", "Hunting breadcrumbs for categoryid " + categoryid);
			returnable = getNameForCategoryid(categoryid) + " > " + returnable;
			categoryid = getParentIdForCategoryid(categoryid);
		}
		return "Exams/Histories > " + returnable;
	}
	/**
	 * Returns an empty string for -1 or an unknown id instead of null, so the breadcrumb text
	 * never contains "null".
	 */
	private String getNameForCategoryid(final String categoryid) {
		String returnable = "";
		if (!categoryid.equals("-1")) {
			final String[] selection_args = {categoryid};
			final String[] columns = {"name"};
			final Cursor this_cursor = db.query("Categories", columns, "_id=?", selection_args, null, null, null);
			if (this_cursor != null) {
				if (this_cursor.moveToFirst()) {
					returnable = this_cursor.getString(0);
				}
				this_cursor.close();
			}
		}
		return returnable;
	}
	/**
	 * Returns an empty string for a null or unknown question, never null;
	 * getCategoryidForChecklist calls equals on the value it is given.
	 */
	private String getChecklistidForQuestion(final String questionid) {
		String returnable = "";
		if (questionid != null) {
			final String[] selection_args = {questionid};
			final String[] columns = {"checklistid"};
			final Cursor this_cursor = db.query("Questions", columns, "_id=?", selection_args, null, null, null);
			if (this_cursor != null) {
				if (this_cursor.moveToFirst()) {
					returnable = this_cursor.getString(0);
				}
				this_cursor.close();
			}
		}
		return returnable;
	}
	private String getCategoryidForChecklist(final String checklistid) {
		String returnable = "";
		if (!checklistid.equals("-1")) {
			final String[] selection_args = {checklistid};
			final String[] columns = {"categoryid"};
			final Cursor this_cursor = db.query("Checklists", columns, "_id=?", selection_args, null, null, null);
			if (this_cursor != null) {
				if (this_cursor.moveToFirst()) {
					returnable = this_cursor.getString(0);
				}
				this_cursor.close();
			}
		}
		return returnable;
	}
	/**
	 * getString on the integer column returns its decimal text, such as "-1" for a top-level
	 * category, and that text is the string the breadcrumb loops compare against.
	 */
	private String getParentIdForCategoryid(final String categoryid) {
		String returnable = "";
		if (!categoryid.equals("-1")) {
			final String[] selection_args = {categoryid};
			final String[] columns = {"parent_categoryid"};
			final Cursor this_cursor = db.query("Categories", columns, "_id=?", selection_args, null, null, null);
			if (this_cursor != null) {
				if (this_cursor.moveToFirst()) {
					returnable = this_cursor.getString(0);
				}
				this_cursor.close();
			}
		}
		return returnable;
	}
	/**
	 * Returns the displayed text of one option, or null if the id is unknown; the match is on the
	 * primary key, so the sort has no effect.
	 */
	public String getResponseForId(final String responseid) {
		String returnable = null;
		final String[] selection_args = {responseid};
		final String sql = "SELECT response from Question_responses where _id=? order by Question_responses.orderby";
		final Cursor cursor = db.rawQuery(sql, selection_args);
		if (cursor.moveToFirst()) {
			returnable = cursor.getString(0);
		}
		cursor.close();
		return returnable;
	}
	/**
	 * A null questionid throws NullPointerException from toString.
	 */
	public Cursor getAllResponsesForQuestion(Integer questionid) {
		return getAllResponsesForQuestion(questionid.toString());
	}
	/**
	 * The id is returned both as _id and as responseid. Positions in this cursor are the positions
	 * that setPatientMultiResponse's which argument and getPositionForResponse use.
	 */
	public Cursor getAllResponsesForQuestion(final String questionid) {
		final String[] selection_args = {questionid};
		return db.query("Question_responses", new String[] {BaseColumns._ID, "_id as responseid", "response"}, "questionid=?", selection_args, null, null, "orderby asc");
	}
	/**
	 * Finds an option's position as the number of sibling options of the same question with a
	 * smaller orderby. For example, Latex (1053, orderby 3) has 1051 and 1052 before it, giving 2,
	 * its index in getAllResponsesForQuestion. An aggregate with no GROUP BY always returns one
	 * row, so an unknown id gives 0, not null.
	 */
	public Integer getPositionForResponse(String responseid) {
		Integer returnable = null;
		final String[] selection_args = {responseid, responseid};
		final String sql = "SELECT count(_id) from Question_responses where questionid=(SELECT questionid from Question_responses where _id=?) and orderby < (SELECT orderby from Question_responses where _id=?)";
		final Cursor cursor = db.rawQuery(sql, selection_args);
		if (cursor.moveToFirst()) {
			returnable = cursor.getInt(0);
			Log.d("DataHelper", "Found " + returnable + " responses in front of responseid " + responseid);
		}
		cursor.close();
		return returnable;
	}
	/**
	 * A null argument throws NullPointerException from toString.
	 */
	public Cursor getAllQuestionsEnabledByResponse(Integer questionid, Integer responseid) {
		return getAllQuestionsEnabledByResponse(questionid.toString(), responseid.toString());
	}
	/**
	 * Returns the follow-up questions, with their types, that one answer unlocks. For example,
	 * question 105 with response 1054 (Other) returns 106. For YN questions the responseid is 1 or
	 * 0, so (103, 1) returns 104.
	 */
	public Cursor getAllQuestionsEnabledByResponse(final String questionid, final String responseid) {
		final String[] selection_args = {questionid, responseid};
		return db.rawQuery("Select Response_enables_question.enabled_questionid, Questions.type from Response_enables_question inner join Questions on Response_enables_question.enabled_questionid = Questions._id where Response_enables_question.questionid=? and Response_enables_question.responseid=?", selection_args);
	}
	/**
	 * Returns each question's notes as template, plus its id, in question orderby. It covers every
	 * type 'N' question, whether or not the patient answered it, plus any question with a row for
	 * this patient in either response table. GROUP BY collapses the extra rows produced by the two
	 * left joins to one row per question.
	 */
	public Cursor getAllQuestionsForPatient(final String patientid) {
		final String[] bindable = {patientid, patientid};
		final String sql = "SELECT Questions.notes AS template, Questions._id as question_id FROM Questions LEFT JOIN Patient_responses ON Questions._id = Patient_responses.questionid LEFT JOIN Patient_multi_responses ON Questions._id = Patient_multi_responses.questionid WHERE Questions.type='N' OR Patient_responses.patientid=? OR Patient_multi_responses.patientid=? AND (NOT Patient_responses._id isnull OR NOT Patient_multi_responses._id isnull) AND (NOT Patient_responses._id='' OR NOT Patient_multi_responses._id='') GROUP BY Questions._id ORDER BY Questions.orderby";
		Log.d("DataHelper", sql);
		return db.rawQuery(sql, bindable);
	}
	/**
	 * Returns the templates linked to one question, in _id order, with their top flag; for
	 * example, question 105 yields templates 3 and 5.
	 */
	public Cursor getAllTemplatesForQuestion(final String questionid) {
		final String[] bindable = {questionid};
		final String sql = "SELECT Note_templates._id, Note_templates.top, Note_templates.template FROM Question_enables_note_template JOIN Note_templates ON Question_enables_note_template.templateid = Note_templates._id WHERE Question_enables_note_template.questionid=? ORDER BY Note_templates._id";
		Log.d("DataHelper", sql + " " + bindable[0]);
		return db.rawQuery(sql, bindable);
	}
	/**
	 * checklists is pasted into the IN clause as it is, so it must be a comma-separated list of
	 * ids such as "1,3"; an empty string gives IN () and no rows. Within the same orderby, _id
	 * breaks ties.
	 */
	public Cursor getAllQuestionsForChecklists(String checklists){
		final String sql = "SELECT _id, question, type, default_visible, notes, speakable, video from Questions where checklistid in (" + checklists + ") ORDER BY Questions.orderby, Questions._id";
		Log.d("DataHelper", sql);
		return db.rawQuery(sql, null);
	}
	/**
	 * Only keys mapped to true become part of the id list.
	 */
	public Cursor getAllQuestionsForChecklists(HashMap<Integer, Boolean> checklist_selections){
		final String checklists = getStringFromHashMapKeys(checklist_selections);
		return getAllQuestionsForChecklists(checklists);
	}
	// Joins the keys whose value is true into a comma-separated list
	private static String getStringFromHashMapKeys(HashMap<Integer, Boolean> checklist_selections) {
		String returnable = "";
		if (checklist_selections == null) {
			returnable = "";
		}
		else {
			StringBuilder sb = new StringBuilder();
			// HashMap iteration order is not defined, so the order of ids in the result is not
			// defined either; the result is only used inside IN clauses, where order does not
			// matter.
			Iterator<Integer> checklist_selection_iterator = checklist_selections.keySet().iterator();
			boolean started = false;
			while (checklist_selection_iterator.hasNext()) {
				Integer i = checklist_selection_iterator.next();
				Boolean b = checklist_selections.get(i);
				// Unboxing a null value throws NullPointerException, so every key must map to a
				// non-null Boolean.
				if (b) {
					// started puts a comma before every id except the first; for example, {3:true,
					// 7:false, 15:true} gives "3,15" or "15,3".
					if (!started) {
						started = true;
					}
					else {
						sb.append(",");
					}
					sb.append(i);
				}
			}
			returnable = sb.toString();
		}
		return returnable;
	}
	/**
	 * Narrows only when the value fits in an int: 5L gives 5 and -1L gives -1, while 2147483648L
	 * throws IllegalArgumentException instead of wrapping to a negative number.
	 */
	public static int safeLongToInt(long l) {
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
			throw new IllegalArgumentException
					(l + " cannot be cast to int without changing its value.");
		}
		return (int) l;
	}
}

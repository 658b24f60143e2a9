package com.drarinor.checklist;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Patient screen: collects checklist selections across visits to the selection screen and enables
 * actions once there is data.
 */
public class PatientActivity extends MPC_0Activity {

	private DataHelper datahelper;
	private static final int CORRELATION_SELECTCHECKLIST=0;
	private static final int CORRELATION_CLINICALENCOUNTER=1;
	private static final int CORRELATION_GENERATENOTES=2;
	private int patientid;
	/**
	 * Checklist id to selected flag; starts empty, only grows by merging results, and is passed to
	 * both child screens.
	 */
	private HashMap<Integer, Boolean> selected_checklists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	//Required call
		setContentView(R.layout.patient_layout);
		
		//Initialize our datahelper
		datahelper = new DataHelper(this);
		selected_checklists = new HashMap<Integer, Boolean>();
		
		Intent calling_intent = getIntent();
		Bundle intent_extras = calling_intent.getExtras();
		// Patient id falls back to 1 whether the extras or just the key are missing.
		if(intent_extras!=null)
			patientid = intent_extras.getInt("com.drarinor.checklist.patientid",1);
		else 
			patientid = 1;
		
		//Set the patient name
		TextView patient_name = (TextView) findViewById(R.id.patient_name);
		patient_name.setText("Patient " + patientid);

		
		// Now set the listener handler for histories
        View btnHistories = findViewById(R.id.btnHistories);
        btnHistories.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Launch select activity to view/select 
              	Intent myIntent = new Intent(view.getContext(), SelectChecklistActivity.class);
              	myIntent.putExtra("com.drarinor.checklist.patientid", patientid);
              	myIntent.putExtra("com.drarinor.checklist.checklist_type", "H");
              	myIntent.putExtra("com.drarinor.checklist.previously_selected_checklist_ids", selected_checklists);
              	// Category -1 asks the selection screen for the top level.
              	myIntent.putExtra("com.drarinor.checklist.categoryid", -1);
          	    startActivityForResult(myIntent,CORRELATION_SELECTCHECKLIST);
            }
        });
		
		// Now set the listener handler for generating notes
        View btnGenerateNotes = findViewById(R.id.btnGenerateNotes);
        btnGenerateNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Launch generate notes activity
              	Intent myIntent = new Intent(view.getContext(), GenerateNotesActivity.class);
              	myIntent.putExtra("com.drarinor.checklist.patientid", patientid);
          	    startActivityForResult(myIntent,CORRELATION_GENERATENOTES);
            }
        });

        AdManager.buildAd(this);

        // Each opening of this screen records a new encounter time for the patient, before the
        // buttons are evaluated.
        datahelper.updatePatientEncounterDateTime(patientid);
		
        evalData();	
        
    } //end public void onCreate

	/**
	 * This is the activity callback to other launched activities
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    //I don't need to check the resultCode as I am retaining the calling intent fields.
	    Log.d("PatientActivity", "onActivityResult Entering");

	    //Since it is possible we may be recreated, we want to store any selected checklists, but with HashMaps it is an easy merge
	    //So if we cancel our request, or return nothing, don't merge anything.
	    if(data==null){
		    // Cancelled children return null data; the screen is still refreshed because responses
		    // may have changed.
		    Log.d("PatientActivity", "data is Null!");
		    //Nothing was returned, but the screen state still needs refreshing
		    evalData();	//Still need to do this!
	    }
	    else {
			switch(requestCode) {
			case CORRELATION_SELECTCHECKLIST:
				//Take any data we may have send in, and add it to any data we get back
			    if(selected_checklists==null) selected_checklists = new HashMap<Integer,Boolean>();
			    Serializable select_checklist_return = data.getSerializableExtra("hash_checklist_ids");
			    if(select_checklist_return!=null) {
			    	HashMap<Integer, Boolean> select_checklist_return_cast = (HashMap<Integer, Boolean>) select_checklist_return;
					// Merge, not replace: returned entries overwrite matching ids and the others
					// stay, so a returned false clears an earlier true.
					for(Integer i : select_checklist_return_cast.keySet()) {
						selected_checklists.put(i, select_checklist_return_cast.get(i));
					}
			    }
			    else {
				    Log.d("PatientActivity", "select_checklist_return is Null!");
			    }
			    //Don't care about the data for Clinical Encounter
				//intentional fallthrough
			default: 
				// Every request code ends here, so the note button reflects responses saved by the
				// clinical encounter.
				evalData();	//Still need to do this!
			}
	    	Log.d("PatientActivity", "onActivityResult Leaving");
	    }
	}
	
	/**
	 * Enables or disables a specific button
	 * @param button_name
	 * @param enabled
	 */
	protected void setButtonEnabled(String button_name, boolean enabled) {
		// Each button is a group of button, label and image; all three must change together to
		// look disabled.
		if(button_name.equals("BeginClinicalEncounter")) {
			View btnBeginClinicalEncounter = findViewById(R.id.btnBeginClinicalEncounter);
			View txtBeginClinicalEncounter = findViewById(R.id.txtBeginClinicalEncounter);
			View imgBeginClinicalEncounter = findViewById(R.id.imgBeginClinicalEncounter);
			btnBeginClinicalEncounter.setEnabled(enabled);
			txtBeginClinicalEncounter.setEnabled(enabled);
			imgBeginClinicalEncounter.setEnabled(enabled);
		}
		else if(button_name.equals("GenerateNotes")) {
			View btnGenerateNotes = findViewById(R.id.btnGenerateNotes);
			View txtGenerateNotes = findViewById(R.id.txtGenerateNotes);
			View imgGenerateNotes = findViewById(R.id.imgGenerateNotes);
			btnGenerateNotes.setEnabled(enabled);
			txtGenerateNotes.setEnabled(enabled);
			imgGenerateNotes.setEnabled(enabled);
		}
		else {
			Log.d("PatientActivity", "Could not find anything to enable for " + button_name);
		}
	}
	
	/**
	 * Updates the screen from the selected checklists: shows how many histories/exams are selected
	 * and enables the clinical encounter and generate notes buttons when they have something to work on
	 */
	protected void evalData() {
		//First count the histories and exams among the selected checklists
		if(selected_checklists!=null){
			int num_histories = datahelper.getCountOfHistoriesAndExams(selected_checklists);
			TextView this_text = (TextView)findViewById(R.id.select_histories_text);
			// Example: 2 gives "2 histories/exams selected", 1 gives "1 history/exam selected", 0
			// hides the text.
			if(num_histories>1){
				this_text.setText(String.valueOf(num_histories) + " histories/exams selected");
				this_text.setVisibility(View.VISIBLE);
			}
			else if(num_histories>0){
				this_text.setText(num_histories + " history/exam selected");
				this_text.setVisibility(View.VISIBLE);
			}
			else{
				this_text.setVisibility(View.GONE);
			}
			
			//Initialize the begin clinical encounter button
	        View btnBeginClinicalEncounter = findViewById(R.id.btnBeginClinicalEncounter);

			if(num_histories>0){
				// Now set the listener handler for begin clinical encounter
		        btnBeginClinicalEncounter.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		                // Launch flowchart activity for the clinical encounter
		              	Intent myIntent = new Intent(view.getContext(), FlowchartActivity.class);
		              	myIntent.putExtra("com.drarinor.checklist.patientid", patientid);
		              	myIntent.putExtra("com.drarinor.checklist.selected_checklists", selected_checklists);
		          	    startActivityForResult(myIntent,CORRELATION_CLINICALENCOUNTER);
		            }
		        });
				setButtonEnabled("BeginClinicalEncounter",true);
			}
			else{
				setButtonEnabled("BeginClinicalEncounter",false);
			}
			
		}
		else {
			TextView this_text = (TextView)findViewById(R.id.select_histories_text);
			this_text.setVisibility(View.INVISIBLE);
			setButtonEnabled("BeginClinicalEncounter",false);
		}
		
		//Finally initialize the generate notes button
		boolean has_notes = (datahelper.getCountOfResponsesForPatient(patientid)>0);
		setButtonEnabled("GenerateNotes",has_notes);
		
	}//End protected void evalData()
	
}//End public class PatientActivity extends MPC_0Activity

/*
 * Start screen. It opens DataHelper, starts the ad SDK, asks for EULA acceptance if none is
 * stored, wires the new-patient and exam-demo buttons, and lists stored patients in a table.
 * loadPatients rebuilds that table and runs again whenever an activity started for result returns,
 * so a patient created from this screen appears on return. Failing to create or read the database
 * shows a dialog whose button finishes the activity. Each patient row gets a LinkToPatients
 * listener that serves both clicks and the context menu.
 */
package com.drarinor.checklist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelUtils;

import java.util.HashMap;
import java.util.Map;

public class MECActivity extends MPC_0Activity {

	/**
	 * Shared by onCreate, the button listeners and loadPatients. If creating it throws, it stays
	 * null, and the EULA and patient-list steps then fail inside their own try blocks.
	 */
	DataHelper datahelper;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main);
        
        try {
        	datahelper = new DataHelper(this);
            if (datahelper == null) {
    	        throw new NullPointerException("Datahelper is null") ;
            }

        } catch  (Exception e) {
			AlertDialog.Builder error_message = new AlertDialog.Builder(this);
			error_message.setTitle("Error");
			error_message.setMessage("Unable to create the database. This generally means that your device is low on space.  Please free up space and try again.");
			error_message.setPositiveButton(
					"Close App.",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
			error_message.create().show();
        }
        
        // Ad setup failures are only logged, so the screen still builds without ads.
        try {
            //Admarvel
        	AdMarvelUtils.enableLogging (true);
            Map <AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap <AdMarvelUtils.SDKAdNetwork, String>();
    
            AdMarvelUtils.initialize(this, publisherIds);
        } catch (Exception ex) {
        	Log.d("MECActivity", "Exception from trying to init the ad crap");
        	// getMessage may be null, which Log.d refuses, so it is logged through String.valueOf.
        	Log.d("MECActivity", String.valueOf(ex.getMessage()));
        }
        
        try {
	        // Accept stores acceptance, so the isEULAAccepted check passes on later launches;
	        // Decline finishes the activity. Exceptions here are ignored, and the rest of the
	        // screen is still built.
	        if (!datahelper.isEULAAccepted()) {
				AlertDialog.Builder eula_builder = new AlertDialog.Builder(this);
				eula_builder.setTitle("EULA");
				eula_builder.setMessage(R.string.eula_content);
				eula_builder.setPositiveButton(
						"Accept",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								datahelper.acceptEULA();
							}
						});
				eula_builder.setNegativeButton(
						"Decline",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						});
				eula_builder.create().show();
			}
        } catch (Exception ex) {
        }
		TextView txtInstructions = (TextView)findViewById(R.id.instructions);
		// LinkMovementMethod makes links in the instructions text respond to taps.
		txtInstructions.setMovementMethod(LinkMovementMethod.getInstance());
        View new_patient = findViewById(R.id.Button01);
        new_patient.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// createPatient returns the new id, which PatientActivity receives as an extra.
				// The activity is started for result so that onActivityResult refreshes the list
				// on return.
				Integer new_patientid = datahelper.createPatient();
		        Intent myIntent = new Intent(view.getContext(), PatientActivity.class);
		        myIntent.putExtra("com.drarinor.checklist.patientid", new_patientid);
		        startActivityForResult(myIntent, 0);
			}
        	
        });
        View exam_demo = findViewById(R.id.btnExamDemo);
        exam_demo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Started without a result request, so the patient list is not reloaded when the
				// demo closes.
				Intent myIntent = new Intent(view.getContext(), ExamDemonstrationActivity.class);
				MECActivity.this.startActivity(myIntent);
			}
        	
        });
        try {
        	loadPatients();
        } catch (Exception e) {
			AlertDialog.Builder error_message = new AlertDialog.Builder(this);
			error_message.setTitle("Error");
			error_message.setMessage("Unable to read the database. This generally means that your device is low on space.  Please free up space and try again.");
			error_message.setPositiveButton(
					"Close App.",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
			error_message.create().show();
        }
        
    	AdManager.buildAd(this);

    }
    
	/**
	 * Rebuilds the recent-patients table from the current database rows. It can be called
	 * repeatedly because old rows are removed before new ones are added.
	 */
	public void loadPatients () {
        //Clear previously listed patients, keeping the first two rows
        TableLayout recent_table = (TableLayout) findViewById(R.id.table_recent_patients);
        // Keeps the first two children and removes the rest; for example, 5 children gives
        // removeViews(2, 3), leaving 2. This needs the layout to hold at least those two fixed
        // rows.
        recent_table.removeViews(2, recent_table.getChildCount()-2);
    	LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	Cursor patients = datahelper.getAllPatients();
    	if (patients != null) {
    		Log.d("MECActivity", "Found " + patients.getCount() + " rows");
    		if (patients.moveToFirst()) {
    			do {
    				//for each patient, display id and recent encounter
    		    	View new_row = mInflater.inflate(R.layout.recent_patient_layout, recent_table, false);
    		    	// Column 0 of the patients cursor holds the id, shown as for example "Patient
    		    	// 3".
    		    	Integer this_patientid = patients.getInt(0);
    		    	String last_encounter = patients.getString(patients.getColumnIndex("last_encounter"));
    		    	TextView new_label = (TextView) new_row.findViewById(R.id.patient_name);
    		    	new_label.setTextAppearance(this, R.style.QuestionStyle);
    		    	new_label.setText("Patient " + this_patientid);
    		    	
    		    	// The last-encounter line is filled only when the value is neither null nor
    		    	// empty; otherwise the row keeps the layout's default text.
    		    	if (last_encounter != null && !last_encounter.equals("")) {
    		    		TextView last_encounter_view = (TextView) new_row.findViewById(R.id.patient_last_encounter);
    		    		last_encounter_view.setText("Last encounter: " + last_encounter);
    		    	}
    		    	
    		    	// One listener per row handles both a tap and the long-press context menu,
    		    	// which registerForContextMenu enables.
    		    	LinkToPatients this_listener = new LinkToPatients(this, this_patientid);
    		    	
    		    	View clickable = new_row.findViewById(R.id.recent_patient);
    		    	registerForContextMenu(clickable);
    				clickable.setOnClickListener(this_listener);
    				//Context menu
    				clickable.setOnCreateContextMenuListener(this_listener);
    		    	recent_table.addView(new_row);
    			} while (patients.moveToNext());
    		}
    		patients.close();
    	}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MECActivity", "onActivityResult Entering");
        loadPatients();
    }

}

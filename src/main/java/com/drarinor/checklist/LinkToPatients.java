/*
 * Handles taps and long-press menus on one patient entry. A tap, or the Open item, starts
 * PatientActivity for the stored patient id. The Delete item asks for confirmation before removing
 * the patient's data through DataHelper, and then reloads the patient list when the host is an
 * MECActivity.
 */
package com.drarinor.checklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public class LinkToPatients implements View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener
{
	Activity context;
	Integer patient_id;
	
	private void openThisPatient()
	{
		Intent myIntent = new Intent(context, PatientActivity.class);
		myIntent.putExtra("com.drarinor.checklist.patientid", patient_id);
		context.startActivityForResult(myIntent, 0);
	}

	
	private void deleteThisPatient()
	{
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Delete Patient " + patient_id)
		.setMessage("Do you really want to delete all data associated with Patient " + patient_id + "? This operation cannot be undone.")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
			 DataHelper datahelper = new DataHelper(context);
			 datahelper.deletePatient(patient_id.toString());
			 if (context instanceof MECActivity) {
				 ((MECActivity) context).loadPatients();
			}
		}})
		.setNegativeButton("No", null)
		.show();
	}
	
	public LinkToPatients (Context passed_context, Integer passed_patientid)
	{
		// The passed context must be an Activity, otherwise the cast throws ClassCastException;
		// startActivityForResult needs it.
		context = (Activity) passed_context;
		patient_id = passed_patientid;
		Log.d("LinkToPatients", "Linking to patient_id " + patient_id);
	}

	@Override
	public void onClick(View view)
	{
		openThisPatient();
	} 

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    menu.add("Open Patient Data").setOnMenuItemClickListener(this);
		menu.add("Delete Patient Data").setOnMenuItemClickListener(this);
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		Log.d("LinkToPatients/onContextItemSelected", item.toString());
		// Items are matched by their title text, so these strings must stay equal to the titles
		// added in onCreateContextMenu.
		if (item.toString().equals("Open Patient Data")) {
			openThisPatient();
		} else if (item.toString().equals("Delete Patient Data")) {
			deleteThisPatient();
		} else {
			Log.e("LinkToPatients", "Invalid Menu Selection '" + item.toString() + "'");
		}
		// Returns true for every item, including unknown ones, so the click is always consumed.
		return true;
	}
}

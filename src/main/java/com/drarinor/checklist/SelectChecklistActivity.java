package com.drarinor.checklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Lists categories and checklists below one category; can start itself for subcategories and
 * returns its selections through the intent result.
 */
public class SelectChecklistActivity extends ListActivity {

	private DataHelper datahelper;
	private Integer categoryid;
	private static final int CORRELATION_SELECTCHECKLIST=0;
	private int patientid;
	private HashMap<Integer, Boolean> previously_selected_checklist_ids;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	//Required call
		setContentView(R.layout.checklist_layout);
		
        patientid=1;
        categoryid=-1;
        
		// Get the category and patient ids from starting intent
		Intent calling_intent = getIntent();
		Bundle intent_extras = calling_intent.getExtras();
		if(intent_extras!=null) {
			// A present bundle without the key gives category 1, unlike the -1 used when there are
			// no extras at all.
			categoryid = intent_extras.getInt("com.drarinor.checklist.categoryid",1);
			patientid = intent_extras.getInt("com.drarinor.checklist.patientid",1);
			@SuppressWarnings("unused")
			String checklist_type = intent_extras.getString("com.drarinor.checklist.checklist_type");
			// May stay null when there are no extras or no entry; the adapter receives it as
			// given.
			previously_selected_checklist_ids = (HashMap<Integer, Boolean>)intent_extras.get("com.drarinor.checklist.previously_selected_checklist_ids");
		}
		
        //Initialize our datahelper
        datahelper = new DataHelper(this);

		//Query for categories
		Cursor cursor;
		if(categoryid!=null)
			cursor = datahelper.getAllCategoriesAndChecklistsForCategoryid(categoryid.toString());
		else
			cursor = datahelper.getAllCategoriesAndChecklistsForCategoryid("-1");
		// The cursor is tied to this activity's lifecycle, so it must not be closed by hand.
		startManagingCursor(cursor);	//This function starts the cursor and automatically manages its lifetime!

		// Now create a cursor adapter and set it to display
		SelectChecklistAdapter adapter = new SelectChecklistAdapter(this, R.layout.select_checklist_item_layout, cursor, previously_selected_checklist_ids);
		setListAdapter(adapter);

		// Now that we know the layout is loaded we can get the textview of the title and set breadcrumbs
        TextView txtBreadcrumbs = (TextView)findViewById(R.id.txtBreadcrumbs);
        // categoryid is always set above, so toString cannot meet a null here.
        txtBreadcrumbs.setText(datahelper.getBreadcrumbsForCategoryid(categoryid.toString()));

        //Inflate the done button into the inner_layout
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The attach flag true returns the parent layout, so the button is found inside it.
		Button done_button_proper = (Button)mInflater.inflate(R.layout.done_button, (LinearLayout)findViewById(R.id.inner_layout), true).findViewById(R.id.btnDone);
        //Now set the listeners for the inflated layout
        done_button_proper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Call the return to caller function
            	returnToCaller();
            }
        });

        AdManager.buildAd(this);

    } //end public void onCreate

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   MenuInflater inflater = getMenuInflater();
	   inflater.inflate(R.menu.checklist_context, menu);
	   
	   return true;
	}

   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   boolean handled = false;
	   switch (item.getItemId()) {
		case R.id.menu_item_buyit:
			showMarketplace();
			handled=true;
			break;
		case R.id.menu_item_settings:
			showSettings();
			handled=true;
			break;
		case R.id.menu_item_about:
			showAbout();
			handled=true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
	   }
	   return handled;
	}

	/**
	 * Display the about version dialog
	 */
	protected void showAbout() {
		//Pop up an about yourself window
		AlertDialog.Builder about_dialog = new AlertDialog.Builder(this);
		about_dialog.setTitle("About SMA Medical Checklists");
		about_dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				//Nothing to do here, just return
				dialog.cancel();
			}
		});
		
		//Determine our app's version:
		String app_ver = "Unknown";
		try {
			app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch(Exception e){
			//Do nothing
		}
		
		//Now display the about dialog
		String about_string = getString(R.string.about);
		about_dialog.setMessage(about_string + " Version " + app_ver);
		about_dialog.create().show();
	} //End protected void showAbout()
	
	/**
	 * Display the settings dialog, it's just another activity
	 */
	protected void showSettings() {
		Intent myIntent = new Intent(this, SettingsActivity.class);
 	    startActivityForResult(myIntent,0);
	}
	
	/**
	 * Launches marketplace application to show the comprehensive app
	 */
	protected void showMarketplace() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.drarinor.checklist.comprehensive"));
		try {
			startActivity(intent);
		}
		catch(Exception e) {
			
		}
	}//end protected void showMarketplace() {

	
	/*
	 * This function calls when we are done selecting checklists
	 */
	public void returnToCaller() {
		//Create an intent and set data to the selected ids of the hashmap, because we have to return it serialized
		Log.d("SelectChecklistActivity", "returnToCaller Entering");
		Intent returnable = new Intent();
		SelectChecklistAdapter adapter = (SelectChecklistAdapter) getListAdapter();
	    // Only logged; getChecklistSelections on the next line still runs.
	    if(adapter==null) {
		    Log.d("SelectChecklistActivity", "adapter is Null!");
	    }
	    returnable.putExtra("hash_checklist_ids", adapter.getChecklistSelections());
		//Tell the calling activity that we are finished
		setResult(Activity.RESULT_OK,returnable);
    	Log.d("SelectChecklistActivity", "returnToCaller Leaving");
		finish();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * This is overloaded to capture the back button as an event, in case they aren't calling done
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    boolean consumed;
	    // Back is consumed here so leaving the screen this way still returns the selections
	    // instead of cancelling.
	    if(keyCode==KeyEvent.KEYCODE_BACK) {
	    	Log.d("SelectChecklistActivity", "Pressed back, setting up return");
	    	returnToCaller();
	    	consumed=true;
	    }
	    else {
	    	consumed = super.onKeyDown(keyCode,event);
	    }
	    return consumed;
	}

	/**
	 * This is the activity callback to other launched activities
	 * Merges any returned checklist selections into the adapter
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    //I don't need to check the resultCode as I am retaining the calling intent fields.
	    Log.d("SelectChecklistActivity", "onActivityResult Entering");

	    //Since it is possible we may be recreated, we want to store any selected checklists, but with HashMaps it is an easy merge
	    //So if we cancel our request, or return nothing, don't merge anything.
	    if(data==null){
		    Log.d("SelectChecklistActivity", "data is Null!");
		    //Nothing was returned, so there is nothing to merge.
	    }
	    else {
			switch(requestCode) {
			// A nested selection screen's result is merged into this adapter, so choices from
			// subcategories pass up when this screen returns.
			case CORRELATION_SELECTCHECKLIST:
				//Take any data we may have send in, and add it to any data we get back
				SelectChecklistAdapter adapter = (SelectChecklistAdapter) getListAdapter();
			    if(adapter==null) {
				    Log.d("SelectChecklistActivity", "adapter is Null!");
			    }
			    Serializable select_checklist_return = data.getSerializableExtra("hash_checklist_ids");
			    if(select_checklist_return!=null) {
			    	HashMap<Integer, Boolean> select_checklist_return_cast = (HashMap<Integer, Boolean>) select_checklist_return;
					// Throws when the adapter is missing, since the check above only logs.
					adapter.addChecklistSelections(select_checklist_return_cast);
			    }
			    else {
				    Log.d("PatientActivity", "select_checklist_return is Null!");
			    }
				//intentional fallthrough
			default: 
			}
	    	Log.d("SelectChecklistActivity", "onActivityResult Leaving");
	    }
	}
	
}//End public class SelectChecklistActivity extends ListActivity

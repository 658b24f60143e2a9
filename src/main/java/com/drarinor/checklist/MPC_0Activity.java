package com.drarinor.checklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.admarvel.android.ads.AdMarvelView;

/**
 * Base for screens that share the main options menu and forward their lifecycle to an AdMarvelView
 * with id R.id.ad; every hook looks the view up again and does nothing when the layout has no such
 * view.
 */
public abstract class MPC_0Activity extends Activity {
	private AdHandler adHandler;
	
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main_menu, menu);
      
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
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
			// Flag 0 asks only for the basic package info; any failure leaves the version shown as
			// "Unknown".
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
 	    // Request code 0 is the same value PatientActivity uses for checklist selection, so a
 	    // settings result arrives there under that code.
 	    startActivityForResult(myIntent,0);
	}

	/**
	 * Resumes the embedded advertisement view.
	 * Expects R.id.ad to be present in the layout associated with this Activity, otherwise nothing is done
	 */
	protected void onResume() {
		super.onResume();
		
		// Only resume and pause catch failures from the ad view; a cast failure here is logged
		// instead of ending the activity.
		try {
			AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.ad);
			if (adMarvelView!=null) {
				adMarvelView.resume(this);
			}
		}
		catch(Exception e) {
			Log.d("PatientActivity", e.getStackTrace().toString());
		}
	}

	/**
	 * Pauses the embedded advertisement view.
	 * Expects R.id.ad to be present in the layout associated with this Activity, otherwise nothing is done
	 */
	protected void onPause() {
		super.onPause();
		
		try {
			AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.ad);
			if (adMarvelView!=null) {
				adMarvelView.pause(this);
			}
		}
		catch(Exception e) {
			Log.d("PatientActivity", e.getStackTrace().toString());
		}
	}
	
    public void onStart() {
        super.onStart();

        // Unlike onResume, nothing is caught here, so a view with id R.id.ad that is not an
        // AdMarvelView throws.
        AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.ad);
        if (adMarvelView!=null) {
        	adMarvelView.start(this);
        }
    }

    public void onStop() {
        super.onStop();

		AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.ad);
        if (adMarvelView!=null) {
        	adMarvelView.stop(this);
        }
    }

    protected void onDestroy() {
    	// The ad view is destroyed before super.onDestroy so the view is still reachable while it
    	// is released.
    	AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.ad);
        if (adMarvelView!=null) {
        	adMarvelView.destroy();
        }
        
        super.onDestroy();
    }

}

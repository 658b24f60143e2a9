/*
 * Lists exam demonstration videos grouped by checklist, building the screen on a background thread
 * while a progress spinner shows. onCreate prepares the validation engine and inflater, shows the
 * spinner and starts the load thread. The thread inflates a header per checklist and a row per
 * item, then links unlocked rows to videos and locked rows to the purchase dialog. It then
 * messages mUIhandler, which on the UI thread shows the built layout, closes the spinner and sets
 * up the ad.
 */
package com.drarinor.checklist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;

import net.iharder.Base64;

public class ExamDemonstrationActivity extends MPC_0Activity {
	private LayoutInflater mInflater;
	private View.OnClickListener failClick;
	private AssetValidationEngine asset_validation_engine;
	/**
	 * Volatile so the null check in startThread sees a thread started earlier.
	 */
	private volatile ExamDemonstrationsLoadThread examDemonstrationsLoadThread;
	/**
	 * Filled in by the load thread and passed to setContentView only when mUIhandler gets the
	 * thread's message.
	 */
	public View layout;
	protected Integer num_spinners = 0;
	protected Boolean done_laying_out = false;
	private ProgressDialog progressDialog;
	
    /**
     * Built during field initialization on the activity's thread, so handleMessage runs there; the
     * message content is ignored.
     */
    Handler mUIhandler = new Handler() {
        @Override 
        public void handleMessage(Message msg) {
        	/* Gotta do this in the UI thread */
        	setContentView(layout);
        	dismissProgress();
        	AdManager.buildAd(ExamDemonstrationActivity.this);
        	done_laying_out = true;
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        asset_validation_engine = new AssetValidationEngine(this);
		failClick = asset_validation_engine.generateFailDialog();
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showProgress();
        startThread();
	}
	
	public void returnToCaller() {
		Log.d("ExamDemonstrationActiv","returnToCaller Entering");
		finish();
	}
	private class ExamDemonstrationsLoadThread extends Thread {
		   private Context context;
		    
		   public ExamDemonstrationsLoadThread(Context c) {
			   this.context = c;
		   }

		   public void run() {
			   Looper.prepare();
			   DataHelper datahelper = new DataHelper(this.context);
			    ScrollView example_layout_scrollview;
			    example_layout_scrollview = new ScrollView(this.context);
			    example_layout_scrollview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
				// The scroll view serves only as the parent for layout params; attachToRoot is
				// false, so the inflated layout is not added to it.
				layout = mInflater.inflate(R.layout.demonstration_activities, example_layout_scrollview, false);
				TableLayout exam_demo_table = (TableLayout) layout.findViewById(R.id.table_exam_demos);
				
			    Cursor demonstratables = datahelper.getAllDemonstratableSpeakables();
				if (demonstratables != null) {
					Log.d("ExamDemonstrationActiv","Found "+demonstratables.getCount()+" rows");
					if (demonstratables.moveToFirst()) {
						// A header is added whenever the checklist id differs from the last one.
						// E.g. ids 3, 3, 7 give a header before the first 3 and before the 7.
						// Starting at 0 gives the first row a header unless its id is 0.
						Integer last_checklistid = 0;
						do { // Now, add the individual items
							View new_row = mInflater.inflate(R.layout.demonstratable_speakable_layout,exam_demo_table, false);
							
							Integer this_questionid = demonstratables.getInt(0); 
							String question = demonstratables.getString(demonstratables.getColumnIndex("question"));
							String name = demonstratables.getString(demonstratables.getColumnIndex("name"));
							String signature = demonstratables.getString(demonstratables.getColumnIndex("signature"));
							String intentname = demonstratables.getString(demonstratables.getColumnIndex("intentname"));
							Integer keyID = demonstratables.getInt(demonstratables.getColumnIndex("keyid"));
							Integer this_checklistid = demonstratables.getInt(demonstratables.getColumnIndex("checklistid"));
							// Stays null when there is no stored signature or decoding fails;
							// validateAccess then asks the provider named by intentname for items
							// that are not free.
							byte[] signature_bytes = null;
							try {
								if (signature != null && signature != "")
									{ signature_bytes = Base64.decode(signature); }
							} catch (IOException e) {
							}
							if (!this_checklistid.equals(last_checklistid)) {
								// Add a group header row for a new checklist
								View new_checklist_row = mInflater.inflate(R.layout.demonstratable_speakable_layout,exam_demo_table,false);
								TextView new_label = (TextView) new_checklist_row.findViewById(R.id.question_name);
								new_label.setTextAppearance(this.context, R.style.QuestionStyle);
								new_label.setText(name);
								new_label.setPadding(25,0,0,0);
								ImageView mediaview = (ImageView) new_checklist_row.findViewById(R.id.mediaview_id);
								// INVISIBLE keeps the header aligned with item rows that have an
								// icon.
								mediaview.setVisibility(View.INVISIBLE);
								exam_demo_table.addView(new_checklist_row);
								last_checklistid = this_checklistid;
							}
							TextView new_label = (TextView) new_row.findViewById(R.id.question_name);
							
							// Access is checked with the checklist id and name, not the question
							// id; the question id only goes to LinkToVideo.
							if (asset_validation_engine.validateAccess(this.context, this_checklistid.toString(), name, signature_bytes, intentname, keyID)) {
								new_label.setTextAppearance(this.context, R.style.QuestionStyle);
								new_label.setText(question);
								LinkToVideo this_listener = new LinkToVideo(this_questionid.toString());
								View clickable = new_row.findViewById(R.id.exam_demo_item);
								clickable.setOnClickListener(this_listener);
							} else {
								new_label.setTextAppearance(this.context, R.style.DisabledTypeMedium);
								new_label.setText(question);
								View clickable = new_row.findViewById(R.id.exam_demo_item);
								// Locked rows still show the question, in the disabled style, and
								// open the purchase dialog instead of a video.
								clickable.setOnClickListener(failClick);
							}
							exam_demo_table.addView(new_row);
						} while (demonstratables.moveToNext());
					}
					demonstratables.close();
				}
	
				addDoneButton();
				try {
					// Any Throwable from finalize is ignored, so the message to the UI thread
					// below is still sent.
					datahelper.finalize();
				} catch (Throwable e) {
					;
				}
			   // Hands control back to the UI thread; without this message the layout is never
			   // shown and the spinner stays up.
			   mUIhandler.sendMessage(new Message());
		   }
		}
	/**
	 * Synchronized with the null check, so repeated calls start at most one load; daemon so the
	 * thread does not keep the process alive.
	 */
	public synchronized void startThread() {
	        if (examDemonstrationsLoadThread == null) {
	        	examDemonstrationsLoadThread = new ExamDemonstrationsLoadThread(this);
	        	examDemonstrationsLoadThread.setDaemon(true);
	        	examDemonstrationsLoadThread.start();
	        }
	}
	protected void showProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Loading Videos...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// Cancelling the spinner finishes the activity.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface arg0) {
				progressDialog.setMessage("Stopping...");
				finish();
			}
		});
		progressDialog.show();
	}
	

	protected void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) { 
			// something already tidied up the progress dialog
		}
	}

	protected void addDoneButton() {
		LinearLayout outer_layout = (LinearLayout) layout.findViewById(R.id.demonstration_activity_outer_layout);
		// attachToRoot is true, so the button is added to outer_layout and the returned view is
		// outer_layout itself, which findViewById then searches.
		View buttonLayout = mInflater.inflate(R.layout.done_button, outer_layout, true);
		Button done_button_proper = (Button) buttonLayout.findViewById(R.id.btnDone);
		done_button_proper.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			returnToCaller();
		}
	});
	}
}

package com.drarinor.checklist;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays the video for one question, found by the questionid extra, with its text and a Done
 * button.
 */
public class VideoActivity extends Activity {
	private DataHelper datahelper;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_layout);

        // Grab the views and the variables from the Intent
        VideoView vid = (VideoView) findViewById(R.id.video);
        TextView txtVidTitle = (TextView) findViewById(R.id.txtVidTitle);
        TextView txtVidDesc = (TextView) findViewById(R.id.txtVidDesc);
        Intent calling_intent = getIntent();
        Bundle intent_extras = calling_intent.getExtras();
        String questionid;
        
        if (intent_extras != null) {
        	questionid = intent_extras
        			.getString("com.drarinor.checklist.questionid");
        } else {
        	// With no extras the lookup runs with an empty id.
        	questionid = "";        	
        }             

        
        // Set data for this video
        
		// Open the DataHelper
		datahelper = new DataHelper(this);
		
		Cursor question_cursor;
		question_cursor = datahelper.getQuestionById(questionid);
		if (question_cursor != null) {
			Log.d("VideoActivity","Found " + question_cursor.getCount() + " questions for video");
			/*
			 * Should only ever be 1 in the cursor, but remember it's an array,
			 * so go to the base element and get whatever video, etc. there
			 */
			if (question_cursor.moveToFirst()) {
				// Store the data in variables
				String question = question_cursor.getString(question_cursor
						.getColumnIndex("question"));
				String speakable = question_cursor.getString(question_cursor
						.getColumnIndex("speakable"));
				String video = question_cursor.getString(question_cursor
						.getColumnIndex("video"));
				Log.d("VideoActivity","Found video number " + video);
				// The raw resource is named "video" plus the video column value. getIdentifier
				// returns 0, not null, when no such resource exists, and then nothing is played.
				Integer videoRaw = getResources().getIdentifier("video"+video, "raw", getPackageName());
				Log.d("VideoActivity","Found package " + getPackageName() + " and videoRaw number " + videoRaw);
				
				// Set the attributes on the activity
				txtVidTitle.setTextAppearance(this, R.style.QuestionStyle);
				txtVidTitle.setText(question);
				txtVidDesc.setText(speakable);
				if (videoRaw != 0) 
				{
					try {
						String urlpath = "android.resource://" + getPackageName() + "/" + videoRaw;
						vid.setVideoURI(Uri.parse(urlpath));
				    	vid.start();
			        }
			        catch(Exception e){
			        	// Any failure setting up playback disables the view instead of crashing
			        	// the activity.
			        	vid.setEnabled(false);
			        }
				}
				
	        }	        
	      }
        try {
        	// The cursor and helper are released right after the lookup. Any Throwable, including
        	// a null cursor, is swallowed so setup continues.
        	question_cursor.close();
        	datahelper.finalize();
        } catch (Throwable e) {
        	
        }
        
        // The controller is attached even when no video loaded.
        MediaController mc = new MediaController(this);
        mc.setMediaPlayer(vid);
        vid.setMediaController(mc);
             
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout inner_layout = (LinearLayout) findViewById(R.id.inner_layout);
        // Inflating with attachToRoot true returns inner_layout itself, so the Done button is
        // looked up inside it.
        View done_button_layout = mInflater.inflate(R.layout.done_button,
                inner_layout, true);
        Button done_button_proper = (Button) done_button_layout
                .findViewById(R.id.btnDone);
        done_button_proper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });	
        
    }
}

/*
 * Click listener that opens VideoActivity, passing its question id as an intent extra under the
 * key com.drarinor.checklist.questionid.
 */
package com.drarinor.checklist;

import android.content.Intent;
import android.view.View;

public class LinkToVideo implements View.OnClickListener {
	
	private String questionid;
	
	public LinkToVideo(String passed_questionid) {
		questionid = passed_questionid;
	}

	@Override
	public void onClick(View v) {
        Intent myIntent = new Intent(v.getContext(), VideoActivity.class);
        myIntent.putExtra("com.drarinor.checklist.questionid", questionid);
        v.getContext().startActivity(myIntent);
	}

}

/*
 * Click listener that shows the stored spoken text in a plain dialog titled "Example question",
 * with an OK button that only closes it.
 */
package com.drarinor.checklist;

import android.app.AlertDialog;
import android.view.View;

public class LinkToSpeakable implements View.OnClickListener {
	
	private String spoken;
	
	public LinkToSpeakable(String passed_spoken) {
		spoken = passed_spoken;
	}

	@Override
	public void onClick(View v) {
    	new AlertDialog.Builder(v.getContext())
        .setTitle("Example question")
        .setMessage(spoken)
        .setPositiveButton(android.R.string.ok, null)
        .show();
	}

}

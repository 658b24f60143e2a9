/*
 * Shows a settings screen whose two buttons each open a dialog with a fixed title and a string
 * resource as its text; both click listeners go through showText.
 */
package com.drarinor.checklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

/**
 * Settings screen: lets the user review the EULA and read about EMR support.
 */
public class SettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);

		findViewById(R.id.review_eula_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showText("EULA", R.string.eula_content);
			}
		});
		findViewById(R.id.emr_settings_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showText("EMR", R.string.emr);
			}
		});
	}

	/**
	 * Passing null as the Done button's listener means a tap on it only closes the dialog.
	 */
	private void showText(String title, int message) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("Done", null)
		.show();
	}
}

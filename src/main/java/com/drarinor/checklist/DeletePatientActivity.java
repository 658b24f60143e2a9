/*
 * Shows the main layout and opens a DataHelper database connection, kept in a field.
 */
package com.drarinor.checklist;

import android.os.Bundle;

public class DeletePatientActivity extends MPC_0Activity {
	DataHelper datahelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		

		// Open the connection to the DB
		datahelper = new DataHelper(this);
	}
}

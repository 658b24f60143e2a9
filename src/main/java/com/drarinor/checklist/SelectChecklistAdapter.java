/*
 * Binds each row of a cursor of checklists and categories to a list row. Checklist rows are tested
 * with AssetValidationEngine.validateAccess using the row's Base64-decoded signature. Allowed rows
 * get an enabled checkbox whose state is read from, and written back to, a shared selection map.
 * Refused rows send clicks to a fail dialog. Category rows start SelectChecklistActivity for a
 * result, passing the current selections and the category id.
 */
package com.drarinor.checklist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

import net.iharder.Base64;

public class SelectChecklistAdapter extends ResourceCursorAdapter {
	/**
	 * Request code given to startActivityForResult when a category row is clicked.
	 */
	private static final int CORRELATION_SELECTCHECKLIST = 0;
	/**
	 * Maps checklist id to its ticked state. It keeps ids of rows not currently shown, so choices
	 * made in other categories are carried along.
	 */
	private HashMap<Integer, Boolean> checklist_selections;
	private AssetValidationEngine asset_validation_engine;
	/**
	 * One listener serves every checkbox. It finds the checklist from the view tag rather than the
	 * row position, so recycled rows still write to the right id.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;
	/**
	 * Built once by the validation engine and reused for every row that is refused access.
	 */
	private View.OnClickListener failClick;

	/**
	 * @return the checklist_selections
	 */
	public HashMap<Integer, Boolean> getChecklistSelections() {
		// Returns the live map, not a copy, so later checkbox changes appear in it.
		return checklist_selections;
	}

	public void addChecklistSelections(
			HashMap<Integer, Boolean> passed_checklist_selections) {
		// An id already present takes the passed value. For example, merging {5:false} into
		// {5:true} leaves 5 unchecked.
		for (Integer i : passed_checklist_selections.keySet()) {
			checklist_selections.put(i, passed_checklist_selections.get(i));
		}
	}

	public SelectChecklistAdapter(Context context, int layout, Cursor c,
			HashMap<Integer, Boolean> passed_checklist_selections) {
		super(context, layout, c);
		// The passed map is held, not copied, so checkbox changes also write into the caller's
		// map. Without one, as when the screen was started with no selections, a new map is used.
		this.checklist_selections = passed_checklist_selections != null ? passed_checklist_selections : new HashMap<Integer, Boolean>();
		this.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.d("SCAOnCheckedChanged", "Entering");
				if (buttonView == null) {
					Log.d("SCAOnCheckedChanged", "buttonView is Null!");
				} else {
					Object this_tag = buttonView.getTag(R.id.TAG_CHECKLISTID);
					if (this_tag == null) {
						Log.d("SCAOnCheckedChanged", "Tag is Null! "
								+ buttonView.getId() + " "
								+ R.id.TAG_CHECKLISTID);
					} else {
						Integer checklistid = (Integer) this_tag;
						// Unchecking stores false instead of removing the key, so bindView's
						// containsKey still finds the id.
						checklist_selections.put(checklistid, isChecked);
						Log.d("SCAOnCheckedChanged", "Leaving");
					}
				}
			}
		};
		this.asset_validation_engine = new AssetValidationEngine(context);
		this.failClick = asset_validation_engine.generateFailDialog();
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// The id is read as a string for validateAccess and the category launch, and again as an
		// int at the checklist branch.
		String id = cursor.getString(cursor.getColumnIndex("_id"));
		String name = cursor
				.getString(cursor.getColumnIndex("name"));
		String description = cursor.getString(cursor
				.getColumnIndex("description"));
		String entry_type = cursor.getString(cursor
				.getColumnIndex("entrytype"));
		String signature = cursor.getString(cursor
				.getColumnIndex("signature"));
		String intentname = cursor.getString(cursor
				.getColumnIndex("intentname"));
		Integer keyID = cursor.getInt(cursor
				.getColumnIndex("keyid"));
		Log.d("SCABindView", "In Bindview name is " + name);
		Log.d("SCABindView", "In Bindview entry_type is " + entry_type);

		// Clickable container around the name and description
		RelativeLayout btnSelection = (RelativeLayout) view.findViewById(R.id.btnSelection);

		// Show the entry name
		TextView txtName = (TextView) view.findViewById(R.id.txtName);
		txtName.setText(name);

		// Show the entry description
		TextView txtDescription = (TextView) view
				.findViewById(R.id.txtDescription);
		txtDescription.setText(description);

		// Rows whose entrytype is neither "checklist" nor "category" only get their name and
		// description set. A null entrytype throws here. A recycled row may come from the other
		// entry type, so each branch shows its own control and hides the other's.
		if (entry_type.equals("checklist")) {
			final Integer checklistid = cursor.getInt(cursor
					.getColumnIndex("_id"));

			// Checkbox for selecting this checklist
			final CheckBox checked = (CheckBox) view
					.findViewById(R.id.select_checklist_checked);
			if (checked == null || btnSelection == null) {
				return;
			}
			// Stays null when there is no signature or decoding throws, and that null is what
			// validateAccess receives.
			byte[] signature_bytes = null;
			if (signature != null) {
				try {
					if (signature != "") {
						signature_bytes = Base64.decode(signature);
					}
				} catch (IOException e) {

				}
			}

			if (asset_validation_engine.validateAccess(context, id,
					name, signature_bytes, intentname, keyID)) {
				// Clicking anywhere on the row toggles the checkbox through performClick, which
				// also fires the shared listener.
				btnSelection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checked.performClick();
					}
				});
				btnSelection.setEnabled(true);
				// The tag is set before setChecked. Otherwise a recycled checkbox would store this
				// row's state under the previous row's id.
				checked.setTag(R.id.TAG_CHECKLISTID, checklistid);

				checked.setOnCheckedChangeListener(checkedChangeListener);
				// An id not yet in the map shows unchecked. If that changes a recycled box's
				// state, the listener records false for the id.
				if (checklist_selections.containsKey(checklistid)) {
					checked.setChecked(checklist_selections
							.get(checklistid));
				} else {
					checked.setChecked(false);
				}
				checked.setEnabled(true);
				txtName.setTextAppearance(context,
						android.R.style.TextAppearance_Medium);
				txtDescription
						.setTextAppearance(context,
								android.R.style.TextAppearance_Small);
			} else {
				// The row stays enabled so its click reaches the fail dialog; only the checkbox is
				// disabled.
				btnSelection.setOnClickListener(this.failClick );
				btnSelection.setEnabled(true);
				checked.setEnabled(false);
				txtName.setTextAppearance(context,
						R.style.DisabledTypeMedium);
				txtDescription.setTextAppearance(context,
						R.style.DisabledTypeSmall);
			}
			checked.setVisibility(View.VISIBLE);
			view.findViewById(R.id.btnNextCategory).setVisibility(View.GONE);
		} else if (entry_type.equals("category")) {
			final String categoryid = id;
			ImageView nextCategory = (ImageView) view
					.findViewById(R.id.btnNextCategory);
			nextCategory.setVisibility(View.VISIBLE);
			view.findViewById(R.id.select_checklist_checked).setVisibility(View.GONE);

			btnSelection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Category was clicked, open it with the current selections
					Intent myIntent = new Intent(context,
							SelectChecklistActivity.class);
					// HashMap is Serializable, so the started activity receives its own copy of
					// the selections rather than this map.
					myIntent.putExtra(
							"com.drarinor.checklist.previously_selected_checklist_ids",
							checklist_selections);
					// The category id must parse as an int, or parseInt throws
					// NumberFormatException when the row is clicked.
					myIntent.putExtra("com.drarinor.checklist.categoryid",
							Integer.parseInt(categoryid));
					((Activity) context).startActivityForResult(myIntent,
							CORRELATION_SELECTCHECKLIST);
				}
			});
			txtName.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);
			txtDescription.setTextAppearance(context,
					android.R.style.TextAppearance_Small);
		}
		Log.d("SCABindView", "In Bindview, binding " + name);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// When the adapter is garbage-collected, the cursor it still holds is closed.
		Cursor managed_cursor = super.getCursor();
		if (managed_cursor != null) {
			managed_cursor.close();
		}
	}
}

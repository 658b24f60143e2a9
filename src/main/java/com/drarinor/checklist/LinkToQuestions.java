/*
 * Records a patient's answers from checklist widgets (check boxes, spinners, free-text fields and
 * a multi-select dialog) through DataHelper, then shows or hides the follow-up questions that the
 * answer unlocks. Each handler finds the question id in the tag of an ancestor view, stores the
 * response, then asks DataHelper for the questions linked to responses: it hides those tied to
 * answers no longer chosen, then shows those tied to the current answer. Target question views are
 * found by tag with findViewWithTagExtended, and a type code picks which child widgets are set
 * VISIBLE or GONE. patientid is shared by every handler, while questionid, responses, checked and
 * question are read only by the multi-select onClick, so that listener needs the five-argument
 * constructor.
 */
package com.drarinor.checklist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

public class LinkToQuestions implements CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener,
		View.OnClickListener {
	/**
	 * Key under which every handler stores answers, and the patient passed to each DataHelper
	 * call.
	 */
	private String patientid;
	private String questionid;
	/**
	 * Labels shown in the multi-select dialog, in the same order as the checked flags that give
	 * each label's initial state.
	 */
	private String [] responses;
	private boolean [] checked;
	private String question;
	
	
    /**
     * For check box, spinner and text listeners, which read the question id from view tags rather
     * than from a field.
     */
    public LinkToQuestions(String passed_patientid) {
    	patientid = passed_patientid;
    }

    /**
     * Stores a question id, but only the multi-select onClick reads that field.
     */
    public LinkToQuestions(String passed_patientid, String passed_questionid) {
    	patientid = passed_patientid;
    	questionid = passed_questionid;
    }
    
    /*
     * Multi-select is special and uses this secondary one
     */
    public LinkToQuestions(String passed_patientid, String passed_questionid, String [] passed_responses, boolean [] passed_checked, String passed_question) {
    	patientid = passed_patientid;
    	questionid = passed_questionid;
    	responses = passed_responses;
    	checked = passed_checked;
    	question = passed_question;
    }
   
    /**
     * A check box answer is saved as response "1" when checked and "0" when cleared. For example,
     * checking the box of question 12 stores "1", hides the questions linked to (12, "0") and then
     * shows those linked to (12, "1").
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
        DataHelper datahelper = new DataHelper(buttonView.getContext());
        
        // The check box's parent, the answer layout, carries the question id as its tag; if the
        // box is not yet attached to a parent, nothing is stored.
        View flowchart_item_answer_layout = (View) buttonView.getParent();
        if (flowchart_item_answer_layout == null) {
    		Log.d("LinkToQuestions", "Missing flowchart_item_answer_layout!  Probably still writing.  Bailing!");
    		return;
        }
        String this_questionid = (String) flowchart_item_answer_layout.getTag();
        if (this_questionid == null) {
    		Log.d("LinkToQuestions", "Missing questionid!  Bailing out!");
    		return;
        }
        
        String this_responseid;
        //Only use responses 1 and 0
        if (isChecked)
        	this_responseid = "1";
        else
        	this_responseid = "0";
        
    	//disable either YES or NO 
    	String opposite_responseid;
    	// Questions unlocked by the opposite response are hidden before those unlocked by
    	// the new response are shown, so a question linked to both answers ends up visible.
    	if (isChecked)
    		opposite_responseid = "0";
    	else
    		opposite_responseid = "1";        		
        //Add this to the database
        datahelper.setPatientResponse(patientid, this_questionid, this_responseid);
		//Disable all questions that were unlocked with the opposite (not isChecked) of the new response
        Cursor disable_cursor = datahelper.getAllQuestionsEnabledByResponse(this_questionid, opposite_responseid);
        // Each cursor is closed as soon as its pass is done, before the next query is opened.
        disableFurtherQuestions(buttonView, disable_cursor);
        disable_cursor.close();
        //Enable all questions that are unlocked with this response
        Cursor enable_cursor = datahelper.getAllQuestionsEnabledByResponse(this_questionid, this_responseid);
        enableFurtherQuestions(buttonView, enable_cursor);
        enable_cursor.close();
    }
    

	/**
	 * Radio group changes are not handled here; yes/no answers reach this class through the
	 * compound-button callback above.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}
	

	/**
	 * Walks the cursor rows; each row names a question id ("enabled_questionid") and a type code
	 * ("type"). It locates that question's view near buttonView and makes the widgets for that
	 * type visible. A row with a null id, a null type or no matching view ends the whole walk, so
	 * later rows are left untouched. A type code that is not listed finds the view but changes
	 * nothing.
	 */
	private void enableFurtherQuestions(View buttonView, Cursor cursor) {
		if (cursor == null) {
    		Log.d("LinkToQuestions", "enableFurtherQuestions Missing cursor!  Bailing out!");
    		
    	}

    	//Find each question enabled by this response and enable
    	if (cursor.moveToFirst()) {
    		do {
    			String enabled_questionid = cursor.getString(cursor.getColumnIndex("enabled_questionid"));
    			
    	        if (enabled_questionid == null) {
    	    		Log.d("LinkToQuestions", "enableFurtherQuestions Missing enabled_questionid!  Bailing out!");
    	    		return;
    	        }
    	        
    			String enabled_question_type = cursor.getString(cursor.getColumnIndex("type"));
    			
    	        if (enabled_question_type == null) {
    	    		Log.d("LinkToQuestions", "enableFurtherQuestions Missing enabled_question_type!  Bailing out!");
    	    		return;
    	        }
    	        
    	        // The search starts above the clicked widget, so question rows elsewhere in the
    	        // list can be found, not only children of this row.
    	        View enabled_question = findViewWithTagExtended(buttonView, enabled_questionid);
    	        
    	        if (enabled_question == null) {
    	    		Log.d("LinkToQuestions", "enableFurtherQuestions Missing enabled_question!  Bailing out!");
    	    		return;
    	        }
    	        
    	        Log.d("LinkToQuestions", "enableFurtherQuestions found enabled_question with tag " + enabled_question.getTag().toString());
    	        
    			// Type codes: YN yes/no, N no input, S spinner, S2 two spinners, F free text, M
    			// multi-select, Age number plus spinner.
    			if (enabled_question_type.equals("YN")) {
    				Log.d("LinkToQuestions", "Enabling yes/no qid " + enabled_questionid);
    				enableYesNo(enabled_question);
    			} else if (enabled_question_type.equals("N")) {
    				Log.d("LinkToQuestions", "Enabling NoResponse qid " + enabled_questionid);
    				enableNoResponse(enabled_question);
    			} else if (enabled_question_type.equals("S")) {
    				Log.d("LinkToQuestions", "Enabling Spinner qid " + enabled_questionid);
    				enableSpinner(enabled_question);
    			} else  if (enabled_question_type.equals("S2")) {
    				Log.d("LinkToQuestions", "Enabling Spinner2 qid " + enabled_questionid);
    				enableSpinner2(enabled_question);
    			} else if (enabled_question_type.equals("F")) {
    				Log.d("LinkToQuestions", "Enabling Freetext qid " + enabled_questionid);
    				enableFreeText(enabled_question);
    			} else if (enabled_question_type.equals("M")) {
    				Log.d("LinkToQuestions", "Enabling Multiselect qid " + enabled_questionid);
    				enableMultiSelect(enabled_question);
    			} else if (enabled_question_type.equals("Age")) {
    				Log.d("LinkToQuestions", "Enabling Age qid " + enabled_questionid);
    				enableAge(enabled_question);
    			}
    			
    		} while (cursor.moveToNext());
    	}
	}
	
	/**
	 * Mirror of enableFurtherQuestions that sets the same widgets to GONE. It reads the
	 * "enabled_questionid" column because its cursor comes from the same query that lists unlocked
	 * questions. As in the enabling pass, a bad row or a missing view stops the loop early.
	 */
	private void disableFurtherQuestions(View buttonView, Cursor cursor) {
		if (cursor == null) {
    		Log.d("LinkToQuestion", "disableFurtherQuestions Missing cursor!  Bailing out!");
    		
    	}
		
		//Disable these questions
		if (cursor.moveToFirst()) {
    		do {
    			String disabled_questionid = cursor.getString(cursor.getColumnIndex("enabled_questionid"));
    			
    	        if (disabled_questionid == null) {
    	    		Log.d("LinkToQuestions", "disableFurtherQuestions Missing disabled_questionid!  Bailing out!");
    	    		return;
    	        }
    	        
    			String disabled_question_type = cursor.getString(cursor.getColumnIndex("type"));
    			
    	        if (disabled_question_type == null) {
    	    		Log.d("LinkToQuestions", "disableFurtherQuestions Missing disabled_question_type!  Bailing out!");
    	    		return;
    	        }
    	        
    	        View disabled_question = findViewWithTagExtended(buttonView, disabled_questionid);
    	        
    	        if (disabled_question == null) {
    	    		Log.d("LinkToQuestions", "disableFurtherQuestions Missing disabled_question!  Bailing out!");
    	    		return;
    	        }
    	        
    			if (disabled_question_type.equals("YN")) {
    				Log.d("LinkToQuestions", "Disabling yes/no qid " + disabled_questionid);
    				disableYesNo(disabled_question);
    			} else if (disabled_question_type.equals("N")) {
    				Log.d("LinkToQuestions", "Disabling NoResponse qid " + disabled_questionid);
    				disableNoResponse(disabled_question);
    			} else if (disabled_question_type.equals("S")) {
    				Log.d("LinkToQuestions", "Disabling Spinner qid " + disabled_questionid);
    				disableSpinner(disabled_question);
    			} else  if (disabled_question_type.equals("S2")) {
    				Log.d("LinkToQuestions", "Disabling Spinner2 qid " + disabled_questionid);
    				disableSpinner2(disabled_question);
    			} else if (disabled_question_type.equals("F")) {
    				Log.d("LinkToQuestions", "Disabling Freetext qid " + disabled_questionid);
    				disableFreeText(disabled_question);
    			} else if (disabled_question_type.equals("M")) {
    				Log.d("LinkToQuestions", "Disabling Multiselect qid " + disabled_questionid);
    				disableMultiSelect(disabled_question);
    			} else if (disabled_question_type.equals("Age")) {
    				Log.d("LinkToQuestions", "Disabling Age qid " + disabled_questionid);
    				disableAge(disabled_question);
    			}
    		} while (cursor.moveToNext());
		}
	}
	
	/**
	 * Looks up one child by resource id inside the question view and makes it visible. A question
	 * layout without that child is skipped, which lets every type share enableQuestion.
	 */
	private void enableView(View view, int viewRId) {
		Log.d("LinkToQuestions", "trying...enabling view " + viewRId);
		View enableable = view.findViewById(viewRId);
		if (enableable != null) {
			Log.d("LinkToQuestions", "enabling view " + viewRId);
			enableable.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * GONE, unlike INVISIBLE, also removes the widget from layout, so hidden questions take no
	 * space in the list.
	 */
	private void disableView(View view, int viewRId) {
		Log.d("LinkToQuestions", "trying...disabling view " + viewRId);
		View disableable = view.findViewById(viewRId);
		if (disableable != null) {
			Log.d("LinkToQuestions", "disabling view " + viewRId);
			disableable.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the five parts common to every question row; each type-specific method adds its own
	 * input widget on top of this.
	 */
	private void enableQuestion (View view) {
		enableView(view, R.id.flowchart_checkbox);
		enableView(view, R.id.flowchart_speakable_button);
		enableView(view, R.id.flowchart_item_layout);
		enableView(view, R.id.flowchart_item_question_layout);
		enableView(view, R.id.flowchart_item_answer_layout);
	}
	
	private void disableQuestion (View view) {
		disableView(view, R.id.flowchart_checkbox);
		disableView(view, R.id.flowchart_speakable_button);
		disableView(view, R.id.flowchart_item_layout);
		disableView(view, R.id.flowchart_item_question_layout);
		disableView(view, R.id.flowchart_item_answer_layout);
	}

	private void enableNoResponse(View view) {
		enableQuestion(view);
	}
	
	private void disableNoResponse(View view) {
		disableQuestion(view);
	}
	
	private void enableYesNo(View view) {
		enableQuestion (view);
		enableView(view, R.id.flowchart_yesno);
	}
	
	private void disableYesNo(View view) {
		disableQuestion(view);
		disableView(view, R.id.flowchart_yesno);
	}

	

	private void enableSpinner(View view) {
		enableQuestion(view);
		enableView(view, R.id.flowchart_spinner);
	}
	
	private void disableSpinner(View view) {
		disableQuestion(view);
		disableView(view, R.id.flowchart_spinner);
	}

	/**
	 * Builds on the single-spinner case, so both spinners are shown.
	 */
	private void enableSpinner2(View view) {
		enableSpinner(view);
		enableView(view, R.id.flowchart_spinner2);
	}
	
	private void disableSpinner2(View view) {
		disableSpinner(view);
		disableView(view, R.id.flowchart_spinner2);
	}

	private void enableFreeText(View view) {
		enableQuestion(view);
		enableView(view, R.id.flowchart_freetext);
	}
	
	private void disableFreeText(View view) {
		disableQuestion(view);
		disableView(view, R.id.flowchart_freetext);
	}

	private void enableMultiSelect(View view) {
		enableQuestion(view);
		enableView(view, R.id.flowchart_multiselect);
	}
	
	private void disableMultiSelect(View view) {
		disableQuestion(view);
		disableView(view, R.id.flowchart_multiselect);
	}

	/**
	 * An Age question uses a number field together with the spinner.
	 */
	private void enableAge(View view) {
		enableQuestion(view);
		enableView(view, R.id.flowchart_number);
		enableView(view, R.id.flowchart_spinner);
	}
	
	private void disableAge(View view) {
		disableQuestion(view);
		disableView(view, R.id.flowchart_number);
		disableView(view, R.id.flowchart_spinner);
	}

	/**
	 * Climbs at most three levels above view and searches the highest ancestor reached, including
	 * all of its descendants, returning the first match. For example, if a widget has a parent and
	 * a grandparent but no great-grandparent, the search runs from the grandparent. A null view
	 * gives null, and the callers then stop their loop.
	 */
	private View findViewWithTagExtended(View view, String tag) {
		/*
		 * Search for the tag from the highest available ancestor, up to the great-grandparent
		 */
		
		Log.d("LinkToQuestions", "Hunting tag " + tag);

		
		View retval = null;
		if (view != null) {
			View parent = (View) view.getParent();
			if (parent != null) {
				View grandparent = (View) parent.getParent();
				if (grandparent != null) {
					View greatgrandparent = (View) grandparent.getParent();
					if (greatgrandparent != null) {
						retval = greatgrandparent.findViewWithTag(tag);
					} else {
						retval = grandparent.findViewWithTag(tag);
					}
				} else {
					retval = parent.findViewWithTag(tag);
				}
			} else {
				retval = view.findViewWithTag(tag);
			}
		}
		
		return retval;
	}
	
	/**
	 * Handles a spinner choice. It first posts MSG_SPINNERDATA to the activity's UI handler, which
	 * happens even when the checks below bail. The spinner's context must be a FlowchartActivity
	 * for the cast to work.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinner, View spinner_item,
			int position, long id) {
		
		FlowchartActivity activity = (FlowchartActivity) spinner.getContext();

		activity.mUIhandler.sendEmptyMessage(R.id.MSG_SPINNERDATA);			
			
        // The parent's tag only has to be present; the question id itself is read from the
        // grandparent's tag.
        View parent = (View) spinner.getParent();
        if (parent == null) {
    		Log.d("LinkToQuestions", "onItemSelected parent is null, bailing");
    		return;
        }
        
        if (parent.getTag() == null) {
    		Log.d("LinkToQuestions", "onItemSelected parent Tag for qid is null, bailing");
    		return;
        }
        View grandparent = (View) parent.getParent();
        if (grandparent == null) {
    		Log.d("LinkToQuestions", "onItemSelected grandparent is null, bailing");
    		return;
        }
        
        if (grandparent.getTag() == null) {
    		Log.d("LinkToQuestions", "onItemSelected grandparent Tag for qid is null, bailing");
    		return;
        }
        DataHelper datahelper = new DataHelper(spinner.getContext());

        String this_questionid = grandparent.getTag().toString();
        
        // The response id comes from the selected item view's TAG_SPINNERITEMID tag, not from
        // position or id.
        String this_responseid = spinner_item.getTag(R.id.TAG_SPINNERITEMID).toString();

		Log.d("LinkToQuestions", "onItemSelected questionid is " + this_questionid + " response might be " + this_responseid);
        
        //Add this response
        String [] multi_responseids = {this_responseid};
		// A spinner allows one answer, so it is saved as a one-element multi-response.
		datahelper.setPatientMultiResponse(patientid, this_questionid, multi_responseids);
		
		// Hides the follow-ups of every response of this question, using each response row's
		// "_id", so switching from one option to another clears what the previous option unlocked.
		// For example, choosing the item tagged 7 for question 12 hides the follow-ups of all of
		// 12's responses, then shows those of (12, "7").
		Cursor disableable = datahelper.getAllResponsesForQuestion(this_questionid);
		if (disableable.moveToFirst()) {
			do {
				Integer disableable_responseid = disableable.getInt(disableable.getColumnIndex("_id"));
				//Disable all questions that were unlocked with this responseid
				Cursor disable_cursor = datahelper.getAllQuestionsEnabledByResponse(this_questionid, disableable_responseid.toString());
				disableFurtherQuestions(spinner, disable_cursor);
				disable_cursor.close();
			} while (disableable.moveToNext());
		}
		disableable.close();
		
        //Enable all questions that are unlocked with this response
        Cursor enable_cursor = datahelper.getAllQuestionsEnabledByResponse(this_questionid, this_responseid);
        enableFurtherQuestions(spinner, enable_cursor);
        enable_cursor.close();
        // Releases the helper by calling finalize directly; any Throwable from it is ignored.
        try {
			datahelper.finalize();
		} catch (Throwable e) {
		}
        
	}


	@Override
	public void onNothingSelected(AdapterView<?> av) {
	}

	/**
	 * Saves free text when the field loses focus. The question id sits two levels up, on the item
	 * layout, rather than one level up as for check boxes. If the field has no text, null is
	 * stored. v must be an EditText for the cast to work.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
        	EditText editView = (EditText) v;
            DataHelper datahelper = new DataHelper(editView.getContext());
            
            View flowchart_item_answer_layout = (View) editView.getParent();
            if (flowchart_item_answer_layout == null) {
        		Log.d("LinkToQuestions", "Missing flowchart_item_answer_layout!  Probably still writing.  Bailing!");
        		return;
            }
            View flowchart_item_layout = (View) flowchart_item_answer_layout.getParent();
            if (flowchart_item_layout == null) {
        		Log.d("LinkToQuestions", "Missing flowchart_item_layout!  Probably still writing.  Bailing!");
        		return;
            }
            String this_questionid = (String) flowchart_item_layout.getTag();
            if (this_questionid == null) {
	    		Log.d("LinkToQuestions", "Missing questionid!  Bailing out!");
	    		return;
	        }
            
            String this_response = null;
            Editable possible_response_text = editView.getText();
            if (possible_response_text != null)
            	this_response = possible_response_text.toString();
            
            datahelper.setPatientResponse(patientid, this_questionid, this_response);

        }
	}

	@Override
	public void onClick(View v) {
		Context context = v.getContext();
		final Button passed_button = (Button) v;
		// Copied into final locals so the anonymous dialog listeners below can capture them.
		final String questionid = this.questionid;
		
		final View enabling_view = v;
		final DataHelper datahelper = new DataHelper(context);
		AlertDialog.Builder multiselect_builder = new AlertDialog.Builder(
				context);
		multiselect_builder.setTitle(question);
		multiselect_builder.setMultiChoiceItems(responses, checked,
				new DialogInterface.OnMultiChoiceClickListener() {

					public void onClick(DialogInterface dialog,
							int which, boolean isChecked) {
						Log.d("FlowchartAdapter", "In the dialog onclick");
						// Stores the toggle of item number which and returns the matching response
						// id; null means no response matched, so the visibility update is skipped.
						String responseid = datahelper.setPatientMultiResponse(
								patientid, questionid, which, isChecked);
						if (responseid == null) {
							Log.e("LinkToQuestions", "Couldn't find responseid for multi-select " + which + " in dialog questionid " + questionid);
							return;
						}

						// All responses' unlocked questions are hidden, then those of every item
						// still checked are shown again.
						Cursor disableable = datahelper.getAllResponsesForQuestion(questionid);
						if (disableable.moveToFirst()) {
							do {
								Integer disableable_responseid = disableable.getInt(disableable.getColumnIndex("_id"));
								//Disable all questions that were unlocked with this responseid
								Cursor disable_cursor = datahelper.getAllQuestionsEnabledByResponse(questionid, disableable_responseid.toString());
								disableFurtherQuestions(enabling_view, disable_cursor);
								disable_cursor.close();
							} while (disableable.moveToNext());
						}
						disableable.close();
						
				        //Enable all questions that are unlocked with the responses still checked
				        Cursor checked_responses = datahelper.getPatientMultiResponse(patientid, questionid);
				        // A fresh cursor starts before its first row, so this loop visits every
				        // row, the first included.
				        while (checked_responses.moveToNext()) {
				        	Cursor enable_cursor = datahelper.getAllQuestionsEnabledByResponse(questionid, checked_responses.getString(checked_responses.getColumnIndex("responseid")));
				        	enableFurtherQuestions(enabling_view, enable_cursor);
				        	enable_cursor.close();
				        }
				        checked_responses.close();
					}
				});
		// On Done, the button shows the concatenated chosen answers, or "Select..." when nothing
		// is chosen, then the dialog closes.
		multiselect_builder.setNegativeButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String possible_title = datahelper
								.getConcatPatientMultiResponse(patientid,
										questionid);
						if (possible_title == null || possible_title.equals(""))
							possible_title = "Select...";
						passed_button.setText(possible_title);
						dialog.cancel();
					}
				});

		AlertDialog dialog = multiselect_builder.create();

		dialog.show();
		
	}
}

/*
 * Turns each row of a question cursor into one checklist row, building its answer widgets in code
 * from the row's "type" column and the patient's stored answers. CursorAdapter calls newView to
 * inflate the row layout and bindView to fill it, and bindView clears the answer area before
 * anything is added. startQuestion sets the question text, help button, visibility and question-id
 * tags, and one or more answer builders add a widget. The builders read and write answers through
 * one DataHelper keyed by patientid, and hand every widget a LinkToQuestions listener.
 */
package com.drarinor.checklist;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

public class FlowchartAdapter extends CursorAdapter 
{
	/**
	 * Created per adapter; each read and write of an answer goes through it with patientid as the
	 * key.
	 */
	private DataHelper datahelper;
	/**
	 * Layout resource that newView inflates for every row.
	 */
	private int mLayout;
	/**
	 * Patient whose answers are read to restore the widgets and written by noResponse.
	 */
	private String patientid;
	
	// Layout Params
	private RelativeLayout.LayoutParams fill_fill_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	/**
	 * These shared LayoutParams are reused for every widget the builders create, rather than
	 * allocated per widget.
	 */
	private RelativeLayout.LayoutParams wrap_wrap_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private RelativeLayout.LayoutParams fill_wrap_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private RelativeLayout.LayoutParams wrap_fill_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    private RelativeLayout.LayoutParams float_left;
    private RelativeLayout.LayoutParams float_right;
	
    /**
     * Same as the next constructor, without the autoRequery flag passed to CursorAdapter.
     */
    public FlowchartAdapter(Context context, int layout, Cursor c, String patid) 
    {
        super(context, c);
        mLayout = layout;
        datahelper = new DataHelper(context);
        patientid = patid;
        initLayouts();
    }
    
    public FlowchartAdapter(Context context, int layout, Cursor c, boolean autoRequery, String patid)
    {
        super(context, c, autoRequery);
        mLayout = layout;
        datahelper = new DataHelper(context);
        patientid = patid;
        initLayouts();
    }
    
    /**
     * Builds two wrap-content param sets from wrap_wrap_params: one pinned to the parent's right
     * edge, one to its left. The copy constructor takes the size and margins, and addRule adds the
     * alignment.
     */
    private void initLayouts()
    {
    	float_right = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) wrap_wrap_params);
    	float_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	float_left = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) wrap_wrap_params);
    	float_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

    }
    
    /**
     * Picks the widgets by the type code: "N" gives a plain checkbox, "YN" a toggle, "S" a
     * spinner, "Age" a number field followed by a spinner, "F" a text field and "M" a multi-select
     * button. A type matching none of these adds no widget and skips startQuestion.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) 
    {
    	Log.d("FlowchartAdapter", "bindView Entering");
    	Log.d("FlowchartAdapter", "cursor is at " + cursor.getPosition());
    	String type = cursor.getString(cursor.getColumnIndex("type"));
    	Log.d("FlowchartAdapter", "Building question of type " + type);
    	// A recycled row still holds the answer widgets of its last question, so they go first.
    	((LinearLayout) view.findViewById(R.id.flowchart_item_answer_layout)).removeAllViews();
    	
    	// Build out the layout
    	if(type.equals("N"))
    	{
    		// Runs before startQuestion, so the new checkbox with the R.id.flowchart_checkbox id
    		// is already in the answer layout when startQuestion looks that id up and sets the
    		// question text.
    		noResponse(view, context, cursor);
    		startQuestion(view, context, cursor);
    	}
    	else if(type.equals("YN"))
    	{
			startQuestion(view, context, cursor);
			yesNo(view, context, cursor);
    	}
    	else if(type.equals("S"))
    	{
			startQuestion(view, context, cursor);
			spinner(view, context, cursor);
    	}
    	else if(type.equals("Age"))
    	{
			startQuestion(view, context, cursor);
			number(view, context, cursor);
			spinner(view, context, cursor);
    	}
    	else if(type.equals("F"))
    	{
    		startQuestion(view, context, cursor);
    		freeText(view, context, cursor);
    	}
    	else if(type.equals("M"))
    	{
    		startQuestion(view, context, cursor);
    		multiSelect(view, context, cursor);
    	}
    	
    	// doneButton is only called for the final cursor row.
    	if(cursor.isLast())
    	{
    		doneButton(view, context, cursor);
    	}
    	Log.d("FlowchartAdapter", "bindView Leaving");
    }
    
    /**
     * Maps the default_visible column to a visibility: 1 gives VISIBLE, and any other value, such
     * as 0 or 2, gives GONE.
     */
    private int getQuestionDefaultVisibility(Cursor cursor)
    {
    	Integer default_visible = cursor.getInt(cursor.getColumnIndex("default_visible"));
    	if(default_visible.equals(Integer.valueOf(1)))
    		return View.VISIBLE;
    	
    	return View.GONE;
    }
    
    private void doneButton(View view, Context context, Cursor cursor)
    {
    	
    }
    
    /**
     * The question text, help button and all three layouts take the row's default visibility. The
     * three layouts are tagged with the question _id, which ties the widgets to their question.
     */
    private void startQuestion(View view, Context context, Cursor cursor)
    {
        String question = cursor.getString(cursor.getColumnIndex("question"));
        String speakable = cursor.getString(cursor.getColumnIndex("speakable"));
        String video = cursor.getString(cursor.getColumnIndex("video"));
        String questionid = cursor.getString(cursor.getColumnIndex("_id"));
        int default_visible = getQuestionDefaultVisibility(cursor);
        Log.d("FlowchartAdapter", "startQuestion Entering, question is " + question);
        TextView flowchart_checkbox = (TextView) view.findViewById(R.id.flowchart_checkbox);
        flowchart_checkbox.setText(question);
        flowchart_checkbox.setTextAppearance(context, R.style.QuestionStyle);
        flowchart_checkbox.setVisibility(default_visible);
        flowchart_checkbox.setSingleLine(false);
        RelativeLayout flowchart_item_question_layout = (RelativeLayout) view.findViewById(R.id.flowchart_item_question_layout);
        // A video link wins over speakable text; with neither, the help button is hidden.
        if((video != null) && (!video.equals("")))
        {
        	ImageView flowchart_speakable_button = (ImageView) view.findViewById(R.id.flowchart_speakable_button);
        	flowchart_speakable_button.setImageResource(R.drawable.mediafilm);
        	flowchart_speakable_button.setVisibility(default_visible);
        	// The video button is handed the question id, while the speakable button below is
        	// handed the text itself.
        	flowchart_speakable_button.setOnClickListener(new LinkToVideo(questionid));
        }
        else if((speakable != null) && (!speakable.equals("")))
        {
        	ImageView flowchart_speakable_button = (ImageView) view.findViewById(R.id.flowchart_speakable_button);
        	flowchart_speakable_button.setImageResource(R.drawable.systemhelp);
        	flowchart_speakable_button.setVisibility(default_visible);
        	flowchart_speakable_button.setOnClickListener(new LinkToSpeakable(speakable));
        }
        else
        {
        	view.findViewById(R.id.flowchart_speakable_button).setVisibility(View.GONE);
        }
        flowchart_item_question_layout.setVisibility(default_visible);
        flowchart_item_question_layout.setTag(questionid); // Tag with the question id

        LinearLayout flowchart_item_answer_layout = (LinearLayout) view.findViewById(R.id.flowchart_item_answer_layout);
        flowchart_item_answer_layout.setVisibility(default_visible);
        flowchart_item_answer_layout.setTag(questionid); // Tag with the question id
        
        LinearLayout flowchart_item_layout = (LinearLayout) view.findViewById(R.id.flowchart_item_layout);
        flowchart_item_layout.setVisibility(default_visible);
        flowchart_item_layout.setTag(questionid); // Tag with the question id
        Log.d("FlowchartAdapter", "Setting layout to tag questionid " + questionid);
        Log.d("FlowchartAdapter", "startQuestion Leaving");
    }
	
	/**
	 * The answer of a type "N" question is fixed, so binding the row writes "Non-answer" for this
	 * patient and question. The checkbox starts unchecked and has no listener.
	 */
	private void noResponse(View view, Context context, Cursor cursor)
	{
		Log.d("FlowchartAdapter", "noResponse Entering");
        String questionid = cursor.getString(cursor.getColumnIndex("_id"));
        int default_visible = getQuestionDefaultVisibility(cursor);
        
        // Add a checkbox, right-aligned in the answer layout
        CheckBox flowchart_checkbox = new CheckBox(context);
        flowchart_checkbox.setChecked(false);
        flowchart_checkbox.setId(R.id.flowchart_checkbox);
        flowchart_checkbox.setVisibility(default_visible);
        flowchart_checkbox.setLayoutParams(wrap_wrap_params);

        LinearLayout flowchart_item_answer_layout = (LinearLayout) view.findViewById(R.id.flowchart_item_answer_layout);
        // RIGHT gravity pushes the checkbox to the end of the answer row.
        flowchart_item_answer_layout.setGravity(Gravity.RIGHT);
        flowchart_item_answer_layout.addView(flowchart_checkbox);
        flowchart_item_answer_layout.setVisibility(default_visible);
        
        // Since this is a non-answer, just set the datahelper response to "Non-answer"
        datahelper.setPatientResponse(patientid, questionid, "Non-answer");
        
        Log.d("FlowchartAdapter", "Adding NoResponse");
	}
	
	/**
	 * Restores a yes/no answer: the toggle is on only when the stored response is exactly "1", so
	 * a null or any other stored value shows "No".
	 */
	private void yesNo(View view, Context context, Cursor cursor)
	{
        int default_visible = getQuestionDefaultVisibility(cursor);
        String questionid = cursor.getString(cursor.getColumnIndex("_id"));
        String text_content = datahelper.getPatientResponse(patientid, questionid);
        
        ToggleButton yesNoButton = new ToggleButton(context);
        yesNoButton.setId(R.id.flowchart_yesno);
        yesNoButton.setLayoutParams(fill_fill_params);
        yesNoButton.setVisibility(default_visible);
        // The listener is attached before setChecked. Restoring a stored "1" therefore changes the
        // state and triggers LinkToQuestions' onCheckedChanged.
        yesNoButton.setOnCheckedChangeListener(new LinkToQuestions(patientid));
        yesNoButton.setTextOff("No");
        yesNoButton.setTextOn("Yes");
        
        // setChecked also shows the Yes/No text set above, even when the state stays unchecked.
        yesNoButton.setChecked("1".equals(text_content));
        
        LinearLayout flowchart_item_answer_layout = (LinearLayout) view.findViewById(R.id.flowchart_item_answer_layout);
        flowchart_item_answer_layout.addView(yesNoButton);
	}
	
	/**
	 * Restores the stored text, and hands the field to LinkToQuestions whenever it gains or loses
	 * focus.
	 */
	private void freeText(View view, Context context, Cursor cursor)
	{
        int default_visible = getQuestionDefaultVisibility(cursor);
        String questionid = cursor.getString(cursor.getColumnIndex("_id"));
        String text_content = datahelper.getPatientResponse(patientid, questionid);
        
        EditText freeEdit = new EditText(context);
        freeEdit.setId(R.id.flowchart_freetext);
        freeEdit.setVisibility(default_visible);
        freeEdit.setLayoutParams(fill_fill_params);
        freeEdit.setOnFocusChangeListener(new LinkToQuestions(patientid));
        freeEdit.setText(text_content);
        
        LinearLayout flowchart_item_answer_layout = (LinearLayout) view.findViewById(R.id.flowchart_item_answer_layout);
        flowchart_item_answer_layout.addView(freeEdit);
	}
	
	/**
	 * Builds a spinner of the question's possible responses, preselecting the patient's earlier
	 * choice. Only the first stored response row counts. The context must be a FlowchartActivity,
	 * because its mUIhandler is read through a cast at the end.
	 */
	private void _spinner(View view, Context context, Cursor cursor, int spinner_id)
	{
        int default_visible = getQuestionDefaultVisibility(cursor);
        String questionid = cursor.getString(cursor.getColumnIndex("_id"));
        String responseid = null;
        // A null cursor or an empty one leaves responseid null, and no item is preselected.
        Cursor spinner_responses = datahelper.getPatientMultiResponse(patientid, questionid);
        if(spinner_responses != null)
        {
        	if(spinner_responses.moveToFirst())
        	{
        		responseid = spinner_responses.getString(spinner_responses.getColumnIndex("responseid"));
        	}
            spinner_responses.close();
        }
        Log.d("FlowchartAdapter", "_spinner text_content is " + responseid);
        
        Cursor spinnerCursor = datahelper.getAllResponsesForQuestion(questionid);
        Log.d("FlowchartAdapter", "spinner has " + spinnerCursor.getCount() + " entries coming. qid is " + questionid);
        // FlowchartSpinnerAdapter copies every row into arrays in its constructor, so the cursor
        // can be closed on the next line.
        SpinnerAdapter spinner_adapter = new FlowchartSpinnerAdapter(context, android.R.layout.simple_spinner_item, spinnerCursor);
        spinnerCursor.close();
        Spinner spinner = new Spinner(context);
        spinner.setId(spinner_id);
        spinner.setLayoutParams(fill_fill_params);
        spinner.setAdapter(spinner_adapter);
        spinner.setVisibility(default_visible);
        
        // If this got successfully pulled from the database, use it to auto-select
        if(responseid != null)
        {
            // Turns the stored response id into the item's position, which is unboxed into the int
            // that setSelection takes.
            Integer selected_location = datahelper.getPositionForResponse(responseid);
            spinner.setSelection(selected_location);
    	}
        	
        // Watch for changes and re-save as they happen
        spinner.setOnItemSelectedListener(new LinkToQuestions(patientid));
        
        LinearLayout flowchart_item_answer_layout = (LinearLayout) view.findViewById(R.id.flowchart_item_answer_layout);
        flowchart_item_answer_layout.addView(spinner);
        
        // Tell the activity's UI handler that a spinner was added
        Handler this_handler = ((FlowchartActivity) context).mUIhandler;
        if(this_handler != null)
        	this_handler.sendEmptyMessage(R.id.MSG_SPINNERADDED);
	}
    
	/**
	 * Type "S" and "Age" questions both use the flowchart_spinner id for their spinner.
	 */
	private void spinner(View view, Context context, Cursor cursor)
	{
		Log.d("FlowchartAdapter", "spinner Entering");
		_spinner(view, context, cursor, R.id.flowchart_spinner);
		Log.d("FlowchartAdapter", "spinner Leaving");
	}
	
	/**
	 * Builds a button that opens a multi-select for the question. The possible responses and their
	 * checked states go to LinkToQuestions as two parallel arrays indexed by cursor row. With
	 * three responses, for example, responses[0..2] hold the texts and checked[i] is true when
	 * response i is active for this patient.
	 */
	private void multiSelect(View view, Context context, Cursor cursor)
	{
		Log.d("FlowchartAdapter", "multiselect Entering");
		int default_visible = getQuestionDefaultVisibility(cursor);
        String questionid = cursor.getString(cursor.getColumnIndex("_id"));
        String question = cursor.getString(cursor.getColumnIndex("question"));
        Cursor multiselectCursor = datahelper.getAllResponsesForQuestion(questionid);
        Log.d("FlowchartAdapter", "multiselect has " + multiselectCursor.getCount() + " entries coming. qid is " + questionid);
        String[] responses = new String[multiselectCursor.getCount()];
        boolean[] checked = new boolean[multiselectCursor.getCount()];
		if(multiselectCursor != null)
		{
			if(multiselectCursor.moveToFirst())
			{
				int i = 0;
				do
				{
		        	String responseid = multiselectCursor.getString(multiselectCursor.getColumnIndex("responseid"));
		        	responses[i] = multiselectCursor.getString(multiselectCursor.getColumnIndex("response"));
		        	checked[i] = datahelper.isPatientMultiResponseActive(patientid, questionid, responseid);
		        	Log.d("FlowchartAdapter", "multiselect reponseid is " + responseid + " checked is " + checked[i]);
		        	i++;
		        	
			         // Move to next item in the cursor (if there is one)
		        } while(multiselectCursor.moveToNext());
			}
			multiselectCursor.close();
		}
		Button multiselect_button = new Button(context);
		// The button shows the patient's current choices joined by DataHelper, or "Select..." when
		// that gives null or an empty string.
		String possible_title = datahelper.getConcatPatientMultiResponse(patientid, questionid);
		if((possible_title == null) || (possible_title.equals("")))
			possible_title = "Select...";
		multiselect_button.setText(possible_title);
		multiselect_button.setLayoutParams(fill_wrap_params);
		multiselect_button.setVisibility(default_visible);
		multiselect_button.setOnClickListener(new LinkToQuestions(patientid, questionid, responses, checked, question));
		multiselect_button.setId(R.id.flowchart_multiselect);
		
		LinearLayout flowchart_item_answer_layout = (LinearLayout) view.findViewById(R.id.flowchart_item_answer_layout);
        flowchart_item_answer_layout.addView(multiselect_button);
	}
	
	/**
	 * Same flow as freeText, but the field keeps its default layout params instead of filling the
	 * row.
	 */
	private void number(View view, Context context, Cursor cursor)
	{
        int default_visible = getQuestionDefaultVisibility(cursor);
        String questionid = cursor.getString(cursor.getColumnIndex("_id"));
        String text_content = datahelper.getPatientResponse(patientid, questionid);
		
        EditText numberField = new EditText(context);
        numberField.setId(R.id.flowchart_number);
        numberField.setVisibility(default_visible);
        numberField.setOnFocusChangeListener(new LinkToQuestions(patientid));
        numberField.setText(text_content);
        
        LinearLayout flowchart_item_answer_layout = (LinearLayout) view.findViewById(R.id.flowchart_item_answer_layout);
        flowchart_item_answer_layout.addView(numberField);
	}
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) 
    {
    	// Inflated without attaching to parent, because the list view adds the row itself.
    	// CursorAdapter then fills it through bindView.
    	LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(mLayout, parent, false);
		return view;
    }
}

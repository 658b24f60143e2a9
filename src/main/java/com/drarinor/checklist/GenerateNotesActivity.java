/*
 * Builds a patient's progress note on a background thread and shows it on screen. onCreate reads
 * the patient id, shows a spinner dialog and starts one NotesLoadThread. That thread reads each
 * question's responses and templates through DataHelper, fills in $ variables and @ template
 * references, tidies the punctuation and stores the text in generated_notes_builder. Along the way
 * it posts percentage messages to the handler, and at the end it posts message 0, which makes the
 * handler show the note (or a No Notes dialog) and close the spinner. The share menu item sends
 * the text view's current contents as plain text.
 */
package com.drarinor.checklist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenerateNotesActivity extends MPC_0Activity
{
	/**
	 * Patient whose note is built. It is 1 when the launching intent has no extras or no patient
	 * id key.
	 */
	Integer 		patientid;
	DataHelper      datahelper;
	
	/**
	 * The running worker, or null. startThread creates one only while this is null, and stopThread
	 * clears it.
	 */
	NotesLoadThread notesLoadThread;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_layout);
        patientid = 1;

        Intent calling_intent = getIntent();
        Bundle intent_extras = calling_intent.getExtras();
        if (intent_extras != null) {
        	patientid = intent_extras.getInt("com.drarinor.checklist.patientid", 1);
        }
        datahelper = new DataHelper(this);

        // The dialog is created before the worker starts, so progressDialog is already set when
        // progress messages arrive.
        showProgress();
        startThread();
        AdManager.buildAd(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_item_settings:
                showSettings();
                break;
            case R.id.menu_item_about:
                showAbout();
                break;
            case R.id.menu_item_share:
                showShare();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public void showShare()
    {
        TextView notes_textview = (TextView) findViewById(R.id.notes_textview);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Shares whatever the text view holds at that moment; after generation this is the note
        // with its disclaimer.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, notes_textview.getText());
        startActivity(Intent.createChooser(intent, "Share with..."));
    }

    protected void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Generating Notes...0%");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                // Cancelling interrupts the thread and finishes the activity. Nothing in
                // generateNotes checks the interrupt flag, so the thread may still run to the end
                // and post message 0, which the handler then ignores.
                progressDialog.setMessage("Stopping...");
                stopThread();
                finish();
            }
        });
        progressDialog.show();
    }
    /**
     * Any exception from dismiss is swallowed, so closing the spinner never throws into the
     * handler.
     */
    protected void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {}
    }

    /**
     * Built while the activity is constructed, so messages sent from the worker are handled on the
     * thread that created the activity. Messages with what == MSG_VIEWLAIDOUT carry a percentage
     * in arg1.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what == 0 signals that the notes thread has finished; a screen already closing, as
            // after the progress dialog was cancelled, shows nothing more.
            if (msg.what == 0 && !GenerateNotesActivity.this.isFinishing()) {
            	TextView notes_textview = (TextView) GenerateNotesActivity.this.findViewById(R.id.notes_textview);
            	
            	// The builder is empty when the question cursor is null or no answered question
            	// had a template with top > 0. In that case the dialog's OK closes the screen.
            	if (generated_notes_builder.length() == 0) {
            		new AlertDialog.Builder(GenerateNotesActivity.this)
            		.setIcon(android.R.drawable.ic_dialog_alert)
            		.setTitle("No Notes")
            		.setMessage("None of the responses for this patient created progress notes.  Check the responses and try again.")
            		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface arg0, int arg1) {
            				GenerateNotesActivity.this.finish();
            			}})
            			.show();
            	} else {
            		// The disclaimer is added only when there is note text, so an empty result
            		// still reaches the No Notes branch above.
            		generated_notes_builder.insert(0, "All material provided in this progress note is for educational purposes only.\n\n");
            		notes_textview.setText(generated_notes_builder.toString());
            		CopyText this_listener = new CopyText();
            		this_listener.setContext(GenerateNotesActivity.this);
            		this_listener.setCopyable(notes_textview);
            		// registerForContextMenu installs the activity as the view's menu listener, so
            		// setting the CopyText listener afterwards is what makes it take effect.
            		registerForContextMenu(notes_textview);
            		notes_textview.setOnCreateContextMenuListener(this_listener);
            	}
            	GenerateNotesActivity.this.dismissProgress();
            } else if (msg.what == R.id.MSG_VIEWLAIDOUT && msg.arg1 != 0) {
            	// arg1 of 0, sent for the first question, is skipped. The try covers a dialog that
            	// is already gone.
            	try { GenerateNotesActivity.this.progressDialog.setMessage("Generating Notes..." + msg.arg1 + "%"); } catch (Exception e) {}
            }
        }
    };

    /**
     * Written by the worker in run() before it sends message 0, and read only by the handler when
     * that message arrives.
     */
    StringBuilder generated_notes_builder;
	public synchronized void startThread() {
		if (notesLoadThread == null) {
			notesLoadThread = new NotesLoadThread(this);
			notesLoadThread.setDaemon(true);
			notesLoadThread.start();
		}
	}
	
	public synchronized void stopThread() {
		if(notesLoadThread != null) {
			NotesLoadThread moribund = notesLoadThread;
			notesLoadThread = null;
			// The field is cleared before interrupting, so a later startThread would build a fresh
			// worker; the old one is not joined.
			moribund.interrupt();
		}
	}
	
	private class NotesLoadThread extends Thread
    {
    	public NotesLoadThread(Context c) {
    		super();
    	}

    	
        /**
         * Collects every answered question's responses and templates, substitutes $ variables in
         * all templates, then resolves @ references and tidies each one. Finally it appends the
         * top-level templates in the order they were first seen. It returns an empty builder when
         * the question cursor is null.
         */
        protected StringBuilder generateNotes(Integer patientid) {

        	Message progressMessage;
			
        	Log.d("GenerateNotesActivity", "About to pull questions");
    		Cursor questions_cursor = datahelper.getAllQuestionsForPatient(patientid.toString());
        	
    		StringBuilder note_builder;
    		if (questions_cursor == null)
    		{
    			Log.d("NotesActivity", "questions_cursor is null.  Bailing");
    			note_builder = new StringBuilder(0);
    		}
    		else
    		{
    			int questions_count = questions_cursor.getCount();
        		// The floor of 1 keeps the divisor in the progress calculation from ever being
        		// zero.
        		if (questions_count == 0) questions_count = 1;

    			note_builder = new StringBuilder(questions_count);

    			// Maps question id to {single answer, joined multi answers, catenated multi
    			// answers}. The next maps hold template id to {top, text} and response id to
    			// response text; the response map is filled from every question. responses_order
    			// keeps template ids in first-seen order, each only once.
    			HashMap<Integer, String[]> question_to_responses_hash = new HashMap<Integer, String[]>();
    			HashMap<String, Object[]> templates_hash = new HashMap<String, Object[]>();
    			HashMap<Integer, String> responseid_to_notevalue_hash = new HashMap<Integer, String>();
    			Queue<String> responses_order = new LinkedList<String>();

        		int questions_complete = 0;
				if (questions_cursor.moveToFirst())
				{
					do {
						Log.d("GenerateNotesActivity", "pulling templates");
						Integer this_questionid = questions_cursor.getInt(questions_cursor.getColumnIndex("question_id"));
						// this isn't particularly efficient - would be better to pull the whole response set in at once.
						Log.d("GenerateNotesActivity", "About to get single patient response");
						String this_note_value = datahelper.getPatientResponse(patientid.toString(), this_questionid.toString());
						Log.d("GenerateNotesActivity", "      single patient response = " + this_note_value);
						String this_note_multi_cat = "";
						String this_note_multi_value = "";
						
						Log.d("GenerateNotesActivity", "About to get multi patient response");
						Cursor multi_responses = datahelper.getPatientMultiResponse(patientid.toString(), this_questionid.toString());
						if (multi_responses != null) {
							int multi_count = multi_responses.getCount();
							Log.d("GenerateNotesActivity", "Got " + multi_count + " answers to question " + this_questionid );
							if (multi_responses.moveToFirst()) {
								StringBuilder multi_builder = new StringBuilder(multi_responses.getCount());
								String appendable;
								boolean started = false;
								do {
									// Joining works like this: one answer "A" stays "A", two give
									// "A and B", and three give "A, B, and C". With three, the
									// last item gets ", " and then "and ".
									if (started && multi_count > 2) multi_builder.append(", ");
									if (started && multi_count == 2 && multi_responses.isLast()) {
										multi_builder.append(" and ");
									} else if (started && multi_responses.isLast()) {
										multi_builder.append("and ");
									}
									appendable = multi_responses.getString(multi_responses.getColumnIndex("response"));
									Log.d("GenerateNotesActivity", "Adding the result '" + appendable + "'");
									multi_builder.append(appendable);
									// Catenated with no separator, so answers A and B give "AB".
									this_note_multi_cat += appendable;
                                    // also store into the hash according to the response id (used for $x.4).
                                    responseid_to_notevalue_hash.put(multi_responses.getInt(multi_responses.getColumnIndex("responseid")),multi_responses.getString(multi_responses.getColumnIndex("response")));

									started = true;
								} while (multi_responses.moveToNext());
								this_note_multi_value = multi_builder.toString();
							}
							multi_responses.close();
						}
						
						Log.d("GenerateNotesActivity", "Adding responses to q_t_r_h hash key '" + this_questionid + "'");
						// A missing single answer becomes "", so the equals test below is safe and
						// $x.1 substitutes an empty string.
						if (this_note_value == null) this_note_value = "";
						if (this_note_multi_value == null) this_note_multi_value = "";
						String[] response_values = {
							this_note_value,
							this_note_multi_value,
							this_note_multi_cat
						};
						Log.d("GenerateNotesActivity", "     q_t_r_h '" + this_questionid + "' [0] = " + this_note_value );
						Log.d("GenerateNotesActivity", "     q_t_r_h '" + this_questionid + "' [1] = " + this_note_multi_value );
						Log.d("GenerateNotesActivity", "     q_t_r_h '" + this_questionid + "' [2] = " + this_note_multi_cat );
						question_to_responses_hash.put(this_questionid, response_values);
					
						// Templates are loaded only for questions with a single or a multi answer,
						// so unanswered questions add nothing to the note.
						if (!this_note_value.equals("") || !this_note_multi_value.equals("")) {
							Cursor templates_cursor = datahelper.getAllTemplatesForQuestion(this_questionid.toString());
							if (templates_cursor == null) {
								Log.d("NotesActivity", "templates_cursor is null.  Bailing");
							} else {
								if (templates_cursor.moveToFirst()) {
									do {
										Integer this_top = templates_cursor.getInt(templates_cursor.getColumnIndex("top"));
										String this_templateid = templates_cursor.getString(templates_cursor.getColumnIndex("_id"));
										String this_template = templates_cursor.getString(templates_cursor.getColumnIndex("template"));
										Log.d("GenerateNotesActivity", "inserting templates_hash " + this_templateid);



										Object[] insertable = {
												this_top,
												this_template
										};
										Log.d("GenerateNotesActivity", "     t_h '" + this_templateid + "' [0] = " + this_top );
										Log.d("GenerateNotesActivity", "     t_h '" + this_templateid + "' [1] = " + this_template );
										// A template shared by several questions is stored once
										// under its _id and keeps the position where it was first
										// seen.
										templates_hash.put(this_templateid, insertable);
										if (!responses_order.contains(this_templateid)) { responses_order.add(this_templateid); }
									} while (templates_cursor.moveToNext());
								}
								templates_cursor.close();
							}
						}
        			progressMessage = new Message();
        			progressMessage.what = R.id.MSG_VIEWLAIDOUT;
        			// Spreads 0–80% over the question loop, multiplying before dividing. With 5
        			// questions arg1 goes 0, 16, 32, 48, 64, because it is computed before the
        			// counter rises.
        			progressMessage.arg1 = questions_complete * 80 / questions_count;
        			handler.sendMessage(progressMessage);
        			questions_complete += 1;
					} while (questions_cursor.moveToNext());
				}
				questions_cursor.close();
				Log.d("GenerateNotesActivity", "Done inserting templates");
					
// Templates are stored.  Now substitute the $ variables, where x is a questionid:
// $x.1                  the single response
// $x.2                  the multi responses joined with commas and "and"
// $x.3                  the multi responses catenated without checking dupes
// $x.4.a.b...           the multi responses with responseids a, b, ... joined like $x.2
// Then @n is replaced by the text of template n.

        				Pattern find_template = Pattern.compile("@(\\d+)");
        				Pattern find_variable = Pattern.compile("\\$((?:\\.?\\d+)+)");
        				Matcher m;
        				StringBuffer sb;
        				Log.d("GenerateNotesActivity", "spinning templates for $\\d");
        				Iterator<String> template_iterator = templates_hash.keySet().iterator();
        				// Every template gets its $ substitution before any @ is resolved, so
        				// subtemplates inserted later already carry their values.
        				while (template_iterator.hasNext()) {
        					String this_key = template_iterator.next();
        					Log.d("GenerateNotesActivity", "Processing " + this_key);
        					Object[] this_template_arr = templates_hash.get(this_key);
        					String this_template = (String) this_template_arr[1];
        					m = find_variable.matcher(this_template);
        					Log.d("GenerateNotesActivity", "Template is " + this_template);
        					while(m.find()) {
        						Log.d("GenerateNotesActivity", "Found " + m.groupCount() + " groups");
        						String args_string = m.group(1);
        						String[] args = args_string.split("\\.");
        						Integer this_questionid;
            					try {
            						this_questionid = Integer.parseInt(args[0]);
           					} catch(NumberFormatException nfe) {
            					this_questionid = 0;
            					}
        						// A token with no dot, such as "$12", has no sub and is replaced by "".
        						String this_multi = args.length > 1 ? args[1] : "";
        						String replacement = "";
        						Log.d("GenerateNotesActivity", "Seeking questionid '" + this_questionid + "' sub '" + this_multi + "'");
        						// If the question id is absent from the map, replacement stays ""
        						// and the token is erased.
        						if (question_to_responses_hash.containsKey(this_questionid)) {
        							Log.d("GenerateNotesActivity", "q_t_r_h has the questionid");
        							String[] responses = question_to_responses_hash.get(this_questionid);
        							if (this_multi.equals("1")) {
        								replacement = responses[0];
        								Log.d("GenerateNotesActivity", "Dropping in non-multi " + replacement);
        							} else if (this_multi.equals("2")) {
        								replacement = responses[1];
        								Log.d("GenerateNotesActivity", "Dropping in multi " + replacement);
        							} else if (this_multi.equals("3")) {
        								replacement = responses[2];
        								Log.d("GenerateNotesActivity", "Dropping in multi-cat " + replacement);
        							} else if (this_multi.equals("4")) {
        								Queue<String> pivot_responses = new LinkedList<String>();
	        							String this_pivot_response;
        								for (int i=2; i < args.length; i++) {
        									Integer responseid = Integer.parseInt(args[i]);
        									if (responseid_to_notevalue_hash.containsKey(responseid)) {
        										this_pivot_response = responseid_to_notevalue_hash.get(responseid);
        										pivot_responses.add(this_pivot_response);
        									}
        								}
        								int multi_count = pivot_responses.size();
        								StringBuilder multi_builder = new StringBuilder(multi_count);
        								boolean started = false;
        								while(!pivot_responses.isEmpty()) {
        									this_pivot_response = pivot_responses.poll();
        									if (started && multi_count > 2) multi_builder.append(", ");
        									if (started && multi_count == 2 && pivot_responses.isEmpty()) {
        										multi_builder.append(" and ");
        									} else if (started && pivot_responses.isEmpty()) {
        										multi_builder.append("and ");
        									}
        									Log.d("GenerateNotesActivity", "In $x.4 Adding the result '" + this_pivot_response + "'");
        									multi_builder.append(this_pivot_response);
        									started = true;
        								}
        								replacement = multi_builder.toString();
        								Log.d("GenerateNotesActivity", "Dropping in per-response " + replacement);
        								// When none of the listed ids was answered, the whole
        								// template is emptied, so it contributes nothing, either
        								// directly or through an @ reference to it.
        								if (replacement.equals("")) {
       										this_template = "";
       										Log.d("GenerateNotesActivity", "Replacement was blank, ignoring template " + replacement);
        								}
        							}
        						}
        						Log.d("GenerateNotesActivity", "Final $ replacement is " + replacement);
        						// This swaps every copy of this token in the string, but not a longer
        						// token that starts with it ("$5.1" leaves "$5.12" alone). The matcher
        						// keeps scanning the original text, so later copies become no-op
        						// matches.
        						this_template = this_template.replaceAll(Pattern.quote(m.group(0)) + "(?!\\.?\\d)", Matcher.quoteReplacement(replacement));
        						
        						Log.d("GenerateNotesActivity", "new template is " + this_template);
        					}
        			// The array is updated in place, so the @ pass below reads the substituted
        			// text.
        			this_template_arr[1] = this_template;
        			templates_hash.put(this_key, this_template_arr);
        				}
        				progressMessage = new Message();
            			progressMessage.what = R.id.MSG_VIEWLAIDOUT;
            			// 90% marks the end of $ substitution.
            			progressMessage.arg1 = 90;
            			handler.sendMessage(progressMessage);
        				Log.d("GenerateNotesActivity", "spinning templates for @\\d");
        				template_iterator = templates_hash.keySet().iterator();
        				while (template_iterator.hasNext()) {
        					String this_key = template_iterator.next();
        					Log.d("GenerateNotesActivity", "Processing " + this_key);
        					Object[] this_template_arr = templates_hash.get(this_key);
        					Integer this_top = (Integer) this_template_arr[0];
        					String this_template = (String) this_template_arr[1];
        					Log.d("GenerateNotesActivity", "Template is " + this_template);
        					boolean needs_to_loop = true;
	
      					// Whole scans repeat until one finds no @n, so references that arrive
      					// inside inserted text are resolved too.
      					while (needs_to_loop == true) {
        					 needs_to_loop = false;
        					m = find_template.matcher(this_template);
        					while(m.find()) {
        						Log.d("GenerateNotesActivity", "Found " + m.groupCount() + " groups");
        						String this_templateid = m.group(1);
        						String replacement = "";
        						Log.d("GenerateNotesActivity", "Seeking templateid " + this_templateid);
        						if (templates_hash.containsKey(this_templateid)) {
        							// HashMap order is unspecified, so the inserted text may
        							// already be fully processed, or may still be in its
        							// $-substituted form. Any @ it still holds is caught by the
        							// next scan.
        							replacement = (String) templates_hash.get(this_templateid)[1];
        							Log.d("GenerateNotesActivity", "Dropping in subtemplate " + replacement);
        						}
								Log.d("GenerateNotesActivity", "Final @ replacement is " + replacement);
        						// An unknown id is replaced by "", which removes the reference and
        						// lets the loop end. A longer id that starts with this one ("@12"
        						// after "@1") is left for its own match.
        						this_template = this_template.replaceAll("@" + this_templateid + "(?!\\d)", Matcher.quoteReplacement(replacement));
								needs_to_loop = true;
        						Log.d("GenerateNotesActivity", "new template is " + this_template);
        					}
        					}
        					
                            // Examples of the clean-up: "fever ." becomes "fever.", "a|an ear"
                            // becomes "an ear", "a|an cough" becomes "a cough", runs of whitespace
                            // become one space, "..." becomes ".", and "x. , and y" becomes "x.y".
                            this_template = this_template.replaceAll("\\s+\\.", ".");
                            this_template = this_template.replaceAll("\\s+\\,", ",");
                            // Must run before the plain "a|an" rule, which would otherwise turn
                            // every case into "a". Only lowercase vowels count.
                            this_template = this_template.replaceAll("a\\|an ([aeiou])", "an $1");
                            this_template = this_template.replaceAll("a\\|an", "a");
                            this_template = this_template.replaceAll("\\s+", " ");
                            this_template = this_template.replaceAll("\\.+", ".");
                            
                            this_template = this_template.replaceAll("\\.\\s*\\, and ", ".");
                            this_template = this_template.replaceAll("\\.\\s*\\,", ".");
                            
                            // Capitalises the first lowercase letter after each full stop and
                            // leaves one space between them, so "x. then" becomes "x. Then".
                            Pattern patt = Pattern.compile("\\.\\s*([a-z])");
                            m = patt.matcher(this_template);
                            sb = new StringBuffer(this_template.length());
                            while (m.find()) {
                                m.appendReplacement(sb, Matcher.quoteReplacement(". " + m.group(1).toUpperCase()));
                            }
                            m.appendTail(sb);
                            this_template = sb.toString();

                            
                            // Only templates with top 1 get their first letter capitalised,
                            // ignoring leading whitespace; the full-stop rule above never reaches
                            // a template's first letter.
                            if (this_top.equals(1)) {
            					Pattern cappatt = Pattern.compile("^\\s*([a-z])");
            					m = cappatt.matcher(this_template);
            					sb = new StringBuffer(this_template.length());
            					while (m.find()) {
            						m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1).toUpperCase()));
            					}
            					m.appendTail(sb);
            					this_template = sb.toString();
                            }
                            
        					// Literal \n and \t escapes become real newlines and tabs only here,
        					// after whitespace was collapsed, so they survive that step.
        					this_template = this_template.replaceAll("\\\\n","\n");
        					this_template = this_template.replaceAll("\\\\t","\t");
        					this_template_arr[1] = this_template;
        					Log.d("GenerateNotesActivity", "Final template is " + this_template);
        					templates_hash.put(this_key, this_template_arr);
        				}
        				progressMessage = new Message();
            			progressMessage.what = R.id.MSG_VIEWLAIDOUT;
            			progressMessage.arg1 = 95;
            			handler.sendMessage(progressMessage);
    					Log.d("GenerateNotesActivity", "Ready to note_build");
        				
        				// Only templates with top > 0 are appended, in first-seen order and with
        				// nothing placed between them. Templates with top 0 reach the note only
        				// through @ references.
        				while (!responses_order.isEmpty()) {
        					String this_templateid = responses_order.remove();
        					Log.d("GenerateNotesActivity", "order gave templateid " + this_templateid);
        					Object[] this_template_arr = templates_hash.get(this_templateid);
    						Integer this_top = (Integer) this_template_arr[0];
    						String this_template = (String) this_template_arr[1];
    						Log.d("GenerateNotesActivity", "top is " + this_top);
        					if (this_top > 0) {
        						Log.d("GenerateNotesActivity", "Appending template " + this_template);
        						note_builder.append(this_template);
        					}
        				}
    		        	progressMessage = new Message();
    		        	progressMessage.what = R.id.MSG_VIEWLAIDOUT;
    		        	progressMessage.arg1 = 100;
    		        	handler.sendMessage(progressMessage);
			}
        	return note_builder;
        }
    	
    	

		@Override
		public void run() {
			// The thread prepares a Looper; it is quit once the work is done, so Looper.loop()
			// returns and the thread ends.
			Looper.prepare();
			// The result is stored before message 0 is sent, so the handler finds it complete.
			generated_notes_builder = generateNotes(patientid);
			handler.sendEmptyMessage(0);
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
    }
}

package com.drarinor.checklist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FlowchartActivity extends MPC_0Activity {
    
    protected volatile Integer num_spinners = 0;
    protected volatile Boolean done_laying_out = false;
    protected Integer num_spinners_tagged = 0;
    protected volatile Integer num_spinners_data = 0;
    private Integer consecutive_delays = 0;
    private int     patientid;
    private HashMap<Integer,Boolean> selected_checklists; 
	private DataHelper          datahelper;
    /*This thread will load the checklists for the patient based on the list of 
     * selected checklists, tell any listeners that it had loaded in, and then
     * start loading the actual pages
     */
    private class FlowchartLoadThread extends Thread {
        private Context context;

        public FlowchartLoadThread(Context c) {
            // keep reference to the context
            context = c;
        }

        public void run() {
            // The thread prepares a Looper for the views it builds. The inner Handler is created
            // with the thread object on the UI thread, so it runs there, and the looper is quit
            // before Looper.loop at the end, which then returns and lets the thread end.
            Looper.prepare();
            Intent calling_intent = getIntent();
            Bundle intent_extras = calling_intent.getExtras();
            
            if (intent_extras != null) {
            	patientid = intent_extras.getInt("com.drarinor.checklist.patientid",1);
            	selected_checklists = (HashMap<Integer,Boolean>)intent_extras.getSerializable("com.drarinor.checklist.selected_checklists");
            }
                
            // this returns the questions relevant to a certain patient/checklists list.  I should be able to maybe store this list in the application object instead of 
            // giving it to the flowchart adapter and regenerating it each time
            Cursor cursor = datahelper.getAllQuestionsForChecklists(selected_checklists);
            startManagingCursor(cursor);
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FlowchartAdapter adapter = new FlowchartAdapter(context, R.layout.flowchart_item_layout, cursor,Integer.toString(patientid));

            ScrollView example_layout_scrollview = new ScrollView(context);
            example_layout_scrollview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            
            //This is the actual container of the flowchart
            layout = mInflater.inflate(R.layout.flowchart_layout, example_layout_scrollview, false);
            
            //this is the thing that we are adding the currently loaded Views to.
            //it doesn't matter that we don't know if this is the same as what the layout ends up being
            //once it is completely inflated because we keep track of it in the layout.
            LinearLayout inner_layout = (LinearLayout)layout.findViewById(R.id.flowchart_list);           
            int total_questions = adapter.getCount();
            
            // getCount is called again each pass rather than using total_questions.
            for (int i = 0; i < adapter.getCount(); i++) {
                // Blocks while the activity is paused. After a wake-up, a finished flag drops the
                // partly built layout and ends the thread before any more views are made.
                synchronized (mPauseLock) {
                    while (mPaused) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                        if (mFinished) {
                            layout = null;
                            inner_layout.removeAllViews();
                            return;
                        }
                    }
                }
                
                //TODO: make sure that there are no questions whose parents are not in this list!
                try {
                    final View addable_view = adapter.getView(i, null, inner_layout);
                    //just add the damn view.
                    // Views are added straight into the still-detached inflated layout from this
                    // thread; the layout only reaches the window later through showFlowchart on
                    // the UI thread.
                    inner_layout.addView(addable_view);
                    Message progressmsg = new Message();
                    progressmsg.what = R.id.MSG_VIEWLAIDOUT;
                    // Sends the number of questions not yet added, counting this one, for the
                    // handler's percentage.
                    progressmsg.arg1 = total_questions - i;
                    handler.sendMessage(progressmsg);
                } catch (StaleDataException e) {
                    // A cursor invalidated under us skips only that question; the loop keeps
                    // going.
                    continue;
                }
                
            }
            // Rechecked after the loop, since finishing may have been requested while the last
            // views were being built.
            synchronized (mPauseLock) {
                if (mFinished) {
                    layout = null;
                    inner_layout.removeAllViews();
                    return;
                }

            }
            // Add the done button!
            View done_button_layout = mInflater.inflate(R.layout.done_button, inner_layout);
            Button done_button_proper = (Button) done_button_layout.findViewById(R.id.btnDone);
            done_button_proper.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // close this activity
                    finish();
                }
            });

            synchronized (mPauseLock) {
                if (mFinished) {
                	layout = null;
                    inner_layout.removeAllViews();
                    return;
                }
            }
            
            // Tells the UI thread to display the layout and begin polling once per second for
            // spinner completion.
            if (mUIhandler != null) {
            	Message msg = new Message();
                msg.what = R.id.MSG_ALLQUESTIONSLOADEDINITIAL;
            	mUIhandler.sendMessage(msg);
            }
            
            // Monitor whether we're done loading in all of the Views.  The
            // UIThread will send messages that will cause it to actually
            // stop executing and we'll Break the loop.
            while (!done_laying_out) {
                // Pauses polling while the activity is paused. An interrupt or the finished flag
                // leaves the monitoring loop.
                synchronized (mPauseLock) {
                    while (mPaused) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (mFinished) {
                        break;
                    }
                }

                try {
                    // Integer division on boxed counters: 3 of 8 spinners gives 300/8 = 37. With
                    // num_spinners still 0 this throws ArithmeticException, which the empty catch
                    // swallows, so no response progress is sent until the first spinner is
                    // counted.
                    final int this_last_p = (num_spinners_data*100)/num_spinners;
                    Message progressmsg = new Message();
                    progressmsg.what = R.id.MSG_RESPONSESLAIDOUT;
                    progressmsg.arg1 = this_last_p;
                    mUIhandler.sendMessage(progressmsg);
                } catch (Exception e) {       	
                }
                
                synchronized (mPauseLock) {
                    if (mFinished) {
                        break;
                    }
                }
                // Polls about ten times a second; an interrupt from stopThread breaks out at once.
                try {
                	sleep(100);
                } catch (InterruptedException e) {
                	break;
                }
                synchronized (mPauseLock) {
                    if (!mFinished) {
                        continue;
                    }
                }
                break;
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }

        // This Handler updates the progress dialog as Views are laid out.
        private Handler handler = new Handler() {
        	private Integer max_q = 0;
        	private Integer last_p = 0;
            @Override
            public void handleMessage(Message msg) {
            	// arg1 is never 0 from the loader (total minus an index below total), so this
            	// guard only skips foreign messages.
            	if (msg.what == R.id.MSG_VIEWLAIDOUT && msg.arg1 != 0) {
            		try {
            			// The first message carries the largest remaining count, so max_q ends up
            			// as the total question count.
            			if (msg.arg1 > max_q) {
            				max_q = msg.arg1;
            			}
            			if (max_q.equals(0)) {
            				last_p = 0;
            			} else {
            				// arg1 counts questions still to add, so progress is the fraction
            				// done. Example: max_q 40, arg1 10 gives 100 - 25 = 75%. The message
            				// is only updated when the percentage rises.
            				final int this_last_p = 100 - (msg.arg1*100)/max_q;
            				if (this_last_p > last_p) {
            					last_p = this_last_p;
            					progressDialog.setMessage("Loading Checklists..." + last_p + "%");
            				}
            			}
            		} catch (Exception e) {            		}
            	}
            }
        };
        
    }

    private LinearLayout inner_layout;
    
    
    private BlockingQueue<View> to_be_added;

    Handler mUIhandler = new Handler() {
    	protected void handle_addview() {
    		// Checking first avoids the NoSuchElementException that remove() throws on an empty
    		// queue.
    		if (!to_be_added.isEmpty()) {
    			inner_addview(to_be_added.remove());
    		} else {
    			Log.d("FlowchartActivity","Told to add a view, but none in the queue.  Ick.");
    		}
    	}

    	protected void inner_addview(View view) {
    		// inner_layout is only set to null in onCreate, so this path only logs.
    		if (inner_layout != null) {
    			inner_layout.addView(view);
    		} else {
    			Log.d("FlowchartActivity","Inner_layout is null!");
    		}
    	}
    	
        public void handleMessage(Message msg) {
        	// Once done, or after more than three delayed rechecks with no spinner, view or button
        	// message in between, every further message only dismisses the dialog and keeps
        	// done_laying_out true. The loader loop ends on that flag.
        	if (done_laying_out || consecutive_delays > 3) {
				dismissProgress();
				done_laying_out = true;
        	}
        	else if (msg.what == R.id.MSG_ADDVIEW) {
        		// Any sign of real progress resets the count of consecutive delayed rechecks, so
        		// the give-up rule above only fires when nothing arrives for several retries.
        		consecutive_delays = 0;
        		handle_addview();
        	}
        	//ALLQUESTIONSLOADEDINITIAL SHOULD ONLY HAPPEN ONCE!!!
        	else if (msg.what == R.id.MSG_ALLQUESTIONSLOADEDINITIAL) {
        		//this will happen just barely after the last view is added to the UI
        		try {
        			progressDialog.setMessage("Displaying Checklists...");
        		} catch (Exception e) {}
        		//this should always be the case in the calling thread, but just in case...
        		showFlowchart();
        		//I want to recheck in about one second if we are actually done
    	    	Log.d("FlowchartActivityUIHand","Not ready yet, retrying in 1 second...");
        		Message retrymessage = new Message();
        		retrymessage.what = R.id.MSG_ALLQUESTIONSLOADED;
        		//this will end up recheck to see if we are done
        		sendMessageDelayed(retrymessage,1000);
        		// Counts this delayed recheck toward the give-up limit checked at the top of
        		// handleMessage.
        		consecutive_delays += 1;
            } else if (msg.what == R.id.MSG_ALLQUESTIONSLOADED) {
            	/* this whole method is deceptively hairy.  The idea is that we keep arriving here every
            	 * second until the number of spinners (added, tagged or given initial data) is equal to the number of spinners on the page
            	 * and then we hit the line which actually sets done_laying_out - after that everything blocks.
            	 * Hopefully this does not take too long - if it does then it is easy to throw more things up without worrying about it
            	 * too much.
            	 */
            	if  (num_spinners > ((num_spinners_tagged)*2) || num_spinners > num_spinners_data ) {
            		final int this_last_p = (num_spinners_data*100)/num_spinners;
            		try {
            			progressDialog.setMessage("Loading Responses..."+this_last_p+"%");
            		} catch (Exception e) {}
            		Log.d("FlowchartActivityUIHand","Not ready yet, retrying in 1 second...");
            		Message retrymessage = new Message();
            		retrymessage.what = R.id.MSG_ALLQUESTIONSLOADED;
            		//throw a new one in about one second - we could go ahead
            		//and rely on the backend process killing us eventually, but I would rather not
            		sendMessageDelayed(retrymessage,1000);
            		// Each unfinished recheck adds one delay; combined with the limit of three,
            		// loading gives up a few seconds after the last spinner message.
            		consecutive_delays += 1;
            		return;
            	} else {
            		//we are 100% completed
            		Log.d("FlowchartActivityUIHand","Layout complete, dismissing progress");
            		dismissProgress();
            		done_laying_out = true;
            		return;
            	}
            	
            } else if (msg.what == R.id.MSG_SPINNERADDED) {
            	consecutive_delays = 0;
            	//one more spinner, thatta_boy
            	num_spinners += 1;
            	Log.d("FlowchartActivityUIHand","Added spinner: "+num_spinners+" "+num_spinners_tagged+" "+num_spinners_data);
            } else if (msg.what == R.id.MSG_SPINNERDATA) {
            	consecutive_delays = 0;
            	num_spinners_data += 1;
            	Log.d("FlowchartActivityUIHand","Data spinner: "+num_spinners+" "+num_spinners_tagged+" "+num_spinners_data);
            } else if (msg.what == R.id.MSG_SPINNERTAG) {
            	consecutive_delays = 0;
            	num_spinners_tagged += 1;
            	Log.d("FlowchartActivityUIHand","Tagged spinner: "+num_spinners+" "+num_spinners_tagged+" "+num_spinners_data);
            } else if (msg.what == R.id.MSG_DONEBUTTON) {
            	consecutive_delays = 0;
            	addDoneButton();
            	Log.d("FlowchartActivityUIHand","Added Done button. ");
            }
        }
    };

    private volatile FlowchartLoadThread  flowchartLoadThread;
    private ProgressDialog                progressDialog;
    private Object mPauseLock;
    private boolean mPaused;
    private boolean mFinished;
    protected LayoutInflater mInflater;
    public  View               layout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPauseLock = new Object();
        mPaused = false;
        mFinished = false;

        // Show a progress dialog that will be dismissed once the
        // flowchart has been laid out
        layout = null;
        inner_layout = null;
        showProgress();
        datahelper = new DataHelper(this);

        to_be_added = new LinkedBlockingQueue<View>();
        startThread();

    }

    /**
     * Synchronized together with stopThread so at most one loader thread exists. As a daemon it
     * will not keep the process alive.
     */
    public synchronized void startThread() {
        if (flowchartLoadThread == null) {
            flowchartLoadThread = new FlowchartLoadThread(this);
            flowchartLoadThread.setDaemon(true);
            flowchartLoadThread.start();
        }
    }

    /**
     * Sets mFinished before interrupting so the woken thread sees it and exits. Clearing the field
     * lets startThread create a fresh thread.
     */
    public synchronized void stopThread() {
        if (flowchartLoadThread != null) {
            mFinished = true;
            FlowchartLoadThread moribund = flowchartLoadThread;
            flowchartLoadThread = null;
            moribund.interrupt();
        }
    }

    protected void showFlowchart() {
        if (layout != null) {
            setContentView(layout);
        }
    }
    
    protected void addDoneButton(){
        View done_button_layout = mInflater.inflate(R.layout.done_button, inner_layout, true);
        Button done_button_proper = (Button) done_button_layout.findViewById(R.id.btnDone);
        done_button_proper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // close this activity
                finish();
            }
        });			
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing activity stops the loader; an ordinary pause just parks it on
        // mPauseLock until onResume.
        if (isFinishing()) {
        	// This is probably so that the current edittext has a chance to 
        	// get out any newly typed in data
        	// One of the few times I will ever go directly to a concrete
        	// instance of something.  Fuck it.
        	View focused = this.getCurrentFocus();
        	// Compares the exact class, so subclasses of EditText are not handled here. The
        	// listener is called directly with hasFocus false so its save logic runs before the
        	// activity closes.
        	if (focused != null && focused.getClass().equals(EditText.class)) {
        		((EditText)focused).getOnFocusChangeListener().onFocusChange(focused, false); 
        	}
            stopThread();
        } else {
            if (flowchartLoadThread != null) {
                synchronized (mPauseLock) {
                    mPaused = true;
                }
            }
        }
    }

    /**
     * A paused loader that was never resumed, as when the screen is rebuilt during loading, is
     * stopped here, and its progress dialog is closed with the window.
     */
    @Override
    protected void onDestroy() {
        stopThread();
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Always wakes any waiting loader, even if it was never paused.
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }
    
    protected void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Loading Checklists...0%");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                progressDialog.setMessage("Stopping...");
                stopThread();

                // There should be a separate method here that gets called
                // once the thread is completely
                // interrupted, one that clears this queue.
                to_be_added.clear();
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
        }
    }
}

/*
 * Screen for writing a reply to a post or a comment. It takes the target username, item id and
 * optional parent id from saved state or the launching intent, and on Post sends them with the
 * subject and body to a ThreadWaiter under REPLY_START. The DIALOG_REPLYING progress dialog stays
 * up until CommentReplyHandler gets REPLY_COMPLETE. On success the screen finishes with RESULT_OK;
 * otherwise it shows DIALOG_FAILED_REPLY. Cancelling the progress dialog sends REPLY_CANCEL
 * through the same messenger. The service binding is made in onStart with the handler built in
 * onCreate and released in onDestroy.
 */
package com.bravatra.eljay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.ExpandingDialogActivity;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.Messenger;
import com.bravatra.eljay.R;
import com.bravatra.eljay.thread.ThreadWaiter;

import java.lang.ref.WeakReference;

/*
 * Manages posting a reply.
 */
public class CommentReply extends ExpandingDialogActivity {

	private static final String LOG_LABEL = "ElJay-CommentReply";

	// Dialog ids.
	
	private static final int DIALOG_REPLYING = 1;
	private static final int DIALOG_FAILED_REPLY = 2;	 

	private Messenger messenger = null;
	
	private Thread replyThread = null;
	
	/**
	 * These three values are saved in onSaveInstanceState so that a recreated screen keeps its
	 * reply target.
	 */
	private String username = null;

	private long itemId = 0;

	/**
	 * Zero means the reply is to the post itself; the parent id is sent only when it is positive.
	 */
	private int parentItemId = 0;
	
	private Handler mHandler = null;
	
	@Override  
	public void onStart(){  
	    super.onStart();  
	    // onCreate has already built mHandler by the time onStart binds with it.
	    messenger = FlowHelper.doBind(this, messenger, mHandler);
	}  	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.comment_reply);
	
		mHandler = new CommentReplyHandler(this);		
        
        setDialogParams();

		// After recreation, the saved state holds the values and is read in preference to the
		// intent.
		if(savedInstanceState != null) {
			username = savedInstanceState.getString("username");
			itemId = savedInstanceState.getLong("item_id");
			parentItemId = savedInstanceState.getInt("parent_item_id");
		} else {
			Intent i = getIntent();
			
			username = i.getStringExtra("username");
			itemId = i.getLongExtra("item_id", 0);
			parentItemId = i.getIntExtra("parent_item_id", 0);
		}
		
		// An item id below 1 leaves nothing to reply to, so the screen shows a toast and finishes.
		if(itemId < 1) {
			Toast.makeText(getApplicationContext(), "I cannot reply to this comment. Please email support@app.example.", Toast.LENGTH_SHORT).show();
			finish();
		}
		
        Button post_button = (Button) findViewById(R.id.button_post_reply);
        String label = getResources().getString(R.string.reply_to);
        // Read from the intent only; the title becomes the reply_to text followed by either the
        // comment or the post text.
        boolean isReply = getIntent().getBooleanExtra("is_reply", false);
        if(isReply)
        	label += " " + getResources().getString(R.string.comment);
        else
        	label += " " + getResources().getString(R.string.post);

    	setTitle(label);
                
        post_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
                final EditText subjectText = (EditText) findViewById(R.id.edit_subject);
                final EditText replyText = (EditText) findViewById(R.id.edit_reply);

				String reply = replyText.getText().toString();

                // An empty body is refused with a toast; an empty subject is allowed.
                if(reply.length() == 0) {
                	Toast.makeText(getApplicationContext(), R.string.missing_content, Toast.LENGTH_SHORT).show();
                } else {
                	showDialog(DIALOG_REPLYING);
                	
                	Bundle replyBundle = new Bundle();
                	// The current account from ElJayState travels with the request as a
                	// Parcelable.
                	replyBundle.putParcelable("account", ElJayState.getAccountContainer());
                	replyBundle.putString("username", username);
                	replyBundle.putString("subject", subjectText.getText().toString());					
                	replyBundle.putString("body", replyText.getText().toString());					
                	replyBundle.putLong("item_id", itemId);					
                	
                	// Parent id should not be sent unless it is a reply to another comment.
                	if(parentItemId > 0)
                		replyBundle.putLong("parent_item_id", parentItemId);
                	
                	replyThread = new ThreadWaiter(getApplicationContext(), replyBundle, messenger, Messenger.REPLY_START);
                	replyThread.start();
                }
            }
        });
        
        ElJayState.activeContext = this;
        
    }
    
    /**
     * Uses the same keys that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	savedInstanceState.putString("username", username);
    	savedInstanceState.putLong("item_id", itemId);
    	savedInstanceState.putInt("parent_item_id", parentItemId);
    	super.onSaveInstanceState(savedInstanceState);        
    }

    /**
     * Unbinds from the service.
     */
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unbinds only when a connection was made; a failure to unbind is logged and otherwise
			// ignored.
			if (messenger != null && messenger.mConnection != null) {
				unbindService(messenger.mConnection);
			}
		} catch(Exception e) {
			Log.d(LOG_LABEL, "Unable to unbind from service.");
		}
	}        
    
	/**
	 * Managed dialogs: showDialog builds each id once and reuses it, and removeDialog drops the
	 * cached copy so the next show builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

	    Dialog dialog = null;
	    switch(id) {
	        case DIALOG_REPLYING:
	        	dialog = ProgressDialog.show(this, "", getString(R.string.posting), true);
	        	dialog.setCancelable(true);
	    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	        public void onCancel(DialogInterface dialog)
	    	        {
	    	        	// Cancelling the dialog asks the service to stop the pending reply.
	    	        	messenger.dispatchMessage(Messenger.REPLY_CANCEL);
	    	    		dialog.dismiss();
	    	        }
	    	    });
	    		break;
	        case DIALOG_FAILED_REPLY:
	            AlertDialog.Builder ltBuilder = new AlertDialog.Builder(this);
	            // The progress dialog is removed before the failure alert is built, so the two are
	            // never shown together.
	            removeDialog(DIALOG_REPLYING);
	            ltBuilder.setTitle(R.string.error_title);
	            ltBuilder.setMessage(R.string.err_failed_reply);
	            ltBuilder.setPositiveButton(getString(R.string.ok), 
	                new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.dismiss();
	                    // Removed, not only dismissed, so that a later failure builds a fresh
	                    // alert.
	                    removeDialog(DIALOG_FAILED_REPLY);
	                }
	            });
	            dialog = ltBuilder.create();
	            break;
	        default : 
	            break;
	    }

	    return dialog;
	}	
    
	private static class CommentReplyHandler extends Handler {
		/**
		 * A weak reference, so a late reply does not keep a closed screen alive.
		 */
		private WeakReference<CommentReply> relatedCommentReply;
		public CommentReplyHandler(CommentReply commentReply){
			relatedCommentReply = new WeakReference<CommentReply>(commentReply);
		}
	    private CommentReply getCommentReply() {
	    	return relatedCommentReply.get();
	    }

		@Override  
		public void handleMessage(Message msg){ 
			boolean isSuccess = false; 
			
			Bundle b;

			final CommentReply cr;

			// If the message data cannot be read, the message is dropped.
			try {
				b = msg.getData(); 
			    b.setClassLoader(AccountContainer.class.getClassLoader());
			} catch(Exception e) {
				return;
			}

			cr = getCommentReply();		

			if(cr == null) return;		
			
			switch(msg.what) {
			case Messenger.REPLY_COMPLETE:
				
				// A missing "success" key reads as false and is handled as a failure.
				isSuccess = b.getBoolean("success");
				// Handle success state.
				if(isSuccess) {
					cr.removeDialog(DIALOG_REPLYING);
					cr.setResult(Activity.RESULT_OK);
					cr.finish();					
				} else {
		        	// Tell user of error.
		        	cr.removeDialog(DIALOG_REPLYING);
		        	// The failure alert is skipped while the screen is already closing.
		        	if(!cr.isFinishing())
		        		cr.showDialog(DIALOG_FAILED_REPLY);
				}
				break;
			}		
		}   	
	}
}

package com.bravatra.eljay.thread;

import android.content.Context;
import android.os.Bundle;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.Messenger;

/**
 * Re-tries a call after a short delay if a connection is available.
 */
public class ThreadWaiter extends Thread {
	private static final String LOG_LABEL = "ElJay-ThreadWaiter";
	
	private Context context = null;
	private Messenger messenger = null;
	private Bundle dispatchBundle = null;
	private int messageType = 0;
	
	public ThreadWaiter(Context threadContext, Bundle dispatchBundle, Messenger messenger, int messageType) {
		// pass along the classloader to the thread we're starting
		setContextClassLoader(AccountContainer.class.getClassLoader());
		
		this.context = threadContext;
		this.dispatchBundle = dispatchBundle;
		this.messenger = messenger;
		this.messageType = messageType;
	}

	@Override
	public void run() {
		// Start the thread asleep
		try { 
			// Wait one second before checking the connection, so the retry is not immediate.
			Thread.sleep(1000);
		} catch ( InterruptedException e ) {}
		
		if ( FlowHelper.checkConnection(this.context, this.messenger) ) {
			// Retry the message
			try { 
				// The retry happens only when checkConnection reports a connection; otherwise
				// nothing is sent.
				messenger.dispatchMessage(this.messageType, this.dispatchBundle);	
			} catch ( Exception e ) {
				// Switch to TIME_EXPIRED if message not pushed down correctly
				e.printStackTrace();
				// On a failed dispatch, report TIME_EXPIRED and end at once, skipping the long sleep below.
				messenger.dispatchMessageToCallback(Messenger.TIME_EXPIRED);
				return;
			}
		}
		// Go back to sleep for a while
		try { 
			// An interrupt cuts either sleep short without any other effect.
			Thread.sleep(60000);
		} catch ( InterruptedException e ) {}
	}  
	
}

/*
 * Builds the AbstractClient subclass that matches an account's service name, either from a stored
 * AccountContainer or from a service, username and password. Both paths return null instead of
 * throwing when no client can be made.
 */
package com.bravatra.eljay.lj;

import android.util.Log;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.util.Digest;

import java.util.Locale;

public class ClientFactory
{
	public static final String LOG_LABEL = "ElJay-ClientFactory";
	
	public static AbstractClient createClientFromContainer(AccountContainer accountContainer)
	{
		AbstractClient lj = null;
		
		try
		{
			// The stored name is upper-cased with a fixed locale, so "dreamwidth" maps to
			// DREAMWIDTH whatever the device language. A name matching no constant makes valueOf
			// throw, and the catch turns that into a null result.
			ServiceType service = ServiceType.valueOf(accountContainer.getService().toUpperCase(Locale.US));
	    	switch(service)
	    	{
		    	case LIVEJOURNAL:
		    		lj = new LiveJournal(accountContainer);
		    		break;
		    	case DEADJOURNAL:
		    		lj = new DeadJournal(accountContainer);
		    		break;
		    	case INSANEJOURNAL:
		    		lj = new InsaneJournal(accountContainer);
		    		break;
		    	case DREAMWIDTH:
		    		lj = new Dreamwidth(accountContainer);
		    		break;
		    	default:
		    		break;
	    	}
	    	
		} catch (Exception e) {
    		Log.d(LOG_LABEL,"Unable to inflate service for ServiceType: "+accountContainer.getService());
    		e.printStackTrace();
		}
		
		return lj;
	}
	
	public static AbstractClient createClientFromAuth(ServiceType serverType, String username, String password)
	{
		 AbstractClient lj = null;
	     try
	     {
		     Digest digest = new Digest();
		     String challenge = digest.md5Hex(password);
		     
		     AccountContainer ac = new AccountContainer(0, username, serverType.name(), password, challenge);
		     lj = ClientFactory.createClientFromContainer(ac);
		     
	     } catch (Exception e) {
	    	 Log.d(LOG_LABEL,"Unable to inflate service");
	     }
	     
	     return lj;
	}
}

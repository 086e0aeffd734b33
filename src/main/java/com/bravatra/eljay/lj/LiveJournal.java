/*
 * Client for one hosted journal service: it supplies the host name and a reader link template with
 * %username% and %entryId% placeholders. It reports all five optional features as supported and
 * inherits every protocol call from AbstractClient.
 */
package com.bravatra.eljay.lj;

import com.bravatra.eljay.AccountContainer;

public class LiveJournal extends AbstractClient
{
	private static String LOG_LABEL = "ElJay-LiveJournal";
	
	public LiveJournal(AccountContainer account) {
		super(account);
	}

	@Override
	public String getUrl() {
		return "www.livejournal.com";
	}
	
	@Override
	public String getWebUrl() {
		return "http://m.livejournal.com/read/user/%username%/%entryId%";
	}
	
	@Override
	public boolean supportsFriendsPage() {
		return true;
	}
	
	@Override
	public boolean supportsMessages() {
		return true;
	}

	@Override
	public boolean supportsFoaf() {
		return true;
	}
	
	@Override
	public boolean supportsCurrentLocation() {
		return true;
	}
	
	@Override
	public boolean supportsFotoBuilder() {
		return true;
	}
}

/*
 * Client for one hosted journal service: it supplies the host name and an entry link template with
 * %username% and %entryId% placeholders. It reports none of the five optional features as
 * supported and inherits all protocol calls from AbstractClient.
 */
package com.bravatra.eljay.lj;

import com.bravatra.eljay.AccountContainer;

public class InsaneJournal extends AbstractClient {

	private static final String LOG_LABEL = "ElJay-InsaneJournal";

	public InsaneJournal(AccountContainer account) {
		super(account);
	}

	@Override
	public String getUrl() {
		return "www.insanejournal.com";
	}
	
	@Override
	public String getWebUrl() {
		return "http://%username%.insanejournal.com/%entryId%.html";
	}
	
	@Override
	public boolean supportsFriendsPage() {
		return false;
	}
	
	@Override
	public boolean supportsMessages() {
		return false;
	}

	@Override
	public boolean supportsFoaf() {
		return false;
	}
	
	@Override
	public boolean supportsCurrentLocation() {
		return false;
	}
	
	@Override
	public boolean supportsFotoBuilder() {
		return false;
	}

}

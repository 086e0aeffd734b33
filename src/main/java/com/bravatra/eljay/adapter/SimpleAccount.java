/*
 * Holds one account row for list display; an instance left at its defaults (id 0, both strings
 * null) serves as a sentinel entry.
 */
package com.bravatra.eljay.adapter;

public class SimpleAccount {

	public int id = 0;
	public String service = null;
	public String username = null;
	
	public SimpleAccount() {
		super();
	}
	
	public SimpleAccount(int id, String service, String username) {
		this.id = id;
		this.service = service;
		this.username = username;
	}
	
	public boolean isNull() {
		return	id == 0 &&
				service == null &&
				username == null;
	}
	

}

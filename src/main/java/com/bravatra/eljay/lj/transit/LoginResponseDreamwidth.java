/*
 * Joins a login reply with a separate trust-group reply: the login fields are copied in, and
 * friend-group queries are answered from the trust groups.
 */
package com.bravatra.eljay.lj.transit;

import android.os.Bundle;

public class LoginResponseDreamwidth extends LoginResponse {
	
	private TrustGroupResponse tgResponse = null;
	
	public LoginResponseDreamwidth() {}
	
	/**
	 * The login fields are copied once here, so later changes to lr are not seen.
	 */
	public LoginResponseDreamwidth(LoginResponse lr, TrustGroupResponse tgr) {
		super.response = lr.getResponse();
		super.success = lr.isSuccess();
		super.error = lr.getError();
		super.xmlFaultString = lr.getXmlFaultString();
		super.xmlFaultCode = lr.getXmlFaultCode();
		
		setTgResponse(tgr);
	}
	
	public void setTgResponse(TrustGroupResponse tgr) {
		tgResponse = tgr;
	}
	
	@Override
	public boolean hasFriendGroups() {
		// tgResponse must be set first; the no-argument constructor leaves it null, and then this
		// call and getFriendGroupBundle throw NullPointerException.
		return this.tgResponse.hasTrustGroups();
	}
	
	@Override
	public Bundle getFriendGroupBundle() {
		return this.tgResponse.getTrustGroupBundle();
	}	
	

}

/*
 * Wraps the key-value map returned by an RPC call, with typed getters plus error and fault fields
 * that callers read after a call. A response counts as successful until setError gives it a
 * non-null error string.
 */
package com.bravatra.eljay.lj;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Response {
	final public static String ERROR_BAD_REQUEST = "err_bad_request";
	final public static String ERROR_BAD_RESPONSE = "err_bad_response";
	final public static String ERROR_BAD_RPC = "err_bad_rpc";
	final public static String ERROR_INVALID_USERNAME = "err_invalid_username";
	final public static String ERROR_INVALID_PASSWORD = "err_invalid_password";
	final public static String ERROR_NO_CHALLENGE = "err_no_challenge";
	
    protected Map<String, Object> response = null;
    protected boolean success = false;
    protected String error = null;
    protected String xmlFaultString = null;
    protected int xmlFaultCode = 0;
    
    public Response() {
    	setResponse(new HashMap<String, Object>());
    }
    
    public Response(Map<String, Object> incoming)
    {
    	setResponse(incoming);
    }
    
	public void setResponse(Map<String, Object> incoming)
    {
    	response = incoming;
    }
    
    public Map<String, Object> getResponse()
    {
    	return response;
    }
    
    public Set<String> getFields()
    {
    	return response.keySet();
    }
    
    public Boolean hasValue(String key)
    {
    	return response.containsKey(key);
    }
    
    public Object getValue(String key)
    {
    	return response.get(key);
    }
    
    /**
     * Stores the value and returns what the map then holds for the key, normally the value just
     * stored.
     */
    public Object setValue(String key, Object o)
    {
    	response.put(key, o);
    	return getValue(key);
    }
    
    public String getString(String key)
    {
    	return (String)response.get(key);
    }
    
    public Integer getInteger(String key)
    {
    	return (Integer)response.get(key);
    }
    
    /**
     * The value must be an Object array. Each element is turned into a String with toString, so a
     * missing key or a null element throws.
     */
    public String[] getStringArray(String key)
    {
    	Object[] objectArray = (Object[])response.get(key);
    	String[] stringArray = new String[objectArray.length];
    	for (int i=0; i<objectArray.length; i++)
    		stringArray[i] = objectArray[i].toString();
    	return stringArray;
    }

    /**
     * With no error set, this reports success regardless of the flag. Because setError always
     * clears the flag, it returns false after setError is called with a non-null string.
     */
    public boolean isSuccess() {
    	if (error == null)
    		return true;
		return success;
	}
    
    public void setError(String error) {
    	this.error = error;
    	this.success = false;
    }
	
	public String getError() {
		return error;
	}

	public String getXmlFaultString() {
		return xmlFaultString;
	}

	public void setXmlFaultString(String xmlFaultString) {
		this.xmlFaultString = xmlFaultString;
	}

	public int getXmlFaultCode() {
		return xmlFaultCode;
	}

	public void setXmlFaultCode(int xmlFaultCode) {
		this.xmlFaultCode = xmlFaultCode;
	}

}

/*
 * Stand-in for the org.xmlrpc.android client's exception: the call did not get an answer.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Exception cause) {
		super(cause);
	}
}

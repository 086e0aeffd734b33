/*
 * Stand-in for the org.xmlrpc.android XML-RPC client, which no registry serves. It hands the work
 * on to Apache XML-RPC 3.1.3: a struct comes back as a HashMap, an array as Object[], a fault as
 * XMLRPCFault and a transport failure as XMLRPCException.
 */
package org.xmlrpc.android;

import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {
	private final XmlRpcClient client = new XmlRpcClient();
	private final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

	public XMLRPCClient(String url) {
		try {
			config.setServerURL(new URL(url));
		} catch (Exception e) {
			throw new IllegalArgumentException(url, e);
		}
		config.setEncoding("UTF-8");
		client.setConfig(config);
	}

	public void setUserAgent(String userAgent) {
		config.setUserAgent(userAgent);
	}

	public Object call(String method, Object param) throws XMLRPCException {
		try {
			return client.execute(method, new Object[] { param });
		} catch (XmlRpcException e) {
			// A fault from the server is a plain XmlRpcException; a connection that fails comes
			// with its IOException as the cause, and the subclasses are transport errors too.
			if (e.getClass() == XmlRpcException.class && !(e.getCause() instanceof java.io.IOException)) {
				throw new XMLRPCFault(e.getMessage(), e.code);
			}
			throw new XMLRPCException(e);
		}
	}
}

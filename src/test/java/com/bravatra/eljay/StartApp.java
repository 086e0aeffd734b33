package com.bravatra.eljay;

import journalserver.JournalServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: runs the journal server replacement, then the app's launcher under
 * Robolectric (StartScreen). Arguments: port [username password site], the last three typed into
 * the login screen when it opens.
 */
public class StartApp {
	public static void main(String[] args) throws Exception {
		JournalServer server = JournalServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		StringBuilder login = new StringBuilder();
		for (int i = 1; i < args.length; i++) login.append(args[i]).append(' ');
		System.setProperty("eljay.login", login.toString().trim());
		Result result = JUnitCore.runClasses(StartScreen.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}

/*
 * Starts AppHarness.server on the given port (8088 without arguments), hands the remaining
 * arguments, joined by spaces, to StartScreen through the eljay.login system property, runs
 * StartScreen with JUnit, prints any failure traces and exits with 0 on success or 1.
 */
package com.bravatra.eljay;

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
		AppHarness.server(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		StringBuilder login = new StringBuilder();
		for (int i = 1; i < args.length; i++) login.append(args[i]).append(' ');
		System.setProperty("eljay.login", login.toString().trim());
		Result result = JUnitCore.runClasses(StartScreen.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}

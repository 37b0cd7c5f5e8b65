// Stand-in for the Flurry analytics SDK, which no registry serves: it keeps the session and the
// events the game logs in memory and prints each one, so runs and tests can see what is reported.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	/** Events logged since the start, each as its name followed by its parameters. */
	public static final List<String> events = new ArrayList<String>();
	private static String sessionKey;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
		System.out.println("FlurryAgent: session started");
	}

	public static synchronized void onEndSession(Context context) {
		sessionKey = null;
		System.out.println("FlurryAgent: session ended");
	}

	public static synchronized boolean isSessionActive() {
		return sessionKey != null;
	}

	public static void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	/**
	 * The Flurry SDK sends events to its servers; this stub sends nothing.
	 */
	public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
		String event = parameters == null ? eventName : eventName + " " + new HashMap<String, String>(parameters);
		events.add(event);
		System.out.println("FlurryAgent.logEvent: " + event);
	}
}

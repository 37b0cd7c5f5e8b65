// Stand-in for OpenFeint's dashboard screen (see OpenFeint.java): it counts how often it was
// opened and prints each open and close.
package com.openfeint.api.ui;

public final class Dashboard {
	/** How often the dashboard was opened since the start. */
	public static int openCount;

	private Dashboard() {
	}

	public static synchronized void open() {
		openCount++;
		System.out.println("OpenFeint Dashboard: open");
	}

	public static void close() {
		System.out.println("OpenFeint Dashboard: closed");
	}
}

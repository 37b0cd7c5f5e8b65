// Stand-in for OpenFeint's dashboard screen (see OpenFeint.java): it records whether it is open
// and prints each change.
package com.openfeint.api.ui;

public final class Dashboard {
	private static boolean open;
	/** How often the dashboard was opened since the start. */
	public static int openCount;

	private Dashboard() {
	}

	public static synchronized void open() {
		open = true;
		openCount++;
		System.out.println("OpenFeint Dashboard: open");
	}

	public static synchronized void close() {
		open = false;
		System.out.println("OpenFeint Dashboard: closed");
	}

	public static synchronized boolean isOpen() {
		return open;
	}
}

/*
 * Serializable holder of a single public send flag, false by default.
 */
package com.telvator.android.bigcity.game;

import java.io.Serializable;

public class MGFlag implements Serializable{
	private static final long serialVersionUID = 4574914550124608672L;

	public boolean send = false;
}

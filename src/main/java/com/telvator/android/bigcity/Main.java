package com.telvator.android.bigcity;

import android.app.Activity;

/**
 * The game's activity. Builds set their flags and analytics key in a static block of a subclass.
 */
public class Main extends Activity {
	protected static String FLURRY_API_KEY;
}

/*
 * Groups three package-visible strings: prefix, name_ and sound.
 */
package com.telvator.android.bigcity.game;

public class MapData {
	    String prefix;
	    String name_;
	    String sound;
	}

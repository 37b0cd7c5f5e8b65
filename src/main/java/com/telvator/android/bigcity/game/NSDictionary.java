/*
 * Stores string key-value pairs in a hash map and reads them back as strings, ints, floats or
 * booleans. Each typed getter parses the stored string on demand and falls back to zero or false
 * when the key is missing or does not parse.
 */
package com.telvator.android.bigcity.game;

import java.util.HashMap;

public class NSDictionary {
	private HashMap<String,String> dictionary;

	public NSDictionary() {
		dictionary = new HashMap<String,String>();
	}

	public void reset() {
		dictionary.clear();
	}

	public void add(String key, String value) {
		dictionary.put(key, value);
	}

	public String getStringForKey(String key) {
		return dictionary.get(key);
	}

	/**
	 * Returns 0 for a missing key and also for a value such as "1.5" that fails integer parsing;
	 * only the parse failure logs the key.
	 */
	public int getIntForKey(String key) {
		int value = 0;
		try {
			String valString = getStringForKey(key);
			if(valString != null) {
				value = new Integer(valString);
			}
		} catch(Exception e) {			
			System.out.println("getIntForKey "+key);;
		}
		return value;
	}

	public float getFloatForKey(String key) {
		float value = 0.f;
		try {
			String valString = getStringForKey(key);
			if(valString != null) {
				value = new Float(valString);
			}
		} catch(Exception e) {
			System.out.println("getFloatForKey "+key);;
		}
		return value;
	}

	public boolean getBooleanForKey(String key) {
		boolean value = false;
		try {
			String valString = getStringForKey(key);
			if(valString != null) {
				value = new Boolean(valString);
			}
		} catch(Exception e) {
			System.out.println("getBooleanForKey "+key);;
		}
		return value;
	}
	
}

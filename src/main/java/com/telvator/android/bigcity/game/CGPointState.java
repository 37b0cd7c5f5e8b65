package com.telvator.android.bigcity.game;

/**
 * A point together with a flag telling whether it is currently set.
 */
public class CGPointState extends CGPoint {
	/**
	 * true-текущая точка актиная (нет тач-события)
	 */
	private boolean set;
	public void set(boolean isSet) {
		this.set = isSet;
	}
	public boolean isSet() {
		return set;
	}
}

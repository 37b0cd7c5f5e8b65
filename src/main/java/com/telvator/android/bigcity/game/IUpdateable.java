package com.telvator.android.bigcity.game;

/**
 * Called with the elapsed milliseconds and the view nesting depth.
 */
public interface IUpdateable {
	public void update(long deltaTime, int depth);
}

package com.telvator.android.bigcity.game;

/**
 * Called with the current time and the elapsed step.
 */
public interface IUpdateable {
	public void update(long currentTime, int timeStep);
}

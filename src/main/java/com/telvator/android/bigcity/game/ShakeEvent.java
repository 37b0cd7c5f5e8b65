package com.telvator.android.bigcity.game;

/**
 * One accelerometer reading, queued by the view and handed to App.accelerometer on the game
 * thread.
 */
public class ShakeEvent {
	/**
	 * All fields are final, so a reading can pass from the sensor thread to the game thread
	 * unchanged.
	 */
	final float x, y, z;
	final int accuracy;

	public ShakeEvent(float x, float y, float z, int accuracy) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.accuracy = accuracy;
	}
}

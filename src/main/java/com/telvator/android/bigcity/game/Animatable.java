/*
 * Reports an animation's lifecycle through three state queries.
 */
package com.telvator.android.bigcity.game;

public interface Animatable {
	public boolean isStarted();
	public boolean isFinished();
	public boolean isPlaying();
}

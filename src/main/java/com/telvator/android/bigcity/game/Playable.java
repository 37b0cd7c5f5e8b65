/*
 * Declares play with a loop argument, and stop, for playable resources.
 */
package com.telvator.android.bigcity.game;

public interface Playable {
	public void play(int loop);
	public void stop();
}

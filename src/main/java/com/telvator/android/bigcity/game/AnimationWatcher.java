/*
 * Callback told when an animation stops, with a finished flag.
 */
package com.telvator.android.bigcity.game;

public interface AnimationWatcher {
	void animationDidStop(CAAnimation anim, boolean finished);
}

package com.telvator.android.bigcity.game;

/**
 * Keyframe animation of the given AnimationStageGroup type; all behaviour comes from ASGAnimation.
 */
public class CAKeyframeAnimation extends ASGAnimation {
	public CAKeyframeAnimation(int type) {
		super(type);
	}
}

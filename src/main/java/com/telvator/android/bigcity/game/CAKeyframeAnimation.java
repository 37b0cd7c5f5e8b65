package com.telvator.android.bigcity.game;

/**
 * Keyframe animation with valSize values per keyframe; all behaviour comes from ASGAnimation.
 */
public class CAKeyframeAnimation extends ASGAnimation {
	public CAKeyframeAnimation(int valSize) {
		super(valSize);
	}
}

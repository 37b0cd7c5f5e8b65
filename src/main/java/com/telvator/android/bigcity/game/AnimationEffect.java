/*
 * Exposes the current opacity, scale, angle and position that an animation applies.
 */
package com.telvator.android.bigcity.game;

public interface AnimationEffect {
	public float getOpacity();
	public float getScale();
	public float getAngle();
	public float getPositionX();
	public float getPositionY();
}

/*
 * ASGAnimation fixed to the BCANIMATION type, with a factory for a preset hide animation.
 */
package com.telvator.android.bigcity.game;

public class BCAAnimation extends ASGAnimation {
	public BCAAnimation(){
		super (AnimationStageGroup.BCANIMATION);
	}
	
	float getCurrentDuration() {
		return getTotalDuration();
	}

	/**
	 * Sets the duration from the stages, so call it after the last add.
	 */
	public void commit() {
		setDurationByKeyTimes();
	}
	
	/**
	 * A 0.5 stage at full opacity and scale blends into a zero-length final stage with opacity 0
	 * and scale 0.2, so the object fades and shrinks. The total duration is the converted 0.5.
	 */
	public static BCAAnimation creatObjectHideAnimation(){
		BCAAnimation anim = new BCAAnimation();
		anim.add(0.5d, 0.0f, 0f, 1., 1., 0.);
		anim.add(0.0d, 0f, 0f, 0., 0.2f, 0.);
		anim.setDurationByKeyTimes();
		return anim;
	}
}

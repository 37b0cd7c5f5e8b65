/*
 * One keyframe holding a duration and five visual values. An instance also serves as the mutable
 * output frame that interpolates between two keyframes. By default it has full opacity and scale
 * and zero position, angle and duration.
 */
package com.telvator.android.bigcity.game;

public class AnimationStage implements AnimationEffect {
	private int duration;
	private boolean delay;

	private float positionX;
	private float positionY;
	private float opacity;
	private float scale;
	private float angle;

	public AnimationStage() {
		set(DEFAULT_DURATION, DEFAULT_POSITION_X, DEFAULT_POSITION_Y,
				DEFAULT_OPACITY, DEFAULT_SCALE, DEFAULT_ANGLE);
	}

	public AnimationStage(int duration, float positionX, float positionY) {
		set(duration, positionX, positionY, DEFAULT_OPACITY, DEFAULT_SCALE,
				DEFAULT_ANGLE);
	}

	/**
	 * Copies the duration and the five values but not the delay flag.
	 */
	public void set(AnimationStage stage) {
		set(stage.getDuration(), stage.getPositionX(), stage.getPositionY(),
				stage.getOpacity(), stage.getScale(), stage.getAngle());
	}

	/**
	 * Only opacity and duration change. The other values keep whatever they held, which is the
	 * defaults for a freshly built stage.
	 */
	public void setOpacity(int duration, float opacity) {
		setDuration(duration);
		this.opacity = opacity;
	}

	public void setScale(int duration, float scale) {
		setDuration(duration);
		this.scale = scale;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public void set(int duration, float positionX, float positionY,
			float opacity, float scale, float angle) {
		setDuration(duration);
		this.opacity = opacity;
		this.scale = scale;
		this.angle = angle;
		this.positionX = positionX;
		this.positionY = positionY;
	}

	@Override
	public float getOpacity() {
		return opacity;
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public float getAngle() {
		return angle;
	}

	@Override
	public float getPositionX() {
		return positionX;
	}

	@Override
	public float getPositionY() {
		return positionY;
	}

	/**
	 * Every value is blended with Utils.lerp from the first stage toward the second, using the
	 * elapsed time within the segment and the segment length. This object's own duration and delay
	 * flag are left alone.
	 */
	public void calculate(AnimationStage stage1, AnimationStage stage2,
			int durationTime, int totalTime) {
		positionX = Utils.lerp(stage1.getPositionX(), stage2.getPositionX(),
				durationTime, totalTime);
		positionY = Utils.lerp(stage1.getPositionY(), stage2.getPositionY(),
				durationTime, totalTime);
		opacity = Utils.lerp(stage1.getOpacity(), stage2.getOpacity(),
				durationTime, totalTime);
		scale = Utils.lerp(stage1.getScale(), stage2.getScale(), durationTime,
				totalTime);
		angle = Utils.lerp(stage1.getAngle(), stage2.getAngle(), durationTime,
				totalTime);
	}

	public void trace() {
		System.out.println("posX " + positionX + " posY " + positionY
				+ " opacity " + opacity + " scale " + scale + " angle " + angle);
	}

	/**
	 * onTick holds a delay stage's values instead of interpolating out of it.
	 */
	public void setDelay(boolean b) {
		delay = b;
	}

	public boolean isDelay() {

		return delay;
	}

	public static final int DEFAULT_DURATION = 0;
	public static final float DEFAULT_POSITION_X = 0;
	public static final float DEFAULT_POSITION_Y = 0;
	public static final float DEFAULT_OPACITY = 1;
	public static final float DEFAULT_SCALE = 1;
	public static final float DEFAULT_ANGLE = 0;
}

/*
 * Keyframe animation that keeps its stages in an AnimationStageGroup and, on every update, maps
 * elapsed time to a point in that group. The add overloads narrow their double arguments to float
 * and forward them to the group.
 */
package com.telvator.android.bigcity.game;

public class ASGAnimation extends CAAnimation {
	private AnimationStageGroup stages;
	private int type;
	private boolean trace;

	public ASGAnimation(int type) {
		this.stages = new AnimationStageGroup(type);
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setTrace(boolean b) {

		trace = b;
	}

	public void add(float value, float time) {

		stages.add(value, time);
	}

	public void add(float x, float y, float time) {
		stages.add(x, y, time);
	}

	public void add(double duration, CGPoint position, double opacity,
			double scale, double rotation) {
		stages.add((float) duration, position, (float) (opacity),
				(float) scale, (float) (rotation));
	}

	public void add(double duration, float x, float y, double opacity,
			double scale, double rotation) {
		stages.add((float) duration, x, y, (float) (opacity), (float) scale,
				(float) (rotation));
	}

	public void setDelay(float time) {
		stages.setDelay(time);
	}

	/**
	 * Must run after the last add or setDelay call, because update measures progress against this
	 * inherited duration.
	 */
	public void setDurationByKeyTimes() {
		duration = stages.getTotalDuration();
	}

	@Override
	public void update(long delta, int depth) {
		super.update(delta, depth);

		// Elapsed time is duration minus time remaining. For example, a duration of 500 with
		// timeToEnd 200 passes 300 to onTick.
		int currentDuration = (int) (duration - timeToEnd);
		stages.onTick(currentDuration, trace);
	}

	@Override
	public AnimationEffect getAnimationEffect() {
		return stages;
	}

	float getTotalDuration() {
		return stages.getTotalDuration();
	}
}

/*
 * Ordered list of keyframe stages plus one reusable currentStage. onTick fills currentStage for a
 * given elapsed time, and the effect getters read from it. Times pass through Utils.convertTime
 * and rotations through Utils.convertAngle before they are stored. The type decides which value
 * the two-argument add sets.
 */
package com.telvator.android.bigcity.game;

import java.util.ArrayList;

public class AnimationStageGroup implements AnimationEffect {
	private int type;
	private ArrayList<AnimationStage> stages;
	private AnimationStage currentStage;

	public AnimationStageGroup(int type) {
		this.type = type;
		stages = new ArrayList<AnimationStage>();
		currentStage = new AnimationStage();
	}

	public void add(float x, float y, float time) {
		AnimationStage stage = new AnimationStage(Utils.convertTime(time), x, y);
		stages.add(stage);
	}

	public void add(float duration, CGPoint position, float opacity,
			float scale, float rotation) {
		AnimationStage stage = new AnimationStage();
		stage.set(Utils.convertTime(duration), position.x, position.y, opacity,
				scale, Utils.convertAngle(rotation));
		stages.add(stage);
	}

	public void add(float duration, float positionX, float positionY,
			float opacity, float scale, float rotation) {
		AnimationStage stage = new AnimationStage();
		stage.set(Utils.convertTime(duration), positionX, positionY, opacity,
				scale, Utils.convertAngle(rotation));
		stages.add(stage);
	}

	/**
	 * Inserted at index 0 so the pause plays first. Its opacity of 0 keeps the object invisible
	 * until the pause ends.
	 */
	public void setDelay(float time) {
		AnimationStage stage = new AnimationStage();
		stage.setDelay(true);
		stage.setOpacity(Utils.convertTime(time), 0f);
		stages.add(0, stage);
	}

	/**
	 * For any type other than OPACITY or TRANSFORM_SCALE, neither the value nor the duration is
	 * stored, so the stage has zero duration and default values.
	 */
	public void add(float value, float time) {
		AnimationStage stage = new AnimationStage();
		int duration = Utils.convertTime(time);
		if (type == OPACITY) {
			stage.setOpacity(duration, value);
		} else if (type == TRANSFORM_SCALE) {
			stage.setScale(duration, value);
		}
		stages.add(stage);
	}

	/**
	 * The sum includes any leading delay stage.
	 */
	public int getTotalDuration() {
		int totalDuration = 0;
		for (AnimationStage stage : stages) {
			totalDuration += stage.getDuration();
		}
		return totalDuration;
	}

	@Override
	public float getOpacity() {
		return currentStage.getOpacity();
	}

	@Override
	public float getScale() {
		return currentStage.getScale();
	}

	@Override
	public float getAngle() {
		return currentStage.getAngle();
	}

	@Override
	public float getPositionX() {
		return currentStage.getPositionX();
	}

	@Override
	public float getPositionY() {
		return currentStage.getPositionY();
	}

	/**
	 * Walks the stages with cumulative start and end times. Each stage blends from its own values
	 * toward the next stage's values over its own duration. For example, with durations 100 and
	 * 200, an elapsed time of 50 gives the first stage halfway toward the second. An elapsed time
	 * of 150 falls in the last stage, whose values are copied as they are. Both ends of each range
	 * are inclusive, so 100 still matches the first stage at full progress. A negative time leaves
	 * currentStage unchanged.
	 */
	public void onTick(int currentDuration, boolean trace) {
		int currentStageIndex = -1;
		if (currentDuration >= 0) {
			int stageStart = 0;
			int stageEnd = 0;
			int size = stages.size();

			for (int i = 0; i < size; i++) {
				AnimationStage stage = stages.get(i);
				stageStart = stageEnd;
				stageEnd += stage.getDuration();

				if (currentDuration >= stageStart
						&& currentDuration <= stageEnd) {
					if ((i < size - 1) && (!stage.isDelay())) {
						AnimationStage nextStage = stages.get(i + 1);
						currentStage.calculate(stage, nextStage, currentDuration
								- stageStart, stageEnd
								- stageStart);
					} else {
						currentStage.set(stage);
					}
					currentStageIndex = i;
					if (trace) {
						currentStage.trace();
					}
					break;
				}
			}

			// Elapsed time beyond the total duration holds the final stage's values.
			if ((currentStageIndex < 0) && (size > 0)) {
				currentStage.set(stages.get(size - 1));
			}

			// When a stage matched, tracing prints the frame a second time.
			if (trace)
				currentStage.trace();
		}
	}

	/**
	 * Type codes. Of these, only OPACITY and TRANSFORM_SCALE change what the two-argument add
	 * stores.
	 */
	public static final int POSITION = 0;
	public static final int TRANSFORM_SCALE = 1;
	public static final int OPACITY = 2;
	public static final int TRANSFORM_ROTATION = 3;
	public static final int BCANIMATION = 4;

}

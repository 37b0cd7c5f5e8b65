/*
 * Runs onAction once, after a countdown. Each update subtracts the elapsed time, and the first
 * time the remainder reaches zero or less, the action is marked complete and fired. A duration of
 * 300 with steps of 100 fires on the third update, and a zero or negative duration fires on the
 * first. isNeedToRemove reports completion.
 */
package com.telvator.android.bigcity.game;

public abstract class DelayedAction{
	private long timeAction;
	private boolean complete;
	private XMLObj obj;

	public DelayedAction(long duration) {
		timeAction = duration;
		setComplete(false);
	}

	public DelayedAction(long duration, XMLObj obj) {
		timeAction = duration;
		setObj(obj);
		setComplete(false);
	}

	public void update(long deltaTime) {
		timeAction -= deltaTime;
		if(timeAction <= 0 && !isComplete()) {
			setComplete(true);
			onAction();
		}
	}

	public void setObj(XMLObj obj) {
		this.obj = obj;
	}
	public XMLObj getObj() {
		return obj;
	}
	public long getTimeAction() {
		return timeAction;
	}
	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isComplete() {
		return complete;
	}
	public boolean isNeedToRemove() {
		return isComplete();
	}
	public abstract void onAction();
}

package com.telvator.android.bigcity.game;

/**
 * Runs onAction once after the given time has elapsed; further updates keep lowering timeAction
 * but do not fire again.
 */
public abstract class DelayedAction{
	private long timeAction;
	private boolean complite;
	private XMLObj obj;

	public DelayedAction(long duration) {
		timeAction = duration;
		setComplite(false);
	}

	public DelayedAction(long duration, XMLObj obj) {
		timeAction = duration;
		setObj(obj);
		setComplite(false);
	}

	public void update(long deltaTime) {
		timeAction -= deltaTime;
		// A duration of zero or less fires on the first update.
		if(timeAction <= 0 && !isComplite()) {
			setComplite(true);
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
	public void setComplite(boolean complite) {
		this.complite = complite;
	}

	public boolean isComplite() {
		return complite;
	}
	public boolean isNeedToRemove() {
		return isComplite();
	}
	public abstract void onAction();
}

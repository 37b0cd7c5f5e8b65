/*
 * Tracks whether a timed animation is running and does its completion work when the time runs out.
 * The owner calls update once per frame. The first call only arms the countdown, and later calls
 * subtract the elapsed time. When the time reaches zero the animation is marked finished and
 * onFinished runs, which tells the delegate and can detach a view. Subclasses may override
 * onFinished and getAnimationEffect, and stop ends the animation without any of that completion
 * work.
 */
package com.telvator.android.bigcity.game;

import java.util.HashMap;

public class CAAnimation implements IUpdateable, Animatable{
    public static final int kCAMediaTimingFunctionLinear = 1;

	boolean autoreverses;
	protected long duration;
	protected float timeToEnd;
	
	private boolean started;
	private UIView removedViewOnAnimationEnd;// removed from its superview when animation completes
	private boolean needToRemove;
	private UIView hideViewOnAnimationEnd;
	private UIView showContinueOnAnimationEnd;

	private boolean finished;
	private AnimationWatcher delegate;

	public boolean test;
	String animationKey;

	private HashMap<String,String> stringValueForKey;
	int repeatCount;
	int timingFunction;
	public CAAnimation ()
	{
		started = false;
		finished = false;
		setNeedToRemove(false);
	}
	/**
	 * The duration comes in as seconds and is stored as whole milliseconds, so 0.25 becomes 250
	 * and anything below one millisecond is dropped.
	 */
	public void setDuration (float duration)
	{
		this.duration = (long)(1000.f*duration);
	}
	
	public long duration()
	{
		return duration;
	}
	public void setDelegate (AnimationWatcher dlg)
	{
		delegate = dlg;
	}
	public void setStringValue (String value,String key)
	{
		// The map is created on first use, so stringValueForKey returns null both for a missing
		// key and when nothing was ever stored.
		if (stringValueForKey == null) stringValueForKey = new HashMap<String, String>();
		stringValueForKey.put(key, value);
	}
	public String stringValueForKey (String key)
	{
		if(stringValueForKey != null)
			return stringValueForKey.get(key);
		return null;
	}
	/**
	 * The starting call uses up no time. With a 500 ms duration and 100 ms steps, the first call
	 * sets 500 and the sixth brings it to 0, which finishes the animation; any later call does
	 * nothing.
	 */
	public void update(long deltaTime, int cnt) {

		if (!started)
		{
			timeToEnd = duration;
			started = true;
		}
		else if (!finished)
		{
			timeToEnd -= deltaTime;
			if (timeToEnd <= 0)
			{
				finished = true;
				onFinished ();
			}
		}
	}
	public void stop()
	{
		started = true;
		finished = true;
	}
	protected void onFinished()
	{
		if (delegate != null)
			delegate.animationDidStop(this, true);
		if(removedViewOnAnimationEnd != null) {
			if (test) {
				System.out.println("onFinishedRemove "+ removedViewOnAnimationEnd);
			}
			removedViewOnAnimationEnd.removeFromSuperview();
		}
	}
	public UIView valueForKeyRemove() {
		return removedViewOnAnimationEnd;
	}
	public boolean isStarted() {
		return started;
	}
	public boolean isFinished() {
		return finished;
	}
	public AnimationEffect getAnimationEffect() {
		return null;
	}
	@Override
	public boolean isPlaying() {
		return isStarted() && !isFinished();
	}

	public void setNeedToRemove(boolean val) {
		needToRemove = val;
	}
	public boolean isNeedToRemove() {
		return needToRemove;
	}
	public void setRemovedViewOnAnimationEnd(UIView removedViewOnAnimationEnd) {
		this.removedViewOnAnimationEnd = removedViewOnAnimationEnd;
	}
	public void setHideViewOnAnimationEnd(UIView hideViewOnAnimationEnd) {
		this.hideViewOnAnimationEnd = hideViewOnAnimationEnd;
	}
	public UIView valueForKeyHide() {
		return hideViewOnAnimationEnd;
	}
	public void setShowContinueOnAnimationEnd(UIView showContinueOnAnimationEnd) {
		this.showContinueOnAnimationEnd = showContinueOnAnimationEnd;
	}
	public UIView valueForKeyShowContinue() {
		return showContinueOnAnimationEnd;
	}
}

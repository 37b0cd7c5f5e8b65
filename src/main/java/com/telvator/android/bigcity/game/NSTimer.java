/*
 * Counts a delay down by the elapsed milliseconds passed to update and calls onAction once the
 * remaining time drops below zero. It rearms only when repeating, and invalidate halts it.
 */
package com.telvator.android.bigcity.game;

public abstract class NSTimer {
	
	public NSTimer(int delay, boolean shouldRepeat) {
		this.delay = delay;
		this.repeats = shouldRepeat;
		stop = false;
		repeatCount = 1;

		reset();
	}
	
	public abstract void onAction();

	
	public void reset() {
		duration = delay;
	}
	public void reset(int delay) {
		this.delay = delay;
		duration = delay;
	}
	public void invalidate() {
		stop = true;
	}
	
	
	public void update(long ms) {
		if(!stop && duration >= 0) {
			duration -= ms;
			
			// Fires only after strictly more than the delay has passed: a delay of 100 with
			// update(100) leaves 0, and the next update fires.
			if(duration < 0) {
				onAction();
				
				if((--repeatCount) > 0 || repeats) {
					reset();
				}
			}
		}
	}
	
	
	private int delay;
	private boolean repeats;
	private int repeatCount;
	private boolean stop;
	
	private int duration;
}

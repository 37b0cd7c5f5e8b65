/*
 * Declares a single dealloc method with no arguments, for implementers to define.
 */
package com.telvator.android.bigcity.game;

public interface Deallocable {
	public void dealloc();
}

/*
 * A mutable width and height pair, set through the constructor or set.
 */
package com.telvator.android.bigcity.game;

public class CGSize {
	float w, h;

	public void set(float w, float h) {
		this.w = w;
		this.h = h;
	}

	public CGSize(float w, float h) {
		set(w, h);
	}
}

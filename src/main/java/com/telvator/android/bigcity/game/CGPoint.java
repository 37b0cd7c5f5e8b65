/*
 * A mutable pair of float coordinates. The copy constructor and set(CGPoint) copy the values, so
 * later changes to the source do not carry over.
 */
package com.telvator.android.bigcity.game;

public class CGPoint {
	float x, y;

	public CGPoint(float x, float y) {
		set(x, y);
	}

	public CGPoint(CGPoint p) {
		set(p);
	}

	public CGPoint() {
		set(0, 0);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(CGPoint p) {
		this.x = p.x;
		this.y = p.y;
	}

}

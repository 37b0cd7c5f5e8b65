package com.telvator.android.bigcity.game;

/**
 * Mutable rectangle: origin x, y and size w, h. Views keep the instance they are given as their
 * frame, so changes made through set are seen by every holder.
 */
public class CGRect {
	/**
	 * The fields are package-private, so game classes can change them in place without going
	 * through set.
	 */
	float x, y, w, h;

	public CGRect() {
		set(0, 0, 0, 0);
	}

	public CGRect(float x, float y, float w, float h) {
		set(x, y, w, h);
	}

	public void set(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/**
	 * Logs x y w h, in that order, after the prefix.
	 */
	public void trace(String prefix) {
		Utils.TRACE(prefix + x + " " + y + " " + w + " " + h);
	}
}

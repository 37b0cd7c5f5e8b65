package com.telvator.android.bigcity.game;

/**
 * View transform: rotation in degrees (as Canvas.rotate takes it), a uniform scale and a
 * translation. A new transform changes nothing: rotation 0, scale 1.
 */
public class CGAffineTransform {
	private float rotation = 0;
	private float scale = 1;
	private float translateX = 0;
	private float translateY = 0;

	public CGAffineTransform() {
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public float getScale() {
		return scale;
	}

	/**
	 * The scale applies to both axes alike. At 1 sizes stay unchanged, at 2 a 10-pixel side
	 * becomes 20.
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setTranslateX(float translateX) {
		this.translateX = translateX;
	}

	public void setTranslateY(float translateY) {
		this.translateY = translateY;
	}
}

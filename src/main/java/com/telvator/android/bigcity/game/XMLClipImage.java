/*
 * Draws the inherited bitmap clipped on the right to the fraction set by setClipPercent(); for
 * example, 0.25 shows the left quarter.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;

public class XMLClipImage extends XMLImage {
	public XMLClipImage(Context context, NSDictionary params) {
		super(context, params);
	}
	
	public void draw(Canvas c) {
		c.save();
		
		float left = getDrawX();
		float top = getDrawY();
		float right = left + image.getWidth() * getClipPercent();
		float bottom = top + image.getHeight();
		
		c.clipRect(left, top, right, bottom);
		
		super.draw(c);
		
		c.restore();
	}

	/**
	 * Starts at 0, which clips the image to zero width until a value is set.
	 */
	private float clipPercent;
	
	public void setClipPercent(float clipPercent) {
		this.clipPercent = clipPercent;
	}

	public float getClipPercent() {
		return clipPercent;
	}
}

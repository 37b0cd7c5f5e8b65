package com.telvator.android.bigcity;

import android.graphics.Canvas;

/**
 * What the CanvasThread drives each frame on the game thread.
 */
public interface Renderer {
	/**
	 * Gets the surface size in pixels; drawFrame paints onto a canvas of that size.
	 */
	void sizeChanged(int width, int height);

	void drawFrame(Canvas canvas);
}

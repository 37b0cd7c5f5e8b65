/*
 * Implementers draw themselves onto a canvas, moved by the given x and y shifts.
 */
package com.telvator.android.bigcity.game;

import android.graphics.Canvas;

public interface IDrawable {
	public void drawRect(Canvas canvas, float xShift, float yShift);
}

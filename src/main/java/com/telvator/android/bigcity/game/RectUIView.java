/*
 * Fills its frame with backgroundColor, reusing one fill paint whose colour is refreshed on each
 * draw.
 */
package com.telvator.android.bigcity.game;

import android.graphics.Canvas;
import android.graphics.Paint;

public class RectUIView extends UIView
{
	Paint			paint;

	public RectUIView(CGRect _frame)
	{
		super(_frame);
		paint = Utils.createFillPaint();
	}

	@Override
	public void draw(Canvas canvas)
	{
		paint.setColor(backgroundColor);
		canvas.drawRect(getDrawX(), getDrawY(), getDrawX() + getFrameW(), getDrawY() + getFrameH(), paint);
	}
}

/*
 * Two-digit timer view drawn from a digit strip bitmap that is ten digit cells wide and two rows
 * high; dw and dh are one cell. The frame is two cells wide, centred on pt. draw computes minutes,
 * then blits the tens digit and the ones digit, each through its own clip rectangle.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.telvator.android.bigcity.R;

public class XMLTimer extends UIView
{
	Bitmap timerDigits;
	int dw, dh;
	
	public XMLTimer(Context context, CGPoint pt)
	{
		super(new CGRect(0, 0, 1, 1));
		timerDigits = Utils.getBitmap(context, R.drawable.timerdigits);
		dw = timerDigits.getWidth() / 10;
		dh = timerDigits.getHeight() / 2;
		this.setFrame(pt.x - dw, pt.y - dh / 2, dw * 2, dh);
		opaque = false;
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		float remainingTime = 0;
		// Adding 59 before dividing rounds up to whole minutes: 61 seconds gives 120 / 60 = 2.
		int minutes = (int) ((59.0f + remainingTime) / 60);
		if (minutes > 99) minutes = 99;
		if (minutes < 0) minutes = 0;
		// Five minutes or fewer use the second row of the strip.
		int timerOffsetY = minutes > 5 ? 0 : dh;

		int sx = (minutes / 10) * (timerDigits.getWidth() / 10);
		canvas.save();
		canvas.clipRect(0,0, dw, dh);
		// Shifting the bitmap left by sx places the wanted digit inside the clipped cell.
		canvas.drawBitmap(timerDigits, -sx, -timerOffsetY, getPaint());
		sx = (minutes % 10) * (timerDigits.getWidth() / 10);
		canvas.restore();
		canvas.save();
		canvas.clipRect(dw, 0, dw * 2, dh);
		canvas.drawBitmap(timerDigits, dw - sx, -timerOffsetY, getPaint());
		canvas.restore();
	}

	@Override
	public void dealloc()
	{
		timerDigits = null;
		super.dealloc();
	}
}

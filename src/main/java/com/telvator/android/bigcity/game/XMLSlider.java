/*
 * Horizontal slider whose knob image moves across width pixels. value, from 0 to 1, sets the
 * knob's offset as value * (width - knob width). Touching down sets state 1, which selects the
 * pressed knob frame, and plays a click. While in state 1, every touch and drag turns x into
 * value. For the music and sound slider IDs, value goes to the sound manager and the game
 * settings. Touch end returns state to 0.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class XMLSlider extends XMLObj
{
	MultiImage mImage;
	int width;

	float value;
	int state;

	public XMLSlider(Context context, NSDictionary obj)
	{
		super(context, obj);
		String fileName = obj.getStringForKey("Src");
		mImage = new MultiImage(context, fileName);
		width = obj.getIntForKey("Width");
		
		// Frame height comes from the knob image, width from the layout attribute.
		setFrame(pos.x, pos.y, width, mImage.height);
		
		value = 0.5f;
		state = 0;
		
		userInteractionEnabled = true;
	}

	@Override
	public void draw(Canvas canvas)
	{
		int travel = width - mImage.width;
		// Example: width 200, knob 40, value 0.5 gives travel 160 and a knob offset of 80 from the
		// left.
		mImage.drawAtPoint(canvas, ((int) (travel * value)) + getDrawX(), getDrawY(), state, getPaint());
	}

	@Override
	public void dealloc()
	{
		if (mImage != null) mImage.dealloc();
		mImage = null;
		super.dealloc();
	}

	void setValueFromPoint(CGPoint point)
	{
		// travel must be positive, or the division below gives infinity or NaN.
		int travel = width - mImage.width;
		// The knob centre is the touch reference point, so touching at minx gives 0 and at minx +
		// travel gives 1.
		int minx = (int) (mImage.width / 2 + getDrawX());
		// Example: width 200, knob 40, drawX 10 gives minx 30. A touch at x 250 gives cur 220,
		// clamped to 160, so value is 1.
		float cur = point.x - minx;
		cur = Math.min(travel, cur);
		cur = Math.max(0, cur);

		value = cur / travel;
	}

	void refresh()
	{
		int travel = width - mImage.width;
	}

	@Override
	public boolean touchesBegan(ArrayList<MotionEvent> events)
	{
		boolean result = false;
		CGPoint point = Utils.locationInView(events, this, MotionEvent.ACTION_DOWN);
		if (point != null)
		{
			state = 1;
			App app = App.get();
			result = onMoved(point, app);
			app.playSound(R.raw.buttonclick);
		}
		else
		{
			// When no point comes back for the down event, the slider stays released, and later
			// moves change nothing.
			state = 0;
		}
		return result;
	}

	@Override
	public boolean touchesMoved(ArrayList<MotionEvent> events)
	{
		// Moves act only while state is 1, so a drag must start with a successful touch down.
		CGPoint point = Utils.locationInView(events, this, MotionEvent.ACTION_MOVE);
		App app = App.get();
		return onMoved(point, app);
	}
	
	private boolean onMoved(CGPoint point, App app)
	{
		boolean result = false;
		if (point != null)
		{
			if (state == 1)
			{
				refresh();
				setValueFromPoint(point);
				if ("SLIDER_MUSIC".equals(ID))
				{
					app.soundManager.setMusicVolume(value);
					app.gameSettings.musicVolume = value;
				}
				else if ("SLIDER_SOUND".equals(ID))
				{
					app.soundManager.setSoundVolume(value);
					app.gameSettings.soundVolume = value;
				}
				refresh();
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean touchesEnded(ArrayList<MotionEvent> events)
	{
		if (state == 2)
		{
			state = 0;
			refresh();
		}
		else if (state != 0)
		{
			state = 0;
			refresh();
		}
		return true;
	}

	void setValue(float val)
	{
		// Unlike dragging, this only stores and redraws; it does not update the sound manager or
		// settings.
		value = val;
		setNeedsDisplay();
	}
}

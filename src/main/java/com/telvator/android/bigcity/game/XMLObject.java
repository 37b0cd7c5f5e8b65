/*
 * Holds one static picture element described by a dictionary. The constructor reads the lowercased
 * ID, position, localized display string, difficulty and group/fruit/jewelry numbers. It then
 * picks a type code from the ID and sizes the frame from either the small coin sprite or a bitmap
 * loaded under the ID. draw paints it at an offset, with an optional translucent hint overlay, and
 * setVisible asks finderView to redraw the frame.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class XMLObject
{
	public final static String idKey = "ID";
	public final static String xKey = "x", yKey = "y";
	public final static String displayKey = "Display", difficultyKey = "Difficulty";
	public final static String groupKey = "Group", fruitKey = "Fruit", jewelryKey = "Jewelry";

	CGRect frame;
	Bitmap image;
	Paint hintPaint;
	int type;
	String ID;
	String display;
	int difficulty;
	int score;
	int opponentScore;
	boolean visible;
	boolean hintRect;
	int group;
	int fruitType;
	int jewelryType;
	int number;

	public XMLObject(NSDictionary xmlObject, int _number)
	{
		number = _number;
		ID = xmlObject.getStringForKey(idKey);
		if (ID != null) ID = ID.toLowerCase();
		int x = xmlObject.getIntForKey(xKey);
		int y = xmlObject.getIntForKey(yKey);
		display = App.get().getString(xmlObject.getStringForKey(displayKey), 0);
		String diff = xmlObject.getStringForKey(difficultyKey);
		// Any other difficulty value, including a missing one, leaves difficulty at 0.
		if ("HARD".equals(diff))
		{
			difficulty = 3;
		}
		else if ("MEDIUM".equals(diff))
		{
			difficulty = 2;
		}
		else if ("EASY".equals(diff))
		{
			difficulty = 1;
		}
		else
		{
			difficulty = 0;
		}
		group = xmlObject.getIntForKey(groupKey);
		fruitType = xmlObject.getIntForKey(fruitKey);
		jewelryType = xmlObject.getIntForKey(jewelryKey);
		// Test order matters: an ID containing "_cover" gets type 11 even if it also ends with
		// "_background".
		if (ID.contains("_cover"))
			type = 11;
		else if ("bonus_coin".equals(ID))
			type = 7;
		else if (Utils.hasSuffix(ID, "_background"))
			type = 12;
		else
			type = 9;
		
		App app = App.get();
		Context context = app.getContext();
		// Coin objects load no bitmap, so image stays null for type 7.
		if (type == 7)
		{
			frame = new CGRect(x, y, app.coinsImageSm.width, app.coinsImageSm.height);
		}
		else
		{
			image = Utils.getBitmap(context, ID);
			frame = new CGRect(x, y, image.getWidth(), image.getHeight());
		}
		
		visible = true;
	}

	protected void dealloc()
	{

	}

	void draw(android.graphics.Canvas canvas, float offX, float offY, Paint paint)
	{
		if (visible)
		{
			App app = App.get();
			float x = frame.x + offX;
			float y = frame.y + offY;
			// Types below 8 are drawn from the coin sprite, with type used as the frame index.
			if (type < 8)
				app.coinsImageSm.drawAtPoint(canvas, x, y, type, paint);
			else
				canvas.drawBitmap(image, x, y, paint);
			if (hintRect)
			{
				if (hintPaint == null) hintPaint = Utils.createFillPaint();
				// Both hint colours carry alpha 0x4C, about 30% opaque, so the element stays
				// visible under the tint.
				if (type == 8)
				{
					hintPaint.setColor(0x4CFF00FF);
				}
				else
				{
					hintPaint.setColor(0x4C0000FF);
				}
				canvas.drawRect(x, y, x + frame.w, y + frame.h, hintPaint);
			}
		}
	}

	CGPoint getCenter()
	{
		return Utils.CGPointMake(null, frame.x + frame.w / 2, frame.y + frame.h / 2);
	}

	boolean containsPoint(float x, float y)
	{
		return Utils.CGRectContainsPoint(frame, x, y);
	}

	void setVisible(boolean _visible)
	{
		visible = _visible;
		App app = App.get();
		app.finderView.setNeedsDisplayInRect(frame);
	}

}

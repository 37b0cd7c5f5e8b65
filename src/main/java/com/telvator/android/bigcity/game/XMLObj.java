/*
 * Abstract base for views built from a dictionary of layout attributes: the constructor reads ID
 * and x/y, scales and corrects x, then adds the static offsets to form pos, which subclasses use
 * to place their frames. setInt and setTime both route through setText, which does nothing here.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Color;

public abstract class XMLObj extends UIView
{	
	public static float XMLOffsetX = 0;
	public static float XMLOffsetY = 0;
	String ID;
	CGPoint pos;
	
	public XMLObj(Context context, NSDictionary obj)
	{
		super(Utils.CGRectMake(null, 0, 0, 1, 1));
	
		ID = obj.getStringForKey("ID");

		int x = obj.getIntForKey("x");
		int y = obj.getIntForKey("y");
		// Only x is scaled and corrected; y is used as read.
		x = applyScale(x, obj.getBooleanForKey("ScaleWidth"));
		x -= XMLCollection.applyHorizontalCorrection(obj);
		pos = new CGPoint(x + XMLOffsetX, y + XMLOffsetY);
		
		backgroundColor = Color.WHITE;
		clearsContextBeforeDrawing = false;
		userInteractionEnabled = false;
	}
	
	public static int applyScale(int value, boolean scaleHorizontally)
	{
		// Scale design coordinates (854 wide) to the actual screen width
		if (App.isAutoSize() && (value > 0) && scaleHorizontally && (App.getWidth() > 0))
		{
			// Multiplying before dividing keeps precision: on a 1280-wide screen, 427 becomes 427
			// * 1280 / 854 = 640, with integer truncation.
			return (value * App.getWidth()) / 854;
		}
		else
		{
			return value;
		}
	}

	protected void setText(String text)
	{
	}

	void setInt(int value)
	{
		setText("" + value);
	}

	void setTime(float value)
	{
		setText("" + value);
	}

	boolean containsLocalPoint(CGPoint point)
	{
		return Utils.CGRectContainsPoint(getBoundsW(), getBoundsH(), point);
	}

	void showWowAnimation(int value)
	{
		addAnimation(Animation.makeWowAnimation(value), null);
	}
	
	public void shift(float x, float y)
	{
		pos.x += x;
		pos.y += y;
	}
}

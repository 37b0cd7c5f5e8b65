/*
 * Text label laid out from a dictionary: font, alignment bits, line height, wrap width and an
 * optional scroll height. setText wraps the string to the width, measures the lines and sets the
 * frame so that pos is the anchor chosen by the alignment bits. When height is positive, it
 * instead sizes the parent scroll view's content. draw renders each stored line, with an optional
 * strikeout decoration.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class XMLText extends XMLObj
{
	Paint paint;
	ArrayList<String> strings;
	CoolFont font;
	String displayText;
	int align, lineHeight, strikeout, width, height;

	public XMLText(Context context, NSDictionary obj)
	{
		super(context, obj);
		// pos is nudged down one pixel before any frame is set from it.
		pos.y += 1;

		App app = App.get();
		font = app.fontByName(obj.getStringForKey("FontID"));
		align = App.alignByName(obj.getStringForKey("Align"));
		lineHeight = obj.getIntForKey("LineHeight");
		if (lineHeight == 0) lineHeight = font.height;
		width = obj.getIntForKey("Width");
		height = obj.getIntForKey("Height");
		// Provisional frame; setText below replaces it once the text is measured.
		setFrame(pos.x, pos.y, getFrameW(), getFrameH());

		String str = app.getString(obj.getStringForKey("Display"), 0);
		displayText = str;
		// A missing display string is shown as "???", while displayText keeps the null.
		if (str == null) str = "???";
		setText(str);

		float fx = (align & 4) != 0 ? 0 : ((align & 1) != 0 ? 0.5f : 1);
		float fy = (align & 0x10) != 0 ? 0 : ((align & 2) != 0 ? 0.5f : 1);

		// Only scrollable texts, with a positive height, accept touches.
		if (height > 0)
		{
			userInteractionEnabled = true;
		}
	}

	public boolean isScrolable()
	{
		return height > 0;
	}

	@Override
	public void dealloc()
	{
		strings = null;

		super.dealloc();
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (strings != null)
		{
			int x = (int) getDrawX();
			if ((align & 1) != 0)
				x += (int) (getFrameW() / 2);
			else if ((align & 8) != 0)
				x += (int) (getFrameW() - 1);
			int y = (int) getDrawY();
			// drop vertical alignment bits and draw each line top-aligned
			int textAlign = (align & 0xd) | 0x10;
			for (String string : strings)
			{
				int w = font.drawString(canvas, string, x, y, textAlign, strikeout != 0 ? 0.5f : 1, getPaint());

				if (strikeout != 0)
				{
					if (paint == null) paint = Utils.createFillPaint();
					int xx = x;
					// The strikeout sits at half the frame height below each line's top, not half
					// the line height.
					int yy = y + (int) (getFrameH() / 2 - 1);
					// Values 1, 3 and 5 draw a single one-pixel line in their own colour, with a
					// half-transparent black shadow offset one pixel down and right. Any other
					// nonzero value draws a yellow line above and a blue line below, each with a
					// shadow.
					if ((strikeout == 1) || (strikeout == 3) || (strikeout == 5))
					{
						if (strikeout == 1)
						{
							paint.setARGB(255, 228, 199, 157);
						}
						else if (strikeout == 3)
						{
							paint.setARGB(255, 255, 255, 50);
						}
						else
						{
							paint.setARGB(255, 50, 50, 255);
						}
						canvas.drawRect(xx, yy, xx + w, yy + 1, paint);
						paint.setARGB(127, 0, 0, 0);
						canvas.drawRect(xx + 1, yy + 1, xx + w + 1, yy + 2, paint);
					}
					else
					{
						paint.setARGB(255, 255, 255, 50);
						canvas.drawRect(xx, yy - 2, xx + w, yy - 1, paint);
						paint.setARGB(127, 0, 0, 0);
						canvas.drawRect(xx + 1, yy - 1, xx + w + 1, yy, paint);
						paint.setARGB(255, 50, 50, 255);
						canvas.drawRect(xx, yy + 1, xx + w, yy + 2, paint);
						paint.setARGB(127, 0, 0, 0);
						canvas.drawRect(xx + 1, yy + 2, xx + w + 1, yy + 3, paint);
					}
				}
				y += lineHeight != 0 ? lineHeight : font.height;
			}
		}
	}

	private int offX(int w)
	{
		int x = 0;
		if ((align & 1) != 0)
			x += w / 2;
		else if ((align & 8) != 0)
			x += w - 1;
		return x;
	}

	private int offY(int h)
	{
		int y = 0;
		if ((align & 2) != 0)
			y += h / 2;
		else if ((align & 0x20) != 0)
			y += h - 1;
		return y;
	}

	@Override
	protected void setText(String _s)
	{
		setText(_s, false);
	}

	protected void setText(String _s, boolean autoshort)
	{
		if (_s != null)
		{
			// A width of 0 means no wrapping, since 9999 pixels is treated as the limit.
			int w = width > 0 ? width : 9999;
			ArrayList<String> ss = font.splitString(_s, w);
			// With autoshort, text wrapped into three or more lines keeps only two. For example,
			// lines a, b, c, d become a and "b...".
			if (autoshort && (ss != null) && (ss.size() > 2))
			{
				String first = ss.get(0);
				String second = ss.get(1) + "...";
				ss.clear();
				ss.add(first);
				ss.add(second);
			}
			CGSize size = font.getStringsSize(ss, lineHeight);
			size.w++;
			if ((align & 1) != 0)
				size.w = (int) (size.w + 1) & 0xfffe;
			if ((align & 2) != 0)
				size.h = (int) (size.h + 1) & 0xfffe;
			if (height > 0)
			{
				UIView parent = superview();
				if (parent instanceof UIScrollView)
				{
					UIScrollView scroller = (UIScrollView) parent;
					scroller.setContentSize(size.w, size.h);
					// Text shorter than the scroll height is centred vertically at x 0. Taller
					// text starts at the top, anchored on the scroller's horizontal centre.
					if (size.h < height)
					{
						setFrame(0, (height - size.h) / 2, size.w, size.h);
					}
					else
					{
						setFrame(scroller.getFrameW() / 2 - offX((int) size.w), 0, size.w, size.h);
					}
				}
			}
			else
			{
				// Example: with bit 1 set, size.w 102 and pos.x 200, the frame's x is 200 - 51 =
				// 149.
				setFrame(pos.x - offX((int) size.w), pos.y - offY((int) size.h), size.w, size.h); 
			}
			// A null string leaves the previous lines and frame as they were.
			strings = ss;
		}
	}

	/**
	 * Scrolls a scrollable text by y pixels within its scroll view: positive y shows what is below.
	 */
	void scroll(int y)
	{
		// Only scrollable texts scroll, and their superview must then be a UIScrollView.
		if (height == 0) return;
		UIScrollView view = (UIScrollView) superview();
		// Negative y targets a point y pixels above the view's top. Otherwise the target is y
		// pixels past its bottom row, which is drawY + boundsH - 1.
		float top = y < 0 ? view.getDrawY() + y : view.getDrawY() + view.getBoundsH() + y - 1;
		view.scrollRectToVisible(new CGRect(view.getDrawX(), top, 1, 1), true);
	}

	void setStrings(ArrayList<String> _strings)
	{
		strings = _strings;
		CGSize size = font.getStringsSize(strings, lineHeight);
		size.w++;
		if ((align & 1) != 0)
			size.w = (int) (size.w + 1) & 0xfffe;
		if ((align & 2) != 0)
			size.h = (int) (size.h + 1) & 0xfffe;
		// Unlike setText, this centres the new bounds on pos instead of anchoring by the alignment
		// bits.
		setBounds(size.w, size.h);
		setCenter(pos);
		setNeedsDisplay();
	}

	void setString(String _s)
	{
		if (_s == null) _s = "";
		// The existing list is reused; the frame is not re-measured and no redraw is requested.
		if (strings == null)
		{
			strings = new ArrayList<String>();
		}
		else
		{
			strings.clear();
		}
		strings.add(_s);
	}

	@Override
	void setTime(float time)
	{
		setString(App.timeToString(time));
	}
	
	String getString()
	{
		// Returns the first line, or null when there are no lines.
		return strings != null && strings.size() > 0 ? strings.get(0) : null;
	}
}

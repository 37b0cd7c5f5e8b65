/*
 * Draws text from a bitmap font whose glyphs sit side by side in one image. The constructor reads
 * the glyph table and works out each character's cell. charIndex maps a character to its table
 * slot, which stringWidth and drawString both use. drawString clips the canvas to one cell at a
 * time so that only one glyph shows. splitString wraps text to a pixel width, and the rect and
 * size methods measure lines stacked the way drawText stacks them.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class CoolFont {
	Bitmap image;
	int[] charWidths;
	int[] charOffsetsX;
	int[] charOffsetsY;
	int height;
	int spaceBetweenChars;
	int spaceLines;
	static final int MAX_CHAR = 256;
	private Paint alphaPaint;
	
	/**
	 * The data holds the first code, the last code and the line height, then two signed spacings,
	 * then one width byte per code from first to last. Cells fill each row left to right and wrap
	 * when the next one would pass the image edge. For example, a 100-pixel image with widths 40,
	 * 40, 30 puts the cells at x 0, 40, then 0 on the next row.
	 */
	public CoolFont(Context context, int imageId, int dataId) {
		image = Utils.getBitmap(context, imageId);
		byte[] data = Utils.loadData(context, dataId);
		charWidths = new int[MAX_CHAR];
		charOffsetsX = new int[MAX_CHAR];
		charOffsetsY = new int[MAX_CHAR];

		int x = 0, y = 0;
		
		int imageWidth = image.getWidth();
		
		int firstChar = (data[0] & 0xFF);
		int lastChar = (data[1] & 0xFF);
		height = (data[2] & 0xFF);
		spaceBetweenChars = data[3];
		spaceLines = data[4];
		for (int i = firstChar; i <= lastChar; i++) {
			charWidths[i] = (data[5 + i - firstChar] & 0xFF);
			if (x + charWidths[i] > imageWidth) {
				x = 0;
				y += height;
			}
			charOffsetsX[i] = x;
			charOffsetsY[i] = y;
			x += charWidths[i];
		}
		data = null;
	}

	void drawString(Canvas canvas, String str, CGPoint point, int anchor,Paint paint) {
		drawString(canvas, str, point, anchor, 1,paint);
	}
	void drawString(Canvas canvas, String str, float pointx,float pointy, int anchor,Paint paint) {
		drawString(canvas, str, pointx,pointy, anchor, 1,paint);
	}
	/**
	 * Возвращет длинну отрендеренной строки - можно использовать для выравнивания
	 */
	int drawString(Canvas canvas, String str, float pointx,float pointy, int anchor,float alpha,Paint paint) {
		if (str != null) {
			Paint curPaint = paint;
			// When alpha is below 1, a shared paint with alpha 255*alpha replaces the caller's
			// paint, so 0.5 gives 127.
			if (alpha < 1)
			{
				if (alphaPaint == null) alphaPaint = Utils.createFillPaint();
				alphaPaint.setAlpha((int)(255*alpha));
				curPaint = alphaPaint;
			}
			int w = stringWidth(str);

			// If both bits are set, horizontal center wins over right and vertical center wins
			// over bottom. The width used includes the spacing after the last glyph.
			if ((anchor & ANCHOR_HCENTER) != 0)
				pointx -= (w / 2);
			else if ((anchor & ANCHOR_RIGHT) != 0)
				pointx -= w;

			if ((anchor & ANCHOR_VCENTER) != 0)
				pointy -= height / 2;
			else if ((anchor & ANCHOR_BOTTOM) != 0)
				pointy -= height;

			pointx = (int)pointx;pointy = (int)pointy;
			for (int j = 0, length = str.length(); j < length; j++) {
				char ch = str.charAt(j);

				int i = charIndex(ch);
				if (i < 0)
					continue;

				int wChar = charWidths[i];
				if (wChar == 0)
					continue;
				// The clip leaves only this glyph's cell visible, and shifting the whole image by
				// the cell's offset puts that cell at the pen position. Glyphs of zero width are
				// skipped without moving the pen.
				r = Utils.CGRectMake(r,pointx, pointy, wChar, height);
				canvas.save();
				canvas.clipRect(r.x,r.y,r.x+r.w,r.y+r.h);
				
				float x = pointx- charOffsetsX[i];
				float y = pointy- charOffsetsY[i];
				canvas.drawBitmap(image,x, y,curPaint);

				canvas.restore();
				pointx += wChar + spaceBetweenChars;
			}
			return w;
		}
		return 0;
	}
	void drawString(Canvas canvas, String str, CGPoint point, int anchor, float alpha,Paint paint) {
		drawString(canvas, str, point.x,point.y, anchor, alpha,paint);
	}
	void drawText(Canvas canvas,ArrayList<String> text, CGPoint pos,int anchor,Paint paint) {
		drawText(canvas,text, pos.x, pos.y, anchor,paint);
	}
	void drawText(Canvas canvas,ArrayList<String> text, float pointx,float pointy,int anchor,Paint paint) {
		for(String str: text) {
			drawString(canvas,str,pointx,pointy,anchor,paint);
			pointy+=height+spaceLines;
		}
	}

	/**
	 * A line ends at a newline, which is dropped, or at the last space that still fits within
	 * _width, and that space stays at the end of the line. If there is no usable space, the line
	 * breaks at the first hyphen or where the next character would overflow. Example with 10-pixel
	 * characters and width 30: "ab cd" becomes "ab " and "cd".
	 */
	ArrayList<String> splitString(String text, int _width)
	{
		ArrayList<String> aText = new ArrayList<String>();
		int beginIndex = 0;
		int endIndex = 0;
		
		if (text != null)
		{
			while (beginIndex < text.length ())
			{
				endIndex = text.indexOf ('\n', beginIndex);
				if (endIndex < 0) endIndex = text.length ()-1;

				if (stringWidth (text.substring (beginIndex, endIndex + 1)) > _width)
				{
					endIndex = beginIndex;
					while (endIndex >= 0)
					{
						if (stringWidth (text.substring (beginIndex, endIndex+1)) > _width)
							break;
						endIndex = text.indexOf (' ', endIndex+1);
					}
					if (endIndex < 0) endIndex = text.lastIndexOf (' ');
					else endIndex = text.lastIndexOf (' ', endIndex-1);

					if (endIndex <= beginIndex)
					{
						endIndex = beginIndex+1;
						while (text.charAt(endIndex) != '-')
						{
							if (stringWidth (text.substring (beginIndex, endIndex + 2)) > _width)
								break;
							endIndex++;
						}
					}
				}

				String res = null;
				if (text.charAt (endIndex) == '\n')
					res = text.substring (beginIndex,endIndex);
				else res = text.substring (beginIndex,endIndex+1);
				aText.add (res);
				beginIndex = endIndex+1;
			}
		}//end if
		return aText;
	}

	int stringWidth(String str) {
		int width = 0;
		if (str != null)
		{
			for (int i = 0, length = str.length(); i < length; i++) {
				width += charWidth(str.charAt(i));
			}
		}
		return width;
	}

	int charWidth(int ch) {
		int i = charIndex(ch);
		return i < 0 ? 0 : charWidths[i] + spaceBetweenChars;
	}

	/**
	 * Examples: 1040 and the single-byte 192 both map to slot 192, 1105 becomes 1077 and lands at
	 * 229, and other codes from 256 to 1039 return -1 and are skipped.
	 */
	int charIndex(int ch) {
		// single-byte Cyrillic codes are moved to their Unicode Cyrillic counterparts
		if (ch >= 192 && ch < 255)
			ch = ((ch - 192) + 1040);

		if (ch == 1105)
			ch = 1077;
		if (ch == 1025)
			ch = 1045;

		// Unicode Cyrillic is mapped back into the font's table starting at 192
		if (ch >= 1040)
			ch = (ch - 1040 + 128 + 64);

		return ch < MAX_CHAR ? ch : -1;
	}

	static final int ANCHOR_HCENTER = 0x1;
	static final int ANCHOR_VCENTER = 0x2;
	static final int ANCHOR_RIGHT = 0x8;
	static final int ANCHOR_BOTTOM = 0x20;
	void dealloc()
	{
		charWidths = null;
		charOffsetsX = null;
		charOffsetsY = null;
		image = null;
	}
	
	CGRect r = new CGRect();
	CGPoint p = new CGPoint();
	/**
	 * The anchor shift is applied to the point that was passed in, so the caller's point ends up
	 * at the rectangle's corner. The width leaves out the trailing spacing.
	 */
	public CGRect getStringRect(String str, CGPoint point, int anchor) {
		int w = stringWidth(str);
		if ((anchor & ANCHOR_HCENTER) != 0)
			point.x -= (w / 2);
		else if ((anchor & ANCHOR_RIGHT) != 0)
			point.x -= w;

		if ((anchor & ANCHOR_VCENTER) != 0)
			point.y -= height / 2;
		else if ((anchor & ANCHOR_BOTTOM) != 0)
			point.y -= height;

		return Utils.CGRectMake(null,point.x,point.y,
				w-spaceBetweenChars,height);
	}

	public CGRect getStringsRect (ArrayList<String> strings, CGPoint pos,int anchor)
	{
		return getStringsRect (strings, pos.x, pos.y, anchor);
	}
	public CGRect getStringsRect (ArrayList<String> strings, float posx,float posy, int anchor)
	{
		float h = 0;
		float w = 0;
		for (String line: strings)
		{
			// lines are spaced as drawText draws them
			h += (h > 0 ? spaceLines : 0) + height;
			w = Math.max (w, stringWidth (line));
		}
		if ((anchor & ANCHOR_HCENTER) != 0) posx -= w/2;
		else if ((anchor & ANCHOR_RIGHT) != 0) posx -= w;
		
		if ((anchor & ANCHOR_VCENTER) != 0) posy -= h/2;
		else if ((anchor & ANCHOR_BOTTOM) != 0) posy -= h;
				
		return Utils.CGRectMake(null,posx,posy,w-spaceBetweenChars,h);
		
	}

	/**
	 * With a line height, the size covers the steps between lines plus one glyph height, so 3
	 * lines with step 30 and height 20 give 80. With 0, each line adds the font height.
	 */
	public CGSize getStringsSize(ArrayList<String> strings,final int _lineHeight) {
		float h = 0;
		float w = 0;
		for (String line: strings)
		{
			w = Math.max(w, stringWidth(line));
			h += (_lineHeight != 0 ? _lineHeight : height);
		}
		
		if (_lineHeight != 0)
			h += height - _lineHeight;

		return Utils.CGSizeMake(null,w-spaceBetweenChars,h);
	}
}

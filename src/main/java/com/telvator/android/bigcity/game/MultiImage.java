/*
 * Loads one bitmap sheet and cuts it into equal frames separated by 1 px gaps, then draws any
 * frame by index, optionally turned 180 degrees. The grid size comes from the caller, or, when it
 * is -1, from magenta marker pixels read along row 1 and column 1. init sets cols and rows, then
 * the frame size, then the frame count, and createImages cuts the frames in that order.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class MultiImage implements Deallocable
{
	Bitmap images[];
	Bitmap image;
	int width; // width of single image
	int height; // height of single image
	int cols; // columns
	int rows; // rows
	int frames; // frames count
	
	public MultiImage (Context context, int resID, int _cols, int _rows)
	{
		image = Utils.getBitmap (context, resID);
		init (_cols, _rows);			
	}
	
	private void init (int _cols, int _rows)
	{
		cols = _cols;
		rows = _rows;
		calcColsAndRows (image);		
		// The sheet holds cols frames with 1 px gaps between them: a width of 329 with 5 columns
		// gives 330 / 5 - 1 = 65.
		width = (image.getWidth() + 1) / cols - 1;
		height = (image.getHeight() + 1) / rows - 1;
		System.out.println ("MultiImage width " + width + " height " + height + " cols " + cols + " rows " + rows);
		
		frames = cols * rows;
		createImages (image);				
	}
	
	public MultiImage (Context context, int resID)
	{
		this (context, resID, -1, -1);
	}
	
	public MultiImage (Context context, String fileName)
	{
		this (context, fileName, -1, -1);
	}	
	
	public MultiImage (Context context, String fileName, int _cols, int _rows)
	{
		image = Utils.getBitmap (context, fileName);
		
		init (_cols, _rows);
	}		

	@Override
	public void dealloc()
	{
		for (Bitmap im : images)
		{
			im.recycle();
		}
	}
	
	/**
	 * Returns the text from its first backslash onward, backslash included, when that backslash is
	 * not at index 0: "a\b" becomes "\b".
	 */
	public static String trim (String value)
	{
		if (value != null)
		{
			int index = value.indexOf ('\\');
			if (index > 0)
			{
				return value.substring(index);
			}
		}
		return value;
	}	
	
	public MultiImage (Context context, int resID, boolean full)
	{
		// The flag is ignored; the whole bitmap becomes one frame.
		this (context, resID, 1, 1);
	}


	void drawAtPoint (Canvas canvas, float posx, float posy, int inImageNumber, boolean _flipped, Paint paint)
	{
		// An out-of-range index, such as the -1 of a MultiImageView not yet started, draws
		// nothing.
		if (inImageNumber < 0 || inImageNumber >= frames)
		{
			return;
		}
		Bitmap img = getFrame (inImageNumber);
		
		if (cols == 1 && rows == 1)
		{
			canvas.drawBitmap (img, posx, posy, paint);
		}
		else
		{
			if (_flipped)
			{			
				canvas.save();
				if (img != null)
				{
					// Turns the canvas 180 degrees about the frame's centre; save and restore keep
					// the turn off later drawing.
					canvas.rotate (180.0f, img.getWidth() / 2 + posx, img.getHeight() / 2 + posy);
				}
			}
			canvas.drawBitmap (img, posx, posy, paint);
			if (_flipped)
			{
				canvas.restore();
			}
		}	
	}
	
	void drawAtPoint (Canvas canvas, float posx, float posy, int inImageNumber, Paint paint)
	{
		drawAtPoint (canvas, posx, posy, inImageNumber, false, paint);
	}	
	
	void drawAtPoint (Canvas canvas, CGPoint inBasePoint, int inImageNumber, boolean _flipped, Paint paint)
	{
		drawAtPoint (canvas, inBasePoint.x, inBasePoint.y, inImageNumber, _flipped, paint);
	}
	
	void drawAtPoint (Canvas canvas, CGPoint inBasePoint, int inImageNumber, Paint paint)
	{
		drawAtPoint (canvas, inBasePoint, inImageNumber, false, paint);
	}
	
	void calcColsAndRows (Bitmap image)
	{
		if (cols > 0 && rows > 0)
		{
			return; // ok
		}
		// const color 0xffff00ff is tag
		
		int w = image.getWidth();
		int h = image.getHeight();
		
		if (cols <= 0)
		{
			cols = 1;
			for (int x = 0; x < w; x++)
			{
				// Scans row 1 for a magenta pixel whose x + 1 divides w + 1: a marker at x 65 on a
				// 329 px sheet gives 330 / 66 = 5 columns; with no match, it stays at 1.
				int color = image.getPixel (x, 1);
				if (color == 0xffff00ff)
				{
					if ((w+1) % (x+1) == 0)
					{
						cols = (w+1) / (x+1);
						break;
					}
				}
			}
		}
		
		if (rows <= 0)
		{
			rows = 1;			
			for (int y = 0; y < h; y++)
			{
				if (image.getPixel (1, y) != 0xffff00ff)
				{
					continue;
				}				
				if ((h+1) % (y+1) == 0)
				{
					rows = (h+1) / (y+1);
					break;
				}
			}
		}
	}
	
	void createImages (Bitmap sheet)
	{
		images = new Bitmap[frames];
		for (int i = 0; i < frames; i++)
		{
			try
			{
				// Frame i is cut from column i % cols and row i / cols, stepping frame size plus
				// 1; a frame that fails to cut stays null.
				images[i] = Bitmap.createBitmap (sheet, (i % cols) * (width + 1), (i / cols) * (height + 1), width, height);
			}
			catch (Exception e)
			{
				System.out.println ("createImagesError " + e.toString());
			}
		}
	}	
	
	Bitmap getFrame (int index)
	{
		// Returns null past the last frame or before the frames are made.
		return (images == null || index >= images.length) ? null : images[index];
	}
}

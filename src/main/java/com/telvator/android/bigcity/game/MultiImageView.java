/*
 * Draws a background bitmap with one animated frame of a MultiImage over it. The animation list
 * holds alternating frame numbers and delays in seconds. start sets the frame's offset and shows
 * the first frame. Each tick shows the next frame and sets a one-shot NSTimer for its delay, and
 * update advances that timer.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

public class MultiImageView extends UIView
{
	MultiImage mImage;
	Bitmap backgroundImage;
	CGPoint point;
	ArrayList<Float> animation;
	int frameNumber;
	int imageNumber;
	private NSTimer timer;

	public MultiImageView (Context context, int resid, ArrayList<Float> _animation, Bitmap _backgroundImage)
	{
		super (Utils.CGRectMake(null, 0, 0, _backgroundImage.getWidth(), _backgroundImage.getHeight()));

		backgroundImage = _backgroundImage;
		backgroundColor = 0xffffffff;
		
		clearsContextBeforeDrawing = false;
		
		mImage = new MultiImage (context, resid);
		
		animation = _animation;
		// A frame number of -1 makes drawAtPoint draw nothing, so only the background shows before
		// start.
		imageNumber = -1;
	}	
	
	@Override
	public void dealloc()
	{	
		animation = null;
		
		mImage.dealloc();
		mImage = null;
		backgroundImage = null;
		
		super.dealloc();
	}	
	
	@Override
	public void draw (Canvas canvas)
	{
		float x = getDrawX();
		float y = getDrawY();
		canvas.drawBitmap (backgroundImage, x, y, getPaint());
		mImage.drawAtPoint (canvas, x + point.x, y + point.y, imageNumber, getPaint());
	}
	
	void tick()
	{
		if (frameNumber < animation.size())
		{
			// Reads two entries per step: [3, 0.5, 4, 0.2] shows frame 3 for 0.5 s, then frame 4,
			// which stays shown when the list runs out.
			imageNumber = animation.get (frameNumber++).intValue();
			float delay = animation.get (frameNumber++);
			
    		timer = new NSTimer ((int)(delay * 1000), false)
    		{
    			@Override
    			public void onAction()
    			{
    				MultiImageView.this.tick();
    			}
    		};			
			setNeedsDisplay();
		}
	}
	
	void start (CGPoint _point)
	{
		point = _point;
		frameNumber = 0;
		tick();
	}
	
	@Override
	public void update (long dt, int depth)
	{
		if (timer != null)
		{
			// The timer moves forward only here, so the animation runs only while the view gets
			// update calls.
			timer.update (dt);
		}		
		super.update (dt, depth);
	}
}

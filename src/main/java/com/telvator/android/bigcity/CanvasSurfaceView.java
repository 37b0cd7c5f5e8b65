/*
 * A drawing surface that forwards Android surface, pause, resume, focus and detach events to a
 * CanvasThread, and queues touch and accelerometer events for that thread's game loop. setRenderer
 * creates and starts the thread; it must run before any surface or lifecycle callback arrives,
 * because those callbacks use the thread without a null check. Input is appended to pending lists
 * under this view's lock. A null argument to processTouches or processShakes moves the pending
 * events into a copy list and empties the pending list, and the getters return that copy.
 */
package com.telvator.android.bigcity;

import android.content.Context;
import android.hardware.SensorEvent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telvator.android.bigcity.game.App;
import com.telvator.android.bigcity.game.ShakeEvent;

import java.util.ArrayList;

public class CanvasSurfaceView extends SurfaceView implements SurfaceHolder.Callback  
{	
	private SurfaceHolder mHolder;
	private CanvasThread mCanvasThread;
	/**
	 * Touches received since the last flush; touchesCopy holds the batch taken at the most recent
	 * flush.
	 */
	private ArrayList<MotionEvent> touches;
	private ArrayList<MotionEvent> touchesCopy;
	private ArrayList<ShakeEvent> shakes;
	private ArrayList<ShakeEvent> shakesCopy;
	
	private App app;
	
	public CanvasSurfaceView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	public CanvasSurfaceView(Context context) 
	{
		super(context);
		init();
	}
	
	private void init() 
	{
		if ( touches == null ) 
		{
			touches = new ArrayList<MotionEvent>();
		}
		
		if ( shakes == null )
		{
			shakes = new ArrayList<ShakeEvent>();
		}
		
		// Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed		
		mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	}
	
	public SurfaceHolder getSurfaceHolder() 
	{
        return mHolder;
    }
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
        // Surface size or format has changed; ignore empty sizes
		if ( w > 0 && h > 0 )
			mCanvasThread.onWindowResize(w, h);
    }
	
	public void surfaceCreated(SurfaceHolder holder) 
	{
		mCanvasThread.surfaceCreated();
    }

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
        // Surface will be destroyed when we return
		mCanvasThread.surfaceDestroyed();
    }
	
	public void setRenderer(Renderer renderer, App listener) 
	{
		app = listener;
		// The thread gets this view so that each frame it can flush the queued input and read the
		// copy lists.
		mCanvasThread = new CanvasThread(mHolder, renderer, listener, this);
		mCanvasThread.start();
    }
	
	public void onPause() 
	{
		mCanvasThread.onPause();
		System.out.println("CanvasSurfaceView.onPause()");
    }
	
	public void onResume() 
	{
		// Passing false empties the copy and drops touches queued while paused, so stale input
		// never reaches the game after resuming.
		processTouches(null, false); //flush touches
		mCanvasThread.onResume();
		System.out.println("CanvasSurfaceView.onResume()");
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mCanvasThread.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		// This blocks until the loop ends, and requestExitAndWait also terminates and deallocates
		// the App before the thread stops.
		mCanvasThread.requestExitAndWait();
		System.out.println("CanvasSurfaceView.onDetachedFromWindow()");
	}
	
	protected void exit()
	{
		mCanvasThread.requestExitAndWait();
		if ( app != null )
			app.dealloc();
		System.out.println("CanvasSurfaceView.exit()");
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{
		// The copy is queued in place of the original, since the framework reuses the original
		// object after this call returns.
		MotionEvent eventCopy = MotionEvent.obtain(event); //have to send a copy here, Android recycles old touch event objects
		processTouches(eventCopy, true);
		return true;
	}
	
	/**
	 * Being synchronized, a UI-thread append can never interleave with a flush from the render
	 * thread. When e is null, the copy is refilled only if processData is true, but the pending
	 * list is cleared either way.
	 */
	public synchronized void processTouches(MotionEvent e, boolean processData)
	{
		if ( e != null )
		{
			touches.add(e);
		}
		else
		{
			if ( touchesCopy == null )
				touchesCopy = new ArrayList<MotionEvent>();
			
			touchesCopy.clear();
			
			if ( processData )
				touchesCopy.addAll(touches); 
			
			touches.clear();
		}
	}
	
	public ArrayList<MotionEvent> getTouchesCopy()
	{
		if ( touchesCopy == null )
			touchesCopy = new ArrayList<MotionEvent>();
		
		// The same list object is returned on every call, and the next flush overwrites its
		// contents.
		return touchesCopy;
	}
	
	//accelerometer specific events
	public void accelerometer(SensorEvent event)
	{
			float[] accel = event.values;
			// values[0], values[1] and values[2] are the accelerometer's x, y and z readings.
			ShakeEvent shake = new ShakeEvent(accel[0], accel[1], accel[2], event.accuracy);
			processShakes(shake);
	}
		
	public ArrayList<ShakeEvent> getShakesCopy()
	{
		if ( shakesCopy == null )
			shakesCopy = new ArrayList<ShakeEvent>();
		
		return shakesCopy;
	}
	
	//acceleromter process events, stores all the events in an array for processing in the game loop
	public synchronized void processShakes(ShakeEvent shake)
	{
		if ( shake != null )
		{
			shakes.add(shake);
		}
		else
		{
			if ( shakesCopy == null )
				shakesCopy = new ArrayList<ShakeEvent>();
			
			shakesCopy.clear();
			
			shakesCopy.addAll(shakes); 
			
			shakes.clear();
		}
	}
	
	public boolean onKeyBack()
	{
		boolean backHandled = false;
		if ( app != null )
		{
			// Without an App, the back key is reported as unhandled.
			backHandled = app.onKeyBack();
		}
		return backHandled;
	}
}

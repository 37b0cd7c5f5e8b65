package com.telvator.android.bigcity;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.telvator.android.bigcity.game.App;
import com.telvator.android.bigcity.game.ShakeEvent;
import com.telvator.android.bigcity.game.Utils;


public class CanvasThread extends Thread 
{
	private boolean mDone;
	private boolean mPaused;
	private boolean mHasFocus;
	private boolean mHasSurface;
	private boolean mContextLost;
	private int mWidth;
	private int mHeight;
	private Renderer mRenderer;
	private App mApp;
	private SurfaceHolder mSurfaceHolder;
	private Runnable mEvent;
	/**
	 * Starts true so the renderer gets one sizeChanged call on the first frame after the surface
	 * is usable.
	 */
	private boolean mSizeChanged = true;
	private static long lastTime;
	private CanvasSurfaceView canvasSurfaceView;
	
	
	CanvasThread(SurfaceHolder surfaceHolder, Renderer renderer, App app, CanvasSurfaceView canvasSurfaceView) 
	{			
		super();
		mDone = false;
		mWidth = 0;
		mHeight = 0;
		mRenderer = renderer;
		mApp = app;
		mSurfaceHolder = surfaceHolder;
		
		this.canvasSurfaceView = canvasSurfaceView;
		
		setName("CanvasThread");
	}
	
	@Override
	public void run() 
	{
		int countFrame = 0;
		lastTime = Utils.CACurrentMediaTime();
		while (!mDone)  // game loop: update and draw until exit is requested
		{
			
			boolean tellRendererSurfaceChanged = false;
			int w = 0;
			int h = 0;
			
			synchronized (this) //this thread is now holding a lock on itself
			{
				// Blocks while paused, unfocused, without a surface or with context lost. Each
				// notify re-checks the condition, and an interrupt just resumes waiting.
				if (needToWait()) 
				{
					synchronized (this) //gaurantees the current thread hold a lock on the current object
					{
						while (needToWait()) 
						{
							try 
							{
								wait(); //makes current thread wait until another thread calls the object's notify() method
							} 
							catch (InterruptedException e) 
							{
								continue;
							} 
						}
					}
				}
				// Exit is checked after waking, so requestExitAndWait ends the loop even while
				// paused.
				if (mDone) 
				{
					break;
				}
	
				// Size is copied under the lock so sizeChanged and the frame below see one
				// consistent pair.
				tellRendererSurfaceChanged = mSizeChanged;

				w = mWidth;
				h = mHeight;
				mSizeChanged = false;
			}

			if (tellRendererSurfaceChanged) 
			{		
				mRenderer.sizeChanged(w, h);
			}
			
			// The frame runs under the lock, so requestExitAndWait never tears the App down in the
			// middle of a frame. Nothing is updated or drawn until a positive size has arrived.
			synchronized (this)
			{
			if ( !mDone && w > 0 && h > 0 )
			{
				long currentTime = Utils.CACurrentMediaTime();
				long deltaTime = Math.abs(currentTime - lastTime);
				
				// Example: resuming after 5000 passes 0, not 5000, to update, so the game does not
				// jump ahead.
				if (deltaTime > 1000) //treat long gaps (e.g. after a pause) as no elapsed time
					deltaTime = 0;
				
				
				lastTime = currentTime;
				
				// Events are flushed before update, so input from this frame is handled before
				// drawing.
				canvasSurfaceView.processTouches(null, true); //flushes out commands
				canvasSurfaceView.processShakes(null); //flushes out shake commands
				mApp.getTouches(canvasSurfaceView.getTouchesCopy());
				for (ShakeEvent s:canvasSurfaceView.getShakesCopy()) 
					mApp.accelerometer(s);
				
				mApp.update(deltaTime);
				
				Canvas canvas = mSurfaceHolder.lockCanvas();
				// lockCanvas can return null while the surface is going away; the frame is then
				// skipped.
				if ( canvas != null)
				{
					mRenderer.drawFrame(canvas);	
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			}
			
			countFrame++;
			if ( countFrame > 100 )
			{
				countFrame = 0;	
			}
		}
	}
	
	protected void showProfileRecord()
	{
		
	}
	
	/**
	 * Once mDone is set, this is always false, so the loop can reach its exit check.
	 */
	private boolean needToWait() 
	{
		return (mPaused || !mHasFocus || !mHasSurface || mContextLost) && (!mDone) ;
	}
	
	public void surfaceCreated()
	{
		synchronized (this) 
		{
			mHasSurface = true;
			mContextLost = false;
			notify();
		}
	}
	
	public void surfaceDestroyed()
	{
		synchronized (this)
		{
			mHasSurface = false;
			notify();
		}	
	}
	
	public void onPause() 
	{
		synchronized (this) 
		{
			mPaused = true;
			if ( mApp != null )
				mApp.onPause();
		}
	}
	
	public void onResume() 
	{
		synchronized (this) 
		{
			mPaused = false;
			if ( mApp != null )
				mApp.onResume();
			notify();
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		synchronized (this) 
		{
			mHasFocus = hasFocus;
			// Only gaining focus wakes the thread. Losing focus takes effect at its next wait
			// check.
			if (mHasFocus == true) 
			{
				notify();
			}
		}
	}
	
	public void onWindowResize(int w, int h) 
	{
		synchronized (this) 
		{
			mWidth = w;
			mHeight = h;
			mSizeChanged = true;
		}
	}
	
	/**
	 * The App is torn down before mDone is set, and mApp becomes null so the pause and resume
	 * calls skip it afterwards.
	 */
	public void requestExitAndWait() 
	{
		// don't call this from CanvasThread thread or it is a guaranteed
		// deadlock!
		synchronized (this) 
		{
			if ( mApp != null )
			{
				mApp.applicationWillTerminate();
				mApp.dealloc();
			
			}
			
			mApp = null;
			mDone = true;
			notify();
		}
		
		try 
		{
			join();
		} 
		catch (InterruptedException ex) 
		{
			// Restores the interrupt flag so the caller can still see it after join is cut short.
			Thread.currentThread().interrupt();
		}
	}
}

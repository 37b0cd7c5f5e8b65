package com.telvator.android.bigcity.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface: lockCanvas hands the game a canvas on a 1024x600 bitmap, and each posted
 * frame is kept, so the game's own loop draws real frames that can be saved.
 */
@Implements(SurfaceView.class)
public class DrawingSurface extends ShadowSurfaceView {
	public static class Holder extends FakeSurfaceHolder {
		/**
		 * The game draws into back while front holds the last posted frame, so frame() never sees
		 * a half-drawn one.
		 */
		private final Bitmap back = Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888);
		private final Bitmap front = Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas() {
			// A new Canvas on every lock; back still holds the previous frame's pixels.
			return new Canvas(back);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Locked on front, so a post on the game thread and frame() on the test thread never
			// overlap.
			synchronized (front) {
				new Canvas(front).drawBitmap(back, 0, 0, null);
			}
		}

		/** A copy of the last frame the game posted. */
		public Bitmap frame() {
			synchronized (front) {
				return front.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
	}

	private final Holder holder = new Holder();

	/**
	 * Replaces SurfaceView.getHolder, so the view hands the game this holder.
	 */
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public Holder getFakeSurfaceHolder() {
		return holder;
	}
}

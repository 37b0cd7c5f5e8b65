/*
 * Draws the world-map background and runs a state machine that, after a level, shows the current
 * location cropped inside a ring. It can then walk footprints from the previous location to the
 * next one, and offers a continue button. start() positions the scroll view and enters
 * STATE_START; setStateTick then dispatches on state, and each branch schedules the next one
 * through setState. Every location is resolved by getPointForPlace, so zoom views, scrolling,
 * footprints and question marks share one map coordinate space. The timer created in the
 * constructor drives timerTick, which places blinking question marks.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class MapBack extends XMLCollection implements AnimationWatcher {
	
	public MapBack(final Context context) {
		super(
			context, 
			new CGRect(0.0f, 0.0f, App.getMaxWidth(), App.getMaxHeight()),
			R.xml.mapscreenback
		);
		
		exclusiveTouch = true;
		
		timer = new XMLCollectionTimer(500, true);
	}
	
	@Override
	public void timerTick() {
		showQuestionTick();
	}

	@Override
	public void dealloc() {
	}
	
	/**
	 * Returns the level, minus one when level > 0 and subLevel is at most 2, so the previous
	 * location is shown until the walk has happened; e.g. level 3, subLevel 1 gives place 2,
	 * subLevel 3 gives place 3, and level 0 gives 0.
	 */
	int getCurrentPlace() {
		final App app = App.get();
		
		return (app.gameSettings.level + ((app.gameSettings.level > 0 && app.gameSettings.subLevel <= 2) ? -1 : 0));
	}
	
	/**
	 * The initial offset puts the scroll at one edge per axis: 0 when the place lies past the
	 * map's midpoint, otherwise the far edge (map size minus screen size). scrollTo then moves
	 * from there to the place without animation, and STATE_START runs 0.1 later.
	 */
	void start() {
		final App app = App.get();
		
		final CGPoint pt = getPointForPlace(getCurrentPlace());
		final int w = (int)getBoundsW();
		final int h = (int)getBoundsH();
		
		app.scrollView.contentOffset = Utils.CGPointMake(
			null,
			(pt.x > (w / 2) ? 0 : w - App.getWidth()),
			(pt.y > (h / 2) ? 0 : h - App.getHeight())
		);
		scrollTo(pt, false);

		setState(STATE_START, 0.1f, true);
	}
	
	/**
	 * The mask is drawn first, so SRC_IN keeps source pixels only where the mask is opaque. The
	 * source is shifted by -posx,-posy, so its region starting at (posx,posy) lands at the origin;
	 * the overlay is drawn on top. The result has the mask's size.
	 */
	Bitmap createImageWithMask(
		final Bitmap mask, 
		final Bitmap sourceImage, 
		final float posx, 
		final float posy,
		final Bitmap overlay
	
	) {
		final Paint paint = Utils.createFillPaint();
		final Bitmap bm = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Canvas canvas = new Canvas(bm);
		canvas.drawBitmap(mask, 0, 0, null);
		canvas.drawBitmap(sourceImage, -posx, -posy, paint);
		canvas.drawBitmap(overlay, 0.0f, 0.0f, null);
		return bm;
	}
	
	final static int ZOOM_RECT_SIZE = 200;
	final static float targetScale = 1.2f;
	
	boolean animating;
	CGPoint animationCenter;
	
	CGRect zoomRect;
	ComplexUIView zoomView;
	Animation mapNameView;
	UIImageView zoomView2;
	
	/**
	 * Any earlier zoom view fades out and is dropped first, so only one ring is built at a time.
	 */
	void createZoomViewAtPoint(final CGPoint point, final int _level) {
		if (zoomView != null) {
			zoomView.fadeOutAndKill();
			zoomView = null;
		}
		final App app = App.get();
		final Context context = app.getContext();
		
		Bitmap mask = Utils.getBitmap(context, R.drawable.locationringmask);
		Bitmap locationRing = Utils.getBitmap(context, R.drawable.locationring);
		// Crops the background centred on the point: with a 100-pixel mask and point.x 300, the
		// crop starts at x 250.
		Bitmap image = createImageWithMask(mask, backImage, point.x - mask.getWidth() / 2, point.y - mask.getHeight() / 2, locationRing);
		Utils.freeBitmap(context, R.drawable.locationringmask);
		
		zoomView = Animation.create();
		zoomView.setCenter(point);
		zoomView.trace("zoomView1");
		
		zoomView2 = new UIImageView(image);
		// The ring sits at the container's origin, and the container is centred on the point; the
		// name label goes half the ring's height below that centre.
		zoomView2.setCenter(0.0f, 0.0f);
		zoomView2.truncFrame();
		zoomView.addSubview(zoomView2, false);
		
		final String mapName = app.getMapName(_level);
		mapNameView = Animation.createWithText(mapName, app.fontMainOptions);
		mapNameView.setCenter(0.0f, 0.0f + (float)(zoomView2.getFrameH() * 0.5));
		mapNameView.truncFrame();
		zoomView.addSubview(mapNameView, false);
		
		zoomView.trace("zoomView2");
		addSubview(zoomView, false);
	}
	
	/**
	 * A negative _timeShift adds no animation, so the rotated label appears at once; both
	 * STATE_START callers pass -1.
	 */
	void addCompletedText(final String text, final float _timeShift) {
		final App app = App.get();
		
		final Animation textView = Animation.createWithText(text, app.fontCongrats);
		textView.transform = Utils.CGAffineTransformMakeRotation(-15.0f);
		textView.setCenter(zoomView.getCenterPoint());
		
		if (_timeShift >= 0.0f) {
			BCAAnimation group = new BCAAnimation();
			group.setDelay(_timeShift);
			group.add(0.25, 0.0f, 0.0f, 0.0, 0.5, 0.0);
			group.add(0.0, 0.0f, 0.0f, 1.0, 1.0, 0.0);
			group.commit();
			textView.addAnimation(group, null);
		}
		
		zoomView.addSubview(textView, false);
	}
	
	/**
	 * Draws three dust puffs near the point, each offset by arc4random() % 15 - 8 per axis, and
	 * then one shoe turned a quarter turn from pathAngle. Each view is removed when its own
	 * animation ends, so footprints do not pile up. _type picks shoe0 or shoe1, which STATE_MOVING
	 * alternates by step parity.
	 */
	void addShoe(final Context context, final int _type, final float pointx, final float pointy) {
		final App app = App.get();
		final Bitmap dustImage = Utils.getBitmap(context, R.drawable.shoedust);
		
		for (int i = 0; i < 3; i++) {
			final UIImageView dust = new UIImageView(dustImage);
			dust.setCenter(Utils.arc4random() % 15 + pointx - 8.0f, Utils.arc4random() % 15 + pointy - 8.0f);
			
			final float angle = (float)(Utils.arc4random() % 360 / 360 * Math.PI);
			dust.setAlpha(0.0f);

			BCAAnimation group = new BCAAnimation();
			group.add(0.2, 0.0f, 0.0f, 0.0, 1.0, angle);
			group.add(0.5, 0.0f, 0.0f, 0.7, 1.3, angle);
			group.add(0.5, 0.0f, 0.0f, 0.7, 1.0, angle);
			group.add(0.0, 0.0f, 0.0f, 0.0, 0.2, angle);
			group.commit();
			group.setDelegate(app);
			group.setRemovedViewOnAnimationEnd(dust);
			dust.addAnimation(group, null);
			addSubview(dust, false);
		}
		
		final Bitmap shoeImage = Utils.getBitmap(context, (_type == 0 ? R.drawable.shoe0 : R.drawable.shoe1));
		final UIImageView shoe = new UIImageView(shoeImage);
		shoe.setCenter(pointx, pointy);
		
		final float angle = (float)(pathAngle + Math.PI / 2);
		shoe.setAlpha(0.0f);
		
		BCAAnimation group = new BCAAnimation();
		group.add(0.2, 0.0f, 0.0f, 0.0, 1.3, angle);
		group.add(1.0, 0.0f, 0.0f, 1.0, 1.0, angle);
		group.add(1.0, 0.0f, 0.0f, 1.0, 1.0, angle);
		group.add(0.0, 0.0f, 0.0f, 0.0, 1.0, angle);
		group.commit();
		group.setDelegate(app);
		group.setRemovedViewOnAnimationEnd(shoe);
		shoe.addAnimation(group, null);
		addSubview(shoe, false);
	}
	
	/**
	 * Needs zoomView2 from createZoomViewAtPoint; with this as delegate, animationDidStop restores
	 * the container's alpha when the pop finishes.
	 */
	void zoomShow() {
		final App app = App.get();
		
		BCAAnimation group = new BCAAnimation();
		group.add(0.15, 0.0f, 0.0f, 0.0, 0.8, 0.0);
		group.add(0.15, 0.0f, 0.0f, 1.0, 1.3, 0.0);
		group.add(0.0, 0.0f, 0.0f, 1.0, 1.2, 0.0);
		group.commit();

		group.setDelegate(this);
		zoomView2.addAnimation(group, null);

		app.playSound(R.raw.locationzoom);
	}
	
	Animation starsAnimation;
	
	/**
	 * The stars go below mapNameView so the location name stays on top; zoomView must already
	 * exist.
	 */
	void addStarsAnimation(final Context context) {
		App app = App.get();
		
		app.removeFromSuperview(this.starsAnimation);
		
		Animation stars = Animation.create();
		stars.addMapStarsAniamtion(context, 54.000004f);
		stars.setCenter(zoomView.getCenterPoint());
		zoomView.insertSubviewBelow(stars, mapNameView, false);
	}
	
	final static int STATE_START = 			1;

	final static int STATE_END_LEVEL2 = 	12;
	final static int STATE_SHOW_ZOOM =		13;
	final static int STATE_ZOOM_IN = 		14;
	final static int STATE_MOVE_TO_PLACE = 	15;
	final static int STATE_MOVING = 		16;
	final static int STATE_START_LEVEL = 	17;
	
	/**
	 * Walk state carried from STATE_MOVE_TO_PLACE across the repeated STATE_MOVING ticks.
	 */
	CGPoint target;
	CGPoint currentPos;
	float distance;
	float path;
	float pathAngle;
	int step;
	
	@Override
	boolean setStateTick() {
		final App app = App.get();
		final Context context = app.getContext();
		
		switch (state) {
		    case STATE_START: {
		    	starsAnimation = null;
		    	
		    	// On the last level with subLevel 1, the replay dialog replaces the whole zoom
		    	// sequence.
		    	if (app.gameSettings.level == app.getMaxLevels() && app.gameSettings.subLevel == 1) {
	    			showDialog(R.xml.gameendreplay);
		    	}
		    	else {
		    	
			    	createZoomViewAtLevel(getCurrentPlace());
			    	if (app.gameSettings.level == 0) {
				    	setState(STATE_END_LEVEL2, 0.5f, true);
			    	}
			    	else {
			    		
			    		// subLevel 0 pops the ring, starts the bonus and becomes 1. Values 1 and 3
			    		// wait for continue. Value 2 marks completion, leads on to the walk and
			    		// becomes 3.
			    		switch (app.gameSettings.subLevel) {
						case 0:
							zoomShow();
							setState(STATE_SHOW_ZOOM, 0.5f, true);
							app.gameSettings.subLevel++;
							break;
						case 1:
				    		addCompletedText(app.getString(null, R.string.str_anieffect_map_completed), -1.0f);
				    		app.mapFront.showContinue(context);
							break;
						case 2:
				    		addCompletedText(app.getString(null, R.string.str_anieffect_map_completed), -1.0f);
							setState(STATE_ZOOM_IN, 0.1f, true);
							
							app.gameSettings.subLevel++;
							break;
						case 3:
							addStarsAnimation(context);
				    		app.mapFront.showContinue(context);
				    		break;
						default:
							break;
						
						}
		    		}
		    	}
		    	
		    	return true;
		    }
		
		    case STATE_END_LEVEL2:
		    	Postcard.show(app.mainView);
		    	return true;
		    	
		    case STATE_SHOW_ZOOM:
		    {
		    	// Converts the previous place from map to screen coordinates: scale by zoom,
		    	// subtract the scroll offset, add the scroll view's origin. E.g. x 400 at zoom 1.5
		    	// with offset 200 and frame x 0 gives 400.
		    	CGPoint pt = getPointForPlace(app.gameSettings.level - 1);
		    	pt.x *= app.scrollView.getZoomScale();
		    	pt.x -= app.scrollView.contentOffset.x;
		    	pt.x += app.scrollView.getFrameX();
		    	pt.y *= app.scrollView.getZoomScale();
		    	pt.y -= app.scrollView.contentOffset.y;
		    	pt.y += app.scrollView.getFrameY();
		    	app.mapFront.startBonusAnimation(pt);
		    	return true;
		    }
		    	
		    // The ring fades and is removed when the animation ends; the walk starts only after
		    // group.duration(), so the two do not overlap.
		    case STATE_ZOOM_IN: {
				BCAAnimation group = new BCAAnimation();
				group.add(0.0, 0.0f, 0.0f, 1.0, 1.0, 0.0);
				group.add(0.5, 0.0f, 0.0f, 1.0, 1.0, 0.0);
				group.add(0.5, 0.0f, 0.0f, 0.0, 0.8, 0.0);
				group.commit();
				group.setDelegate(app);
				group.setRemovedViewOnAnimationEnd(zoomView);
				zoomView.addAnimation(group, null);
				zoomView.setAlpha(0.0f);
				
				setState(STATE_MOVE_TO_PLACE, group.duration(), false);
				return true;
		    }
		    	
		    case STATE_MOVE_TO_PLACE: {
				currentPos = getPointForPlace(app.gameSettings.level - 1);
				target = getPointForPlace(app.gameSettings.level);
				pathAngle = (float)Math.atan2(target.y - currentPos.y, target.x - currentPos.x);
				float dx = target.x - currentPos.x;
				float dy = target.y - currentPos.y;
				distance = (float)Math.sqrt(dx * dx + dy * dy);
				// Footprints stop 30 short of the target, and the clamp keeps distance
				// non-negative when places are close.
				distance -= 30.0f;
				
				distance = Math.max(distance, 0.0f);
				
				path = 0.0f;
				step = 0;
				setState(STATE_MOVING);
				
				app.playSound(R.raw.footsteps);
				
				scrollTo(target, true);
				return true;
		    }
		    	
            case STATE_MOVING: {
    			step ++;
    			// Each tick lays one print 30 further on, so 130 apart (distance 100) gives prints
    			// at 30, 60, 90 and 120, then stops. At least one print is always laid.
    			path += 30.0f;
    			
    			// footprints alternate to either side of the path
    			float y = (step % 2 == 0 ? 10 : -10);
    			
    			// Places the print along the path, offset 10 to one side, rotated by pathAngle and
    			// moved to start at the previous place.
    			CGPoint pt = Utils.rotatePoint(path, y, pathAngle);
    			pt.x += currentPos.x;
    			pt.y += currentPos.y;
    			
    			addShoe(context, step % 2, pt.x, pt.y);
    			
        		if (path < distance) {
        			setState(STATE_MOVING, 0.1f, true);
        		}
        		else {
        			app.stopSound();
        			setState(STATE_START_LEVEL);
        		}
        		return true;
            }
		    	
		    case STATE_START_LEVEL :
		    	createZoomViewAtLevel(app.gameSettings.level);
		    	zoomShow();
				addStarsAnimation(context);
	    		app.mapFront.showContinue(context);
		}
		return false;
	}

	@Override
	public void animationDidStop(CAAnimation _animation, boolean flag) {
		// flag is true only when the pop animation finished, and only then is the container shown
		// fully.
		if (flag) {
			zoomView.setAlpha(1.0f);
		}
	}
	
	/**
	 * LEVELS_DATA[_level][0] modulo 20 selects one of the stored location points. Builds 3 and 2
	 * rescale it, and tablets add 81 on both axes. E.g. (480,240) on build 3 becomes (540,270),
	 * then (621,351) on a tablet.
	 */
	CGPoint getPointForPlace(final int _level) {
		final App app = App.get();
		
		final ArrayList<CGPoint> points = app.mapFront.pointArrayFromKey("PTARRAY_LOCATIONS");
		final int mapType = Consts.LEVELS_DATA[_level][0];
		
		CGPoint point = points.get(mapType % 20);
		
		int shift = 0;
		if (App.isTab())
			shift = 81;
		
		float x = point.x;
		float y = point.y;
		if (App.BUILD == 3) {
			x = x * 540.0f / 480.0f;
			y = y * 540.0f / 480.0f;
		}
		else if (App.BUILD == 2) {
			x = x * 160.0f / 153.0f;
			y = y * 160.0f / 153.0f;
		}
		
		return Utils.CGPointMake(null, shift + x, shift + y);
	}

	void createZoomViewAtLevel(int _level) {
		final CGPoint point = getPointForPlace(_level);
		// A 200-square rect centred on the location.
		zoomRect = Utils.CGRectMake(null, point.x - (float)ZOOM_RECT_SIZE / 2, point.y - (float)ZOOM_RECT_SIZE / 2, ZOOM_RECT_SIZE, ZOOM_RECT_SIZE);
		
		createZoomViewAtPoint(point, _level);
    }
	
	static int prevNumber = -1;
	
	/**
	 * Picks one of 20 places at random and adds a mark only if it differs from the last pick;
	 * prevNumber is static, so the last pick carries across instances.
	 */
	void showQuestionTick() {
		int number = Utils.arc4random() % 20;
		
		if (number != prevNumber) {
			final App app = App.get();
			final Context context = app.getContext();
			
			prevNumber = number;
			
			final CGPoint point = getPointForPlace(number);
			
			final Animation q = Animation.createWithImageName(context, R.drawable.questionmark);
			q.addBlinkAnimation(point);
			addSubview(q, false);
		}
	}

	void scrollTo(CGPoint _point, boolean _animated) {
		final App app = App.get();
		
		// The rect reaches 100 left, right and up but 130 down, leaving room below the ring, where
		// the name label sits.
		CGRect rect = Utils.CGRectMake(null, _point.x - 100.0f, _point.y - 100.0f, 200.0f, 230.0f);
		app.scrollView.scrollRectToVisible(rect, _animated);
	}

	@Override
	boolean command(XMLObj sender) {
		String ID = sender.ID;
	    final App app = App.get();
		
		// Continue past the last level goes to state 6 or 3, depending on locked levels. subLevel
		// 2 or 3 goes to 20. Otherwise level % 4 chooses 23, 21, 22 or 24. Any other sender
		// returns false.
		if ("BTN_CONTINUE".equals(ID)) {
	    	if (app.gameSettings.level >= app.getMaxLevels()) {
				if (app.hasLockedLevels())
					app.setGameState(6);
				else
					app.setGameState(3);
	    	}
	    	else {
	    		if (app.gameSettings.subLevel == 2 || app.gameSettings.subLevel == 3) {
	    			app.setGameStateWithTestData(20);
	    			
	    			return true;
	    		}
	    		else {
			    	switch (app.gameSettings.level % 4) {
					case 0:
						app.setGameStateWithTestData(23);
						break;
					case 1:
						app.setGameStateWithTestData(21);
						break;
					case 2:
						app.setGameStateWithTestData(22);
						break;
					case 3:
						app.setGameStateWithTestData(24);
						break;
					}
			    	
	    		}
	    	}
			
			return true;
		}

		return false;
	}


}

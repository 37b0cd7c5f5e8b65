/*
 * Shows one content view clipped to this view's bounds, shifted by contentOffset and scaled by
 * zoomScale, and lets the user drag and pinch it. The touch handlers run a small state machine: a
 * first touch records a click, dragging past a threshold turns it into a move that shifts the
 * offset, and a second pointer with enough spread switches to zoom. scrollRectToVisible can set a
 * target offset that update approaches frame by frame. While that runs, began, moved and ended
 * touches are refused. Offsets are kept between a minimum of zero or below, derived from content
 * size and zoom, and a maximum of zero.
 */
package com.telvator.android.bigcity.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.util.ArrayList;

public class UIScrollView extends ComplexUIView {

	private static final int ZOOM_STATE = 3;
	private static final int MOVING_STATE = 2;
	private static final int CLICKING_STATE = 1;
	private static final int WAITING_STATE = 0;
	
	private static final float DS_SCROLL = 20; // distance to start scroll
	UIView delegate;
	
	private UIView content;
	private CGSize contentSize;

	private float zoomScale, minimumZoomScale, maximumZoomScale;

	private int state;
	/**
	 * Kept in unscaled content units, because drawRect applies it after canvas.scale, so on screen
	 * the content moves by offset times zoomScale.
	 */
	CGPoint contentOffset = new CGPoint(0, 0);
	/**
	 * Target of an animated scroll, reached by updateScroll.
	 */
	private CGPoint scrollToContentOffset = new CGPoint(0, 0);
	boolean isScroll = false;
	private CGPoint startContentOffset = new CGPoint(0,0);
    private CGPoint zoomPoint = new CGPoint(0,0);
	private CGPoint startPoint;
	/**
	 * Finger spread at the previous zoom step; it is the denominator for the next scale ratio in
	 * applyZoom.
	 */
	private float prevDist;
	private Paint paint;
    
	public UIScrollView(CGRect _frame) {
		this(_frame, 1);
	}
	
	public UIScrollView (CGRect _frame, float minZoom) {
		super(_frame);
		onlyParentProcessTouches = true;
		setContentSize(new CGSize(getFrameW(), getFrameH()));
		setMaximumZoomScale(1);
		setMinimumZoomScale(minZoom);

		startPoint = new CGPoint();
		
		reset();
		paint = Utils.createFillPaint();
		paint.setColor(Color.YELLOW);
		// Zoom starts at the minimum, e.g. minZoom 0.5 draws the content at half size.
		zoomScale = getMinimumZoomScale();
	}
	
	public UIView getContent(){
		return content;
	}

	/**
	 * Compares rect with the drawn bounds, in the same coordinates as getDrawX, and moves the
	 * target offset by however far the rect sticks out on each side, e.g. left 0 and rect.x -30
	 * adds 30 to x, then clamps to the scroll range.
	 */
	void scrollRectToVisible(CGRect rect, boolean animated) {
		float left = getDrawX();
		float top  = getDrawY();
		float right = left + getBoundsW();
		float bottom = top + getBoundsH();
		if (rect != null) {
			scrollToContentOffset.x = contentOffset.x;
			scrollToContentOffset.y = contentOffset.y;
			if (rect.x < left) scrollToContentOffset.x += left - rect.x;
			if (rect.x + rect.w > right) scrollToContentOffset.x -= (rect.x + rect.w) - right;
			if (rect.y < top) scrollToContentOffset.y += top - rect.y;
			if (rect.y + rect.h > bottom) scrollToContentOffset.y -= (rect.y + rect.h) - bottom;
			scrollToContentOffset.x = checkBounds(scrollToContentOffset.x, getMinScrollX(), getMaxScrollX());
			scrollToContentOffset.y = checkBounds(scrollToContentOffset.y, getMinScrollY(), getMaxScrollY());
			if (animated) {
				isScroll = true;
			} else {
				contentOffset.x = scrollToContentOffset.x;
				contentOffset.y = scrollToContentOffset.y;
			}
		}
	}
	
	/**
	 * Moves a tenth of the remaining distance per update and snaps once both steps are under 10,
	 * that is under 100 remaining, e.g. 300 then steps of 30, 27, 24.3 and so on.
	 */
	private void updateScroll() {
		if (!isScroll) return;
		float dx = (scrollToContentOffset.x - contentOffset.x) / 10;
		float dy = (scrollToContentOffset.y - contentOffset.y) / 10;
		if ((Math.abs(dx) < 10) && (Math.abs(dy) < 10)) {
			contentOffset.x  = scrollToContentOffset.x;
			contentOffset.y  = scrollToContentOffset.y;
			isScroll = false;
		} else {
			contentOffset.x += dx;
			contentOffset.y += dy;
		}
	}
	
	public void addContent(UIView content) {
		this.content = content;
		addSubview(content, false);
	}

	public void drawRect(Canvas canvas, float xOffset, float yOffset) {
		if (content != null) {
			canvas.save();
			setParentPoint(xOffset, yOffset);
			
			float left = getDrawX();
			float top  = getDrawY();
			float right = left + getBoundsW();
			float bottom = top + getBoundsH();

			// The clip is set before scaling so it stays in unscaled screen coordinates, and
			// scaling pivots on the top-left corner so that corner stays fixed.
			canvas.clipRect(left, top, right, bottom);
			if (zoomScale != 1) canvas.scale(zoomScale, zoomScale, 
									left, top);
			
			content.drawRect(canvas, left + contentOffset.x, top + contentOffset.y);
			canvas.restore();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// nothing
	}
	
	public void drawGlobalRect(Canvas canvas) {
		float left = getGlobalX();
		float top  = getGlobalY();
		float right = left + getFrameW();
		float bottom = top + getFrameH();

		paint.setColor(Color.GREEN);
		canvas.drawRect(left, top, right, bottom, paint);
	}
	
	/**
	 * Inverse of drawRect's mapping screen = drawX + (contentX + offset) * zoomScale.
	 */
	public float getXFromScreenX(float x) {
		// сложно
		return (x - getDrawX()) / zoomScale - contentOffset.x;
	}
	
	public float getYFromScreenY(float y) {
		return (y - getDrawY()) / zoomScale - contentOffset.y;
	}

	@Override
	public boolean touchesBegan(ArrayList<MotionEvent> touches) {
		
		if (isScroll) return false;
		
		if (content == null) return false;
		trace("touchesBegan ");

		// In waiting state the touch starts a click and saves the start point and offset; in any
		// other state it drops back to waiting.
		MotionEvent point = Utils.multiTouchLocationInView(touches, this, 0, 0);
		if (point != null) {
			if (state == WAITING_STATE) {
				startPoint.set(point.getX(), point.getY());
				startContentOffset.set(contentOffset);
				state = CLICKING_STATE;
			} else {
				reset();
			}
		}
		
		// A second lookup, found while clicking or moving with a spread over 10, enters zoom with
		// the pointers' midpoint as the fixed center.
		point = Utils.multiTouchLocationInView(touches, this, 5, 5);
		if (point != null) {
			if (state == CLICKING_STATE || state == MOVING_STATE) {
				prevDist = distance(point);
				if (isZoomValid (prevDist)) {
					state = ZOOM_STATE;
					setZoomCenter(zoomPoint, point);
				}
			}
		}
		
		// Content always receives the touch start, whatever state was chosen.
		return content.touchesBegan(touches);
	}
	
	private boolean isZoomValid(float dist) {
		return (dist > 10);
	}

	@Override
	public boolean touchesMoved(ArrayList<MotionEvent> touches) {

		if (isScroll) return false;
		
		if (content == null) return false;

		MotionEvent point = Utils.multiTouchLocationInView(touches, this, 2, 2);
		boolean res = false;
		if (point != null) {
			switch (state) {
			case CLICKING_STATE:
				if (passedScrollDistance(point, startPoint)) {
					state = MOVING_STATE;
					applyShift(point, startPoint);
					res = true;
				}
				break;
			case MOVING_STATE:
				applyShift(point, startPoint);
				res = true;
				break;
			case ZOOM_STATE:
				applyZoom(point, zoomPoint);
				res = true;
				break;
			}
		}
		// Content only receives the move when the drag or zoom did not consume it.
		return res ? true : content.touchesMoved(touches);
	}

	private boolean passedScrollDistance(MotionEvent point, CGPoint startPoint) {
		return ((Math.abs(point.getX() - startPoint.x) > DS_SCROLL) ||
				(Math.abs(point.getY() - startPoint.y) > DS_SCROLL));
	}
	
	/**
	 * Reads pointers 0 and 1, so the event must carry at least two pointers.
	 */
	private float distance(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
	}

	private void setZoomCenter(CGPoint center, MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2f;
		float y = (event.getY(0) + event.getY(1)) / 2f;
		center.set(x, y);
	}
	
	// что мы делаем? "меняемся!"
	// нужно изменить zoomScale - он в системе координат экрана
	// при этом нужно изменить contentOffset - он в КД
	private void applyZoom(MotionEvent point, CGPoint zoomPoint) {
		float dist = distance(point);
		if (isZoomValid(dist)) {
			float prevZoom = zoomScale;
			// Scale follows the ratio of finger spread to the spread at the previous move, clamped
			// to the zoom limits.
			zoomScale = checkBounds(
				zoomScale * dist / prevDist,
				getMinimumZoomScale(),
				getMaximumZoomScale());
			prevDist = dist;
			if (prevZoom != zoomScale) {
				// Keeps the content point under zoomPoint fixed: the offset changes by (screen x -
				// drawX) * (1/new - 1/old), e.g. drawX 0, zoomPoint 100, zoom 1 to 2 gives dz -0.5
				// and the offset drops by 50, so content x stays 100.
				float dz = (prevZoom - zoomScale) / (zoomScale * prevZoom);
				contentOffset.x += dz * (zoomPoint.x - getDrawX());
				contentOffset.y += dz * (zoomPoint.y - getDrawY());
			}
		} 
		// The scroll range depends on zoomScale, so the offset is re-clamped even when the zoom
		// did not change.
		checkContentOffset();
	}
	
	@Override
	public boolean touchesEnded(ArrayList<MotionEvent> touches) {

		if (isScroll) return false;
		
		if (content == null) return false;

		boolean res = false;
		MotionEvent point = Utils.multiTouchLocationInView(touches, this, 1, 6);

		if (point != null) {
			switch (state) {
			case WAITING_STATE:
				res = true;
				break;
			case MOVING_STATE:
				applyShift(point, startPoint);
				res = true;
				break;
			case ZOOM_STATE:
				res = true;
				break;
			}
		}
		// State returns to waiting on every end, so the next touch starts a fresh click.
		reset();
		return res ? true : content.touchesEnded(touches);
	}

	private void applyShift(MotionEvent point, CGPoint startPoint) {
		// Where App.isTab() is false the content moves half as far as the finger; otherwise one to
		// one.
		float k = App.isTab() ? 1 : 2;
		contentOffset.x = checkBounds(
				startContentOffset.x + (point.getX() - startPoint.x) / k,
				getMinScrollX(),
				getMaxScrollX());
		contentOffset.y = checkBounds(
				startContentOffset.y + (point.getY() - startPoint.y) / k, 
				getMinScrollY(),
				getMaxScrollY());
	}
	
	private void checkContentOffset() {
		contentOffset.x = checkBounds(
				contentOffset.x,
				getMinScrollX(),
				getMaxScrollX());
		contentOffset.y = checkBounds(
				contentOffset.y, 
				getMinScrollY(),
				getMaxScrollY());
	}
	
	private void reset(){
		state = WAITING_STATE;
	}
	
	/**
	 * Scaled content width beyond the bounds, converted back to content units, e.g. bounds 480 and
	 * content 1000 give -520 at zoom 1 and -40 at zoom 0.5; zero when the content fits.
	 */
	private float getMinScrollX() {
		if (content == null) return 0;
		float dx = (getBoundsW() - contentSize.w * zoomScale) / zoomScale;
		return dx < 0 ? dx : 0;
	}

	private float getMaxScrollX() {
		return 0;
	}

	private float getDelataScrollX() {
		return Math.abs(getMinScrollX()-getMaxScrollX());
	}
	
	private float getDelataScrollY() {
		return Math.abs(getMinScrollY()-getMaxScrollY());
	}
	
	private float getMinScrollY() {
		if (content == null) return 0;
		float dy = (getBoundsH() - contentSize.h * zoomScale) / zoomScale;
		return dy < 0 ? dy : 0;
	}

	private float getMaxScrollY() {
		return 0;
	}

	private float checkBounds(float value, float min, float max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}
	
	@Override
	public boolean touchesCancelled(ArrayList<MotionEvent> touches) {
		// Resets even while an animated scroll runs, unlike the other handlers.
		state = WAITING_STATE;
		return content == null ? false : content.touchesCancelled(touches);
	}

	public void setContentSize(CGSize contentSize) {
		this.contentSize = contentSize;
	}
	
	/**
	 * Writes into the CGSize currently held, which after the other setter is the caller's object.
	 */
	public void setContentSize(float w, float h) {
		contentSize.set(w, h);
	}

	public void setMinimumZoomScale(float minimumZoomScale) {
		this.minimumZoomScale = minimumZoomScale;
	}

	public float getMinimumZoomScale() {
		return minimumZoomScale;
	}

	public void setMaximumZoomScale(float maximumZoomScale) {
		this.maximumZoomScale = maximumZoomScale;
	}

	public float getMaximumZoomScale() {
		return maximumZoomScale;
	}

	/**
	 * Stored as given, without clamping to the zoom limits or re-clamping the offset.
	 */
	public void setZoomScale(float zoomScale) {
		this.zoomScale = zoomScale;
	}

	public float getZoomScale() {
		return zoomScale;
	}

	@Override
	public void update(long dt, int depth) {
		// The animation step runs before the base update.
		updateScroll();
		super.update(dt, depth);
	}
}

/*
 * Abstract base for the game's views: it holds a frame rectangle with a derived center, visibility
 * and removal flags, an alpha, an optional transform and a list of animations. Each frame, update
 * advances the animations. drawRect then saves the canvas and records the parent's offset. It
 * applies the transform and animation effects, which may move, scale, rotate, set opacity and fill
 * the background, and hands the prepared canvas to the subclass draw. Removal is flag-based:
 * removeFromSuperview and removeAllAnimations only mark state, and removeViewIfNeed later prunes
 * the animation list. Touches reach overridable handlers through updateTouched.
 */
package com.telvator.android.bigcity.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * <p>
 * Базовй класс для всех визуальных объектов игры
 * </p>
 */
public abstract class UIView implements IUpdateable, IDrawable,Deallocable {
	protected UIView belowTarget;
	private UIView superview;
	protected boolean hidden;
	protected boolean userInteractionEnabled;
	protected boolean clearsContextBeforeDrawing;
	protected boolean opaque;
	/**
	 * addAnimation keeps this list at one entry at most. Entries flagged for removal stay until
	 * removeViewIfNeed prunes them, and adjustAnimation skips them meanwhile.
	 */
	private ArrayList<CAAnimation> animation = new ArrayList<>();
	Paint paint;
	CGPoint anchorPoint;
	/**
	 * When null, adjustEffects applies no rotation or scale.
	 */
	CGAffineTransform transform;
	protected boolean isModalDialog = false;
	protected boolean exclusiveTouch = false;
	public static final int UIViewAnimationCurveLinear = 1;
	public boolean fullTrace;
	public static final float CGPointZero = 0;

	int animationCurve;
	/**
	 * When set, an animation has supplied a position that the draw coordinates use as the view's
	 * center instead of the frame.
	 */
	CGPointState animationPos;
	protected int backgroundColor;

	/**
	 * The frame field refers to the passed rectangle itself, so later setFrame or off calls also
	 * change the caller's object.
	 */
	public UIView (CGRect _frame) {
		frame=_frame;
		center = new CGPoint();
		updateCenter();
		setAlpha(1);
		setNeedToRemove(false);
		paint = new Paint();
		paint.setAntiAlias(true);
		animationPos = new CGPointState();
		backgroundColor = CLEAR_COLOR;
		parentPoint = new CGPoint();
	}

	private float alpha; 
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public float getAlpha() {
		return alpha;
	}

	// Fully opaque views draw without a paint; translucent ones use the opacity paint
	protected Paint getPaint() {
		// Example: an alpha of 0.5 gives opacityPaint an alpha of 127, since 255*0.5 = 127.5 is
		// truncated by the int cast.
		float a = getResultAlpha();
		if (a >= 1.0f) return null;
		setOpacity(a);
		return this.opacityPaint;
	}

	protected Paint opacityPaint;
	private void setOpacity(float alfa) {
		if (opacityPaint == null) opacityPaint = new Paint();
		opacityPaint.setAlpha((int) (255 * alfa));
	}


	private CGPoint parentPoint;

	protected void setParentPoint(float x, float y) {
		parentPoint.set(x,y);
	}

	protected float getParentPointX() {
		// With global coordinates the parent offset is ignored, so the view draws at absolute
		// canvas positions.
		return isGlobalCoordinate() ? 0 : parentPoint.x;
	}

	protected float getParentPointY() {
		return  isGlobalCoordinate() ? 0 : parentPoint.y;
	}

	public void updateCenter() {
		// Example: a frame with x 10 and w 40 gives a center x of 30.
		setCenter(frame.x+getBoundsW()/2, frame.y+getBoundsH()/2);
	}

	public void setCenter(CGPoint newCenter) {
		setCenter(newCenter.x, newCenter.y);
	}

	/**
	 * Width and height stay fixed, and only the origin moves. A center x of 30 with w 40 puts
	 * frame.x at 10. The center field is not updated by setFrame, setPos or off, so it reflects
	 * only the last setCenter.
	 */
	public void setCenter(float x, float y) {
		center.set(x,y);
		frame.x = x - getBoundsW()/2;
		frame.y = y - getBoundsH()/2;
	}

	public CGPoint getCenter() {
		return center;
	}
	private CGRect frame;
	private CGPoint center;
	public float getFrameX(){return frame.x;}
	public float getFrameY(){return frame.y;}
	public float getFrameW(){return frame.w;}
	public float getFrameH(){return frame.h;}

	public void setFrame(float x,float y,float w, float h){
		frame.x = x;
		frame.y = y;
		frame.w = w;
		frame.h = h;
	}

	public void setFrame(CGRect f){
		// A null rectangle collapses the frame to zero size at the origin.
		if (f == null)
			setFrame(0,0,0,0);
		else
			setFrame(f.x,f.y,f.w,f.h);
	}

	public float getBoundsW() {
		return frame.w;
	}

	public float getBoundsH() {
		return frame.h;
	}

	public void setBounds(float w, float h) {
		setFrame(getFrameX(), getFrameY(), w, h);
	}

	public UIView superview() {
		return superview;
	}

	public void setSuperview(UIView parent) {
		this.superview = parent;
	}

	public void setNeedsDisplay() {
	}

	public void setNeedsDisplayInRect(CGRect rect) {
	}


	public void dealloc() {
	}
	
	/**
	 * pX and pY are the parent's draw origin. save and restore keep this view's rotation and scale
	 * from leaking to views drawn after it.
	 */
	public void drawRect (Canvas canvas, float pX, float pY){
		if (nonActive()) return;
		canvas.save();
		setParentPoint(pX,pY);
		// values above 1 mark that no animation has set an opacity
		setAnimationAlpha(2);
		adjustEffects(canvas);
		// The background fill and effects have already been applied, so a view with result alpha 0
		// can still paint its background.
		if (getResultAlpha() > 0) draw(canvas);
		canvas.restore();
	}

	protected float getResultAlpha () {
		// The 1.1 threshold separates the marker 2 from real opacities. Example: with own alpha
		// 0.3 and no animation the result is 0.3, and with an animation opacity of 0.8 it is 0.8.
		return getAnimationAlpha() < (1.0f+0.1f) ? getAnimationAlpha() : getAlpha();
	}

	protected void adjustEffects(Canvas canvas) {
		// The transform runs before the animation effects, so an animation scale multiplies the
		// transform scale. Its pivot uses animationPos as left by the previous frame, because
		// adjustAnimation resets it only afterward.
		if (transform != null) {
			float rotation = transform.getRotation();
			if (rotation != 0) {
				canvas.rotate(rotation, getDrawCenterX(), getDrawCenterY());
			}
			float scale = transform.getScale();
			if (scale != 1) {
				canvas.scale(scale, scale, getDrawCenterX(), getDrawCenterY());
			}
		}
		adjustAnimation(canvas);
	}

	public float getDrawX() {
		// The animated position is a center, so half the width is subtracted. Example:
		// animationPos.x 100, width 40 and parent x 5 give 85.
		return (animationPos.isSet()?animationPos.x-frame.w/2 : getFrameX())+getParentPointX();
	}

	public float getDrawY() {
		return (animationPos.isSet()?animationPos.y-frame.h/2 : getFrameY())+getParentPointY();
	}

	public float getDrawCenterX() {
		return (animationPos.isSet()?animationPos.x:getFrameX()+frame.w/2)+getParentPointX();
	}

	public float getDrawCenterY() {
		return (animationPos.isSet()?animationPos.y:getFrameY()+frame.h/2)+getParentPointY();
	}

	public float getGlobalX() {
		// This includes the parent offset recorded by the last drawRect, so it is current only
		// after this view has been drawn.
		return getDrawX();
	}


	public float getGlobalY() {
		return getDrawY();
	}

	public abstract void draw(Canvas canvas);

	public boolean nonActive() {
		return (isNeedToRemove() || hidden);
	}

	protected void adjustAnimation(Canvas canvas) {
		// The position is reset each frame. An effect position of exactly (0,0) counts as no
		// position.
		animationPos.set(false);
		int cnt = 0;
		for (CAAnimation anim :animation) {
			if (anim.isNeedToRemove()) continue;
			++cnt;
			AnimationEffect anEffect = anim.getAnimationEffect();
			if (anEffect != null) {
				if (anEffect.getPositionX() != 0 || anEffect.getPositionY() != 0) {
					animationPos.set(anEffect.getPositionX(),anEffect.getPositionY());
					animationPos.set(true);
				}
				// The pivot uses the draw center, which already reflects any position set just
				// above.
				if (anEffect.getScale() != 1.0f) {
					canvas.scale(anEffect.getScale(), anEffect.getScale(),getDrawCenterX(), getDrawCenterY());
				}
				if (anEffect.getAngle() != 0.0f) {
					canvas.rotate(anEffect.getAngle(), getDrawCenterX(), getDrawCenterY());
				}
				// The effect's opacity replaces the marker 2, so getResultAlpha uses it instead of
				// the view's own alpha.
				setAnimationAlpha(anEffect.getOpacity());
			}
		}

		// The background is filled where the view's content is drawn: at the parent offset and
		// the animated position, after the scale and rotation.
		float minX = getDrawX(), minY = getDrawY(), maxX = minX+frame.w, maxY = minY+frame.h;

		if (backgroundColor != CLEAR_COLOR) {
			paint.setColor(backgroundColor);
			canvas.drawRect(minX, minY, maxX, maxY, paint);
		}


		if (cnt > 1) {
			for (CAAnimation anim:animation) {
				if (anim instanceof ASGAnimation) (( ASGAnimation)anim).getType();
			}
		}

	}

	public boolean touchesBegan(ArrayList<MotionEvent> touches) { return false; }
	public boolean touchesMoved(ArrayList<MotionEvent> touches) { return false; }
	public boolean touchesEnded(ArrayList<MotionEvent> touches) { return false; }
	public boolean touchesCancelled(ArrayList<MotionEvent> touches) { return false; }

	protected boolean invisible() {
		// Only the view's own alpha is checked, not an animation's opacity.
		return (alpha == 0);
	}

	/**
	 * Handlers run in the order began, moved, ended, cancelled. Every non-empty list is dispatched
	 * even after one handler returns true, because |= does not short-circuit. A modal dialog
	 * reports true regardless, while an inactive view returns false without calling any handler.
	 */
	public boolean updateTouched(ArrayList<MotionEvent> tBegan,ArrayList<MotionEvent> tMoved, ArrayList<MotionEvent> tEnded,ArrayList<MotionEvent> tCancelled ) {
		if (nonActive()) return false;
		boolean res = false;
		if (tBegan.size()>0) res|=touchesBegan(tBegan);
		if (tMoved.size()>0) res|=touchesMoved(tMoved);
		if (tEnded.size()>0) res|=touchesEnded(tEnded);
		if (tCancelled.size()>0) res|=touchesCancelled(tCancelled);
		return  ( res || isModalDialog);
	}

	// only one animation is kept at a time
	public void addAnimation(CAAnimation an,String key) {
		// The previous animation is dropped at once, without being stopped or flagged.
		if (animation.size() > 0) animation.clear();
		an.animationKey = key;
		animation.add(an);
	}

	void fadeIn() {
		addAnimation(CABasicAnimation.creatFadeInAnimation(), null);
		// Alpha is set to its final value immediately, while the fade's opacity overrides it
		// through getResultAlpha for as long as the animation runs.
		alpha =1;
		hidden = false;
	}

	void fadeOut() {
		addAnimation(CABasicAnimation.creatFadeOutAnimation(), null);
		alpha =0;
	}

	void fadeOutAndKill() {
		// Flagging here is followed by addAnimation clearing the list, so the fade becomes the
		// only animation. The fade is given this view for the end of the animation.
		removeAllAnimations();
		CABasicAnimation fade = CABasicAnimation.creatFadeOutAnimation();
		fade.setRemovedViewOnAnimationEnd(this);
		addAnimation(fade, null);
		alpha =0;
	}

	void fadeInDialog() {
		BCAAnimation an = new BCAAnimation();
		an.add(0.5f,0,0,0,0.97f,0);
		an.add(0,0,0,1,1,0);
		// The steps are committed before the animation is attached to this view.
		an.commit();
		addAnimation(an, null);
	}

	void setPos(CGPoint pos) {
		float w = frame.w;
		float h = frame.h;
		// The frame is centered on pos and the origin truncated. Example: pos.x 25.7 with w 10
		// gives 20.7, stored as 20.
		frame.set((int) (pos.x-w/2), (int) (pos.y-h/2), w, h);
	}

	// anchor bits: 8 right, 1 horizontal center, 0x20 bottom, 2 vertical center
	void setPos(CGPoint pos, int anchor) {
		float w = frame.w;
		float h = frame.h;

		if((anchor & CoolFont.ANCHOR_RIGHT) != 0) {
			pos.x -= w;
		}
		else if((anchor & CoolFont.ANCHOR_HCENTER) != 0) {
			pos.x -= (int) (w / 2);
		}

		if((anchor & CoolFont.ANCHOR_BOTTOM) != 0) {
			pos.y -= h;
		}
		else if((anchor & CoolFont.ANCHOR_VCENTER) != 0) {
			pos.y -= (int) (h / 2);
		}
		frame.set((int)pos.x,(int)pos.y, w, h);
	}

	CGPoint getCenterPoint() {
		return new CGPoint(getBoundsW() / 2, getBoundsH() / 2);
	}

	void truncFrame() {
		// The int cast truncates toward zero, so -2.5 becomes -2.
		frame.set((int) frame.x, (int) frame.y, frame.w, frame.h);
	}

	void moveTo(CGPoint _center) {
		// beginAnimations and commitAnimations are empty here, so the move takes effect
		// immediately.
		beginAnimations(null, null);
		setCenter(_center);
		truncFrame();
		commitAnimations();
	}

	public static void commitAnimations() {
	}

	public static void setAnimationDuration(float f) {
	}

	public static void setAnimationRepeatCount(int i) {
	}

	public static void beginAnimations(String s, UIView t) {
	}

	public static void setAnimationDelegate(UIView t) {
	}

	public static void setAnimationCurve(int i) {
	}

	public void update(long ms, int depth) {
		if (nonActive()) return;
		if (fullTrace) System.out.println("update  "+this);
		// Animations always receive depth 0, whatever depth this view was given.
		for (CAAnimation anim : animation) anim.update(ms,0);
	}

	public CAAnimation animationForKey(String key) {
		// Animations added by the fade helpers have a null key, so they cannot be found here.
		if (key == null) return null;
		Iterator<CAAnimation> iterator = animation.iterator();
		while (iterator.hasNext()) {
			CAAnimation anim = iterator.next();
			if (key.equals(anim.animationKey)) return anim;
		}
		return null;
	}

	public void stopAnimating() {
		for (CAAnimation anim : animation) {
			anim.stop();
		}
	}

	private boolean needToRemove;
	public void setNeedToRemove(boolean needToRemove) {
		this.needToRemove = needToRemove;
	}

	public boolean isNeedToRemove() {
		return needToRemove;
	}

	private void setNeedToRemoveAllAnimations() {
		for (CAAnimation anim : animation) {
			anim.setNeedToRemove(true);
		}
	}

	private void removeAnimationsIfNeed() {
		// Removing through the iterator avoids a ConcurrentModificationException during the loop.
		ListIterator<CAAnimation> it = animation.listIterator();
		while (it.hasNext()) {
			CAAnimation an = it.next();
			if (an.isNeedToRemove()) it.remove();
		}
	}

	public void removeViewIfNeed() {
		// A view flagged for removal loses all its animations, whether or not they are flagged
		// themselves.
		if (isNeedToRemove())
			animation.clear();
		else
			removeAnimationsIfNeed();

	}
	public void removeAllAnimations() {
		// Animations are only flagged here, and the list shrinks at the next removeViewIfNeed.
		setNeedToRemoveAllAnimations();
	}

	public void removeFromSuperview() {
		// Only a flag is set here. nonActive then becomes true, which stops drawing, updates and
		// touch handling for this view.
		setNeedToRemove(true);
	}

	public int countAnimation() {
		return animation.size();
	}

	public int countView() {
		return 1;
	}

	public boolean isGlobalCoordinate() {
		return globalCoordinate;
	}

	public void trace(String str) {
		frame.trace(str);
	}

	public void setGlobalCoordinate(boolean globalCoordinate) {
		this.globalCoordinate = globalCoordinate;
	}

	private boolean globalCoordinate;
	protected UIView aboveTarget;
	public void off(float dx, float dy) {
		// The origin moves, but the center field is left unchanged.
		frame.x += dx;
		frame.y += dy;

	}

	private void printWithIndent(int cnt) {
		StringBuffer buffer = new StringBuffer();
		for (int i =0; i< cnt;i++) buffer.append("  ");
		System.out.println(counter+buffer.toString()+this);
		++counter;

	}
	/**
	 * The count is shared by all views and is never reset in this class.
	 */
	public static int counter = 0;

	public static final String idKey = "ID";
	public static final String alignKey = "Align";
	public static final String srcKey = "Src";
	public static final String xKey = "x";
	public static final String yKey = "y";
	public static final String xTextPosKey = "xTextPos";
	public static final String yTextPosKey = "yTextPos";
	public static final String increaseBoundsKey = "increaseBounds";
	public static final String heightKey = "Height";
	public static final String widthKey = "Width";
	public final static String displayKey = "Display";
	public static final String typeKey = "Type";
	public static final String lineHeightKey = "LineHeight";
	public static final String statesKey = "States";
	public static final String timeFrameKey = "TimeFrame";
	public static final String hasPrefixKey = "RBTN_";
	public static final String horizontalCorrectionKey = "HorizontalCorrection";
	public static final String xTextOffsetKey = "xTextOffset";
	public static final String yTextOffsetKey = "yTextOffset";
	public static final String scaleWidthKey = "ScaleWidth";
	public static final String fontIDKey = "FontID";
	public static final String removeKey = "remove";

	/**
	 * As an Android color int, -1 is opaque white, so a white backgroundColor also skips the fill.
	 */
	public static final int CLEAR_COLOR = -1;


	public void setAnimationAlpha(float animationAlpha) {
		this.animationAlpha = animationAlpha;
	}

	public float getAnimationAlpha() {
		return animationAlpha;
	}

	/**
	 * Set to 2 at the start of every drawRect and lowered only by an animation effect.
	 */
	private float animationAlpha;
	public int getModalDialogCount() {
		return 0;
	}
}

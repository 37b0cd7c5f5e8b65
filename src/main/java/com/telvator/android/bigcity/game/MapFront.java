/*
 * Builds and runs the front layer of the level map screen, loaded from an XML layout: a ring of
 * places (start, one per level, finish) around the screen border, small tokens on the places of
 * finished levels, and a large token shown on touch. The constructor creates the places, positions
 * them with getPlaceCenter and adds tokens for finished levels. Touch handlers turn a point into a
 * place index and call showTokenBig, which keeps at most one large token in tokenBig and
 * tokenBigNumber. startBonusAnimation plays the reward sequence; its animation calls
 * animationDidStop, which adds the new small token and then calls showContinue.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class MapFront extends XMLCollection implements AnimationWatcher {
	/**
	 * Side of each square cell along the border; it sets both place spacing and touch hit boxes.
	 */
	public static final int PLACE_SIZE = 34;
	/**
	 * Index 0 is the start place, 1 to max are the level rings and max + 1 is the finish, so level
	 * i sits at index i + 1.
	 */
	ArrayList<UIImageView> places;
	MultiImage tokensSmall;
	MultiImage tokensBig;
	UIImageView tokenBig;
	/**
	 * Place index of the large token now shown, or -1 when hidden; it starts at 0, which
	 * showTokenAtPoint never passes.
	 */
	int tokenBigNumber;

	@Override
	public void dealloc() {
	}

	public MapFront(Context context) {
		super(context, new CGRect(0, 0, App.getWidth(), App.getHeight()), R.xml.mapscreenfront);
		findObject("ANIEFFECT_MAP_COMPLETED").hidden = true;
		findObject("ANIEFFECT_CONGRATULATIONS").hidden = true;
		findObject("ANIEFFECT_ROUND_COMPLETE").hidden = true;
		findObject("BTN_CONTINUE").setAlpha(0);
		findObject("ANIEFFECT_CONTINUE").hidden = true;

		tokensSmall = new MultiImage(context, R.drawable.maptokenssmall, 6, 10);
		tokensBig = new MultiImage(context, R.drawable.maptokenslarge, 6, 10);
		places = new ArrayList<UIImageView>(62);
		App app = App.get();
		int max = app.getMaxLevels();

		Bitmap bmpRing = Utils.getBitmap(context, R.drawable.placering);
		for (int i = -1; i < (max + 1); i++) {
			Bitmap bmp = i < 0 ? Utils.getBitmap(context, R.drawable.start) : i < max ? bmpRing : Utils.getBitmap(context, R.drawable.finish);
			UIImageView place = new UIImageView(bmp);
			places.add(place);
			addSubview(place, false);
		}
		// Positions depend on list order, so this runs only after all max + 2 places are added.
		setPlacesPositions();

		// place tokens for the levels already completed
		int level = app.gameSettings.level + (app.gameSettings.subLevel == 0 ? -1 : 0);
		for (int i = 0; i < level; i++) {
			setToken(i);
		}
	}

	/**
	 * Token frames are grouped by city, three per city: the base is cityIndex * 3, plus one for
	 * each earlier level in the same city. For example, a level in city 2 with one earlier city-2
	 * level gives frame 7.
	 */
	int getTokenIndexByLevel(int level) {
		int cityIndex = Consts.LEVELS_DATA[level][0];
		int n = cityIndex * 3; // first tokens for another cities
		for (int i = 0; i < level; i++) {
			if (Consts.LEVELS_DATA[i][0] == cityIndex) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Takes a level number and draws into places[n + 1], because index 0 is the start place;
	 * out-of-range values are ignored.
	 */
	void setToken(int n) {
		if (((n + 1) < places.size()) && (n >= -1)) {
			UIImageView place = places.get(n + 1);
			UIImageView token = new UIImageView(tokensSmall.getFrame(getTokenIndexByLevel(n)));
			token.setCenter(place.getCenterPoint());
			place.addSubview(token, false);
		}
	}

	/**
	 * Takes a place index, so the token frame uses level n - 1; a repeated n does nothing, and a
	 * negative n only hides the current token.
	 */
	void showTokenBig(int n) {
		if (n != tokenBigNumber) {
			App app = App.get();
			Context context = app.getContext();
			if (tokenBig != null) {
				// The old token fades out and is removed when its animation ends, so it is cleared
				// at once and a new one can appear straight away.
				tokenBig.stopAnimating();
				tokenBig.setAlpha(0);
				BCAAnimation animation = new BCAAnimation();
				animation.add(0.25, 0, 0, 1, 1, 0);
				animation.add(0, 0, 0, 0, 0, 0);
				animation.commit();
				animation.setDelegate(app);
				animation.setRemovedViewOnAnimationEnd(tokenBig);
				tokenBig.addAnimation(animation, null);
				tokenBig = null;
			}
			if (n >= 0) {
				Bitmap bmp = Utils.getBitmap(context, R.drawable.tokenhilight);
				tokenBig = new UIImageView(bmp);
				// Sits halfway between the screen center and the place's center (see
				// getTokenBigCenter).
				tokenBig.setCenter(getTokenBigCenter(n));

				UIImageView token = new UIImageView(tokensBig.getFrame(getTokenIndexByLevel(n - 1)));
				token.setCenter(tokenBig.getCenterPoint());
				tokenBig.addSubview(token, false);

				addSubview(tokenBig, false);

				BCAAnimation animation = new BCAAnimation();
				// The fifth values step 0.5, 1.2, 0.9, 1.0, giving a pop-in that overshoots and
				// then settles.
				animation.add(0, 0, 0, 0, 0.5, 0);
				animation.add(0.2, 0, 0, 1, 1.2, 0);
				animation.add(0.1, 0, 0, 1, 0.9, 0);
				animation.add(0.1, 0, 0, 1, 1.0, 0);
				animation.commit();
				tokenBig.addAnimation(animation, null);

				app.playSound(R.raw.momentozoom);
			}
			tokenBigNumber = n;
		}
	}

	void setPlacesPositions() {
		int number = 0;
		CGPoint placeCenter = new CGPoint();
		for (UIImageView place : places) {
			placeCenter = getPlaceCenter(number, placeCenter);
			place.setCenter(placeCenter);
			// change origins to be at integer location
			place.setFrame((int) place.getFrameX(), (int) place.getFrameY(), place.getFrameW(), place.getFrameH());
			number++;
		}
	}

	/**
	 * Walks the border clockwise from the top-left: the top row left to right, then the right
	 * column down, the bottom row right to left, then the left column up. For example, at 480x320:
	 * xs = 14, x0 = 2, ys = 9, y0 = 7, HOR = 13, VERT = 8; n = 0 gives (19, 17) and n = 13 gives
	 * (463, 24).
	 */
	CGPoint getPlaceCenter(int n, CGPoint center) {
		int w = App.getWidth();
		int h = App.getHeight();
		int xs = w / PLACE_SIZE;
		// x0 and y0 split the leftover pixels, which are less than one cell, between the two
		// sides.
		int x0 = (w - xs * PLACE_SIZE) / 2; // to put PLACE_SIZE*xs at center
		int ys = h / PLACE_SIZE;
		int y0 = (h - ys * PLACE_SIZE) / 2 ;
		final int HOR = xs - 1;
		final int VERT = ys - 1;

		if (n < HOR)
			return Utils.CGPointMake(null, x0 + n * PLACE_SIZE + PLACE_SIZE / 2, PLACE_SIZE / 2);
		n -= HOR;
		if (n < VERT)
			return Utils.CGPointMake(null, w - PLACE_SIZE / 2, y0 + PLACE_SIZE / 2 + n * PLACE_SIZE);
		n -= VERT;
		if (n < HOR)
			return Utils.CGPointMake(null, x0 + PLACE_SIZE / 2 + (HOR - n) * PLACE_SIZE, h - PLACE_SIZE / 2);
		n -= HOR;
		return Utils.CGPointMake(center, PLACE_SIZE / 2, y0 + PLACE_SIZE / 2 + ((VERT - n) * PLACE_SIZE));
	}

	CGPoint getTokenBigCenter(int n) {
		App app = App.get();
		CGPoint r = getPlaceCenter(n, null);
		return Utils.CGPointMake(null, (app.screenCenter.x + r.x) / 2, (app.screenCenter.y + r.y) / 2);
	}

	@Override
	boolean pointInside(CGPoint point, MotionEvent motionEvent) {
		boolean r = true;
		if (!exclusiveTouch) {
			App.get();
			CGRect rc = Utils.CGRectMake(null, PLACE_SIZE, PLACE_SIZE, App.getWidth() - PLACE_SIZE * 2, App.getHeight() - PLACE_SIZE * 2);
			if (!Utils.CGRectContainsPoint(rc, point))
				r = true;
			else 
				r = super.pointInside(point, motionEvent);
		}
		return r;
	}

	/**
	 * Returns the first place whose cell contains the point, or -1.
	 */
	int placeNumberByPoint(CGPoint point) {
		CGPoint placeCenter = new CGPoint();
		for (int i = 0; i < places.size(); i++) {
			placeCenter = getPlaceCenter(i, placeCenter);
			CGRect rc = Utils.CGRectMake(null, placeCenter.x - PLACE_SIZE / 2, placeCenter.y - PLACE_SIZE / 2, PLACE_SIZE, PLACE_SIZE);
			if (Utils.CGRectContainsPoint(rc, point))
				return i;
		}
		return -1;
	}

	@Override
	public boolean touchesBegan(ArrayList<MotionEvent> touches) {
		CGPoint point = Utils.locationInView(touches, this,MotionEvent.ACTION_DOWN);
		return showTokenAtPoint(point); 
	}
	
	@Override
	public boolean touchesMoved(ArrayList<MotionEvent> touches) {
			CGPoint point = Utils.locationInView(touches, this,MotionEvent.ACTION_MOVE);
			return showTokenAtPoint(point);
	}

	private boolean showTokenAtPoint(CGPoint point) {
		if (point == null) return false;
		final int n = placeNumberByPoint(point);
		// n > 0 leaves out the start place, which never has a token.
		if ((n > 0) && (n < places.size())) {
			UIView place = places.get(n);
			int tokenNumber = n;
			if (place instanceof ComplexUIView) {
				ComplexUIView v = (ComplexUIView)place;
				// A place with no subviews has no token yet, so touching it hides the large token
				// rather than showing an empty one.
				if (v.size() <= 0)
					tokenNumber = -1;
			}
			showTokenBig(tokenNumber);
		}
		// Any non-null point counts as handled, even when it hits no place.
		return true;
	}

	@Override
	public boolean touchesEnded(ArrayList<MotionEvent> touches) {
		showTokenBig(-1);
		return true;
	}

	/**
	 * With dir = +1 the glow comes in from up-left of its target and leaves toward up-right; with
	 * dir = -1 it comes from down-right and leaves toward down-left, each offset 210 on both axes
	 * from the screen center shifted by yOffs.
	 */
	void setTextAnimation(Context context, UIView label, int yOffs, int dir, float delay) {
		App app = App.get();
		Bitmap bmp = Utils.getBitmap(context, dir >= 0 ? R.drawable.winglow1 : R.drawable.winglow2);
		UIImageView glow = new UIImageView(bmp);
		glow.setCenter(1000, 1000);
		// The label is moved inside the glow so that both animate as one view.
		label.removeFromSuperview();
		glow.addSubview(label, true);
		label.hidden = false;
		label.setCenter(glow.getCenterPoint());
		addSubview(glow, false);
		final int OFFS = 210;
		CGPoint dst = Utils.CGPointMake(null, app.screenCenter.x, app.screenCenter.y + yOffs);

		glow.setAlpha(0);
		final CGPoint st = Utils.CGPointMake(null, dst.x - OFFS * dir, dst.y - OFFS * dir);
		final CGPoint en = Utils.CGPointMake(null, dst.x + OFFS * dir, dst.y - OFFS * dir);

		BCAAnimation animation = new BCAAnimation();
		animation.add(0, st, 0, 1, 0);
		animation.add(0.4, st, 1, 1, 0);
		animation.add(2.5, dst, 1, 1, 0);
		animation.add(0.4, dst, 1, 1, 0);
		animation.add(0, en, 1, 1, 0);
		animation.setDelay(delay);
		animation.setRemovedViewOnAnimationEnd(glow);
		animation.commit();
		glow.addAnimation(animation, null);
	}

	void startBonusAnimation(CGPoint point) {
		App app = App.get();
		Context context = app.getContext();
		Animation tokenAnimation = new Animation();
		tokenAnimation.setCenter(point);
		tokenAnimation.setAlpha(0);
		// Targets place index level, the same place where setToken(level - 1) later draws the
		// small token.
		CGPoint dst = getPlaceCenter(app.gameSettings.level, null);
		// The last keyframe uses this ratio so the large token shrinks to the small token's size
		// as it lands.
		float f = (float) tokensSmall.width / (float) tokensBig.width;

		BCAAnimation animation = new BCAAnimation();
		animation.add(0.5, point, 0.5, 0.5, 0.0);
		animation.add(0.25, app.screenCenter, 1.0, 1.2, Math.PI * 4);
		animation.add(0.3, app.screenCenter, 1.0, 0.8, Math.PI * 6);
		animation.add(0.3, app.screenCenter, 1.0, 1.1, Math.PI * 6);
		animation.add(0.3, app.screenCenter, 1.0, 0.9, Math.PI * 6);
		final float starsDelay = 1.65f;
		animation.add(2.7, app.screenCenter, 1.0, 1.0, Math.PI * 6);
		animation.add(0.5, app.screenCenter, 1.0, 1.0, Math.PI * 6);
		animation.add(0.0, dst, 1.0, f, Math.PI * 10);
		animation.commit();
		animation.setDelegate(this);
		animation.setRemovedViewOnAnimationEnd(tokenAnimation);
		// Marks the animation so that animationDidStop, this class being its delegate, adds the
		// token and shows Continue.
		animation.setShowContinueOnAnimationEnd(tokenAnimation);
		tokenAnimation.addAnimation(animation, null);

		tokenAnimation.addMapTokenAniamtion(context, 80, starsDelay);

		UIImageView glow = new UIImageView(Utils.getBitmap(context, R.drawable.glow));
		glow.setCenter(0, 0);
		tokenAnimation.addSubview(glow, true);

		UIImageView token = new UIImageView(tokensBig.getFrame(getTokenIndexByLevel(app.gameSettings.level - 1)));
		token.setCenter(0, 0);
		tokenAnimation.addSubview(token, true);

		addSubview(tokenAnimation, true);

		XMLText label = findText("ANIEFFECT_CONGRATULATIONS");
		if (label != null) {
			final int OFFS = (App.BUILD == 1) ? 103 : 40;
			// The texts wait one second longer than the stars (2.65 in all).
			setTextAnimation(context, label, OFFS, +1, starsDelay + 1);
		}
		label = findText("ANIEFFECT_ROUND_COMPLETE");
		if (label != null) {
			label.setString(Utils.getReplacedString(label.getString(), app.gameSettings.level + ""));
			setTextAnimation(context, label, Utils.V1(85), -1, starsDelay + 1);
		}
		label = findText("ANIEFFECT_MAP_COMPLETED");
		app.mapBack.addCompletedText(label.getString(), starsDelay);

		app.playSound(R.raw.momentoreward);
	}

	/**
	 * subLevel 0 or 2 moves on to 1 or 3. The glowing prompt appears only while levels remain;
	 * otherwise only a sound plays.
	 */
	void showContinue(Context context) {
		App app = App.get();
		if ((app.gameSettings.subLevel == 0) || (app.gameSettings.subLevel == 2))
			app.gameSettings.subLevel++;
		findObject("BTN_CONTINUE").fadeIn();

		XMLText label = findText("ANIEFFECT_CONTINUE");
		if ((label != null) && (app.gameSettings.level < app.getMaxLevels())) {
			// After the increment above, subLevel 1 gets the standard continue string; other
			// values keep the label's XML text.
			if ((app.gameSettings.subLevel == 0) || (app.gameSettings.subLevel == 1)) {
				label.setText(app.getString(null, R.string.str_map_continue));
			}
			label.updateCenter();
			float dstX = label.getCenter().x;
			float dstY = label.getCenter().y;

			label.trace("traceContinue ");
			Bitmap bmp = Utils.getBitmap(context, R.drawable.continueglow);
			UIImageView glow = new UIImageView(bmp);
			glow.setCenter(dstX, dstY);
			label.removeFromSuperview();
			glow.addSubview(label, true);
			label.setCenter(glow.getCenterPoint());
			label.hidden = false;
			addSubview(glow, false);

			BCAAnimation animation = new BCAAnimation();
			// The glow slides up from the bottom edge to the label's place, fading in.
			animation.add(0.5, dstX, App.getHeight(), 0.0, 1.0, 0);
			animation.add(0, dstX, dstY, 1, 1, 0);
			animation.commit();
			glow.addAnimation(animation, null);

			app.playSound(R.raw.hintpopup);
		} else
			app.playSound(R.raw.continuefadein);
	}

	@Override
	public void animationDidStop(CAAnimation theAnimation, boolean finished) {
		App app = App.get();
		Context context = app.getContext();
		// Only animations marked by setShowContinueOnAnimationEnd lead on to the token and
		// Continue steps.
		if (theAnimation.valueForKeyShowContinue() != null) {
			setToken(app.gameSettings.level - 1);
			showContinue(context);
		}
	}
}

/*
 * Draws a button image, optionally as a stack of coin images, with a text label, and turns touches
 * into a command on the parent XMLCollection. Touch down inside sets state 2. Moving out drops it
 * to 1 and moving back in restores 2. Releasing inside while in 2 sends setCommand and resets to
 * 0. State 3 blocks all touches and changes the text drawing. Radio buttons (ID prefix RBTN_)
 * report through pushRadioButton on touch down and ignore move and end. updateFrame() repeats
 * draw()'s text placement so that the frame covers both the coin stack and the text.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class XMLButton extends XMLObj {

	public final static String srcKey = "Src";

	int states;
	int state;
	CoolFont font;
	String text;
	int xTextPos, yTextPos;
	int xTextOffset, yTextOffset;
	int increaseBounds;
	MultiImage mImage;
	boolean isRadio;
	/**
	 * Count of stacked coin images drawn, where zero or one draws a single image; setCoinValue()
	 * hides the button when it is zero or below.
	 */
	int coinValue;

	Paint paint;

	public XMLButton(Context context, NSDictionary params) {
		super(context, params);
		isRadio = Utils.hasPrefix(ID, "RBTN_");

		App app = App.get();

		font = app.fontByName(params.getStringForKey("FontID"));
		text = app.getString(params.getStringForKey("Display"), 0);
		if (text==null) {
			text = "";
		}

		states = params.getIntForKey("States");
		xTextPos = params.getIntForKey("xTextPos");
		yTextPos = params.getIntForKey("yTextPos");
		xTextOffset = params.getIntForKey("xTextOffset");
		yTextOffset = params.getIntForKey("yTextOffset");
		increaseBounds = params.getIntForKey("increaseBounds");

		String name = params.getStringForKey(srcKey);

		mImage = new MultiImage(context, name);

		userInteractionEnabled = true;
		exclusiveTouch = true;

		updateFrame();

		paint = Utils.createFillPaint();
		paint.setColor(Color.CYAN);
	}

	public void dealloc() {
		mImage.dealloc();

		super.dealloc();
	}

	/**
	 * Picks the image frame from the logical state by the image's frame count. Two frames show
	 * frame 1 only in state 2, three or four frames use the state directly, and any other count
	 * shows frame 0.
	 */
	int getRealState() {
		int st = 0;
		switch(mImage.frames) {
		case 2 :
			st = (state==2?1:0);
			break;
		case 3 :
		case 4 :
			st = state;
			break;
		}
		return st;
	}

	/**
	 * Created on first draw and reused on later draws.
	 */
	CGPoint tmpPoint;

	public void draw(Canvas c) {
		// Example: coinValue 3 gives coinIndex 2, so images are drawn at offsets (2,4), (1,2) and
		// (0,0); only the last, topmost one uses the state frame.
		int coinIndex = Math.max(coinValue-1, 0);
		int st = getRealState();

		float x = getDrawX();
		float y = getDrawY();

		if (tmpPoint == null) {
			tmpPoint = new CGPoint();
		}

		// stacked coin images, each shifted down-right, the top one drawn last
		for (int i=coinIndex;i>=0;i--) {

			tmpPoint.set(x+increaseBounds+i, y+increaseBounds+i*2);
			c.save();
			c.clipRect(tmpPoint.x, tmpPoint.y, tmpPoint.x+mImage.width, tmpPoint.y+mImage.height);

			mImage.drawAtPoint(c, tmpPoint, (i==0)?st:0, getPaint());
			c.restore();
		}

		// The text anchor defaults to just left of and above the image centre unless xTextPos or
		// yTextPos is set. A coin stack shifts it by (coinValue, 2*coinValue); otherwise real
		// state 2 nudges it by (1,1).
		tmpPoint.set(x+increaseBounds+(xTextPos!=0?xTextPos:(mImage.width/2-2)),
				     y+increaseBounds+(yTextPos!=0?yTextPos:(mImage.height/2-1)));
		if (coinValue != 0) {
			tmpPoint.x += coinValue;
			tmpPoint.y += coinValue*2;
		} else if (st == 2) {
			tmpPoint.x += 1;
			tmpPoint.y += 1;
		}
		tmpPoint.x += xTextOffset;
		tmpPoint.y += yTextOffset;

		font.drawString(c, text, tmpPoint, 3, state==3?0.5f:1, getPaint());
	}

	/**
	 * Claims the touch only when it lands inside and the button is visible and not in state 3.
	 */
	public boolean touchesBegan(ArrayList<MotionEvent> ptr) {
		if (state == 3) {
			return false;
		}
		if (invisible()) {
			return false;
		}

		CGPoint p = Utils.locationInView(ptr, this, MotionEvent.ACTION_DOWN);
		if (p == null) {
			return false;
		}
		state = 2;

		if (isRadio) {
			UIView v = superview();
			if (v instanceof com.telvator.android.bigcity.game.XMLCollection) {
				XMLCollection parent = (XMLCollection)v;
				parent.pushRadioButton(this);
			}
		}

    	App.get().playSound(R.raw.buttonclick);

		return true;
	}

	/**
	 * Always returns false; it only tracks whether the finger is still inside, toggling between 2
	 * and 1.
	 */
	public boolean touchesMoved(ArrayList<MotionEvent> ptr) {
		if (isRadio) {
			return false;
		}

		if (state == 3) {
			return false;
		}
		if (invisible()) {
			return false;
		}

		CGPoint p = Utils.locationInView(ptr, this, MotionEvent.ACTION_MOVE);
		if (p != null) {
			if (state == 1) {
				state = 2;
			}
		} else {
			if (state == 2) {
				state = 1;
			}
		}
		return false;
	}

	/**
	 * A release outside resets the state to 0. A release inside in state 2 sends setCommand to the
	 * parent and returns true; any other release inside leaves the state unchanged.
	 */
	@Override
	public boolean touchesEnded(ArrayList<MotionEvent> ptr) {
		if (isRadio) {
			return false;
		}

		if (state == 3) {
			return false;
		}
		if (state == 3) {
			return false;
		}
		if (invisible()) {
			return false;
		}

		CGPoint p = Utils.locationInView(ptr, this, MotionEvent.ACTION_UP);
		if (p == null) {
			if ((state==0) || (state==3)) {
				return false;
			}
			state = 0;
			return false;
		}

		if (state == 2) {
			UIView v = superview();
			if (v instanceof XMLCollection) {
				((XMLCollection)v).setCommand(this);
			}
			state = 0;
			return true;
		}

		return false;
	}

	protected void setText(String txt) {
		text = txt;
		setNeedsDisplay();
	}

	void setState(int state) {
		if (state != this.state) {
			this.state = state;
			setNeedsDisplay();
		}
	}

	public boolean enable() {
		if (nonActive()) {
			return false;
		}
		
		return (state!=3);
	}

	/**
	 * The frame is the union of the text rectangle with the image grown by increaseBounds and the
	 * coin offsets. For example, coinValue 3 and increaseBounds 2 extend it left by 4 and up by 6.
	 */
	void updateFrame() {
		int coinIndex = Math.max(coinValue-1, 0);
		CGRect f = new CGRect(pos.x - coinIndex - increaseBounds,
							  pos.y - coinIndex*2 - increaseBounds,
							  mImage.width  + coinIndex + increaseBounds*2,
							  mImage.height + coinIndex*2 + increaseBounds*2);

		CGPoint t = new CGPoint(
				                pos.x+increaseBounds+(xTextPos!=0?xTextPos:(mImage.width/2-2)),
				                pos.y+increaseBounds+(yTextPos!=0?yTextPos:(mImage.height/2-1)));

		if (coinValue != 0) {
			t.x += coinValue;
			t.y += coinValue*2;
		} else if (getRealState() == 2) {
			t.x += 1;
			t.y += 1;
		}

		t.x += xTextOffset;
		t.y += yTextOffset;

		// TEXT
		CGRect tmpRect = font.getStringRect(text, t, 3);

		setFrame(Utils.CGRectUnion(tmpRect, f));

		updateCenter();
	}

	/**
	 * The text becomes "x" plus the count, and the frame is recomputed because the stack size
	 * changes it.
	 */
	void setCoinValue(int coinValue) {
		this.coinValue = coinValue;

		setText("x" + coinValue);
		updateFrame();

		hidden = (this.coinValue <= 0);
	}

}

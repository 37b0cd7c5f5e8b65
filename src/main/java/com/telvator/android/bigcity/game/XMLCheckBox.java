/*
 * Toggles on each touch down inside, drawing image frame 1 when checked and frame 0 otherwise,
 * with a text label at xTextPos. The box whose ID is CHECKBOX_RELAXEDMODE also copies every
 * setChecked() value into App's relaxed mode.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class XMLCheckBox extends XMLObj {

	boolean checked;
	boolean enabled;
	int xTextPos;
	CoolFont font;
	String text;
	MultiImage mImage;

	public XMLCheckBox(Context context, NSDictionary params) {
		super(context, params);

		xTextPos = params.getIntForKey("xTextPos");

		App app = App.get();
		font = app.fontByName(params.getStringForKey("FontID"));
		text = app.getString(params.getStringForKey("Display"), 0);

		String name = params.getStringForKey("Src");

		mImage = new MultiImage(context, name);
		// The width is the label offset plus the rendered label width, so the frame spans the box
		// and its text; the height is the image height.
		setFrame(pos.x, pos.y, xTextPos+font.stringWidth(text), mImage.height);

		checked = false;

		userInteractionEnabled = true;
	}

	void setChecked(boolean checked) {
		this.checked = checked;
		if ("CHECKBOX_RELAXEDMODE".equals(ID)) {
			App app = App.get();
			app.setRelaxedMode(checked);
		}
		setNeedsDisplay();
	}

	/**
	 * Disabling also turns off userInteractionEnabled, which is what stops the touches.
	 */
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.userInteractionEnabled = enabled;
	}

	public void draw(Canvas c) {
		float x = getDrawX();
		float y = getDrawY();
		mImage.drawAtPoint(c, x, y, checked?1:0, getPaint());
		font.drawString(c, text, xTextPos+x, y, 20, getPaint());
	}

	public void dealloc() {
		if (mImage != null) {
			mImage.dealloc();
		}
		mImage = null;
		text = null;

		super.dealloc();
	}

	/**
	 * Toggles on touch down and has no release handling.
	 */
	public boolean touchesBegan(ArrayList<MotionEvent> ptr) {
		CGPoint p = Utils.locationInView(ptr, this, MotionEvent.ACTION_DOWN);
		if (p != null) {
			App app = App.get();
			setChecked(!checked);
        	app.playSound(R.raw.buttonclick);
    		setNeedsDisplay();
			
			return true;
		}
		return false;
	}

}

/*
 * A view holding a text string; its draw and becomeFirstResponder methods have empty bodies.
 */
package com.telvator.android.bigcity.game;

import android.graphics.Canvas;

public class UITextField extends UIView {
	String text = "";
	
	public UITextField(CGRect _frame) {
		super(_frame);
	}

	@Override
	public void draw(Canvas canvas) {
	}

	public void becomeFirstResponder() {
		
	}
}

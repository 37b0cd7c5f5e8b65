/*
 * Shows a modal, full-screen help screen whose pages are XML layouts chosen by the app's current
 * game state. The pages are browsed with left and right arrow buttons. The constructor loads the
 * background layout, picks the page list, centres the view and shows page 0. command() handles
 * arrow presses by calling viewPage(), which removes the previous page's non-button views, sets
 * each arrow's state by whether a neighbouring page exists, and parses the new page layout.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;
import java.util.ListIterator;

public class Help extends XMLCollection {
	int page;
	int[] pages;
	CGRect textRect;
	CGPoint stampPos;
	float shiftX;
	float shiftY;
	
	
	public Help(Context context) {
		super(context, new CGRect(0.0f, 0.0f, App.getWidth(), App.getHeight()), R.xml.helpbg);
		App app = App.get();
		// pick the help pages for the current mini-game
		switch(app.gameState) {
			case 21:
				pages = new int [] {R.xml.helpjgoal, R.xml.helpjmovingpiece, R.xml.helpjtimelimit, R.xml.helpjhint};
				break;
				
			case 20:
				pages = new int [] {R.xml.helpshowtoplay, R.xml.helpsgoal, R.xml.helpstimelimit, R.xml.helpsbonuscoins,
						R.xml.helpshintcoin, R.xml.helpstimecoins, R.xml.helpsffcoin, R.xml.helpsscorecoins, R.xml.helpshakecoin};
				break;
				
			case 23:
				pages = new int [] {R.xml.helpm3howtoplay, R.xml.helpm3goal, R.xml.helpm3specialobjects, R.xml.helpmtimelimit, R.xml.helpm3hint};
				break;
			
			case 22:
				pages = new int [] {R.xml.helpm70howtoplay, R.xml.helpm70goal, R.xml.helpm70hint, R.xml.helpmtimelimit, R.xml.helpm70strikes, R.xml.helpm70simobj};
				break;
			
			case 24:
				pages = new int [] {R.xml.helpmemhowtoplay, R.xml.helpmemgoal, R.xml.helpmtimelimit, R.xml.helpmemhintcoins};
				break;
			
			default:
				pages = new int [] {R.xml.helpsgoal};
		}
		
		
		 
		exclusiveTouch = true;
		setCenter(app.screenCenter);
		// These offsets centre the frame on the screen; a 480-wide screen with a 400-wide frame
		// gives shiftX 40.
		shiftX = (App.getWidth() - getFrameW()) / 2.0f;
		shiftY = (App.getHeight() - getFrameH()) / 2.0f;

		viewPage(0);
		
		isModal = true;
	}

	@Override
	public void dealloc() {
		super.dealloc();
	}
	
	@Override
	public boolean touchesEnded(ArrayList<MotionEvent> touches) {
		super.touchesEnded(touches);
		// This returns true whatever the superclass returned.
		return true;
	}
	
	void viewPage(int _page) {
		page = _page;
		
		App app = App.get();
		
		Context context = app.getContext();
		
		// drop the previous page content, keeping the navigation buttons
		for(ListIterator<UIView> it = subviews(); it.hasNext();) {
			UIView object = it.next();
			if ( !(object instanceof XMLButton) ) 
				object.removeFromSuperview();
		}
		
		XMLButton left = (XMLButton)findObject("BTN_LEFTARROW");
		// An arrow's state is 0 when a page exists in its direction and 3 at the end; with four
		// pages, page 3 gives left 0 and right 3.
		left.state = (page > 0) ? 0 : 3;
		
		XMLButton right = (XMLButton)findObject("BTN_RIGHTARROW");
		right.state = (page < pages.length - 1) ? 0 : 3;
		
		// Parsing adds the page's views to this collection, alongside the kept arrow buttons.
		parse(context, pages[page]);
	}
	
	@Override
	boolean command(XMLObj sender) {
		boolean result = false;
		
		String ID = sender.ID;
		
		if ("BTN_LEFTARROW".equals(ID)) {
			if (page > 0) viewPage(page - 1);
			result = true;
		}
		else if ("BTN_RIGHTARROW".equals(ID)) {
			// Bounds are checked again, so a press at either end still reports the command as
			// handled but stays on the same page.
			if (page < pages.length - 1) viewPage(page + 1);
			result = true;
		}
		
		return result;
	}
}

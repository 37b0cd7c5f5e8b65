/*
 * Bottom bar of the game board, loaded from an XML layout that spans the full screen. It shows up
 * to twelve text slots for object names, plus the coin counters. setPlaceText formats each slot's
 * name with a count and a strike-out mask, and wowPlace plays an animation on a slot. update
 * refreshes the finder view and coins through the App singleton, and updateTimeCoins reapplies
 * only the visibility of two coins.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

public class BottomView extends XMLCollection {

	int opaqueHeight;
	
	public BottomView(Context context) {
		super(context, new CGRect(0f,0f, App.getWidth(), App.getHeight()), R.xml.gameboarduibottom);
		// With count and forFind both 0, each slot starts as "object_i (0)" with strikeout 1.
		for (int i=0; i<12; ++i)
		{
			setPlaceText(i, "object_"+i,0,0,0);
		}

		// Build 1 claims an 88-pixel strip for touches; every other build claims 40.
		switch (App.BUILD) {
		case 1:
			opaqueHeight = 88;
			break;	
	
		default:
			opaqueHeight = 40;
			break;	
		}
		
	}

	@Override
	public void dealloc() {
		super.dealloc();
	}

	@Override
	boolean pointInside(CGPoint point, MotionEvent event) {
		// Touches in the bottom opaqueHeight pixels are always treated as inside. Touches above
		// that strip fall back to the XML hit test.
		return (point.y > App.getHeight() - opaqueHeight) ? true : super
			.pointInside(point, event);
	}

	void setPlaceText(int idx, String name, int _count, int _forFind, int mask)
	{
		// Slot index 0 maps to TEXT_OBJECT1.
		String objectID = "TEXT_OBJECT" + (idx+1);
		XMLText obj = (XMLText)findObject(objectID);
				
		if(obj!=null)
		{
			// When neither value is 1, forFind above 1 is shown in brackets, for example "name
			// (3)". Otherwise count is shown.
			if (_count == 1 || _forFind == 1) { //single number of object, no "(1)"
				obj.setString(name);
			} else { 
				if (_forFind > 1) { //show-find
					name += " (" + _forFind + ")"; 
				} else { //show-show
					name += " (" + _count + ")"; 
				}
				obj.setString(name);
			}
			
			// With nothing left to find, the low bit is set and the mask is shifted above it; for
			// example, mask 2 gives 5.
			if (_forFind == 0) {
				obj.strikeout = (mask<<1) | 1;
			} else {
				obj.strikeout = 0;
			}
			
			setNeedsDisplay();
		}
	}
	
	void wowPlace(int idx) {
		String objectID = "TEXT_OBJECT" + (idx+1);
		XMLText obj = (XMLText)findObject(objectID);
		if(obj!=null) {
			
			obj
			.addAnimation(
					Animation.makeWowAnimation(1), null);
		}
	}
	
	void update(){
		App app = App.get();
		if (app.finderView != null) {
			app.finderView.updatePlaces();
		}
		// Refreshes coins 0 to 3 and 6. Coins 2 and 3 are hidden in relaxed mode or when their
		// count is zero or below.
		for (int i = 0; i < 4; i++)
			app.updateCoin(i);
		app.updateCoin(6);
		
		findObject(Consts.COIN_NAMES[2]).hidden = app.gameSettings.relaxedMode
				|| app.gameSettings._coins[2] <= 0;
		findObject(Consts.COIN_NAMES[3]).hidden = app.gameSettings.relaxedMode
				|| app.gameSettings._coins[3] <= 0;
	}
	
	public void updateTimeCoins(){
		App app = App.get();
		findObject(Consts.COIN_NAMES[2]).hidden = app.gameSettings.relaxedMode
				|| app.gameSettings._coins[2] <= 0;
		findObject(Consts.COIN_NAMES[3]).hidden = app.gameSettings.relaxedMode
				|| app.gameSettings._coins[3] <= 0;
	}
}

/*
 * Shows a modal, slightly rotated postcard laid out from an XML description, with the map name, a
 * level-specific message wrapped to a text box, a character stamp and the player name. The static
 * show, hide, isShown and onPressContinue calls all go through a single currentPostcard reference.
 * show hides any earlier card before adding a new one, and dealloc clears the reference when that
 * card is released.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Canvas;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class Postcard extends XMLCollection {
	public Postcard(Context context) {
		super(context, new CGRect(0, 0, App.getWidth(), App.getHeight()), R.xml.postcard);
		
		App app = App.get();
		stampPos = pointFromKey("POINT_STAMP");
		textRect = rectFromKey("TEXT_RECT");
		mImage = new MultiImage(context, R.drawable.characterstamp, 2,1);
		// Level 0 puts the card's top-left edge about H1(20), V1(30) from the screen corner.
		// Otherwise build 1 uses a position derived from the bottom-right, and every other case
		// centres the card 20 units below the screen centre.
		if(app.gameSettings.level == 0) {
			setViewCenter(Utils.CGPointMake(null, getBoundsW() / 2 + Utils.H1(20), getBoundsH() / 2 + Utils.V1(30)));
		} else if(App.BUILD == 1) {
			setViewCenter(Utils.CGPointMake(null, App.getWidth()-getBoundsW()-40, App.getHeight()-getBoundsH()));
		} else {
			setViewCenter(Utils.CGPointMake(null, app.screenCenter.x, app.screenCenter.y + 20));
		}
		transform = Utils.CGAffineTransformMakeRotation(-2.f);
		exclusiveTouch = true;
		initStrings();
		
		addAnimation(Animation.makePostcardAnimation(), null);
        
        isModal = true;
        
        if(app.gameSettings.level == 0) {
    		String beginText = stringFromKey("STRING_POSTCARD_FIRST_BUTTON");
    		
    		XMLButton btn = (XMLButton)findObject("BTN_POSTCARD_CONTINUE");
    		if(btn != null) {
    			btn.setText(beginText);
    		}
		}
        findText("POSTCARD_USER_NAME").setString(app.gameSettings.playerName);
	}
	
	void initStrings() {
		App app = App.get();
		findObject("MAP_NAME").setText(app.getMapNameOneLine(app.gameSettings.level));
		ArrayList<String> postcardTexts = stringArrayFromKey("STRING_POSTCARDS");
		
		// count earlier levels of the same type to pick this level's postcard text
		int postcardID = 0;
		int levelType = Consts.LEVELS_DATA[app.gameSettings.level][0];
		for(int i=0; i<app.gameSettings.level; i++) {
			if(Consts.LEVELS_DATA[i][0] == levelType) {
				++postcardID;
			}
		}
		// Assumes three consecutive texts per level type, offset by how many earlier levels share
		// that type. With types 0,1,0,0 and level 3, two earlier type-0 levels give index 0*3+2 =
		// 2.
		int stringIdx = levelType * 3 + postcardID;
		strings = app.fontPostcardWriting.splitString(postcardTexts.get(stringIdx), (int)textRect.w);
		setNeedsDisplayInRect(textRect);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		App app = App.get();
		float dx = getDrawX();
		float dy = getDrawY();
		// A negative playerType is clamped to stamp frame 0.
		mImage.drawAtPoint(canvas, stampPos.x + dx, stampPos.y + dy, Math.max(0, app.gameSettings.playerType), getPaint());
		
		app.fontPostcardWriting.drawText(canvas, strings, textRect.x + dx, textRect.y + dy, 20, getPaint());
	}
	
	@Override
	public void dealloc() {
		// Clears the shared reference only if it still points here, so a newer card stays
		// reachable.
		if(currentPostcard == this) currentPostcard = null;
		mImage = null;
		strings = null;
		super.dealloc();
	}
	
	
	public static void show(ComplexUIView parent) {
		hide();
		App app = App.get();
		Postcard postcard = new Postcard(app.getContext());
		parent.addSubview(postcard, false);
		app.playSound(R.raw.postcardzoom);
		currentPostcard = postcard;
		currentPostcard.isShown = true;
	}
	
	/**
	 * currentPostcard stays set after removal, so isShown then reports false through the flag
	 * rather than through a null reference.
	 */
	public static void hide() {
		if(currentPostcard != null) {
			currentPostcard.removeFromSuperview();
			currentPostcard.isShown = false;
		}
	}
	
	public static boolean isShown() {
		return currentPostcard != null ? currentPostcard.isShown : false;
	}
	
	public static void onPressContinue() {
		if(currentPostcard != null) {
			currentPostcard.pressOKButton("BTN_POSTCARD_CONTINUE");
		}
	}
	
	static Postcard currentPostcard;
	private boolean isShown;
	MultiImage mImage;
	CGPoint stampPos;
	CGRect textRect;
	ArrayList<String> strings;
}

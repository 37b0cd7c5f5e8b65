/*
 * Builds a full-window overlay with a fish image at the screen bottom and a transparent speech
 * bubble holding one of two promotional texts, chosen by whether an email was already sent.
 * showWithParent attaches the overlay and starts a half-second animation that slides the fish up.
 * fishStop fades the bubble in, and the first touch fades the whole overlay out.
 */
package com.telvator.android.bigcity.game;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class NagView extends ComplexUIView {
	
	public NagView(App app) {
		super(app.windowBounds);
		
		fish = createImageViewAtPos(R.drawable.nag_fish, Utils.CGPointMake(null, app.screenCenter.x - Utils.H1(100), App.getHeight()), 17);
		addSubview(fish, false);
		
		bubble = createImageViewAtPos(R.drawable.nag_bubble, Utils.CGPointMake(null, app.screenCenter.x + Utils.H1(60), App.getHeight() - Utils.V1(200)), 17);
		addSubview(bubble, false);
		// Stays invisible until fishStop fades it in.
		bubble.setAlpha(0.f);
		
		CGRect r = Utils.CGRectMake(null, Utils.H1(39), Utils.V1(26), Utils.H1(146), Utils.V1(73));
		String BIG_FISH_NEWSLETTER = "Hi, I'm Felix! Tap me to join Acme Studio Exclusive iPhone newsletter!";
		String FULL_GAME_OFFER="Upgrade to Full version, for many more hours of fun' and include a link to the appstore!";
		// Alignment 3 sets both the horizontal-centre and vertical-middle bits, so the text is
		// anchored at the centre of r.
		TextView tv = createTextViewRect((app.gameSettings.hasEmailSent ? FULL_GAME_OFFER : BIG_FISH_NEWSLETTER),
				app.fontPostcardWriting, r, 3);
		bubble.addSubview(tv, false);
	}
	
	void show()
	{
		UIView.beginAnimations(null, null);
		UIView.setAnimationDuration(.5f);
		UIView.setAnimationDelegate(this);
		
		fish.transform = Utils.CGAffineTransformMakeTranslation(0, Utils.V1(-200));
		
		UIView.commitAnimations();
	}
	
	void fishStop()
	{
		bubble.fadeIn();
	}
	
	
	public static UIImageView createImageViewAtPos(int resID, CGPoint pos, int anchor) 
	{
		App app = App.get();
		UIImageView imageView = new UIImageView(app.getImage(resID));
		imageView.setPos(pos, anchor);
		
		return imageView;
	}
	
	
	/**
	 * Turns a box into the anchor point the font expects for the given alignment bits, so callers
	 * can place text by its rectangle. For example, a rect with x 10 and w 100 plus the centre bit
	 * gives x 60, and with no horizontal bit the left edge 10 is kept.
	 */
	public static TextView createTextViewRect(String text, CoolFont font, CGRect rect, int align) {
		int w = (int)rect.w;
		int h = (int)rect.h;
		CGPoint pos = new CGPoint(rect.x, rect.y);
		
		// horizontal alignment bits: 1 = center, 8 = right
		if((align & CoolFont.ANCHOR_HCENTER) != 0) {
			pos.x += w / 2;
		} else if((align & CoolFont.ANCHOR_RIGHT) != 0) {
			pos.x += w;
		}
		
		// vertical alignment bits: 2 = middle, 0x20 = bottom
		if((align & CoolFont.ANCHOR_VCENTER) != 0) {
			pos.y += h / 2;
		} else if((align & CoolFont.ANCHOR_BOTTOM) != 0) {
			pos.y += h;
		}
		
		TextView tv = new TextView(font, pos, align, w);
		tv.setText(text);
		return tv;
	}

	
	@Override
	public boolean touchesBegan(ArrayList<MotionEvent> touches) {
		CGPoint pt = Utils.locationInView(touches, this, MotionEvent.ACTION_DOWN);
		if(pt != null)
		{
			App app = App.get();
          
			// Every touch-down dismisses the overlay; the return value only reports whether it
			// landed on the fish or the bubble.
			fadeOutAndKill();
			if(Utils.CGRectContainsPoint(fish, pt) || Utils.CGRectContainsPoint(bubble, pt)) {
				boolean hasEmailSent = app.gameSettings.hasEmailSent;
				return true;
			}
			return false;
		}		
		return false;
	}
	
	public static void showWithParent(ComplexUIView parent) {
		if(parent != null) {
			NagView v = new NagView(App.get());
			parent.addSubview(v, true);
			v.show();
		}
	}

	@Override
	public void draw(Canvas canvas) {
	}
	
	UIImageView fish, bubble;

}

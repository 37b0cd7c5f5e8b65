/*
 * A game view that plays short effects. The factories build it as text, as an image or as a coin
 * taken from an XMLObject. The add* methods then give it keyframe animations, on itself or on
 * star, arrow and wood child views, and most of them name this view as their delegate.
 * animationDidStop does the closing work: it credits the score, reports a finished item to the
 * finder view, fades out views marked for hiding and stops the trail timer. The static show*
 * helpers create an instance, add an effect and attach it to app.mainView. update drives the trail
 * timer.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

//*******************************************************************************
//*******************************************************************************
//*******************************************************************************
//Animation
public class Animation extends ComplexUIView implements AnimationWatcher
{
	/**
	 * Values for type; draw paints only for AN_TEXT and AN_IMAGE, and with the other values the
	 * view itself draws nothing.
	 */
	public static final int AN_CANVAS = 0;
    public static final int AN_TEXT = 1;
    public static final int AN_IMAGE = 2;
    public static final int AN_SCORE_PATH = 3;
    public static final int AN_MATCH2_BULLET = 4;

    /**
     * Seven wood and splinter pieces; addWoodBreakAnimation visits each index once and may skip
     * it.
     */
    static int WOOD_NAMES[] = new int[] {
    	R.drawable.wood0, R.drawable.wood1,
    	R.drawable.wood2, R.drawable.wood3,
    	R.drawable.splinter0, R.drawable.splinter1,
    	R.drawable.splinter2
    };

    /**
     * Chooses the branch in draw; each factory sets it, and the plain constructors leave it at 0,
     * which is AN_CANVAS.
     */
    int type;
    ArrayList<String> strings;
    CoolFont font;
    Bitmap image;
    /**
     * When non-null, a finished removal reports this object to finderView instead of crediting the
     * score.
     */
    XMLObject object;
    /**
     * Selects the opponent's score text, blue trail stars, and whether the local score is
     * credited.
     */
    boolean opponent;
    /**
     * Points credited when the "addScore" path ends; for an object it is also passed to
     * handleItemDone as value != 0.
     */
    int value;
    int align;
    /**
     * Trail timer set by addScorePathAnimation; it runs only while update is called and is
     * invalidated when this view is removed.
     */
    NSTimer timer;
    
    /**
     * Zero-sized view with no drawing of its own, used as a container for child effects.
     */
    public static Animation create()
    {
    	Animation an = new Animation();
    	an.type = AN_CANVAS;
    	return an;
    }

    public static Animation createWithImage(Bitmap image)
    {
    	Animation an = new Animation();
    	an.setFrame(0, 0, image.getWidth(), image.getHeight());
    	an.image = image;
    	an.type = AN_IMAGE;
    	return an;
    }
    
    public static Animation createWithImageName(Context context, int id)
    {
    	return createWithImage(Utils.getBitmap(context, id));
    }

    /**
     * Object types below 8 take frame obj.type of the shared coin sheet; the others use the
     * object's own bitmap.
     */
    public static Animation createWithObject(XMLObject obj, boolean op)
    {
    	App app = App.get();
    	Animation an = createWithImage(obj.type < 8 
    			? app.coinsImage.getFrame(obj.type) 
    			: obj.image);
    	an.object = obj;
    	an.opponent = op;
    	return an;
    }
	
	public static Animation createWithText(String text, CoolFont font)
	{
		return createWithText(text, font, 17);
	}
	
	/**
	 * The 9999 limit is passed to splitString as the width, and the frame is sized to fit the
	 * resulting lines at the given align.
	 */
	public static Animation createWithText(String text, CoolFont font, int align)
	{
		ArrayList<String> strings = font.splitString(text, 9999);
		CGRect rect = font.getStringsRect(strings, 0, 0, align);
		Animation an = new Animation(rect);
		an.font = font;
		an.strings = strings;
		an.type = AN_TEXT;
		an.align = align;
		return an;
	}
	
	/**
	 * Only valid for text animations, since it needs font; it refits the frame with the stored
	 * align so that draw's anchor offsets stay right.
	 */
	void setText(String text)
	{
		strings = font.splitString(text, 9999);
		setFrame(font.getStringsRect(strings, 0, 0, align));
		setNeedsDisplay();
	}
	
	/**
	 * The number is stored both as text and in value, which animationDidStop later adds to the
	 * score.
	 */
	public static Animation createWithInt(int value, CoolFont font)
	{
		Animation an = createWithText(""+value, font);
		an.value = value;
		return an;
	}

	public Animation(CGRect frame) 
	{
		super(frame);
	}

	public Animation()
	{
		super(new CGRect(0, 0, 0, 0));
	}

	public void dealloc()
    {
    	strings = null;
    	image = null;
        object = null;
    	super.dealloc();
    }

	/**
	 * Bitmaps are drawn at the top-left corner of the frame, and text is drawn from an anchor
	 * point moved inside the bounds.
	 */
	public void draw(Canvas canvas)
    {
		float x = getDrawX();
		float y = getDrawY();

		switch(type)
		{
			case AN_TEXT:
			{
		        // With a horizontal-center anchor the text is drawn from the middle of the bounds,
		        // and with a right anchor from its right edge, so the text stays inside the frame.
		        if((align&CoolFont.ANCHOR_HCENTER)!=0) x+=getBoundsW()/2;
		        if((align&CoolFont.ANCHOR_RIGHT)!=0) x+=getBoundsW();

				font.drawText(canvas, strings, x, y, align, getPaint());
				break;
			}
			
			case AN_IMAGE:
			{
				canvas.drawBitmap(image, x, y, getPaint());
				break;
			}
		}
    }

	public void setCenter(CGPoint newCenter){ setCenter(newCenter.x, newCenter.y); }
	public void setCenter(float x, float y)	{ super.setCenter(x, y); }

	/**
	 * The 24 stars sit on a circle of the given radius, and their keyframe timing is identical
	 * except for a staggered start, so they light up one after another around the ring.
	 */
	void addMapStarsAniamtion(Context context, float radius)
	{
    	Bitmap icon = Utils.getBitmap(context, R.drawable.mapgoldstar);

    	int counts = 24;
    	float dAng = (float)(Math.PI*2/counts);
    	float duration = 1.2f;
    	
    	for(int i=0; i<counts; i++)
    	{
    		// The ring starts at the top (-π/2) and steps 15° each time (2π/24).
    		float startAng = (float)(-Math.PI/2 + i*dAng);
    		CGPoint center = Utils.rotatePoint(radius, 0, startAng);
        	UIImageView mapStar = new UIImageView(icon);
        	mapStar.setCenter(center);
        	mapStar.setAlpha(0);

        	BCAAnimation showStar = new BCAAnimation();
        	showStar.add(0.5f, 0, 0, 0, 1, 0);
        	showStar.add(duration/3, 0, 0, 1, 1, 0);
        	showStar.add(duration/3, 0, 0, 1, 1, 0);
        	showStar.add(duration/3, 0, 0, 0, 1, 0);
        	showStar.add(0, 0, 0, 0, 1, 0);
        	// Stagger of duration*i/counts; for example, star 12 starts 1.2*12/24 = 0.6 s late,
        	// and the last one starts 1.15 s late.
        	showStar.setDelay(duration*i/counts );
        	showStar.commit();
        	
        	mapStar.addAnimation(showStar, null);
    		addSubview(mapStar, true);
    	}

        setAlpha(0);
	}

	/**
	 * 40 stars are each removed when their own animation ends; the view itself is never removed
	 * here.
	 */
	void addMapTokenAniamtion(Context context, float radius, float delay)
	{
    	Bitmap icon = Utils.getBitmap(context, R.drawable.bluestar);
    	for(int i=0; i<40; i++)
    	{
    		// Each step is 2°, so a random value of 45 gives π/2 and the range reaches almost 4π.
    		float startAng = (float)(Math.PI/90*(Utils.arc4random()%360));
    		// The distance lies in [radius/2, radius) and requires (int)(radius/2) to be positive
    		// for the modulus.
    		float r = radius/2+(Utils.arc4random()%(int)(radius/2));
    		CGPoint center = Utils.rotatePoint(r, 0, startAng);
        	UIImageView mapStar = new UIImageView(icon);

        	BCAAnimation showStar = new BCAAnimation();
        	showStar.add(0.5f, 0, 0, 0.5f, 1, 0);
        	showStar.add(0.5f, center, 1, 1.2f, (float)Math.PI);
        	showStar.add(0, 0, 0, 0.5f, 1, (float)(Math.PI*2));
        	// Each star gets an extra random delay of 0 to 1.98 s on top of the caller's delay.
        	showStar.setDelay((float)(delay+0.02*(Utils.arc4random()%100)) );
        	showStar.commit();
        	showStar.setDelegate(this);
        	showStar.setRemovedViewOnAnimationEnd(mapStar);
         	
        	mapStar.addAnimation(showStar, null);
    		addSubview(mapStar, true);
    	}
	}

	void addAddScoreAnimation(Context context)
	{
    	Bitmap icon = Utils.getBitmap(context, R.drawable.bluestar);

    	int counts = 18;
    	float dAng = (float)(Math.PI*2/counts);
    	
    	for(int i=0; i<counts; i++)
    	{
    		float startAng = (float)(-Math.PI/2 + i*dAng);
    		CGPoint start = Utils.rotatePoint(5, 0, startAng);
    		CGPoint end = Utils.rotatePoint(60, 0, startAng);

        	UIImageView mapStar = new UIImageView(icon);
        	mapStar.setCenter(start.x, start.y);
        	mapStar.setAlpha(0);

        	BCAAnimation addStar = new BCAAnimation();
        	addStar.add(0.7f, start, 1, 1, 0);
        	addStar.add(0, end, 0, 1, 0);
        	addStar.setDurationByKeyTimes();
        	// Only the first star is tied to removing this view, so removal is requested once
        	// rather than 18 times; the others have no delegate, as they hide no view.
        	if (i == 0)
        	{
            	addStar.setDelegate(this);
            	addStar.setRemovedViewOnAnimationEnd(this);
        	}
        	
        	mapStar.addAnimation(addStar, null);
    		addSubview(mapStar, true);
    	}
	}
	
	/**
	 * Bursts the star ring over the player's or the opponent's score text and inserts it just
	 * above that object.
	 */
	public static void showAddScoreAnimation(boolean opp)
	{
		App app = App.get();
    	Context context = app.getContext();
    	XMLObj obj = app.topView.findObject(opp ? "TEXT_NET_SCORE" : "TEXT_SCORE");
    	Animation an = new Animation();
    	an.opponent = opp;
    	an.addAddScoreAnimation(context);
    	an.setCenter(obj.pos);
    	app.mainView.insertSubviewAbove(an, obj, true);
	}

	/**
	 * The 24 stars loop almost endlessly (99999 repeats), so the hide animation on the view is
	 * what ends the effect.
	 */
	void addHintObjectStarsAnimation(Context context, float r, int seconds)
	{
    	Bitmap icon = Utils.getBitmap(context, R.drawable.bluestar);

    	int counts = 24;
    	float dAng = (float)(Math.PI*2/counts);
    	float duration = 1.2f;
    	
    	for(int i=0; i<counts; i++)
    	{
    		float startAng = (float)(-Math.PI/2 + i*dAng);
    		CGPoint center = Utils.rotatePoint(Utils.CGPointMake(null, r, 0), startAng);
        	UIImageView mapStar = new UIImageView(icon);
        	mapStar.setCenter(center.x, center.y);
        	mapStar.setAlpha(0);

        	BCAAnimation showStar = new BCAAnimation();
        	showStar.add(duration, 0, 0, 1, 2, 0);
         	showStar.add(0, 0, 0, 0, 1, (float)(3*Math.PI));
         	showStar.repeatCount = 99999;
         	showStar.setDelay(duration*i/counts );
        	showStar.commit();
        	
        	mapStar.addAnimation(showStar, null);
    		addSubview(mapStar, true);
    	}
    	
    	// Runs for duration*seconds, for example 1.2*5 = 6 s; when it ends, animationDidStop takes
    	// the hide branch and calls fadeOut, and that fade removes the view.
    	BCAAnimation hide = new BCAAnimation();
        hide.add(duration*seconds, 0, 0, 1, 1, 0);
        hide.add(0, 0, 0, 1, 1, 0);
        hide.commit();
        hide.setDelegate(this);
        hide.setHideViewOnAnimationEnd(this); //auto remove !!!
        addAnimation(hide, null);

        setAlpha(0);
	}

	/**
	 * The parent animation and each star's flight both last 0.75 s, so the parent's removal ends
	 * the burst right as the stars reach radius r.
	 */
	void addFoundObjectStarsAnimation(Context context, CGPoint center, float r, boolean opp)
	{
    	Bitmap icon0 = Utils.getBitmap(context, opp ? R.drawable.bluestar0 : R.drawable.goldstar0);
    	Bitmap icon1 = Utils.getBitmap(context, opp ? R.drawable.bluestar0 : R.drawable.goldstar1);

        BCAAnimation appearForObject = new BCAAnimation();
        appearForObject.add(0, 0, 0, 1, 1, 0);
        appearForObject.add(0.375f, 0, 0, 1, 1, (float)(Math.PI/8));
        appearForObject.add(0.375f, 0, 0, 0, 1, (float)(Math.PI/4));
        appearForObject.commit();
        appearForObject.setDelegate(this);
        appearForObject.setRemovedViewOnAnimationEnd(this);
        addAnimation(appearForObject, null);

    	int counts = 18;
    	float dAng = (float)(Math.PI*2/counts);
    	
    	for(int i=0; i<counts; i++)
    	{
    		float startAng = i*dAng;
    		CGPoint start = Utils.rotatePoint(Utils.CGPointMake(null, 10, 0), startAng);
    		CGPoint end = Utils.rotatePoint(Utils.CGPointMake(null, r, 0), startAng);

        	// Stars alternate icons by index: even stars use icon0 and odd stars use icon1.
        	Bitmap icon = i%2 == 0 ? icon0 : icon1;
    		UIImageView mapStar = new UIImageView(icon);
        	mapStar.setCenter(start);

        	BCAAnimation addStar = new BCAAnimation();
        	addStar.add(0, start, 1, 0.5f, 0);
        	addStar.add(0.75f, end, 1, 1.5f, (float)(3*Math.PI/4));
        	addStar.commit();
        	mapStar.addAnimation(addStar, null);
    		addSubview(mapStar, true);
    	}
    	
        setAlpha(0);
        setCenter(center);
	}

	/**
	 * Six 0.4 s segments (2.4 s) pulse the scale between 1 and 1.1 three times, and the view is
	 * then removed.
	 */
	void addHintObjectAnimation(CGPoint center)
	{
        setCenter(center);
        setAlpha(0);

        BCAAnimation hintObject = new BCAAnimation();
        hintObject.add(0.4f, 0, 0, 0, 1, 0);
        hintObject.add(0.4f, 0, 0, 1, 1.1f, 0);
        hintObject.add(0.4f, 0, 0, 1, 1, 0);
        hintObject.add(0.4f, 0, 0, 1, 1.1f, 0);
        hintObject.add(0.4f, 0, 0, 1, 1, 0);
        hintObject.add(0.4f, 0, 0, 1, 1.1f, 0);
        hintObject.add(0.0f, 0, 0, 0, 1, 0);
        hintObject.commit();
        hintObject.setDelegate(this);
        hintObject.setRemovedViewOnAnimationEnd(this);
        addAnimation(hintObject, null);
	}
	
	/**
	 * Keyframe times total 1.8 s; the final keyframe sets 0.3 and a 3π rotation before removal.
	 */
	void addFoundObjectAnimation(CGPoint center, float scale)
	{
        setCenter(center);
        setAlpha(0);

        BCAAnimation appearForObject = new BCAAnimation();
        appearForObject.add(0.4f, 0, 0, 1, scale, 0);
        appearForObject.add(0.2f, 0, 0, 1, 1.6f, 0);
        appearForObject.add(0.2f, 0, 0, 1, 1.5f, 0);
        appearForObject.add(0.2f, 0, 0, 1, 1.6f, 0);
        appearForObject.add(0.2f, 0, 0, 1, 1.55f, 0);
        appearForObject.add(0.1f, 0, 0, 1, 1.6f, 0);
        appearForObject.add(0.5f, 0, 0, 1, 1.6f, 0);
        appearForObject.add(0.0f, 0, 0, 0.99f, 0.3f, (float)(3*Math.PI));
        appearForObject.commit();
        appearForObject.setDelegate(this);
        appearForObject.setRemovedViewOnAnimationEnd(this);
        addAnimation(appearForObject, null);
	}

	/**
	 * Same as addFoundObjectAnimation except that the final rotation is -3π, turning the other
	 * way.
	 */
	void addFoundObjectAnimationOpponent(CGPoint center, float scale)
	{
        setCenter(center);
        setAlpha(0);

        BCAAnimation appearForObject = new BCAAnimation();
        appearForObject.add(0.4f, 0, 0, 1, scale, 0);
        appearForObject.add(0.2f, 0, 0, 1, 1.6f, 0);
        appearForObject.add(0.2f, 0, 0, 1, 1.5f, 0);
        appearForObject.add(0.2f, 0, 0, 1, 1.6f, 0);
        appearForObject.add(0.2f, 0, 0, 1, 1.55f, 0);
        appearForObject.add(0.1f, 0, 0, 1, 1.6f, 0);
        appearForObject.add(0.5f, 0, 0, 1, 1.6f, 0);
        appearForObject.add(0.0f, 0, 0, 0.99f, 0.3f, (float)(-3*Math.PI));
        appearForObject.commit();
        appearForObject.setDelegate(this);
        appearForObject.setRemovedViewOnAnimationEnd(this);
        addAnimation(appearForObject, null);
	}

	/**
	 * Requires object to be set, as by createWithObject; COIN_NAMES is indexed by object.type to
	 * find the matching button on the bottom panel.
	 */
	void addCoinPathAnimation(CGPoint pos)
	{
        // Parks the view at (1000, 1000) before the path is added.
        setCenter(1000, 1000);

		App app = App.get();
        
		String name = Consts.COIN_NAMES[object.type-0];
        
        XMLButton button = (XMLButton)app.bottomView.findObject(name);

        // The cast applies before the division, so this is float math; for example, widths 40 and
        // 80 at zoom 1.5 give 0.75.
        float bottomScale = (float)app.coinsImageSm.width/app.coinsImage.width*app.scrollView.getZoomScale();
        // With no button found the end scale falls back to 1.0; with a button it is the button
        // image width over the coin sheet width.
        float endScale = button == null ? 1.0f : (float)button.mImage.width/app.coinsImage.width;

        // the first four object types fly back to their button on the bottom panel
        boolean bottomReturn = (object.type == 0 || 
        		object.type == 1 || 
        		object.type == 2 || 
        		object.type == 3); 
        
        BCAAnimation bonusObject = new BCAAnimation();
        bonusObject.add(0.7f, pos, 1, bottomScale, 0);
        bonusObject.add(1.1f, app.screenCenter, 1, 1, (float)(Math.PI*2));
        bonusObject.add(0.3f, app.screenCenter, 1, 1, (float)(Math.PI*2));
        // Types 0 to 3 end on the button's center and need the button to exist; other types end at
        // screen center with a fourth keyframe value of 0. The keyframe times total 2.1 s.
        if(bottomReturn)
        	bonusObject.add(0, button.getCenter(), 1, endScale, (float)(Math.PI*4));
        else
        	bonusObject.add(0, app.screenCenter, 0, endScale, (float)(Math.PI*2));
        bonusObject.commit();
        bonusObject.setDelegate(this);
        bonusObject.setRemovedViewOnAnimationEnd(this);
        addAnimation(bonusObject, null);
	}

	/**
	 * The keyframe times total 2.5 s; the center is set after the animation is added.
	 */
	void addCoinStarAnimation(float x, float y)
	{
        setAlpha(0);

        BCAAnimation bonusStar = new BCAAnimation();
        bonusStar.add(0.5f, 0, 0, 0, 0, 0);
        bonusStar.add(1.5f, 0, 0, 1, 1, 0);
        bonusStar.add(0.5f, 0, 0, 1, 1, (float)(Math.PI*2));
        bonusStar.add(0, 0, 0, 0, 0, (float)(Math.PI*2));
        bonusStar.commit();
        bonusStar.setDelegate(this);
        bonusStar.setRemovedViewOnAnimationEnd(this);
        addAnimation(bonusStar, null);
        setCenter(x, y);
	}

	/**
	 * Flies the score text from (x0, y0) to the score label and tags the animation "addScore", so
	 * that animationDidStop credits value when it ends.
	 */
	void addScorePathAnimation(float x0, float y0, boolean op)
	{
		App app = App.get();

		opponent = op;
    	XMLObj obj = app.topView.findObject(op ? "TEXT_NET_SCORE" : "TEXT_SCORE");
		CGPoint endPos = new CGPoint(obj.pos);
    	float x1 = endPos.x;
    	float y1 = endPos.y;
    	
    	// Parks the view at (-1000, -1000) before the path is added.
    	setCenter(-1000, -1000);
    	
    	BCAAnimation scorePoint = new BCAAnimation();
    	scorePoint.add(0.5f, x0, y0, 1, 1, 0);
    	// Midpoint keyframe at scale 1.5; for example, from (100, 400) to a label at (300, 20) it
    	// passes (200, 210), and setDurationByKeyTimes makes the whole flight 1.0 s.
    	scorePoint.add(0.5f, (x1+x0)/2, (y1+y0)/2, 1, 1.5f, 0);
    	scorePoint.add(0, endPos, 1, 1, 0);
    	scorePoint.setDurationByKeyTimes();
    	scorePoint.setDelegate(this);
    	scorePoint.setRemovedViewOnAnimationEnd(this);
    	scorePoint.setStringValue("addScore", "name");

    	addAnimation(scorePoint, null);
    	// leaves a trail of stars behind the flying score
		timer = new NSTimer(25, true)
		{
			@Override
			public void onAction() { tick("ScorePath");
			}};
	}

	/**
	 * Player variant: the opponent flag is false, so the value is credited to the local score.
	 */
	public static void showScorePathAnimation(int value, float posx, float posy)
	{
		showScorePathAnimation(value, posx, posy, false);
	}
	
	public static void showScorePathAnimation(int value, float posx, float posy, boolean opponent)
	{
		App app = App.get();
    	Animation scorePoint = Animation.createWithInt(value, app.fontWhiteTop);
    	scorePoint.addScorePathAnimation(posx, posy, opponent);
    	app.mainView.addSubview(scorePoint, true);
	}

	/**
	 * Mutates the caller's point: on return center.y is 30 lower than it was passed, after two
	 * 15-unit steps.
	 */
	void addBubbleAnimation(CGPoint center)
	{
		App app = App.get();

        BCAAnimation showBubble = new BCAAnimation();
    	showBubble.add(0.5f, center, 1, 1, 0);
    	center.y -= 15;
    	showBubble.add(0.5f, center, 1, 1, 0);
    	center.y -= 15;
    	showBubble.add(0, center, 0, 1, 0);
    	showBubble.setDelegate(this);
    	showBubble.setRemovedViewOnAnimationEnd(this);
    	showBubble.commit();
    	addAnimation(showBubble, null);
    	app.mainView.addSubview(this, true);
	}

	/**
	 * Timer callback; for "ScorePath" it drops one fading star at the view's current draw
	 * position, offset by a random jitter from the two % 12 - 6 terms.
	 */
	void tick(String userInfo)
    {
    	if("ScorePath".equals(userInfo))
    	{
    		float x = getDrawX();
    		float y = getDrawY();

			App app = App.get();

			Context context = app.getContext();
			// A random choice between the two frames of the blue set (opponent) or the gold set
			// (player).
			boolean firstFrame = Utils.arc4random()%2 == 0;
	    	Bitmap image = Utils.getBitmap(context, opponent 
		    			? firstFrame ? R.drawable.bluestar0: R.drawable.bluestar1
		    			: firstFrame ? R.drawable.goldstar0: R.drawable.goldstar1);
	    	UIImageView star = new UIImageView(image);
	    	star.setCenter(x+Utils.arc4random()%12-6, y+Utils.arc4random()%12-6);
        	star.setAlpha(0);
        	
        	BCAAnimation ba = new BCAAnimation();
        	ba.add(0.35f, 0, 0, 1, 0.5f, 0);
        	ba.add(0.35f, 0, 0, 1, 0.2f, 0);
        	ba.add(0, 0, 0, 0, 0.2f, 0);
        	ba.commit();
        	ba.setDelegate(this);
        	ba.setRemovedViewOnAnimationEnd(star);
        	star.addAnimation(ba, null);
        	
        	app.mainView.insertSubviewAbove(star, this, true);
    	}
    }	
    
	/**
	 * koeff scales every keyframe: 0.75k, then k, then 0.75k over 1 s, and then the view is
	 * removed.
	 */
	void addBlinkAnimation(CGPoint center, float koeff)
	{
        setCenter(center);
        setAlpha(0);
    	
        BCAAnimation ba = new BCAAnimation();
        ba.add(0.5f, 0, 0, 0, 0.75f*koeff, 0);
        ba.add(0.5f, 0, 0, 1, 1*koeff, 0);
        ba.add(0, 0, 0, 0, 0.75f*koeff, 0);
        ba.setDelegate(this);
        ba.commit();
        ba.setRemovedViewOnAnimationEnd(this);
        addAnimation(ba, null);
	}

	void addBlinkAnimation(CGPoint center){ addBlinkAnimation(center, 1); }
	
	/**
	 * The parameter type shadows the field, which is left unchanged. Returns the larger of time
	 * and this bullet's flight time, so that a caller placing several bullets can keep the longest
	 * one.
	 */
	float addMatch2Bullet(Context context, int type, CGPoint center, int dir, float time)
	{
		float X = center.x;
		float Y = center.y;
		float curTime = time;
		
		Bitmap image = Utils.getBitmap(context, type == 6 ? R.drawable.bluestar : R.drawable.redstar);

    	int counts = 12;
    	float dAng = (float)(Math.PI*2/counts);
    	
    	for(int i=0; i<counts; i++)
    	{
    		
    		// A half-step offset of 15° turns the 12-star ring so that no star sits exactly on an
    		// axis.
    		float startAng = (float)(-Math.PI/2 + i*dAng + Math.PI*2/24);
    		CGPoint start = Utils.rotatePoint(5, 0, startAng);
    		CGPoint end = Utils.rotatePoint(12, 0, startAng);
    		
    		UIImageView star = new UIImageView(image);
    		star.setCenter(start.x, start.y);
    		
    		// Each star shuttles between radius 5 and radius 12, reversing every 0.15 s, for 999
    		// repeats.
    		CABasicAnimation shift = new CABasicAnimation(start, end, 0.15f);
    		shift.autoreverses = true;
    		shift.repeatCount = 999;
    		star.addAnimation(shift, null);
    		addSubview(star, true);
    	}

    	setCenter(X, Y);
    	
    	// direction: 4 left, 16 up, 8 right, 32 down
    	int number = 0;
    	switch(dir)
    	{
    	case 4:  X = -20;                number = type == 6 ? 4 : 0; break;
    	case 16: Y = 0;                  number = 1; break;
    	case 8:  X = App.getWidth()+20;   number = type == 6 ? 5 : 2; break;
    	case 32: Y = App.getHeight()+20;  number = 3; break;
    	}

    	// The center here is still the start point set above, so the distance runs from the start
    	// to the off-screen target.
    	float distance = getDistance(getCenter().x, getCenter().y, X, Y);
    	// Equal to distance/300; for example, 600 units of travel take 2 s. An unknown dir leaves
    	// the target at the start, which gives 0 s.
    	float flightTime = (distance*2/300)/2;
    	curTime = Math.max(curTime, flightTime);

    	// Frame number from a 3x2 sheet (0 to 5); type 6 uses frames 4 and 5 for left and right.
    	Bitmap arrow = new MultiImage(context, R.drawable.arrows, 3, 2).getFrame(number);
    	UIImageView bullet = new UIImageView(arrow);
    	bullet.setCenter(0, 0);
    	addSubview(bullet, true);
    	
    	CABasicAnimation shift = new CABasicAnimation(
    			getCenter().x, getCenter().y, X, Y, flightTime);
    	shift.setDelegate(this);
    	shift.setRemovedViewOnAnimationEnd(this);
    	addAnimation(shift, null);
    	// The resting center becomes the target after the animation is added.
    	setCenter(X, Y);
    	
    	return curTime;
	}

	/**
	 * prc is the chance of keeping each piece; a value of 1 or more keeps all seven pieces.
	 */
	void addWoodBreakAnimation(Context context, CGPoint center, float prc)
    {
		for(int i=0; i<WOOD_NAMES.length; i++)
    	{
    		// A piece is skipped when a 0–999 roll exceeds 1000*prc; with prc 0.5, rolls up to 500
    		// keep it, about half the time.
    		if(Utils.arc4random()%1000 > 1.0f*1000*prc) continue;
    		
    		// Pieces rise to a random peak, with dx in [-75, 74] and dy in [-200, -81], then fall
    		// to 2.5*dx, 300.
    		int midDx = Utils.arc4random()%150-75;
    		int midDy = Utils.arc4random()%120-200;
    		int x1 = (int)(midDx*2.5);
    		int y1 = 300;
    		float X = 0, Y = 0;
    		float ang = (float)(Math.PI*(Utils.arc4random()%20-10)/10);

    		Bitmap image = Utils.getBitmap(context, WOOD_NAMES[i]);
    		UIImageView wood = new UIImageView(image);
			// The piece starts 1000 units below its landing spot.
			wood.setCenter(X+x1, Y+y1+1000);
    		addSubview(wood, true);
    		
    		// Splits the 1 s path into a 2/7 s first leg and a 5/7 s second leg.
    		float koeff = 2f/7f;
            BCAAnimation woodFly = new BCAAnimation();
            woodFly.add(koeff, X, Y, 1, 1, 0);
            woodFly.add(1-koeff, X + midDx, Y + midDy, 1, 1, ang/2);
            woodFly.add(0, X + x1, Y + y1, 1, 1, ang);
            woodFly.setDurationByKeyTimes();
            woodFly.setDelegate(this);
            // Every piece removes this parent view, and all the paths share one total length.
            woodFly.setRemovedViewOnAnimationEnd(this);
            wood.addAnimation(woodFly, null);
    	}

		setCenter(center);
    }

	/**
	 * Runs for every animation that names this view as delegate, not only the ones on this view.
	 * Each such animation needs either a removal view or a hide view that is an Animation.
	 */
	@Override
	public void animationDidStop(CAAnimation anim, boolean finished)
	{
		// An interrupted animation cancels all remaining animations on this view.
		if(!finished) removeAllAnimations();
		
		App app = App.get();
		// Any finished animation with a removal view, even a child star's, runs the object or
		// score handling below.
		UIView forRemove = anim.valueForKeyRemove(); 
		if(forRemove != null)
		{
			if(finished)
			{
				if(object != null)
				{
					if(app.finderView != null) app.finderView.handleItemDone(object, value != 0, getCenter(), opponent);
				}
				else
				{
					// Only an animation tagged "addScore" credits value, and only for the player;
					// the opponent just gets the burst.
					if("addScore".equals(anim.stringValueForKey("name")))
					{
						if(!opponent) app.setScore(app.score()+value);
						showAddScoreAnimation(opponent);
					}
				}
			}
			
			// The trail timer stops only when this view itself is removed.
			if(forRemove == this)
			{
				if(timer != null) timer.invalidate();
				timer = null;
			}
		}
		else
		{
			// Hide path: cancels the animations on the hidden view, then fadeOut removes it at the
			// end of the fade.
			Animation an = (Animation)anim.valueForKeyHide(); 
			an.removeAllAnimations();
			an.fadeOut();
		}
	}

	public void fadeIn()
	{
		setAlpha(1);
		addAnimation(CABasicAnimation.creatFadeInAnimation(), null);
	}

	/**
	 * Alpha is set to 0 before the fade is added, and the view is removed when the fade ends.
	 */
	public void fadeOut()
	{
		setAlpha(0);
		CABasicAnimation fout = CABasicAnimation.creatFadeOutAnimation();
		fout.setDelegate(this);
		fout.setRemovedViewOnAnimationEnd(this);
		addAnimation(fout, null);
	}
    
    /**
     * Straight-line distance; for example, (0, 0) to (3, 4) gives 5.
     */
    public static float getDistance(float fromx, float fromy, float tox, float toy)
    {
    	float deltax = tox - fromx;    
    	float deltay = toy - fromy;    
    	return (float)Math.sqrt(deltax * deltax + deltay * deltay);
    }

    /**
     * Each repeat scales from 1.0 to 1.5 over 0.25 s segments, so the length is numTimes*0.5 s;
     * with 0 repeats only the final 1.0 keyframe remains.
     */
    public static CAAnimation makeWowAnimation(int numTimes)
    {
    	CAKeyframeAnimation wowEffect = new CAKeyframeAnimation(AnimationStageGroup.TRANSFORM_SCALE);
    	float dur = 0.25f;
    	for(int i=0; i<numTimes; i++)
    	{
    		wowEffect.add(1.0f, dur);
    		wowEffect.add(1.5f, dur);
    	}
    	wowEffect.add(1.0f, 0.0f);
    	wowEffect.setDurationByKeyTimes();
    	
    	return wowEffect;
    }
    
    public static CAAnimation makePostcardAnimation()
	{
    	BCAAnimation postcardEffect = new BCAAnimation();
    	postcardEffect.add(0.25f, 0, 0, 0, 0.8f, 0);
    	postcardEffect.add(0.5f, 0, 0, 1, 1.05f, 0);
    	postcardEffect.add(0.0f, 0, 0, 1, 1, 0);
    	postcardEffect.commit();
    	
        return postcardEffect;
	}

    public static CAAnimation makeNextStopAnimation()
	{
    	BCAAnimation nextStop = new BCAAnimation();
        
        // The x position is half the screen width, and the y positions are fractions of bottomY,
        // 0.9 of the screen height.
        float bottomY = 0.9f*App.getHeight();
        float centerX = App.getWidth()/2;
        
        nextStop.add(0.4f, centerX, 0, 0, 1, 0);
        nextStop.add(0.4f, centerX, bottomY, 1, 1, 0);
        // Bounces after the first landing; with a height of 800, bottomY is 720 and the first
        // bounce rises to 144. The keyframe times total 4.0 s.
        nextStop.add(0.4f, centerX, bottomY*0.20f, 1, 1, 0);
        nextStop.add(0.3f, centerX, bottomY, 1, 1, 0);
        nextStop.add(0.4f, centerX, bottomY*0.75f, 1, 1, 0);
        nextStop.add(0.3f, centerX, bottomY*0.93f, 1, 1, 0);
        nextStop.add(1.4f, centerX, bottomY, 1, 1, 0);
        nextStop.add(0.4f, centerX, bottomY, 1, 1, 0);
        nextStop.add(0.0f, centerX, bottomY, 0, 1, 0);

        nextStop.setDurationByKeyTimes();
        
        return nextStop;
	}

    /**
     * Holds for delay, then takes two 0.3 s segments, ending at scale 1, for a total of delay +
     * 0.6 s. The animation is returned committed but not attached to any view.
     */
    public static BCAAnimation makeSummaryAnimation(float delay, float scale)
    {
		BCAAnimation animation = new BCAAnimation();
    	animation.add(delay, 0, 0, 0, 1, 0);		//0
    	animation.add(0.3f, 0, 0, 0, 1, 0);		//0
    	animation.add(0.3f, 0, 0, 1, scale, 0);		//scale
    	animation.add(0, 0, 0, 1, 1, 0);		//1
    	animation.commit();

		return animation;
	}

	/**
	 * A single segment of length delay in which the fourth keyframe value goes from 1 to 0.
	 */
	public static BCAAnimation makeFadeAnimation(float delay)
	{
    	BCAAnimation ba = new BCAAnimation();
    	ba.add(0, 0, 0, 1, 1, 0);
    	ba.add(delay, 0, 0, 0, 1, 0);
    	ba.commit();
    	return ba;
	}

    /**
     * The trail timer is stepped before the base update.
     */
    public void update(long dt, int upd)
    {
        if(timer != null) timer.update(dt);
        super.update(dt, upd);
    }

}

/*
 * Builds a screen or dialog from an Android XML layout resource and runs the timed bonus sequences
 * that follow a level. parse walks the pull parser and copies each start tag's attributes into one
 * reused NSDictionary. parseDict then acts on the tag name: it adds a child view, sets the
 * background, or records a named value in consts that the *FromKey getters read back. A countdown
 * set by setState and run down by mainTimerTick calls setStateTick once per setState. setStateTick
 * moves through the time bonus (states 18–21) and the unused-coin bonus (22–26), using memberCoins
 * to give back the coins it spends.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLCollection extends ComplexUIView {
	/**
	 * Maps IDs to ConstType entries, created lazily by getById and filled from Constant and String
	 * tags.
	 */
	HashMap<String, ConstType> consts;
	Bitmap backImage;
	/**
	 * Non-null only inside a StringArray element: index 0 holds the array's ID and the later
	 * entries hold the resolved strings.
	 */
	ArrayList<String> currentStringArray;
	/**
	 * Non-null only between the start and end tags of a POINT_ARRAY Constant; Item tags append to
	 * it and currentPointArrayKey names the entry it goes to.
	 */
	ArrayList<CGPoint> currentPointArray;
	String currentPointArrayKey;
	/**
	 * setStateCounter is the time left before setStateTick runs for state; mainTimerTick counts it
	 * down only while it is zero or more.
	 */
	int state;
	int setStateCounter;
	int[] memberCoins = new int[8];
	CGRect boundsXML;
	int type;
	boolean isFin;
	/**
	 * Only ever raised, never lowered, by setTestWinTime.
	 */
	int testWinTick;
	protected XMLCollectionTimer timer;
	private NSTimer debugWinTimer;
	boolean isModal;
	/**
	 * State to enter once help is done; 0 means none.
	 */
	int nextMiniGameState;  //help
	//staff for speed up time Bonus
	Animation bonusView;
	Animation bonusCaption;
	Animation bonusValue;
	/**
	 * Running total shown in bonusValue; createBonusView resets it to 0.
	 */
	int bonus;
	/**
	 * Score that skipAnimation writes back when the bonus sequence is skipped.
	 */
	int scoreForSkipping;
	
	/**
	 * Six drawables; addTimeBonusDigit picks one at random for each flying digit.
	 */
	private static int[] nums = new int[] { R.drawable.num0, R.drawable.num1,
			R.drawable.num2, R.drawable.num3, R.drawable.num4, R.drawable.num5 };

	XMLButton btnMenuPause;
	
	/**
	 * Builds a modal dialog. The frame is zero until parse sets it from a Background tag, and the
	 * dialog is then centred on screen. isModal makes dealloc refresh the pause button and makes
	 * resetPositions re-centre the dialog.
	 */
	public  XMLCollection( int _type) {
		super(new CGRect(0,0,0,0));
		
		App app = App.get();
		Context context = app.getContext();
		
		type=_type;
		backgroundColor=0xFFFFFFFF;
		clearsContextBeforeDrawing=false;
		exclusiveTouch=true;
		
		// Must run before setViewCenter, because centring uses the bounds that the background
		// sets.
		parse(context,type);
		
		setViewCenter(app.screenCenter);
		fadeInDialog();
		
		isModal=true;
	}
	
	/**
	 * Builds an embedded view with the given frame; a Background tag in the layout replaces that
	 * frame. Afterwards it looks up BTN_MENU_PAUSE and, if found, sets it to state 3.
	 */
	public XMLCollection( Context context,CGRect frame, int _type) {
		super(frame);
		
		type=_type;
		backgroundColor=0xFFFFFFFF;
		clearsContextBeforeDrawing=false;
		parse(context,type);

		// debugButtonsTouch reads all four debug buttons without null checks, so the main menu
		// layout has to define them.
		if (R.xml.mainmenu==type)
			debugButtonsTouch();
		
		nextMiniGameState=0;
	
		btnMenuPause = (XMLButton)findObject("BTN_MENU_PAUSE");
		if (btnMenuPause!=null)
			btnMenuPause.setState(3);
        
		isFin=false;
	}

	/**
	 * Shifts XMLImage, XMLButton and XMLText children by the negated frame origin; other children
	 * keep their coordinates. With the frame at (100,50), a child at (120,60) ends up at (20,10).
	 */
	protected void correctParentOffsets() {
		float dx=getFrameX(), dy=getFrameY();
	
		ListIterator<UIView> i = subviews();
		while (i.hasNext()) {
			UIView obj = i.next();
			
			if (obj instanceof XMLImage || obj instanceof XMLButton || obj instanceof XMLText)
				obj.off(-dx, -dy);
		}
	}

	/**
	 * bonusView hangs under app.mainView, not under this view, so it has to be removed from there
	 * by hand.
	 */
	public void dealloc() {
		App app = App.get();
		if (isModal)
			app.updatePauseButton();
		consts=null;
		backImage=null;
		app.removeFromSuperview(bonusView);
		bonusView=null;
		btnMenuPause=null;
		super.dealloc();
	}

	/**
	 * Creates the modal form and hands it to App to display; the caller receives the dialog to
	 * keep working with it.
	 */
	public static XMLCollection showDialog(int _type) {
		XMLCollection dialog = new XMLCollection(_type);
		dialog.isModalDialog=true;
		App app = App.get();
		app.showDialog(dialog);
		return dialog;
	}

	/**
	 * Returns true when a pull-parser or IO error stopped the parse, false on success. One
	 * dictionary serves every tag because parserStartElement resets it. Both accumulators are
	 * cleared at the end, so an element left unclosed does not carry over into later use.
	 */
	public boolean parse( Context context,int _resource) {
		boolean isError=false;
		
		NSDictionary dict=new NSDictionary();
		XmlPullParser parser = null;
		try {
			parser = context.getResources().getXml(_resource);
		} catch (Exception e) {
			Utils.onError("ErrorStartParse "+_resource);
		}
	
		try {
			// Only start and end tags are acted on; text and other events are skipped.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					parserStartElement( context,parser, parser.getName(), dict);
					break;
				case XmlPullParser.END_TAG:
					parserEndElement( context,parser, parser.getName(), dict);
					break;
				}
			}
			
		}catch (XmlPullParserException e) {
			isError=true;
		} catch (IOException e) {
			isError=true;
		}finally {
			if (parser != null)
				((XmlResourceParser)parser).close();
		}
		
		currentStringArray=null;
		currentPointArray=null;
		
		return isError;
	}
	
	/**
	 * Stores an empty entry the first time an ID is seen, so the getters below never get a null
	 * ConstType. An unknown ID yields null or 0 fields and also leaves an empty entry in the map.
	 */
	private ConstType  getById(String value) {
		if (consts==null)
			consts = new HashMap<String, ConstType>();
		ConstType result = consts.get(value);
		if (result == null)
			result = new ConstType();
		consts.put(value, result);
		return consts.get(value);
	}


	
	/**
	 * Type picks which ConstType field is filled. Constants sharing an ID share one entry, and
	 * each replaces only its own field. POINT and RECT subtract the horizontal correction from x
	 * coordinates only. RECT turns edges into origin and size: Left 10, Top 20, Right 110, Bottom
	 * 70 gives (10,20,100,50). Any other Type is ignored.
	 */
	void readConst(NSDictionary dict) {
		String _ID = dict.getStringForKey("ID");
		
		String stype = dict.getStringForKey( "Type");
		if (stype.equals("INT")) {
			int i = dict.getIntForKey( "Value");
				
				ConstType  ct = getById( _ID);
				ct.type = i;
			
		} else
			if (stype.equals("POINT")) {
				int x = dict.getIntForKey( "x");
				x=x-applyHorizontalCorrection(dict);
				int y = dict.getIntForKey( "y");
				
				ConstType  ct = getById( _ID);
				ct.point = new CGPoint(x,y);
			} else
				if (stype.equals("RECT")) {
					int dx = applyHorizontalCorrection(dict);
					int l = dict.getIntForKey( "Left")-dx;
					int t = dict.getIntForKey( "Top");
					int r = dict.getIntForKey( "Right")-dx;
					int b = dict.getIntForKey( "Bottom");
					
					ConstType  ct = getById( _ID);
					ct.rect = new CGRect(l,t, r-l,b-t);
				} else
					if (stype.equals("INT_ARRAY")) {
						String data = dict.getStringForKey( "Array");

						// Tokens that Integer cannot parse are dropped, spaces included: "1,x,3"
						// gives [1,3] and "1, 2" gives [1].
						String array[] = data.split(",");
						ArrayList<Integer> ints = new ArrayList<Integer>();
						
						for (String str:array) {
							try {
								Integer i = new Integer(str);
								
								ints.add(i);
							} catch (Exception e) {
							}
						}
						
						ConstType  ct = getById( _ID);
						ct.intArray = ints;
					} else
						if (stype.equals("POINT_ARRAY")) {
							// Only opens the accumulator; nested Item tags fill it and
							// parserEndElement stores it under currentPointArrayKey.
							currentPointArray = new ArrayList<CGPoint>();
							currentPointArrayKey = _ID;
						}
	}

	/**
	 * Like the getters below, this goes through getById, so an ID missing from the layout returns
	 * the field's default value rather than failing.
	 */
	int intFromKey(String _ID) {
		ConstType  ct=getById(_ID);
		return ct.type;
	}

	CGPoint pointFromKey(String _ID) {
		ConstType  ct=getById(_ID);
		return ct.point;
	}

	CGRect rectFromKey(String _ID) {
		ConstType  ct=getById( _ID);
		return ct.rect;
	}

	String stringFromKey(String _ID) {
		ConstType  ct=getById( _ID);
		return ct.string;
	}
	
	ArrayList<Integer> intArrayFromKey(String _ID) {
		ConstType  ct=getById( _ID);
		return ct.intArray;
	}
	
	ArrayList<String> stringArrayFromKey(String _ID) {
		ConstType  ct=getById(  _ID);
		return ct.stringArray;
	}
	
	ArrayList<CGPoint> pointArrayFromKey(String _ID) {
		ConstType  ct=getById(_ID);
		return ct.pointArray;
	}
	
	
	/**
	 * Dispatches one start tag by name. Child-creating tags add the new view in document order,
	 * which is also the search order for findObject and the radio-button methods. Constant,
	 * String, StringArray, StringItem and Item only record data.
	 */
	void parseDict( Context context,String name, NSDictionary dict) {
		App app = App.get();
		if (name.equals("Image") || name.equals("Background")) {
			String key;

			if (name.equals("Image") ) {
				key = "Src";
				String src = dict.getStringForKey( key);			
				// An Image whose Src ends in BG.jpg or BG.png is handled as a Background and is
				// not added as a child.
				if (Utils.hasSuffix(src, "BG.jpg") || Utils.hasSuffix(src, "BG.png"))
					name="Background";
				else {
					XMLImage uiImage = new XMLImage( context,dict);
					addSubview(uiImage,false);
				}
			} 

			// Reached both from a Background tag and from a rerouted Image; the last background in
			// the file sets backImage and the frame.
			if (name.equals("Background")) {
				key = "x";
				int x = dict.getIntForKey( key);
				key = "y";
				int y = dict.getIntForKey( key);
				
				x=x-applyHorizontalCorrection(dict);
				
				key = "Src";
				String image = dict.getStringForKey( key);
				backImage = Utils.getBitmap( context,image);

				// The view's frame takes the bitmap's size, e.g. an 800x480 image at x=0, y=0
				// gives frame (0,0,800,480).
				setFrame(x, y, backImage.getWidth(), backImage.getHeight());
			} 
		} else if (name.equals("Animation")) {
			XMLAnimation main = new XMLAnimation( context,dict);
			 addSubview(main,false);
	    	  // Each of the four animation tags builds the same way; only the initFromXML* call
	    	  // before adding differs, and playback starts at once.
	    	  main.animate();
	    	  
	    	  
		} else if (name.equals("AnimationSimple")) {
			XMLAnimation main = new XMLAnimation( context,dict);
			main.initFromXMLSimple(context,dict);
			 addSubview(main,false);
	    	  main.animate();
	    	  
		} else if (name.equals("AnimationReverse")) {
			XMLAnimation main = new XMLAnimation( context,dict);
			main.initFromXMLReverse(context,dict);
			 addSubview(main,false);
	    	  main.animate();
		} else if (name.equals("AnimationOscillate")) {
			XMLAnimation main = new XMLAnimation( context,dict);
			main.initFromXMLOscillate(context,dict);
			 addSubview(main,false);
	    	  main.animate();
	    	  
		} else if (name.equals("Text")) {
			XMLText uiText = new XMLText( context,dict);
			if (uiText.isScrolable()) {
				// The scroll frame's left edge is the text's frame X minus half its width; the
				// text is then added as the scroll view's content.
				UIScrollView uiScrollView = new UIScrollView( new CGRect( uiText.getFrameX() - uiText.width / 2, uiText.getFrameY(), uiText.width, uiText.height));
				uiScrollView.addContent(uiText);
				addSubview(uiScrollView,false);
			} else 
				addSubview(uiText,false);

		} else if (name.equals("Button") || name.equals("RadioButton")) {
			XMLButton uiButton = new XMLButton( context,dict);
			addSubview(uiButton,false);
				
		} else if (name.equals("Slider") ) {
			XMLSlider uiSlider = new XMLSlider( context,dict);
			addSubview(uiSlider,false);
			
		} else if (name.equals("CheckBox") ) {
			XMLCheckBox uiCheckBox = new XMLCheckBox( context,dict);
			addSubview(uiCheckBox,false);
			
		} else if (name.equals("AnimatedImage") ) {
			XMLAnimatedImage uiAnimatedImage = new XMLAnimatedImage( context,dict);
			addSubview(uiAnimatedImage,false);
		} else if (name.equals("ClipImage") ) {
			XMLClipImage uiClipImage = new XMLClipImage( context,dict);
			addSubview(uiClipImage,false);
		} else if (name.equals("Constant") ) {
			readConst(dict);
		} else if (name.equals("String") ) {
			String _ID = dict.getStringForKey( "ID");
			String display = dict.getStringForKey( "Display");
			// Resolved through App.getString at parse time, so the stored entry holds the display
			// text, not the key.
			String text = app.getString( display,0);
			
			ConstType  ct= getById( _ID);
			ct.string = text;
		} else if (name.equals("StringArray") ) {
			// The array's ID goes in slot 0 until parserEndElement removes it.
			currentStringArray = new ArrayList<String>();
			
			String _ID = dict.getStringForKey( "ID");
			currentStringArray.add(_ID);
		} else if (name.equals("StringItem") ) {
			String display = dict.getStringForKey( "Display");
			String text = app.getString( display,0);
			// Needs an open StringArray; the item is appended after the ID and the earlier items.
			currentStringArray.add(text);
		} else if (name.equals("Item") ) {
			// Items outside a POINT_ARRAY constant are ignored.
			if (currentPointArray!=null) {
				int x = dict.getIntForKey( "x");
				int y = dict.getIntForKey( "y");
				
				// Only x goes through applyScale (controlled by ScaleWidth); y is stored as
				// written.
				x=XMLObj.applyScale(x, dict.getBooleanForKey( "ScaleWidth"));
				
				currentPointArray.add(new CGPoint(x,y));
			}
		}
		
	}
	
	/**
	 * Returns 0 unless the app is in auto-size mode and the element sets HorizontalCorrection. In
	 * that case it returns App.getOffsetWidth(), which callers subtract from x values.
	 */
	public static int applyHorizontalCorrection(NSDictionary dict) {
		int result=0;

		if (!App.isAutoSize())
			return result;
		
		if (dict.getBooleanForKey("HorizontalCorrection"))
			result= App.getOffsetWidth();
				
		return result;
	}
	
	void parserStartElement( Context context,XmlPullParser _parser, String name, NSDictionary dictionary) {
		if (name==null)
			return;
		
		// Cleared for each tag so attributes of an earlier element never show up in this one.
		dictionary.reset();
		
		for (int i=0;i<_parser.getAttributeCount();i++) {
			
			String key=_parser.getAttributeName(i);
			String value=_parser.getAttributeValue(i);
			dictionary.add(key, value);
		}
		
		parseDict(context,name, dictionary);
		
	}

	/**
	 * Closing StringArray moves the collected strings, minus the ID in slot 0, into that ID's
	 * entry. An empty array is stored as an empty list. Closing a Constant stores any open point
	 * array, so Item tags must sit inside their POINT_ARRAY Constant.
	 */
	void parserEndElement( Context context,XmlPullParser _parser,String name, NSDictionary dictionary) {
		if (name.equals("StringArray")) {
			if (currentStringArray!=null) {
				String _ID=currentStringArray.get(0);
				currentStringArray.remove(0);
				
				ConstType  ct= getById(_ID);
				ct.stringArray = currentStringArray;
						
				currentStringArray=null;
			}
		} else 
			if (name.equals("Constant")) {
				if (currentPointArray!=null) {
					
					String _ID=currentPointArrayKey;
					
					ConstType  ct= getById(_ID);
					ct.pointArray = currentPointArray;
						
					currentPointArray=null;
				}
		}
	}
	

	
    void setViewCenter(CGPoint point) {
		// Origin is the centre minus half the bounds: bounds 400x300 centred on (512,384) give
		// origin (312,234).
		int x=(int)(point.x-getBoundsW()/2f), y=(int)(point.y-getBoundsH()/2f);
		setFrame(x, y, getBoundsW(), getBoundsH());
	}
    
    public void draw(Canvas canvas) {
    	if (backImage!=null)
    		canvas.drawBitmap(backImage, getDrawX(), getDrawY(), getPaint());
    }

	/**
	 * Searches direct children plus the content of direct UIScrollView children, one level deep;
	 * the first match in subview order wins. A null ID returns null.
	 */
	XMLObj findObject(String _ID) {
		if (_ID!=null) {
			ListIterator<UIView> i = subviews();
			while (i.hasNext()) {
				UIView obj = i.next();
				if (obj instanceof XMLObj) {
					if (_ID.equals(((XMLObj)obj).ID)) 
						return (XMLObj)obj;
				} else
					if (obj instanceof UIScrollView) {
						UIView content=((UIScrollView)obj).getContent();
						if (content instanceof XMLObj) {
							if (_ID.equals(((XMLObj)content).ID)) 
								return (XMLObj)content;
						}
					}
			}
		}
		return null;
	}
	
	XMLText findText(String _ID){
		// Casts without checking, so an ID that belongs to a non-text object throws
		// ClassCastException; findButton returns null instead.
		return (XMLText)findObject(_ID);
	}
	
	XMLButton findButton(String _ID) {
		XMLObj obj = findObject(_ID);
		if (obj instanceof XMLButton)
			return (XMLButton)obj;
		return null;
	}

	void hideObject(String _ID) {
		XMLObj obj = findObject(_ID);
		if (obj!=null)
			obj.hidden = true;
	}
	
	/**
	 * The modal constructor's exclusiveTouch, and the three listed layouts, claim every touch.
	 * Otherwise a point counts only if it lies on a visible child button or a visible nested
	 * collection claims it.
	 */
	boolean pointInside(CGPoint point,MotionEvent event) {
		if (exclusiveTouch) 
			return true;
		
		if (R.xml.gameboardmatch70==type || R.xml.newplayerdlg==type || R.xml.mainmenu==type) 
			return true;
			
		ListIterator<UIView> i = subviews();
		while (i.hasNext()) {
			UIView obj = i.next();
			if (!obj.hidden) {
				if (obj instanceof XMLButton) {
					if (Utils.CGRectContainsPoint(obj, point))
						return true;
				} else 
					if (obj instanceof XMLCollection) {
						if (((XMLCollection)obj).pointInside(point,event))
							return true;
					}
			}
		}

		return false;
	}
	
	/**
	 * Handles only the left and right arrows of a collection whose type is infodlg. They scroll
	 * INFO_TEXT by ten line heights either way; every other case returns false so App handles the
	 * command.
	 */
	boolean command(XMLObj sender) {
		String ID=sender.ID;

		UIView superview=sender.superview();
		if (superview instanceof XMLCollection &&
			( (XMLCollection)superview).type==R.xml.infodlg) {
			
			XMLText text=findText("INFO_TEXT");
			if (text==null)
				return false;
			
			if ("BTN_LEFTARROW".equals(ID)) {
				text.scroll(-text.lineHeight*10);
				return true;
			} else
				if ("BTN_RIGHTARROW".equals(ID)) { 
					text.scroll(text.lineHeight*10);
					return true;
				}
		}
		return false;
	}
	
	/**
	 * Does not run the command at once: it queues runCommand as a DelayedAction built with 100 and
	 * the object.
	 */
	void setCommand(final XMLObj obj) {
		if (obj!=null) {
			App app = App.get();
			app.addDelayedAction(new DelayedAction(100, obj) {
				@Override
				public void onAction() {
					runCommand(obj);
				}
			});
		}
	}
	
	void runCommand(XMLObj object) {
		App app = App.get();
		if (!command(object)) 
			app.command(object);
	}

	/**
	 * gtype is not used; the result is the level divided by 4 in integer arithmetic, so level 9
	 * gives 2.
	 */
	int getGameNumber(int gtype) {
		App app = App.get();		
		return app.gameSettings.level / 4;
	}

	public static String getMapDataTypeName(int location) {
		// Column 0 of the level's LEVELS_DATA row picks a MAP_DATA row, whose column 0 is the
		// name; getLocationImage appends "_painting.jpg" to it.
		return Consts.MAP_DATA[Consts.LEVELS_DATA[location][0]][0];
	}
	
    Bitmap getLocationImage() {
    	App app = App.get();
    	Context context = app.getContext();
    	
		StringBuffer buf=new StringBuffer();
		buf.append(getMapDataTypeName(app.gameSettings.level));
		buf.append("_painting.jpg");
		String name = buf.toString();
		
		return Utils.getBitmap(context, name);
    }
    
    void hideAll() {
		ListIterator<UIView> i = subviews();
		while (i.hasNext()) {
			UIView obj = i.next();
			
			obj.fadeOut();
		}
	}

    void setState(int _state) {
    	setState( _state, 0,true);
    }
    
    /**
     * With multiply set, time is in seconds and becomes milliseconds (0.05 gives 50). Without it,
     * time is truncated and stored as is. setState(x) stores 0, so the step runs on the next tick
     * with a positive delta.
     */
    void setState(int _state ,float time,boolean multiply) {
    	state = _state;
   		if (multiply)
    		setStateCounter=(int)(time*1000);
   		else
   			setStateCounter= (int)time;
    }
    
    void addWoodBreakAnimation(Context context, CGPoint anchor, float probability) {
		Animation animation = Animation.create();
		animation.addWoodBreakAnimation( context, anchor, probability);
		
		addSubview(animation,true);
	}

    /**
     * Drops any earlier bonus view first, so at most one exists. The new one is rotated -30 and
     * placed on app.mainView. The caption sits above the centre by half the congrats font height
     * plus half its own height, and the value starts at "0". The next state is scheduled for when
     * the caption's animation ends.
     */
    void createBonusView(float pointx,float pointy, String caption, int _state) {
    	App app = App.get();
    	 
    	app.removeFromSuperview(bonusView);
    	
    	bonusView = Animation.create();
    	bonusView.setCenter(pointx, pointy); 
    	bonusView.transform=Utils.CGAffineTransformMakeRotation(-30);
    	app.mainView.addSubview(bonusView, false);
    	
    	bonusCaption=Animation.createWithText( app.getString(caption,0), app.fontMainPlay);
    	float offset=app.fontCongrats.height/2+bonusCaption.getFrameH()/2f;
    	bonusCaption.setCenter(0, -offset);
    	bonusView.addSubview(bonusCaption, false);
    	
    	bonusValue=Animation.createWithText("0", app.fontCongrats);
    	bonusValue.setCenter(0,0);
    	bonusView.addSubview(bonusValue,false);
    	
    	BCAAnimation group=new BCAAnimation();
    	group.add(0.3, 0, 0, 0, 0.5, 0);
    	group.add(0.2, 0, 0, 1, 1.2, 0);
    	group.add(0.1, 0, 0, 1, 0.9, 0);
    	group.add(0, 0, 0, 1, 1, 0);
    	group.commit();
    	bonusCaption.addAnimation(group, null);
    	setState(_state,group.duration(),false);
    	
    	group=new BCAAnimation();
    	group.add(0.5, 0, 0, 0, 0, 0);
    	group.add(1, 0, 0, 0, 0, 0);
    	group.add(0, 0, 0, 1, 0, 0);
    	group.commit();
    	bonusValue.addAnimation(group, null);
    	
    	bonus=0;
    	
    	// State 19 is the time bonus; any other state plays the unused-coin sound.
    	app.playSound(_state==19?R.raw.timebonus:R.raw.unusedcoinbonus);
    }
    
    /**
     * Both parts are parked at H1(1000) while their animations fly them from the caption's
     * previous centre. The caption drifts left, then leaves right; the value mirrors it. The
     * caption's animation removes bonusView when it ends.
     */
    void hideBonusView(int _state) {
    	App app = App.get();
    	
    	CGPoint pos = bonusCaption.getCenter();
    	float fromx = pos.x, fromy = pos.y;
    	bonusCaption.setCenter(Utils.H1(1000), 0);
    	
		BCAAnimation group=new BCAAnimation();
		group.add(0.2,fromx,fromy, 1, 1, 0);
		group.add(0.4,fromx-Utils.H1(20),fromy, 1, 1, 0);
		group.add(0,fromx+Utils.H1(300),fromy, 1, 1, 0);
		group.commit();
		group.setDelegate(app);
		group.setRemovedViewOnAnimationEnd(bonusView);
		bonusCaption.addAnimation(group, null);

		pos = bonusValue.getCenter();
    	bonusValue.setCenter(Utils.H1(1000), 0);

		group=new BCAAnimation();
		group.add(0.2,fromx,fromy, 1, 1, 0);
		group.add(0.4,fromx+Utils.H1(20),fromy, 1, 1, 0);
		group.add(0,fromx-Utils.H1(300),fromy, 1, 1, 0);
		group.commit();
		bonusValue.addAnimation(group, null);
		
		setState(_state,group.duration(),false);
		
		app.playSound(R.raw.bonustextflyoff);
    }
    
    /**
     * Parks the icon off screen and animates it from the coin's button to the target. The
     * animation carries "500" under the key "bonus" to its delegate and removes the icon at the
     * end.
     */
    void flyUnusedCoin(CoinForBonus coin, CGPoint to) {
    	App app = App.get();
    	
    	Animation icon = Animation.createWithImage(coin.image);
		icon.setCenter(Utils.H1(1000),Utils.V1(1000)); 
		CABasicAnimation an = new CABasicAnimation(coin.pos, to);		
		an.setDelegate(app);
		an.setRemovedViewOnAnimationEnd(icon);
		an.setStringValue("500","bonus");		
		icon.addAnimation(an, null);
		app.bottomView.addSubview(icon,true);
    }

    /**
     * Runs one step of the bonus sequence. Steps that call setState keep it going; any state
     * without a step (21, 26, or below 18) returns false and leaves the counter negative, so
     * nothing runs until the next setState.
     */
    boolean setStateTick() {
    	boolean result=true;
        App app = App.get();
        
    	switch (state) {
    	case 18: {
    		float x = 200, y = 170;
    		if (App.BUILD==1) {
    			x = 213;
    			y = 225;
    		}
    		
    	    createBonusView( x, y, "STR_ANI_BONUS_TITLE", 19);
    	    break;
    	}
		case 19: {
			if (app.gameSettings.time<=0)
				setState(20, 1, true);
			else {
				// Drains at most 31 units per step, every 50 ms. (int)amount*10 truncates before
				// scaling: time 45.5 gives 310, then 14.5 gives 140.
				float amount=Math.min(31, app.gameSettings.time);
				app.setTime(app.gameSettings.time-amount);
				addTimeBonusDigit((int)amount*10);
				setState(19, 0.05f, true);
			}
			break;
		}
		case 20: {
			hideBonusView(21);
			break;
		}
		case 22: {
	    	createBonusView( App.getWidth()-Utils.H1(100), App.getHeight()-Utils.V1(120), "STR_UNUSED_COIN_BONUS", 23);
	    	// memberCoins counts the coins step 23 spends, so that restoreCoin gives back exactly
	    	// those in step 25 or on a skip.
	    	java.util.Arrays.fill(memberCoins, 0);
			break;
		}
		case 23: {
        	CoinForBonus cfb = getCoinForBonus();
        	// Spends one coin every 200 ms until none is left, then starts giving them back one
        	// every 50 ms from state 25.
        	if (cfb.type>=0) {
        		app.addCoinValue( cfb.type, -1);
        		memberCoins[cfb.type]++;
        		flyUnusedCoin(cfb,bonusView.getCenter());
        		setState(23, 0.2f, true);
        	} else {
                setState(25, 1, true);
        		app.playSound(R.raw.coinsreplaced, 1);
        	}
			break;
		}
		case 24: {
			hideBonusView(26);
			break;
		}
		case 25: {
			if (restoreCoin())
				setState(25, 0.05f, true);
			else {
				hideBonusView(26);
				app.stopSound();
			}
			break;
		}
		default:
			result=false;
		}
        
    	return result;
    }
    
    void resetPositions() {
		if (isModal) {
			App app = App.get();
		    moveTo(app.screenCenter);
		}
    }
    
    /**
     * Fires once per setState because the counter goes negative. A 200 ms countdown with 16 ms
     * ticks reaches 8 after 12 ticks and -8 on the 13th, which runs the step.
     */
    void mainTimerTick(long ticksDelta) {
    	App app = App.get();
    	if (setStateCounter >=0) {
    		setStateCounter -= ticksDelta;
    		if (setStateCounter<0) {
    			setStateTick();
    			app.updatePauseButton();
    		}
    	}
    }
    
    void setTestWinTime(float _time) {
		// Keeps the larger value: with 3000 stored, 2.5 leaves it at 3000.
		testWinTick=(int)Math.max(testWinTick, _time*1000);
	}

    
    /**
     * Among direct-child radio buttons, the given one gets state 2 and all others get 0.
     */
    void pushRadioButton(XMLButton _button) {
    	ListIterator<UIView> i = subviews();
    	while (i.hasNext()) {
    		UIView view = i.next();
    		if (view instanceof XMLButton) {
    			XMLButton button = (XMLButton)view;
    			if (button.isRadio) 
    				button.state=(_button==button)?2:0;
        	}
    	}
    }
    
    /**
     * Counts only radio buttons, in subview order; the index of the first one in state 2, or -1 if
     * none is.
     */
    int getRadioIndex() {
    	int result=0;
    	
    	ListIterator<UIView> i = subviews();
    	while (i.hasNext()) {
    		UIView view = i.next();
    		if (view instanceof XMLButton) {
    			XMLButton button = (XMLButton) view;
    			if (button.isRadio) {
    				if (button.state==2)
    					return result;
    				
    				++result;
    			}
        	}
    	}
    	
    	return -1;
    }
    
     void debugButtonsTouch() {
    	// All four take the opposite of BTN_DEBUG_MATCH2's current flag, so they toggle together
    	// and stay in sync.
    	boolean hide=!findObject("BTN_DEBUG_MATCH2").hidden;
    	
    	findObject("BTN_DEBUG_MATCH2").hidden=hide;
    	findObject("BTN_DEBUG_MEMORY").hidden=hide;
    	findObject("BTN_DEBUG_PUZZLE").hidden=hide;
    	findObject("BTN_DEBUG_MATCH70").hidden=hide;
    }
    
    @Override
    public boolean touchesBegan( ArrayList<MotionEvent>  touches) {
    	if (R.xml.mainmenu==type) {
    		CGPoint point = Utils.locationInView(touches, this, MotionEvent.ACTION_DOWN);
    		if (point==null)
    			return false;
		}

		return false;
	}

    void showHelpEnd() {
		// A stored state is scheduled 100 ms ahead and then forgotten, so each showHelp resumes at
		// most once.
		if (nextMiniGameState!=0) {
			setState(nextMiniGameState,0.1f,true);
		}
		
		nextMiniGameState=0;
    }
    
    void showHelp(int _nextMiniGameState) {
    	App app = App.get();
    	Context context = app.getContext();
    	
		nextMiniGameState=_nextMiniGameState;
		
		// gameState 20 to 25 maps to help slots 0 to 5; other states and slots already shown skip
		// straight to showHelpEnd.
		int gameType = app.gameState-20;
		if (gameType>=0 && gameType<6 && !app.gameSettings._helpShowed[gameType]) {
			showHelpDialog(context);			
		} else
			showHelpEnd();
    }

    void showHelpDialog(Context context) {
    	App app = App.get();
    	
    	int gameType = app.gameState-20;
    	
    	app.addShadow();
    	Help help = new Help(context);
    	help.fadeIn();
    	app.showDialog(help);
    	// Marked as shown when the dialog opens, not when it is closed.
    	app.gameSettings._helpShowed[gameType]=true;
    }
    
    /**
     * Flies one random digit and one gold star from TEXT_TIME to a fixed point, each over four
     * 0.25 keyframe segments. The digit's path bends through an apex at half the distance, offset
     * -30. The star's path runs through control points at a third (offset -30) and two thirds
     * (offset +30), made by Utils.rotatePoint along the angle and then shifted by fromPoint.
     */
    void addTimeBonusDigit(int bonus) {
    	App app = App.get();
    	Context context = app.getContext();
    	
		CGPoint fromPoint = app.topView.findObject("TEXT_TIME").pos;

		float x = 250, y = 170;
    	if (App.BUILD==1) {
	    	x = 213;
	    	y = 225;
    	}
    	CGPoint toPoint = Utils.CGPointMake(null, x, y);
		
		float angle = (float) Math.atan2(toPoint.y - fromPoint.y,
				toPoint.x - fromPoint.x);
		float distance = (float)Math.sqrt( (toPoint.x-fromPoint.x)*(toPoint.x-fromPoint.x)+
				(toPoint.y-fromPoint.y)*(toPoint.y-fromPoint.y));

		CGPoint cp1 = Utils.rotatePoint(1f*distance/3, -30, angle);
		cp1.x += fromPoint.x;
		cp1.y += fromPoint.y;

		CGPoint cp2 = Utils.rotatePoint(2f*distance/3, 30, angle);
		cp2.x += fromPoint.x;
		cp2.y += fromPoint.y;
		
		CGPoint apexPoint = Utils.rotatePoint(distance/2, -30, angle);
		apexPoint.x += fromPoint.x;
		apexPoint.y += fromPoint.y;

		{
			int resourceID = nums[Utils.arc4random() % nums.length];
			
			Bitmap bitMap = Utils.getBitmap(context, resourceID);
			UIImageView digit = new UIImageView(bitMap);
			digit.setAlpha(0);
			app.topView.addSubview(digit,false);
			
			BCAAnimation group = new BCAAnimation();
			group.add(0.25, fromPoint.x, fromPoint.y, 0.8f, 1, 0);
			group.add(0.25, (fromPoint.x+apexPoint.x)/2,
							(fromPoint.y+apexPoint.y)/2, 1, 0.2f, 0);
			group.add(0.25,apexPoint.x,apexPoint.y, 1, 0.7f, 0);
			group.add(0.25, (toPoint.x+apexPoint.x)/2,
							(toPoint.y+apexPoint.y)/2, 1, 1.2f, 0);
			group.add(0, toPoint.x, toPoint.y, 0.8f, 1, 0);
			group.commit();
			group.setDelegate(app);
			group.setRemovedViewOnAnimationEnd(digit);
			digit.addAnimation(group,null);
		}
		{
			int resourceID = Utils.arc4random() % 2 == 0 ? R.drawable.goldstar0 : R.drawable.goldstar1;
			Bitmap bitMap = Utils.getBitmap(context, resourceID);
			UIImageView star = new UIImageView(bitMap);
			star.setAlpha(0);
			app.topView.addSubview(star,false);
			
			BCAAnimation group = new BCAAnimation();
			group.add(0.25, fromPoint.x, fromPoint.y, 0.8f, 1.5f, 0);
			group.add(0.25, cp1.x, cp1.y, 1, 0.3f, 0);
			group.add(0.25,(cp1.x + cp2.x) / 2f,
						   (cp1.y + cp2.y) / 2f, 1, 1.05f, 0);
			group.add(0.25,cp2.x,cp2.y, 1, 1.8f, 0);
			group.add(0, toPoint.x, toPoint.y, 0.8f, 1.5f, 0);
			
			group.commit();
			
			group.setDelegate(app);
			group.setRemovedViewOnAnimationEnd(star);
			// Only the star carries the value, so each call hands the bonus to the delegate once.
			group.setStringValue(""+bonus, "bonus");
			star.addAnimation(group,null);
		}
    }
    
    void startTimeBonusAnimation() {
        App app = App.get();
 
        // Relaxed mode or no time left skips straight to 21, past the time bonus.
        if (app.gameSettings.relaxedMode || app.gameSettings.time<=0)
        	setState(21);
        else
            setState(18);
    }

    /**
     * Picks the next coin slot in the order 0, 1, 2, 3, 6; slots 2 and 3 are skipped in relaxed
     * mode, and type -1 means none is left. pos and image are filled only when bottomView has that
     * coin's button.
     */
    CoinForBonus getCoinForBonus() {
        int first=-1;
        App app = App.get();
    	
        if (app.gameSettings._coins[0]!=0)
            first=0;
        else
        	if (app.gameSettings._coins[1]!=0)
        		first=1;
        	else 
        		if (!app.gameSettings.relaxedMode && app.gameSettings._coins[2]!=0)
        			first=2;
        		else 
        			if (!app.gameSettings.relaxedMode && app.gameSettings._coins[3]!=0)
        				first=3;
        			else 
            			if (app.gameSettings._coins[6]!=0)
            				first=6;
        				
        CoinForBonus cfb = new CoinForBonus();
        cfb.type=first;
        
        if (first>=0) {
			XMLButton button = (XMLButton) app.bottomView.findObject(Consts.COIN_NAMES[first]);
			if (button != null) {
				cfb.pos = button.getCenter();	
				if (App.isCropFlyingCoinFix())
					cfb.image=app.getImage(Consts.COIN_NAMES2[first]);
				else
					cfb.image=button.mImage.getFrame(0);
			}
        }
        return cfb;
    }

    /**
     * Gives back one of the coins spent in step 23, using the same slot order as getCoinForBonus. Returns
     * false once nothing is left, which is what ends step 25 and the skip loop.
     */
    boolean restoreCoin() {
		int first=-1;
		App app = App.get();

		if (memberCoins[0]!=0)
		    first=0;
		else
			if (memberCoins[1]!=0)
				first=1;
			else 
				if (!app.gameSettings.relaxedMode && memberCoins[2]!=0)
					first=2;
				else 
					if (!app.gameSettings.relaxedMode && memberCoins[3]!=0)
						first=3;
					else 
						if (memberCoins[6]!=0)
							first=6;
		
		// Decrements before adding the coin back, so repeated calls end once every coin spent in
		// step 23 has been returned.
		if (first>=0) {
		    --memberCoins[first];
		    app.addCoinValue( first, 1);
		}

		return first>=0;
    }

    /**
     * Does nothing without a bonus view. Otherwise it adds to both the shown total and the score
     * and pulses the value's scale.
     */
    void addBonusValue(int value){
    	if (bonusView!=null) {
    	    App app = App.get();
            bonus+=value;
	    	bonusValue.setText(""+bonus);
	    	bonusValue.setCenter(0,0);
	    	
	    	CABasicAnimation ani = new CABasicAnimation(AnimationStageGroup.TRANSFORM_SCALE);
	    	ani.add(1.5f, 0.5f);
	    	ani.add(1f, 0f);
	    	ani.setDurationByKeyTimes();
	    	bonusValue.addAnimation(ani, null);
	    	
	    	app.setScore(app.score()+value);
	    	
	    	if (state<22) {
	    	    // During the time bonus (states below 22), the counter sound plays on every fourth
	    	    // call: calls 0, 4, 8 and so on.
	    	    if (timeBonusTickCounter++%4==0)
	    	    	app.playSound(R.raw.timebonuscounter);
	    	} else
	    		app.playSound(R.raw.coinsreturned);
    	}
    }

	/**
	 * Static, so the fourth-call rhythm is shared by every instance.
	 */
	static int timeBonusTickCounter = 0;

	void stopTimer() {
		if (timer!=null)
			timer.invalidate();
		timer=null;
	}

    /**
     * Pausing is allowed only in state 2.
     */
    boolean canPause() {
    	return state==2;
    }
    
    /**
     * Writes a finished-level save, then puts score, level and subLevel back so the running game
     * is left unchanged. Time adds (int)time*10, so 12.7 gives 120. In gameState 20, every unused
     * coin in slots 0, 1 and 6, plus 2 and 3 outside relaxed mode, adds 500: three coins add 1500.
     * The save for the advanced level is cleared.
     */
    void saveWin() {
		App app = App.get();

		int appScoreMem=app.score();
		int appLevelMem=app.gameSettings.level;
		int appSubLevelMem=app.gameSettings.subLevel;

    	app.setScore(app.score()+(int)app.gameSettings.time*10);
    	
    	if (app.gameState==20) {
    		int unusedCoinsBonus= app.gameSettings._coins[0]+app.gameSettings._coins[1]+app.gameSettings._coins[6];
    		if (!app.gameSettings.relaxedMode)
    			unusedCoinsBonus+=app.gameSettings._coins[2]+app.gameSettings._coins[3];
    		
    		unusedCoinsBonus*=500;
    		app.setScore(app.score()+unusedCoinsBonus);
    		app.gameSettings.level++;
    		app.gameSettings.subLevel=1;
    	} else
    		app.gameSettings.subLevel=3;
    	app.saveSettings();
    	app.clearSaveGame(app.gameSettings.level,1);

    	app.setScore(appScoreMem);
    	app.gameSettings.level=appLevelMem;
    	app.gameSettings.subLevel=appSubLevelMem;
    }

	public void timerTick() {
	}

	/**
	 * Back is treated as a deferred press of the pause button, but only when that button exists
	 * and is enabled.
	 */
	public void onKeyBack() {
		System.out.println("XMLCollection.onKeyBack() ");
		
		if (btnMenuPause!=null && btnMenuPause.enable())
			setCommand(btnMenuPause);
	}

	/**
	 * Tries CLOSE, then CONTINUE, then OK (except in newplayerdlg2); the first active button found
	 * is pressed through setCommand.
	 */
	public boolean pressOKButton() {
		if (pressOKButton("BTN_CLOSE"))
			return true;

		if (pressOKButton("BTN_CONTINUE"))
			return true;

		if (R.xml.newplayerdlg2==type)
			return false;
		
		if (pressOKButton("BTN_OK"))
			return true;
		
		return false;
	}
	
	public boolean pressOKButton(String _ID) {
		XMLButton ok= findButton(_ID);
		if (ok==null || ok.nonActive())
			return false;
		
		setCommand(ok);
		
		return true;
	}

	/**
	 * Calls the enclosing view's timerTick on each action; update advances it with the frame
	 * delta.
	 */
	protected class XMLCollectionTimer extends NSTimer {
		public XMLCollectionTimer(int interval,boolean repeats) {
			super(interval,repeats);
		}
		

		public void onAction() {
			timerTick();
		}
	}

	protected void write(SLData _data) {
	}
	
	void pause(boolean _pause){
	}
	
	void debugWin(float delay,final XMLObj button) {
	}
	
	void debugWinTick() {
	}

	/**
	 * Sends the button to App's command handling, or falls back to the parameterless debugWinTick
	 * when btn is null.
	 */
	void debugWinTick(XMLObj btn) {
		App app = App.get();
		
		if (btn!=null)
			app.command(btn);
		else
			debugWinTick();
	}
	
	void skipAnimation() {
		App app = App.get();
		
		// The sequence counts as finished in state 26 in gameState 20, and in state 11 otherwise.
		boolean skip = app.gameState==20? state!=26 : state!=11;
		
		if (skip) {
			// Restores the saved score, removes the bonus view, gives back every spent coin, and
			// jumps to the end state 26 or 21.
			app.setScore(scoreForSkipping);
			app.removeFromSuperview(bonusView);
			app.topView.hideNextStop();
			while (restoreCoin());
			
			bonusView=null;
			
			setState(app.gameState==20?26:21);
		}
	}

	@Override
	public void update(long ticksDelta, int depth) {
		// Both timers advance before the superclass update so their actions see this frame's delta
		// first.
		if (timer!=null)
			timer.update(ticksDelta);
		if (debugWinTimer!=null)
			debugWinTimer.update(ticksDelta);
		super.update(ticksDelta,depth); 
	}
	
}

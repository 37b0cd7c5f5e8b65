/*
 * Runs one hidden-object scene. The superclass loads the level's scene XML, and parseDict collects
 * every "Object" element into findObjects. The scene then either restores a saved selection from
 * SLData or picks random targets and coin bonuses, grouping targets that share a display name into
 * places. Touches in state 2 are hit-tested against visible objects: hits mark targets found and
 * score them, while repeated misses can cost time. The timer tick drives the coin-star highlight,
 * the delayed win check and ambient sounds, and state 5 works out the bonuses that showSummary
 * later displays. Object type numbers are the shared state: below 8 are coins, 8 is still to find,
 * 9 is not selected and 10 is found.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class Finder extends XMLCollection implements AnimationWatcher
{
	/**
	 * Index into Consts.LEVELS_DATA, the per-level best arrays in gameSettings and, divided by 20,
	 * Consts.COINS_FOR_LEVELS.
	 */
	int level;
	/**
	 * Static because the constructor needs the resource id for its super call, before any instance
	 * field exists. It builds "scene_" plus the map data type name and looks that name up among
	 * the xml resources.
	 */
	public static int getXmlIdByLevel(int _level)
	{
		App app = App.get();		
		Context context = app.getContext();
		String name = "scene_" + getMapDataTypeName(_level);
		return Utils.getResourceIdByName(context, "xml", name);
	}

	public static String getSceneName(int _level)
	{
		return "s" + getMapDataTypeName(_level);
	}

	/**
	 * Static, so its value is shared by every Finder. parseDict gives each parsed object the next
	 * number from it, and the constructor sets it back to 0.
	 */
	static int objectNumber;
	/**
	 * Parsed objects in reverse file order, because parseDict inserts at index 0. Found targets
	 * are removed from this list, so hit tests, hints and coin searches skip them.
	 */
	ArrayList<XMLObject> findObjects;
	/**
	 * Each inner list holds every object picked as a target under one display name, and the list
	 * index is the slot number that updatePlaces sends to the bottom view.
	 */
	ArrayList<ArrayList<XMLObject>> places;
	Animation coinStarAnimation;
	
	/**
	 * Visible-object count seen at the last redraw; when the current count differs, the background
	 * is redrawn.
	 */
	private int visibleObjectCount;
	
	private boolean backgroundDirty;
	
	/**
	 * Forces the next update call to redraw the background even if visibility is unchanged.
	 */
	public void needUpdateBackground()
	{
		backgroundDirty = true;
	}
	
	// Redraws the scene objects into the background bitmap when their visibility changed
	private void updateBackground()
	{
		App app = App.get();
		
		// getBitmap is called before canvasBitmap is checked. If canvasBitmap is still null, the
		// method returns without clearing backgroundDirty, so the redraw is tried again on the
		// next update.
		app.getBitmap();
		if (app.canvasBitmap == null) return;

		int count = 0;		
		for (XMLObject obj: findObjects)
		{
			if (obj.visible) count++;
		}
		
		// Hiding an object (a found coin, for example) lowers the count and triggers one redraw
		// into canvasBitmap. With no change and no dirty flag, nothing is drawn.
		if (visibleObjectCount != count || backgroundDirty)
		{
			visibleObjectCount = count;		
			backgroundDirty = false;
			
			System.out.println("REDRAW_FON!!!!!!!!!!!!!!!!!!!! count =" + count);		
			
			for (XMLObject obj: findObjects)
				obj.draw(app.canvasBitmap, 0.0f, 0.0f, null);
			
		}
	}
	
	
	/**
	 * Writes the format that initObjects(SLData) reads back. First come (place, object number,
	 * type) byte triples for every object in every place, then -1. Next come (number, type) pairs
	 * for visible objects of types 0 to 6, then -1. Last are three bytes: coinsFound, useCoin and
	 * penalty. Numbers above 127 become negative bytes when cast, and the reader masks them back
	 * with 0xff.
	 */
	@Override
	protected void write(SLData data) 
	{
		// With no places chosen yet, nothing at all is written, not even the -1 end markers.
		if (places == null) return;
		
		for (int placeNumber = 0; placeNumber< places.size(); placeNumber++)
		{
			ArrayList<XMLObject> place = places.get(placeNumber);
			
			for (XMLObject obj: place)
			{
				data.appendByte((byte) placeNumber, "placeNumber");
				data.appendByte((byte) obj.number, "obj.number");
				data.appendByte((byte) obj.type, "obj.type");	
				System.out.println(placeNumber + " " + obj.number + " " + obj.type);		
			}
		}
		
		System.out.println("Find");

		data.appendByte((byte) -1);
		
		for (XMLObject obj: findObjects)
		{
			if (obj.type >= 0 && obj.type <= 6 && obj.visible)
			{

				System.out.println("obj.number " + obj.number + " obj.type " + obj.type);
				
				data.appendByte((byte) obj.number, "obj.number");
				data.appendByte((byte) obj.type, "obj.type");
			}
		}
		
		data.appendByte((byte) -1);
		data.appendByte((byte) coinsFound);
		data.appendByte(useCoin ? (byte) 1 : 0);
		data.appendByte(penalty ? (byte) 1 : 0);
	}
	
	void playAmbient()
	{    
		 System.out.println("Finder.playAmbient()");
		 App app = App.get();
		 
		 if (app.usingIPodPlayer) return;
		 
		 // start is the index of the first sound for this map in AMBIENT_DATA and length is how
		 // many follow it. The loop counts zero separators in m and stops once m passes the map
		 // index. For example, with map index 1 and data beginning 3,0,5,6,0, the 3 falls in run
		 // 0, and 5 and 6 give start 2 and length 2.
		 int start = -1, length = 0;
		 
		 // AMBIENT_DATA holds the sound lists of all maps separated by zeros
		 for (int i=0, m = 0; m <= Consts.LEVELS_DATA[level][0]; i++)
		 {
			 if (Consts.AMBIENT_DATA[i] == 0)
				 m++;
			 else
			 {
				 if (m == Consts.LEVELS_DATA[level][0])
				 {
					 if (start < 0)
						 start = i;
					 length++;
				 }
			 }
		 }
                     
         // A map with no sounds in its run plays nothing. Otherwise one entry of the run is chosen
         // at random.
         if (length != 0)
         {
        	 int number = Consts.AMBIENT_DATA[Utils.arc4random() % length + start];
        	 app.soundManager.playAmbientSound(getSoundId(number));
         }
	}

	/**
	 * Turns an AMBIENT_DATA entry into a raw sound resource id.
	 */
	private int getSoundId(int number) {
		// Any number above 23 falls to the default sound.
		switch (number)
		{
		case 1:
			return R.raw.s1;
		case 2:
			return R.raw.s2;
		case 3:
			return R.raw.s3;
		case 4:
			return R.raw.s4;
		case 5:
			return R.raw.s5;
		case 6:
			return R.raw.s6;
		case 7:
			return R.raw.s7;
		case 8:
			return R.raw.s8;
		case 9:
			return R.raw.s9;
		case 10:
			return R.raw.s10;
		case 11:
			return R.raw.s11;
		case 12:
			return R.raw.s12;
		case 13:
			return R.raw.s13;
		case 14:
			return R.raw.s14;
		case 15:
			return R.raw.s15;
		case 16:
			return R.raw.s16;
		case 17:
			return R.raw.s17;
		case 18:
			return R.raw.s18;
		case 19:
			return R.raw.s19;
		case 20:
			return R.raw.s20;
		case 21:
			return R.raw.s21;
		case 22:
			return R.raw.s22;
		case 23: 
			return R.raw.s23;
		default:
			return R.raw.s24;
		}
	}
	
	/**
	 * The scene frame is fixed at 800 by 490. Restoring from data is tried first, and the random
	 * setup runs only when no data is given or the restore returns false. hintAnimations must
	 * exist before anything can add hints.
	 */
	public Finder(Context context, SLData data, int _level)
	{
		super(context, new CGRect(0, 0, 800, 490), getXmlIdByLevel(_level));
		
		App app = App.get();
			
		level = _level;
		objectNumber = 0;
		
		objectsFound = 0;
		
		ensureFindObjects();
				
		hintAnimations = new ArrayList<ArrayList<Animation>>();
		
		// Overrides the type value inherited from the superclass for this scene.
		type = -33;
		
		boolean init = false;
		
		if (data != null)
		{
			init = initObjects(data);
		}
		
		if (!init)
		{				
			initObjects();
		}
		
		points = 0;
		quickFindBonus = 0;
		timeBonus = 0;
		unusedCoinsBonus = 0;
		totalPoints = 0;
		
		// The best values are cached here, at construction, and showSummary compares the new
		// results against these cached copies.
		bestPoints = app.gameSettings._bestPoints[level];
		
		timeRemaining = 0;
		bestTimeRemaining = app.gameSettings._bestTimeRemaining[level];	
		
		exclusiveTouch = true;	
		
		// Only a new game resets the clock to the level's time from LEVELS_DATA; a restored game
		// keeps the current time.
		if (data == null)
		{		
			app.setTime(Consts.LEVELS_DATA[level][5]);
		}

		// State 1 is handled in setStateTick, which starts the coin-star countdown, shows help and
		// schedules the first win check.
		setState(1, 1, true);
		
		ambientTickCounter = 0;

		// Makes the first update draw the background even though visibleObjectCount may already
		// match.
		backgroundDirty = true;
	}
	
	@Override
	public void dealloc()
	{
	}
	
	/**
	 * Creates the list lazily, so parseDict, the constructor and addObjectsToFindWithDifficulty
	 * can each run first without finding it null.
	 */
	private void ensureFindObjects()
	{
		if (findObjects == null)
		{
			findObjects = new ArrayList<XMLObject>();
		}
	}
	
	/**
	 * Re-enters state 1, the same start sequence the constructor uses.
	 */
	void startMultiplayer()
	{
		setState(1, 1, true);
	}
	
	/**
	 * Returns true when this class handled the current state; every other state goes to the
	 * superclass.
	 */
	@Override
	boolean setStateTick()
	{
		boolean handled = true;
		App app = App.get();
		
		switch (state)
		{
		case 1:
			// The coin-star countdown is 5000, which mainTimerTick decreases by the elapsed time.
			coinStarTickCount = 5000;
			showHelp(2);
			setTestWinTime(1.0f);
			break;
		// Win processing: it reports achievements, saves the win, computes the bonuses, shows the
		// skip view and finish animation, and then moves on to state 6.
		case 5:
			if (!useCoin) app.onPassLevelWithoutCoins();
			if (!penalty) app.onPassLevelWithoutPenalty();
			
			int gameTime;
			 
			if (!app.gameSettings.relaxedMode)
			{
				// Elapsed play time is the level's starting time minus the time left, and it is
				// reported only outside relaxed mode.
				gameTime = (int) (Consts.LEVELS_DATA[level][5] - app.gameSettings.time);
				app.onPassHOLevel(gameTime);
			} 
			
			saveWin();
			
			app.onLevelFinish(app.gameSettings.level + 1);
			
			// The cast applies to the time before the multiplication, so 45.7 seconds left gives
			// 45 * 10 = 450.
			timeBonus = (int) app.gameSettings.time * 10; 
			timeRemaining = app.gameSettings.time;
			
			if (timeRemaining <= 30) app.onPassHOOnTimer();
				
			// Coin counts at indexes 0, 1 and 6 always count toward the bonus, and indexes 2 and 3
			// count only outside relaxed mode. Each counted coin is worth 500: counts 1, 0, 2 plus
			// 1, 1 give 5 * 500 = 2500.
			unusedCoinsBonus = app.gameSettings._coins[0] +
								app.gameSettings._coins[1] +
								app.gameSettings._coins[6];
			
			if (!app.gameSettings.relaxedMode)	
			unusedCoinsBonus += app.gameSettings._coins[2] +
							   app.gameSettings._coins[3];
			 
			unusedCoinsBonus *= 500;
		
			scoreForSkipping = app.score() + timeBonus + unusedCoinsBonus;
			
			app.showSkipView();
			
			addShadow();
			
			showFinishFinderAnimation();
			setState(6, 3, true);
			
			break;
		case 6:
			startTimeBonusAnimation();
			break;
		case 21:
			setState(22);
			break;
		case 26:
			showSummary();
			break;
		default:
			handled = super.setStateTick();
		}
		
		return handled;
	}
	
	/**
	 * Every "Object" element becomes an XMLObject with the next sequential number and is inserted
	 * at the front of findObjects. All other elements go to the superclass.
	 */
	@Override
	void parseDict(Context context, String elementName, NSDictionary dict)
	{
		ensureFindObjects();
		
		if ("Object".equals(elementName))
		{
			XMLObject obj = new XMLObject(dict, objectNumber++);
			findObjects.add(0, obj);
		}
		else super.parseDict(context, elementName, dict);
	}
	
	/**
	 * Paints the shared app.bitmap at this view's draw position, on top of whatever super.draw has
	 * drawn.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		
		App app = App.get();
		
		float x = getDrawX();
		float y = getDrawY();
		
		if (app.bitmap != null)
			canvas.drawBitmap(app.bitmap, x, y, getPaint());
	}

	
	/**
	 * Picks number random display names among unselected (type 9) objects of difficulty diff. All
	 * same-named type 9 objects become targets (type 8) and form one new place. The chosen objects
	 * leave the candidate list, so a name cannot be picked twice. places must already exist, and
	 * number must not exceed the number of distinct candidate names, since an empty candidate list
	 * makes the modulo divide by zero.
	 */
	void addObjectsToFindWithDifficulty(int diff, int number)
	{
		ensureFindObjects();
		
		ArrayList<XMLObject> array = new ArrayList<XMLObject>();
		
		for (XMLObject obj: findObjects)
		{
			if (obj.difficulty == diff && obj.type == 9)
				array.add(obj);
		}
		
		while (number > 0)
		{
			int index = Utils.arc4random() % array.size();
			XMLObject obj = array.get(index);
			String name = obj.display;
			ArrayList<XMLObject> newPlace = new ArrayList<XMLObject>();
			
			for (XMLObject objGlobal: findObjects)
			{
				if (name.equals(objGlobal.display) && objGlobal.type == 9)
				{
					objGlobal.type = 8; // to find
					newPlace.add(objGlobal);
					array.remove(objGlobal);
				}
			}
			
			places.add(newPlace);
			
			number--;
		}
	}
	
	/**
	 * Linear search by number that returns null when nothing matches, for example after a found
	 * object has been removed from findObjects.
	 */
	XMLObject getObjectByNumber(int _number)
	{
		for (XMLObject object: findObjects)
		{
			if (object.number == _number)
				return object;
		}	
		
		return null;
	}
	
	// Restores places (place, object, type triples) and visible coins (object, type pairs), each list ended by -1
	boolean initObjects(SLData data)
	{
		// Reading starts from the beginning of data, so the restore does not depend on where an
		// earlier read stopped.
		data.reset();
		
		// Twelve empty places are created up front, so a saved place number can index directly.
		// Places that receive no objects stay empty.
		places = new ArrayList<ArrayList<XMLObject>>();				
		
		for (int i=0; i<12; i++)
		{
			places.add(new ArrayList<XMLObject>());
		}	
		
		// Every target goes back to type 9, so only the objects listed in the saved data become
		// targets again.
		for (XMLObject object: findObjects)
		{
			if (object.type == 8) // FIND
				object.type = 9; // NOT_FIND
		}
	
		int placeNumber, objectNumber, objectType;
		
		for(;;)
		{
			placeNumber = data.readByte();
			// The first list's -1 end marker masks to 255, which is at least places.size() (12),
			// so the loop ends on it.
			if (placeNumber < 0) placeNumber &= 0xff;
							
			if (placeNumber >= places.size())
				break;
			if (placeNumber < 0)
				break;
					
			objectNumber = data.readByte("objectNumber");			
			if (objectNumber < 0) objectNumber &= 0xff;
			
			objectType = data.readByte();
		
			System.out.println("objectNumber " + objectNumber + " placeNumber " + placeNumber + " objectType " + objectType);
			
			XMLObject object = getObjectByNumber(objectNumber);
			
			// A triple whose object number matches nothing is still consumed, so reading continues
			// with the next triple.
			if (object == null)
			{
				System.out.println("object == null");
				continue;	
			}
			
			object.type = objectType;
						
			ArrayList<XMLObject> place = places.get(placeNumber);
			place.add(object);
			
			// Found objects stay in their place, so the bottom view still counts them. They leave
			// findObjects so they cannot be touched, hinted or shown again.
			if (objectType == 10) // already found
			{				
				findObjects.remove(object);
			}
		}
		
		// All coins are hidden first, so only the coins saved as visible reappear.
		hideMultiplayerCoins();
			
		for(;;)
		{	
			objectNumber = data.readByte();					
			// The coin list ends with -1, so object number 255 would be read as the end marker.
			// Object numbers 128 to 254 are stored as negative bytes and are mapped back.
			if (objectNumber == -1) break;
			if (objectNumber < 0) objectNumber &= 0xff;
					
			objectType = data.readByte();
	
			XMLObject object = getObjectByNumber(objectNumber);
			
			if (object != null)
			{
				object.type = objectType;
				object.visible = true;
			}
		}
		
		// The last three bytes follow the second end marker in the order that write puts them.
		coinsFound = data.readByte();
		useCoin = data.readByte() != 0;
		penalty = data.readByte() != 0;
		
		return true;
	}
	
	/**
	 * Sets up a new game: it clears the counters, picks targets for the three difficulty levels
	 * and turns every coin (type 7) into a random bonus type.
	 */
	void initObjects()
	{		
		App.get();
		
		coinsFound = 0;
		useCoin = false;
		penalty = false;
		
		places = new ArrayList<ArrayList<XMLObject>>();
		
		// LEVELS_DATA[level][1] to [3] give how many names to pick at difficulties 1, 2 and 3.
		addObjectsToFindWithDifficulty(1, Consts.LEVELS_DATA[level][1]);
		addObjectsToFindWithDifficulty(2, Consts.LEVELS_DATA[level][2]);
		addObjectsToFindWithDifficulty(3, Consts.LEVELS_DATA[level][3]);
		
		// The thresholds add up to 15, 25, 40, 50, 70 and 100, and a roll from 0 to 99 picks the
		// type. Rolls 0 to 14 give type 0, 15 to 24 type 1, 25 to 39 type 2, 40 to 49 type 3, 50
		// to 69 type 4 and 70 to 99 type 5, so a roll of 42 gives type 3. handleItemDone turns
		// types 4 and 5 into 1000 and 2000 points.
		int percentHint = 15;
		int percentFast = percentHint + 10;
		int percentTime2 = percentFast + 15;
		int percentTime5 = percentTime2 + 10;
		int percent1000 = percentTime5 + 20;
		int percent2000 = percent1000 + 30; 
		
		ArrayList<XMLObject> coins = new ArrayList<XMLObject>();
		
		for (XMLObject obj: findObjects)
		{
			if (obj instanceof XMLObject && obj.type == 7) // XMLObject.TYPE_COIN
			{
				int percent = Utils.arc4random() % percent2000;
				
				if (percent < percentHint)
				{
					obj.type = 0;
				}
				else if (percent < percentFast)
				{
					obj.type = 1;				
				}
				else if (percent < percentTime2)
				{
					obj.type = 2;				
				}
				else if (percent < percentTime5)
				{
					obj.type = 3;				
				}
				else if (percent < percent1000)
				{
					obj.type = 4;
				}
				else
				{
					obj.type = 5;
				}
				
				coins.add(obj);
			}
		}
		
		ArrayList<XMLObject> keptCoins = new ArrayList<XMLObject>();
		
		// needNumbers are indexes into coins, the coins in findObjects order. Taking them from
		// index 2 down to 0 keeps the lower indexes valid after each removal, provided the three
		// are in ascending order. For example, {1, 4, 7} removes 7, then 4, then 1, each by its
		// original index.
		int[] needNumbers = Consts.COINS_FOR_LEVELS[level / 20];
		
		// keep the three coins chosen for this level group, hide all the others
		for (int i = 2; i >= 0; i--)
		{	
			XMLObject obj = coins.get(needNumbers[i]);
			coins.remove(obj);
			keptCoins.add(obj);
		}
		
		for (XMLObject obj: coins)
		{
			obj.visible = false;
		}

	}
	
	/**
	 * Returns the number of the first visible type 0 coin, or -1 when no such coin is visible.
	 */
	int getMultiplayerCoinNumber()
	{
		for (XMLObject obj: findObjects)
		{
			if (obj instanceof XMLObject && obj.type == 0 && obj.visible)
			{
				return obj.number;
			}
		}
		
		return -1;
	}
	
	/**
	 * Hides every visible coin (type below 8) and also stops the coin star. It returns whether any
	 * coin was hidden.
	 */
	boolean hideMultiplayerCoins()
	{
		boolean result = false;
		
		for (XMLObject obj: findObjects)
		{
			if (obj instanceof XMLObject && obj.type < 8 && obj.visible)
			{
				result = true;
				obj.visible = false;
			}
		}
		
		stopCoinStarAnimation();
		
		return result;
	}
	
	/**
	 * Makes every coin type 0 and shows only the coin whose number matches. Each other coin is
	 * hidden.
	 */
	void showMultiplayerCoin(int number)
	{
		for (XMLObject obj: findObjects)
		{
			if (obj instanceof XMLObject && obj.type < 8)
			{
				obj.visible = obj.number == number;
				obj.type = 0;
			}
		}
	}
	
	/**
	 * Hides all coins, then shows one chosen at random as type 0 and returns its number. Returns
	 * -1 when the scene has no coins.
	 */
	int showMultiplayerCoin()
	{
		ArrayList<XMLObject> coins = new ArrayList<XMLObject>();
		
		for (XMLObject obj: findObjects)
		{
			if (obj instanceof XMLObject && obj.type < 8)
			{
				obj.visible = false;
                coins.add(obj);
			}
		}
		
		if (coins.size() == 0)
			return -1;
			
		int index = Utils.arc4random() % coins.size();
		
		XMLObject coin = coins.get(index);
		
		coin.type = 0;
		coin.visible = true;
        
		return coin.number;
	}
	
	/**
	 * Counts the objects in one place that are still to be found (type 8).
	 */
	int getPlaceForFindCount(ArrayList<XMLObject> place)
	{
		int count = 0;
		
		for (XMLObject obj: place)
		{
			if (obj.type == 8) // still to find
			{
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Combines the found objects of a place into bit 1 for a positive own score and bit 2 for a
	 * positive opponent score, so a place where both scored gives 3.
	 */
	int getPlaceForFindMask(ArrayList<XMLObject> place)
	{
		int mask = 0;
		
		for (XMLObject obj: place)
		{
			if (obj.type == 10) // found
			{
				if (obj.score > 0)
				{
					mask |= 1;
				}
				if (obj.opponentScore > 0)
				{
					mask |= 2;
				}
			}
		}
		
		return mask;
	}
	
	/**
	 * Fills all 12 bottom slots. Each slot shows the display name of its place's first object, the
	 * place size and the number still to find. Slots without a place are cleared.
	 */
	void updatePlaces()
	{
		App app = App.get();
		
		for (int i=0; i<12; i++)
		{
			String s;
			
			if (places != null && i < places.size())
			{
				ArrayList<XMLObject> place = places.get(i);
				
				s = place.size() > 0 ? place.get(0).display : "";
				
				app.bottomView.setPlaceText(i, s, 
									 place.size(),
									 getPlaceForFindCount(place), 
									 0
									 );
						
			}
			else 
			{
				app.bottomView.setPlaceText(i, "", 0, 0, 0);
			}
		}
	}
	
	/**
	 * Converts the object's center from scene coordinates to screen coordinates. It adds this
	 * view's frame and the scroll offset, scales by the zoom and then adds the scroll view's
	 * position. For example, midX 100, frame X 0, offset -50, zoom 2 and draw X 10 give (100 - 50)
	 * * 2 + 10 = 110.
	 */
	CGPoint getScreenPosForObject(XMLObject object)
	{
		App app = App.get();
				
		float cx = Utils.CGRectGetMidX(object.frame);
		
		cx += getFrameX();
		cx += app.scrollView.contentOffset.x;
		cx *= app.scrollView.getZoomScale();
		cx += app.scrollView.getDrawX();
		
		float cy = Utils.CGRectGetMidY(object.frame);
		cy += getFrameY();
		cy += app.scrollView.contentOffset.y;		
		cy *= app.scrollView.getZoomScale();
		cy += app.scrollView.getDrawY();
		
		return Utils.CGPointMake(null, cx, cy);
	}
	
	void addQuickFindBonus(CGPoint point)
	{
		App app = App.get();

		Animation text = Animation.createWithText(app.getString(null, R.string.str_ani_quick_bonus), app.fontCongrats);
		
		if (text != null)
		{
			text.removeAllAnimations();
			text.hidden = false;
			text.setAlpha(0);
			
			text.setCenter(app.screenCenter);
			
			BCAAnimation group = new BCAAnimation();
			
			group.add(1, 0, 0, 0, 0.78, 0);
			group.add(0.3, 0, 0, 1, 1.56, 0);
			group.add(0.2, 0, 0, 1, 1.17, 0);
			group.add(0.1, 0, 0, 1, 1.3, 0);
			group.add(0.5, 0, 0, 1, 1.3, 0);
			
			// the bonus score flies off once the text is fully shown
			float duration = group.getCurrentDuration();
			group.add(0.3, 0, 0, 0, 0.78, 0);
									
			group.commit();
			
			group.setDelegate(app);
			group.setRemovedViewOnAnimationEnd(text);
			text.addAnimation(group, null);
			
			app.mainView.addSubview(text, true);
			
			// The text center is copied into final locals so the delayed action can start the
			// score animation from where the text was shown.
			final float posx = text.getCenter().x;
			final float posy = text.getCenter().y;
			
			app.addDelayedAction(new DelayedAction((long) duration)
			{				
				@Override
				public void onAction()
				{
					addQuickFindBonus2(posx, posy);
				}
			});
		}
	}
	
	/**
	 * Runs after the delay. It adds the 1000-point quick bonus to quickFindBonus, which
	 * showSummary includes in the total, and animates the score from the text position.
	 */
	void addQuickFindBonus2(float posx, float posy)
	{
		quickFindBonus += 1000;
		
		Animation.showScorePathAnimation(1000, posx, posy);
	}
	
	/**
	 * Finds the place that holds this exact object instance and highlights that slot in the bottom
	 * view. It stops at the first match.
	 */
	void wowPlaceByObject(XMLObject _obj)
	{
		App app = App.get();
				
		for (int i=0; i<places.size(); i++)
		{
			ArrayList<XMLObject> place = places.get(i);

			for (XMLObject obj: place)
			{
				if (obj == _obj)
				{
					app.bottomView.wowPlace(i);
					return;
				}
			}
		}	
	}
	
	/**
	 * Times from CACurrentMediaTime, compared against the 5000 and 1000 windows in touchesEnded. A
	 * value of 0 means no recent hit or miss.
	 */
	long lastGoodPressTime;
	long lastBadPressTime;
	
	/**
	 * Touches count only in state 2. The result is true whenever the touch has a location, whether
	 * it hit or missed.
	 */
	@Override
	public boolean touchesEnded(ArrayList<MotionEvent> touches)
	{
		if (state != 2)
			return false;
		
		super.touchesEnded(touches);
		
		App app = App.get();
			
		CGPoint point = Utils.locationInView(touches, app.scrollView, MotionEvent.ACTION_UP);
		
		if (point != null)
		{								
			float pointx = app.scrollView.getXFromScreenX(point.x);			
			float pointy = app.scrollView.getYFromScreenY(point.y);
			
			int toFindCount = 0;
			long time = Utils.CACurrentMediaTime();
			
	        // Walks findObjects from the end, which visits objects in the order they were parsed.
	        // On a hit the method returns at once, so removing the object from the list does not
	        // disturb the loop.
	        for (int i = findObjects.size() - 1; i >= 0; i--)
	        {
	        	XMLObject obj = findObjects.get(i);
	        	
	        	if (!obj.visible)
	        		continue;
	        		
	        	// The loop counts every visible target it passes, so with no hit toFindCount holds
	        	// all visible targets and decides whether a miss is shown.
	        	if (obj.type == 8)
	        	{
	        		toFindCount++;
	        		
	        		if (obj.containsPoint(pointx, pointy))
	        		{
	        			removeHintByObject(obj);
	        			
						// Collectible indexes start at 1, so 0 means none. Settings are saved only
						// the first time an item is collected, but the find event fires every
						// time.
						if (obj.fruitType > 0)
						{
							int index = (obj.fruitType - 1);
	                    		
	                   	 	if (!app.gameSettings.fruits[index])
	                   	 	{	                       	 	
	                   	 		app.gameSettings.fruits[index] = true;
	                   	 		app.saveSettings();
	                      	}
	                   	 	
	                   	 	app.onFruitFind();
	                    }
	                    
                        if (obj.jewelryType > 0)
                        {
                      	  int index = (obj.jewelryType - 1);
                       		
                     	 	  if (!app.gameSettings.jewelry[index])
                     	 	  {
                     	 		app.gameSettings.jewelry[index] = true;                 	 			
                     	 		app.saveSettings();
                     	 	  }
                     	 	  
                     	 	  app.onJewelryFind();
                        }
                                   
	        			obj.type = 10; // found
	    				obj.visible = false;
	   
	    				// Each target is worth 50 more than the one before: the first is worth
	    				// 100, the second 150 and the fifth 300.
	    				obj.score = objectsFound * 50 + 100;

	    				// The object leaves findObjects but stays in its place. There its type 10
	    				// lowers the place's still-to-find count that updatePlaces shows next.
	    				findObjects.remove(obj);
	    				
	    				objectsFound++;

	    				float scale = app.scrollView.getZoomScale();

	    				CGPoint center = getScreenPosForObject(obj);
	    				
	    				Animation animation = Animation.createWithObject(obj, false);	    							
	    				animation.addFoundObjectAnimation(center, scale);	    				
	    				app.mainView.addSubview(animation, true);
	    				
	    				app.playSound(R.raw.objectfound);
	    				
	    				updatePlaces();
	    				
	    				wowPlaceByObject(obj);
	    				
	    				int scoreInc = 0;
	    							    								    				
	    				scoreInc += obj.score;
	    				
	    				// Schedules the win check that mainTimerTick runs once testWinTick drops
	    				// below zero.
	    				setTestWinTime(3.5f);
	    				
	    				lastBadPressTime = 0;
	    				
	    				// A hit less than 5000 after the previous hit earns the quick-find bonus.
	    				// A miss sets lastGoodPressTime to 0, which ends the streak.
	    				if (time - lastGoodPressTime < 5000) // millisecond
	    				{
	    					addQuickFindBonus(center);
	    					
	    					scoreInc += 1000;
	    					
	    					app.onQuickBonus();
	    				}
	    				
	    				app.updatePauseButton();
	    				
	    				if (getCountForFind() == 0)
                        {
                            isFin = true;
                        }
                                                        
                        lastGoodPressTime = time;

                        return true;		                    
	        		}
	        
	        	}
	        	else if (obj.type < 8)
	            {
	        		if (obj.containsPoint(pointx, pointy))		                    
	            	{		        					        			
	            		CGPoint center = getScreenPosForObject(obj);
	    				
	    				Animation animation = Animation.createWithObject(obj, false);    							
	    				animation.addCoinPathAnimation(center);    				
	    				app.mainView.addSubview(animation, true);
	    				
	    				obj.visible = false;

	    				app.playSound(R.raw.coinfound);
	    				
	    				stopCoinStarAnimation();
	    				
		    			lastBadPressTime = 0;
		    			
		    			coinsFound++;
		    			
		    			if (coinsFound == NEED_COINS)
		    				app.onFind3Coins();
		    			
	    				return true; 
	            	}
	            }		
	        }
	        
		    // A miss counts only while some visible target remains. Outside relaxed mode, a second
		    // miss less than 1000 after the previous one sets penalty, which write saves, and
		    // removes 30 from the clock.
		    if (toFindCount > 0)
		    {
		    	app.showRedX(point);
		    	
		    	// a second miss within a second costs time
		    	if (time - lastBadPressTime < 1000 && !app.gameSettings.relaxedMode) // millisecond
		    	{
		    		penalty = true;
		    		
		    		app.showHint(8);
		    		app.addTime(-30, 1000);
		    		
		    		app.topView.findObject("TEXT_TIME").showWowAnimation(3);				    		
		    		app.playSound(R.raw.timeincrease);
		    	}
		    }
	    		
			// Every touch that hit nothing records a miss time and ends the quick-find streak.
			lastBadPressTime = time;
		    lastGoodPressTime = 0;	
		    
		    return true;
		}
		
		return false;
	}
		
	/**
	 * Toggles the hint rectangle on every visible coin or target and marks each frame for redraw.
	 */
	void hintAll()
	{
		for (XMLObject obj: findObjects)
		{
			if (obj instanceof XMLObject && obj.visible && obj.type <= 8)
			{
	            obj.hintRect = !obj.hintRect;
	            setNeedsDisplayInRect(obj.frame);
			}
		}
	}
	
	/**
	 * Adds up the still-to-find counts of all places, or returns 0 before places exist. A result
	 * of 0 marks the level as complete.
	 */
	int getCountForFind()
	{
		if (places != null)
		{
			int count = 0;
			
			for (ArrayList<XMLObject> place: places)
			{
				count += getPlaceForFindCount(place);
			}
			
			return count;
		}
		
		return 0;
	}
	
	/**
	 * Summary rows 0 to 6 get 4, rows 7 to 13 get 8, and any later row gets 1.
	 */
	private int getSummaryAlign(int i) 
	{
		return i < 7 ? 4 : (i < 14 ? 8 : 1);
	}
	
	/**
	 * Builds the summary dialog: it fills in the totals, stores new best values in gameSettings
	 * and starts the row animations one after another.
	 */
	void showSummary()
	{		
		App app = App.get();
		Context context = app.getContext();
		app.addShadow();
		
		XMLCollection summary = new XMLCollection(R.xml.summarydlg);
		
		summary.isModalDialog = true;
		
		XMLText caption = (XMLText) summary.findObject("TEXT_TITLE");
		
		caption.setString(Utils.getReplacedString(caption.getString(), "" + (level + 1)));
		
		totalPoints = points + quickFindBonus + timeBonus + unusedCoinsBonus;
		
		summary.findText("SUMMARY_POINTS").setInt(points);
		summary.findText("SUMMARY_QUICK_FIND_BONUS").setInt(quickFindBonus);
		summary.findText("SUMMARY_TIME_BONUS").setInt(timeBonus);
		summary.findText("SUMMARY_UNUSED_COINS_BONUS").setInt(unusedCoinsBonus);
		summary.findText("SUMMARY_TOTAL_POINTS").setInt(totalPoints);
		
		// The new total is compared with the best value cached at construction, not the one
		// currently in settings.
		if (totalPoints > bestPoints)
		{
			app.gameSettings._bestPoints[level] = totalPoints;
		}
	
		if (app.gameSettings.relaxedMode)
		{
			
			String relaxed = summary.stringFromKey("STRING_TIME_RELAXED");
			
			summary.findText("SUMMARY_QUICK_FIND_BONUS").setString(relaxed);	
			summary.findText("SUMMARY_TIME_BONUS").setString(relaxed);
			summary.findText("SUMMARY_YOUR_TIME").setString(relaxed);
		}
		else
		{
			summary.findText("SUMMARY_YOUR_TIME").setTime(timeRemaining);
			
			if (timeRemaining > bestTimeRemaining)
			{
				app.gameSettings._bestTimeRemaining[level] = timeRemaining;
			}	
		}
		
		summary.findText("SUMMARY_NEW_TOTAL").setInt(app.score());
		
		MultiImage mImage = new MultiImage(context, R.drawable.characterssum);		
		Bitmap photo = mImage.getFrame(app.gameSettings.playerType == 0 ? 1 : 0);
		UIImageView character = new UIImageView(photo);		
		character.setCenter(summary.pointFromKey("SMALL_CHAR_OFFSET"));				
		summary.addSubview(character, false);
		
		float delay = 0.5f;
		
		for (int i = 0; i < SUMMARY_DATA.length; i++)
		{
			XMLText object = summary.findText(SUMMARY_DATA[i]);
			
			int align = getSummaryAlign(i);
			
			// Rows with value 4 pop to scale 1.2 and rows with value 8 to 1.5. Title rows are
			// staggered by 0.15 and the rest by 0.3, so the first value row starts at 0.5 + 7 *
			// 0.15 = 1.55.
			float scale = (float) (align == 4 ? 1.2 : (align == 8 ? 1.5 : 1.0));
			
			object.addAnimation(Animation.makeSummaryAnimation(delay, scale), null);
			
			delay += align == 4 ? 0.15 : 0.3;
		}

		app.testFacebookAfterSummary = true;
		
		app.showDialog(summary); 
		app.playSound(R.raw.summaryflourish);		
	}
	
	/**
	 * Applies the reward for a collected item. Coin types 0 to 3 and 6 add one coin of that type,
	 * and types 4 and 5 add 1000 or 2000 points. Any other type scores only once the object is
	 * hidden. Its points go to this player only when opponent is false, but the score path and
	 * both star bursts (sizes 80 and 50) play either way.
	 */
	void handleItemDone(XMLObject object, boolean _needRemove, CGPoint _center, boolean opponent)
	{
		App app = App.get();
		Context context = app.getContext();
		
		switch (object.type)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
			app.addCoinValue(object.type - 0, 1);
			app.updateBottom();
			break;
		case 4:
			points += 1000;
			Animation.showScorePathAnimation(1000, app.screenCenter.x, app.screenCenter.y);
			break;
		case 5:
			points += 2000;
			Animation.showScorePathAnimation(2000, app.screenCenter.x, app.screenCenter.y);
			break;
		default:
			if (!object.visible)
			{
				if (!opponent)
				{
					points += object.score;
				}
				
				Animation.showScorePathAnimation(opponent ? object.opponentScore : object.score, _center.x, _center.y, opponent);
				
				Animation animation = new Animation();
				animation.addFoundObjectStarsAnimation(context, _center, 80, opponent);
				app.mainView.addSubview(animation, true);
				
				Animation smallStars = new Animation();
				smallStars.addFoundObjectStarsAnimation(context, _center, 50, opponent);
				app.mainView.addSubview(smallStars, true);
			}
			break;
		}
	}
	
	
	/**
	 * coinsFound, useCoin and penalty are saved by write and read back at the end of
	 * initObjects(SLData). hintObjects sets useCoin and a double miss sets penalty, and state 5
	 * checks both.
	 */
	private int coinsFound;
	private boolean useCoin;
	private boolean penalty;
	
	/**
	 * The number of targets found so far. It sets each target's score in touchesEnded.
	 */
	int objectsFound;
	/**
	 * Each entry is a two-element list, the stars animation then the object animation, and
	 * killHintAnimation relies on that order. The oldest entries come first.
	 */
	ArrayList<ArrayList<Animation>> hintAnimations;
	
	CGPoint shakeCenter;
	float shakeAngle;
	float shakePower;	
	NSTimer shakeTimer;
	int continueFlag;
	
	/**
	 * showSummary adds points, quickFindBonus, timeBonus and unusedCoinsBonus into totalPoints.
	 */
	int points;
	int quickFindBonus;
	int timeBonus;
	int unusedCoinsBonus;
	int totalPoints;
	int bestPoints;
	float timeRemaining;
	float bestTimeRemaining;
	
	/**
	 * The order matters: getSummaryAlign groups rows by index, so the first seven entries form the
	 * title group.
	 */
	private String[] SUMMARY_DATA = {
			"SUMMARY_TITLE_1",
            "SUMMARY_TITLE_2",
            "SUMMARY_TITLE_3",
            "SUMMARY_TITLE_4",
            "SUMMARY_TITLE_5",
            "SUMMARY_TITLE_6",
            "SUMMARY_TITLE_7",
            "SUMMARY_POINTS",
            "SUMMARY_QUICK_FIND_BONUS",
            "SUMMARY_TIME_BONUS",
            "SUMMARY_UNUSED_COINS_BONUS",
            "SUMMARY_TOTAL_POINTS",
            "SUMMARY_YOUR_TIME",
            "SUMMARY_NEW_TOTAL"};
			
	/**
	 * Frame lists passed as Float values to MultiImageView. createCharacterAnimation picks smile0
	 * for a positive smileType, smile1 for a negative one and smile2 for zero.
	 */
	private final float smile0[] = {-1, 2,	0, 0.1f, 1, 0.1f, 2, 0.1f, 3, 0.1f};
	private final float smile1[] = {3, 2,	2, 0.1f, 1, 0.1f, 0, 0.1f, -1, 0.1f};
	private final float smile2[] = {0, 1};
	
	
	/**
	 * Only a shake animation that finished (flag true) and is the one stored under "shake"
	 * triggers app.shakeHint. The identity comparison ignores every other animation.
	 */
	@Override
	public void animationDidStop(CAAnimation _animation, boolean flag)
	{
		if (flag)
		{
			App app = App.get();
			
			if (_animation == animationForKey("shake"))
			{
				app.shakeHint();
			}
		}
	}
	
	/**
	 * Adds one position keyframe per step around the view center. The radius starts at power and
	 * drops by 1.5 each step, and the angle grows by 2. Power 3 gives radii 3, 1.5 and 0, each
	 * lasting 0.5 / 3. Power 0 gives a single keyframe at the center lasting 0.5.
	 */
	boolean shake(int power)
	{
		CAKeyframeAnimation animation = new CAKeyframeAnimation(AnimationStageGroup.POSITION);
		
		float timePerFrame;
		float angle = 0;
		
		if (power == 0)
			timePerFrame = 0.5f;
		else
			timePerFrame = 0.5f / power;
		
		for (float i=power; i >= 0; i -= 0.5, i--)
		{
			CGPoint point = Utils.rotatePoint(i, 0, angle);
			
			int x = (int) ((point.x + getCenter().x));
			int y = (int) ((point.y + getCenter().y));
			
			animation.add(x, y, timePerFrame);
			
			angle += 2;			
		}
		
		animation.setDurationByKeyTimes();
		animation.timingFunction = 1;
		animation.setDelegate(this);
		
		addAnimation(animation, "shake");
		
		return true;
	}
	
	/**
	 * Returns the fixed point (100, 100) whatever object is passed.
	 */
	CGPoint getCenterObjectOnScreen(XMLObject _object)
	{
		return Utils.CGPointMake(null, 100, 100);
	}
	
	/**
	 * The hint must be one of hintAnimations' two-element entries. Both of its animations are
	 * stopped and detached before the entry is dropped from the list.
	 */
	void killHintAnimation(ArrayList<Animation> hint)
	{
		Animation starsAnimation = hint.get(0);
		Animation hintObjectAnimation = hint.get(1);
			
		starsAnimation.removeAllAnimations();
		starsAnimation.removeFromSuperview();
				
		hintObjectAnimation.removeAllAnimations();
		hintObjectAnimation.removeFromSuperview();	
				
		hintAnimations.remove(hint);
	}
				
	/**
	 * Removes the oldest hints until no more than needCount remain.
	 */
	void testHintsCount(int needCount)
	{
		while (hintAnimations.size() > needCount)
		{
			ArrayList<Animation> hint = hintAnimations.get(0);
			killHintAnimation(hint);
		}
	}
	
	/**
	 * Walks backwards so that killHintAnimation can remove entries without skipping the next one.
	 */
	void removeHintByObject(XMLObject obj)
	{
		for (int i = hintAnimations.size() - 1; i >= 0; i--)
        {
            ArrayList<Animation> hint = hintAnimations.get(i);
            Animation hintObjectAnimation = hint.get(1);
			if (hintObjectAnimation.object == obj)
                killHintAnimation(hint);
        }
	}
	
	/**
	 * Marks that a hint was used, even when no target is left to show. It then picks up to count
	 * distinct random targets, adds stars and an object animation for each, keeps only the newest
	 * three hints and scrolls to a rectangle covering all of them.
	 */
	void hintObjects(int count)
	{
		useCoin = true;
		App app = App.get();
		Context context = app.getContext();

		ArrayList<XMLObject> objectsForHint = new ArrayList<XMLObject>();
		 
		for (XMLObject obj: findObjects)
		{								
			if (obj instanceof XMLObject && obj.type == 8) // still to find
			{
				objectsForHint.add(obj);
			}
		}
		
		int hintCount = 0;
		XMLObject[] objs = new XMLObject[count];
		 		
		for (int i = 0; i < count && objectsForHint.size() != 0; i++)
		{
			int index = Utils.arc4random() % objectsForHint.size();
			objs[i] = objectsForHint.get(index);
			objectsForHint.remove(index);
			hintCount++;
		}
		
		if (hintCount == 0) return;
		CGRect fullRect = null;
		
		float scale = app.scrollView.getZoomScale();
		
		for (int i = 0; i < hintCount; i++)
		{
			XMLObject obj = objs[i];

			CGPoint pos = obj.getCenter();
			
			// Each target contributes a screen square at least 88 wide before zoom, so small
			// objects still fit comfortably in the scrolled-to rectangle.
			float size = Math.max(88, Math.max(Utils.CGRectGetWidth(obj.frame), 
												     	Utils.CGRectGetHeight(obj.frame))) * scale;
						
			CGPoint p = getScreenPosForObject(obj);
			
			float cx = p.x;
    		float cy = p.y;
    		
    		CGRect objRect = Utils.CGRectMake(null, cx - size / 2, cy - size / 2, size, size);
    		    			    		
    		if (fullRect == null)
    		{
    			fullRect = new CGRect(objRect.x, objRect.y, objRect.w, objRect.h);
    		}
    		else
    		{		
    			fullRect = Utils.CGRectUnion(fullRect, objRect);
    		}
			
			Animation starsAnimation = Animation.create();
			starsAnimation.addHintObjectStarsAnimation(context, 40, 2);
			starsAnimation.setCenter(pos);				
			addSubview(starsAnimation, true);
			starsAnimation.fadeIn();
				
			Animation hintObjectAnimation = Animation.createWithObject(obj, false);
			hintObjectAnimation.addHintObjectAnimation(pos);
			addSubview(hintObjectAnimation, true);	
			
			ArrayList<Animation> hint = new ArrayList<Animation>();
				
			hint.add(starsAnimation);
			hint.add(hintObjectAnimation);
				
			hintAnimations.add(hint);			
		}
		
		// With two hints already showing, a request for two more leaves four, so the oldest one is
		// removed.
		testHintsCount(3);
		
		app.playSound(R.raw.hintfastforward);
			
		app.scrollView.scrollRectToVisible(fullRect, true);		
	}
	
	public static final int NEED_COINS = 3;
	
	/**
	 * Places a gold star near a random visible coin, offset 8 from its frame origin. It returns
	 * false and leaves coinStarAnimation null when no coin is visible.
	 */
	boolean startCoinStarAnimation()
	{
		coinStarAnimation = null;
		ArrayList<XMLObject> array = new ArrayList<XMLObject>();
		
		for (XMLObject object: findObjects)
		{
			if (object instanceof XMLObject && object.visible && object.type < 8) // coins
			{
				array.add(object);
			}
		}
		
		if (array.size() == 0)
			return false;
			
		XMLObject object = array.get(Utils.arc4random() % array.size());
		
		App app = App.get();
		
		Bitmap goldStarImage = Utils.getBitmap(app.getContext(), R.drawable.goldstar0); 
		coinStarAnimation = Animation.createWithImage(goldStarImage);
		coinStarAnimation.addCoinStarAnimation(object.frame.x + 8, object.frame.y + 8);
		
		addSubview(coinStarAnimation, true);
		
		return true;
	}
	
	/**
	 * Does nothing when no star is active, so it can be called after every coin pickup.
	 */
	void stopCoinStarAnimation()
	{
		if (coinStarAnimation != null)
		{
			coinStarAnimation.removeAllAnimations();
			coinStarAnimation.removeFromSuperview();
			
			coinStarAnimation = null;
		}
	}
	
	int coinStarTickCount;
	
	int ambientTickCounter;	
	
	UIView characterAnimation;
	UIView mpDialog;
	UIView mpResult;
	
	/**
	 * Each countdown here acts only on the tick where it goes from zero or more to below zero. The
	 * coin star restarts its 5000 countdown only if a star could be placed; otherwise it stays
	 * negative until state 1 resets it. The win check runs when testWinTick crosses zero, and
	 * ambient sound is handled only on ticks where that check does not fire.
	 */
	@Override
	void mainTimerTick(long time)
	{
		super.mainTimerTick(time);
		App.get();

		if (state == 2)
		{
			boolean checkCoinStarTickCount = coinStarTickCount >= 0;			
			coinStarTickCount -= time;
			
			if (checkCoinStarTickCount && coinStarTickCount < 0)
			{
				if (startCoinStarAnimation())
					coinStarTickCount = 5000; // millisecond
			}
			
			boolean checkTestWin = testWinTick >= 0; 
			
			testWinTick -= time;
			
			if (checkTestWin && testWinTick < 0)
			{
				if (getCountForFind()<= 0)
					setState(5, 0, true);
			}			
			else
			{
				// The counter starts at 0, so the first tick makes it negative and plays ambient
				// sound. The next tick finds it already negative and reschedules it to between
				// 25000 and 34000.
				boolean checkAmbientTickCounter = ambientTickCounter >= 0;				
                ambientTickCounter -= time;

                if (ambientTickCounter < 0)
                    if (checkAmbientTickCounter)
                        playAmbient();
                    else ambientTickCounter = (int) ((25.f + Utils.arc4random() % 10) * 1000); // millisecond
			}			
		}
	}

	/**
	 * Builds a circle holding the player's animated character. The player type chooses the sprite
	 * sheet, base frame and start point, and smileType chooses the frames. The circle's keyframe
	 * animation removes it when it ends.
	 */
	UIView createCharacterAnimation(float pointx, float pointy, int smileType)
	{
		App app = App.get();
		Context context = app.getContext();

		Bitmap winCircleImage = Utils.getBitmap(context, R.drawable.wincircle);
		
		UIImageView circle = new UIImageView(winCircleImage);
		MultiImage mImage = new MultiImage(context, R.drawable.wincharacters);

		circle.setCenter(pointx, pointy);					
		circle.setAlpha(0);

		ArrayList<Float> frames = new ArrayList<Float>();
		float[] smile;
		
		if (smileType > 0) smile = smile0;
		else if (smileType < 0) smile = smile1;
		else smile = smile2;
		
		for (int i = 0; i < smile.length; i++)
		{
			frames.add(new Float(smile[i]));
		}

		MultiImageView emotions;
		
		int ptype = app.gameSettings.playerType;
		
		if (ptype == 0)
		{
			emotions = new MultiImageView(context, R.drawable.brotherani, frames, mImage.getFrame(1));
			emotions.start(Utils.CGPointMake(null, 27, 13));
		}
		else
		{
			emotions = new MultiImageView(context, R.drawable.sisterani, frames, mImage.getFrame(0));
			emotions.start(Utils.CGPointMake(null, 27, 25));
		}
					
		// Centers the character in the circle, 9 below the middle.
		emotions.setCenter(circle.getBoundsW() / 2.0f, circle.getBoundsH() / 2.0f + 9);							
		circle.addSubview(emotions, false);

		BCAAnimation animation = new BCAAnimation();
		
		animation.add(0.8, 0, 0, 0, 0, 0);				
		animation.add(0.1, 0, 0, 1, 1.2, 11.17010721276371);
		animation.add(1.5, 0, 0, 1, 1, 4 * Math.PI);
		animation.add(0.8, 0, 0, 1, 1, 4 * Math.PI);
		
		animation.add(0,   0, 0, 0, 0, 0);	     
						
		animation.commit();
		
		animation.setDelegate(app);				
		animation.setRemovedViewOnAnimationEnd(circle);						
		circle.addAnimation(animation, null);
		
		return circle;
	}
	
	/**
	 * Returns a container centered on the screen. Its text starts after a 1 second delay, drops by
	 * dy, holds, then slides out to x = screen width, and its animation removes the text when
	 * finished.
	 */
	UIView createFinishTextAnimation()
	{
		App app = App.get();
		
		Animation text = Animation.create();
		
		String str = app.getString(null, R.string.str_ani_finished);
		
		UIView finishedText = Animation.createWithText(str, app.fontCongrats);

		text.addSubview(finishedText, false);

		finishedText.setAlpha(0);

		float dy = 50;
		
		BCAAnimation animation = new BCAAnimation();

		animation.add(0.0, Utils.CGPointMake(null, 0, 0), 0, 0.5, 0);
		animation.add(0.3, Utils.CGPointMake(null, 0, 2 * dy / 3), 0.5, 1.2, 0);
		animation.add(0.2, Utils.CGPointMake(null, 0, dy), 1, 1.0, 0);
				
		animation.add(1, Utils.CGPointMake(null, 0, dy), 1, 1, 0);
		animation.add(0.2, Utils.CGPointMake(null, -10, dy), 1, 1, 0);
		animation.add(0.75, Utils.CGPointMake(null, App.getWidth(), dy), 0, 0.5, 0);
		
		animation.setDelay(1);
		animation.commit();
		
		animation.setDelegate(app);
		
		animation.setRemovedViewOnAnimationEnd(finishedText);
		finishedText.addAnimation(animation, null);
		
		text.setCenter(app.screenCenter);
		
		return text;
	}
	
	/**
	 * Removes any previous bonusView and character animation before building new ones, so repeated
	 * wins do not stack overlays. The character's y is measured relative to the scroll view's top.
	 */
	void showFinishFinderAnimation()
	{
		App app = App.get();
		
		if (bonusView != null) bonusView.removeFromSuperview();
		
		bonusView = Animation.create();

		if (characterAnimation != null) characterAnimation.removeFromSuperview();
		
		characterAnimation = createCharacterAnimation(app.screenCenter.x, app.screenCenter.y - app.scrollView.getFrameY(), 1);
		
		bonusView.addSubview(characterAnimation, false);
		
		UIView textAnimation = createFinishTextAnimation();
		bonusView.addSubview(textAnimation, false);
				
		app.mainView.addSubview(bonusView, false);
		
		app.playSound(R.raw.finishflourish);		
	}
	
	/**
	 * Scans from index 4 up to the first -1 byte and reports whether _value appears in that span.
	 * A null array gives false.
	 */
	boolean existsByte(byte[] data, byte _value)
	{
		int location = 4; // skip the parameter header
			
		if (data == null) return false;
		
		for(; location < data.length; location++)
		{			
			byte value = data[location];
			
			if (value == -1)
				break;
			if (value == _value)
				return true;
		}
		
		return false;
	}
	
	public static boolean isLevelExists(int _level)
	{
		return true;
	}
	
	/**
	 * Draws random levels in 0 to maxLevel - 1 until one differs from _prevLevel. maxLevel must be
	 * positive, and there must be at least one value other than _prevLevel, or the loop never
	 * ends.
	 */
	public static int getRandomLevel(int maxLevel, int _prevLevel)
	{
		int level;
		
		while (true)
		{
			level = Utils.arc4random() % maxLevel;
			
			if (level == _prevLevel || !isLevelExists(level))
				{
					continue;
				}
			
			return level;
		}		
	}
		
	/**
	 * Adds non-interactive text to parent with a pop-in keyframe sequence that starts after delay.
	 */
	void addText(String text, CGPoint point, float delay, CoolFont font, ComplexUIView parent)
	{
		Animation view = Animation.createWithText(text, font);
		
		view.setCenter(point);				
		view.truncFrame();
		
		CGPoint point0 = point;
		CGPoint point1 = point;
		CGPoint point2 = point;
		
		point0.y -= 50;
		point1.y -= 20;
		
		BCAAnimation group = new BCAAnimation();
		
		group.add(0,   point2, 0, 0.8, 0);
		group.add(delay, point2, 0, 0.8, 0);
		group.add(0.3,  point2, 0.5, 1.2, 0);
		group.add(0.3,  point2, 1, 0.9, 0);        		        		
		group.add(0.15, point2, 1, 1, 0);
	        
		group.commit();
		view.addAnimation(group, null);
		
		view.userInteractionEnabled = false;
		
		parent.addSubview(view, false);
	}

	/**
	 * No commands are handled here, so false tells the caller the command was not consumed.
	 */
	@Override
	boolean command(XMLObj sender)
	{
		return false;
	}
	
	/**
	 * Sets the message and button visibility for multiplayer states 29 to 32. Any other state
	 * returns before the message is changed. app.dialog must contain the four buttons and
	 * TEXT_MESSAGE.
	 */
	void mpUpdateDialog()
	{
		App app = App.get();
		XMLCollection dialog = app.dialog;
		
		int text;
		
		switch (state)
		{
		case 29:
			text = R.string.str_mp_play_again_question;
			dialog.findObject("BTN_CANCEL").hidden = true;
			dialog.findObject("BTN_OK").hidden = true;
			
			dialog.findObject("BTN_YES").hidden = false;
			dialog.findObject("BTN_NO").hidden = false;
			break;
		case 30: 
			text = R.string.str_mp_play_again_confirm;
			dialog.findObject("BTN_CANCEL").hidden = true;
			dialog.findObject("BTN_OK").hidden = true;
			
			dialog.findObject("BTN_YES").hidden = false;
			dialog.findObject("BTN_NO").hidden = false;
			break;
		case 31:
			text = R.string.str_mp_opponent_refused;
			dialog.findObject("BTN_CANCEL").hidden = true;
			dialog.findObject("BTN_YES").hidden = true;
			dialog.findObject("BTN_NO").hidden = true;
			
			dialog.findObject("BTN_OK").hidden = false;
			break;
		case 32:
			text = R.string.str_mp_waiting_answer;
			dialog.findObject("BTN_OK").hidden = true;
			dialog.findObject("BTN_YES").hidden = true;
			dialog.findObject("BTN_NO").hidden = true;
			
			dialog.findObject("BTN_CANCEL").hidden = false;				
			break;
		default:
			return;
		}
		
		dialog.findText("TEXT_MESSAGE").setText(app.getString(null, text));
	}
	
	@Override
	boolean canPause()
	{
		// Pausing is refused once every target is found.
		if (getCountForFind() == 0) return false;
		return super.canPause();		
	}
	
	@Override
	void debugWinTick()
	{
		// Jumps straight to the state 5 win processing.
		setState(5);
	}

	/**
	 * Does nothing here. State 5 calls it, while showSummary uses app.addShadow instead.
	 */
	void addShadow() { }

	/**
	 * Runs the background redraw check after the superclass update.
	 */
	@Override
	public void update(long time, int cnt) {
		super.update(time, cnt);
		
		updateBackground();
	}
}

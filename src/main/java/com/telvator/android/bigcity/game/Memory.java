/*
 * Runs a pairs-matching mini game on an 8 by 5 grid of face-down tiles. The constructor builds the
 * tiles from saved bytes or, for a new game, places random pairs inside a centred block. It then
 * starts a 40 ms timer and the state-driven intro. Taps open and close tiles, and timerTick
 * advances every tile's flip, compares fully opened tiles and removes matching pairs. When no tile
 * is left, testWin starts the win sequence through states 5, 6 and 4. write and initPictures share
 * one byte layout: the hint count, then one type byte per cell, with -1 for an empty cell.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class Memory extends XMLCollection
{
	/**
	 * Set to the newest board in the constructor; MemoryPicture reads the shared bitmaps and
	 * sheets through it.
	 */
	static Memory game = null;
		
	// constants 
	public static final int MEMORY_WIDTH = 8;
	public static final int MEMORY_HEIGHT = 5;
	public static final int MEMORY_SIZE = MEMORY_WIDTH * MEMORY_HEIGHT;
	/**
	 * Seconds per timer tick, matching the 40 ms timer; delays in seconds are divided by it to get
	 * ticks, e.g. 1.5 / 0.04 gives 37 ticks.
	 */
	public static final float MEM_TIMER_INTERVAL = 0.04f;
	
	/**
	 * Bit values so that several states can be OR-ed into one mask for getIndexesByState.
	 */
	public static final int MEM_CLOSED = 1;
	public static final int MEM_CLOSING = 2;
	public static final int MEM_OPENED = 4;
	public static final int MEM_OPENING = 8;
	
	// states
	public static final int MGS_MEMORY_FIRST_SHOW = 35; // close all tiles
	public static final int MGS_MEMORY_PLAY0 = 36; // open all tiles
	
	/**
	 * Pixel gaps added to the tile bitmap size to get the cell pitch, tileWidth and tileHeight.
	 */
	public static final int SPACE_X = 6;
	public static final int SPACE_Y = 5;	
	
	// implementation
	int hints;
	MemoryPicture pictures[];
	boolean finished; // all tiles were broken
	MultiImage _collections[];
	/**
	 * Used by breakTiles as the start point of the score animation.
	 */
	int lastPressedIndex; // last pressed tile index
	CGRect RECT_TILEGRID_DIMENSIONS;
	CGPoint POINT_PAINTING_OFFSET;
	int maxTypes;
	Bitmap locationImage;
	/**
	 * Ticks left until timerTick closes every tile; it fires only on the step from 1 to 0, so
	 * setting it to 0 cancels a pending close.
	 */
	int autoCloseCounter;
	int tileWidth;
	int tileHeight;
	RectUIView shadow;
	MultiImage tileMemoryAni;
	Bitmap tileMemoryLast;
	
	public Memory (Context context, SLData inData)
	{
		super (context, new CGRect (0, 0, App.getWidth(), App.getHeight()), R.xml.gameboardmemory);
		correctParentOffsets();
		App app = App.get();

		game = this;
		pictures = new MemoryPicture[MEMORY_SIZE];
		// Five tile sheets: a type is 0 to 69, and type / 16 picks the sheet, so type 69 uses
		// sheet 4.
		_collections = new MultiImage[5];
		
		RECT_TILEGRID_DIMENSIONS = rectFromKey("RECT_TILEGRID_DIMENSIONS");
		POINT_PAINTING_OFFSET = pointFromKey("POINT_PAINTING_OFFSET");
		
		locationImage = getLocationImage();
		CGRect whiteShadowRect = Utils.CGRectMake(null, POINT_PAINTING_OFFSET.x, POINT_PAINTING_OFFSET.y, 
				locationImage.getWidth(), locationImage.getHeight());		
		shadow = new RectUIView(whiteShadowRect);
		shadow.backgroundColor = 0x33ffffff;
		addSubview (shadow, false);
		
		for (int i = 0; i < 5; i++)
		{
			int numCols = 8;
			// Sheet 4 has only 3 rows (24 frames); the highest type, 69, needs frame (69 % 16) * 4
			// = 20, which fits.
			int numRows = (i < 4) ? 8 : 3;
			_collections[i] = new MultiImage (context,  Match70.MATCH_NAMES[i], numCols, numRows); 
		}	
		
		tileMemoryAni = new MultiImage (context, R.drawable.tilememoryani, 5, 2);	
		tileMemoryLast = Utils.getBitmap (context, R.drawable.tilememorylast);
		
		UIImageView gridImage = new UIImageView (Utils.getBitmap (context, R.drawable.memorygamegrid));
		gridImage.setFrame (RECT_TILEGRID_DIMENSIONS.x, RECT_TILEGRID_DIMENSIONS.y, gridImage.getBoundsW(), gridImage.getBoundsH());
		// Shifted by the negative frame origin, as cornerFromIndex does for tiles, so the grid
		// sits in this view's own coordinates.
		gridImage.off(-getFrameX(), -getFrameY());
		addSubview (gridImage, false);
				
		initPictures (inData);
		
		// Only a new game sets the clock to 600; a loaded game keeps its time.
		if (inData == null)
		{
			app.setTime(600f);
		}
		timer = new XMLCollectionTimer (40, true);
		// State 1 is handled in setStateTick by showHelp with MGS_MEMORY_PLAY0.
		setState (1, 0.7f, true); // first animation
	}	
	
	@Override
	public void dealloc()
	{
		
	}
	
	// max per type = 16
	void initPictures (SLData inData)
	{
		int width, height;
				
		// GAME_MEMORY_DATA holds three ints per game: the block width, the block height and the
		// starting hints.
		int gameNumber = getGameNumber(3);		
		width = Consts.GAME_MEMORY_DATA[gameNumber * 3 + 0];
		height  = Consts.GAME_MEMORY_DATA[gameNumber * 3 + 1];				
		setHints (Consts.GAME_MEMORY_DATA[gameNumber * 3 + 2]);		
		int startPosX, startPosY;
		// Centres the block with integer division: width 6 gives columns 1 to 6; height 4 gives (5
		// - 4) / 2 = 0, so rows 0 to 3.
		startPosX = (MEMORY_WIDTH - width) / 2;
		startPosY = (MEMORY_HEIGHT - height) / 2;

		tileWidth = tileMemoryLast.getWidth() + SPACE_X;
		tileHeight = tileMemoryLast.getHeight() + SPACE_Y;
		
		// The read order must match write: the hint byte replaces the table's hints, then 40 cell
		// bytes put each tile back in its saved cell with no shuffle.
		if (inData != null)
		{
			// creation by loading
			setHints (inData.readByte());
			for (int i = 0; i < MEMORY_SIZE; i++)
			{
				byte type = inData.readByte();
				pictures[i] = null;
				if (type != -1)
				{
					CGPoint corner = cornerFromIndex (i);
					pictures[i] = new MemoryPicture (type, corner);

					addSubview (pictures[i], false);	
				}
			}
			return;
		}
				
		// Free cell indexes inside the block; each one is removed once it is used, so no cell gets
		// two tiles.
		ArrayList<Integer> array = new ArrayList<Integer>();
		
		// create list
		for (int i = 0; i < MEMORY_SIZE; i++)
		{
			int x = i % MEMORY_WIDTH;
			int y = i / MEMORY_WIDTH;
			
			pictures[i] = null;
			
			if (x < startPosX || x >= startPosX + width)
			{
				continue;
			}
			if (y < startPosY || y >= startPosY + height)
			{
				continue;
			}			
			
			array.add (new Integer (y * MEMORY_WIDTH + x));			
		}
		// Marks the types already used, so each type appears as exactly one pair; at most 40 cells
		// means at most 20 pairs, so an unused type is always found.
		boolean types[] = new boolean[70];		
							
		// Each pass fills two cells, so width * height is expected to be even.
		while (array.size() > 0)
		{
			// 0. select type
			int type;
			do
			{
				type = Utils.arc4random() % 70;
				if (!types[type])
				{
					break;
				}
			} while (true);
			types[type] = true;

			// 1. find
			for (int i = 0; i < 2; i++)
			{
				int index = Utils.arc4random() % array.size();
				int j = array.get (index);
				CGPoint corner = cornerFromIndex (j);	
						
				pictures[j] = new MemoryPicture (type, corner);
				addSubview (pictures[j], false);	
				array.remove (index);
			}
		}
	}
	
	@Override
	boolean setStateTick()
	{
		App app = App.get();
		switch (state)
		{

		case 1:
			// show hints
			showHelp (MGS_MEMORY_PLAY0);
			return true;			
			
		case 4:
			startTimeBonusAnimation();
			return true;			
			
		// --------------------------------------
		case 5:
			app.onPassMiniGameLevel ();
			saveWin();			
			hideAll();
			app.playSound (R.raw.paintingrevealed);	
			setState (6, 1.0f, true);
			// Score for skipping adds 10 per second left: a score of 1000 with 42.5 s left gives
			// 1425.
			scoreForSkipping = app.score() + (int)app.gameSettings.time * 10;
			app.showSkipView();
			return true;

		case 6:
		{
			// The delay returned by showNextStop times the move to state 4, the time bonus
			// animation.
			float delay = app.topView.showNextStop();
			app.playSound (R.raw.paintinglocationname);
			setState (4, delay, false);					
			return true;
		}
			
		case 21:
			state = 11;
			Postcard.show (app.mainView);
			return true;

		// --------------------------------------
		case MGS_MEMORY_FIRST_SHOW:
			// all elements close with delay
			for (int i = 0; i < MEMORY_SIZE; i++)
			{
				if (pictures[i] != null)
				{
					// Staggers the flips by index: cell 39 waits 39 * 0.1 / 8 = 0.4875 s, which is
					// 12 ticks.
					pictures[i].close ((float)(i * 0.1 / MEMORY_WIDTH));
				}
			}
			// MEM_CLOSING doubles as the board's play state; touchesBegan and timerTick act only
			// in it.
			state = MEM_CLOSING;	
			return true;		
			
		case MGS_MEMORY_PLAY0:
			// all elements open with delay
			for (int i = 0; i < MEMORY_SIZE; i++)
			{
				if (pictures[i] != null)
				{
					pictures[i].open ((float)(i * 0.1 / MEMORY_WIDTH));
				}
			}
			// Tiles stay open for 3 s for the player to memorise, then the FIRST_SHOW case closes
			// them.
			setState (MGS_MEMORY_FIRST_SHOW, 3.0f, true);
			return true;
		}		
		return super.setStateTick();
	}
	
	@Override
	public void draw (Canvas canvas)
	{
		super.draw(canvas);
		canvas.drawBitmap (locationImage, POINT_PAINTING_OFFSET.x, POINT_PAINTING_OFFSET.y, getPaint());
	}	

	/**
	 * The game is won only when every cell is null; finished then makes the hint button do
	 * nothing.
	 */
	void testWin()
	{
		for (int i = 0; i < MEMORY_SIZE; i++)
		{
			if (pictures[i] != null)
			{
				return;
			}
		}		
		finished = true;
		setState (5, 2.0f, true);
	}
	
	@Override
	void debugWinTick()
	{
		setState (5, 2.0f, true);
	}
	
	IPoint screenToGrid (CGPoint inPoint)
	{
		// Stays at (-1, -1) for taps outside the grid or on an emptied cell; e.g. with the grid at
		// x 100 and tileWidth 50, a tap at x 260 gives column 3.
		IPoint point = new IPoint (-1, -1);
		
		// The floor of the division sets the cell; a tap on the gap after a tile still counts as
		// that tile, and a tap left of or above the grid falls outside it.
		int x = (int) Math.floor((inPoint.x - RECT_TILEGRID_DIMENSIONS.x) / tileWidth);
		int y = (int) Math.floor((inPoint.y - RECT_TILEGRID_DIMENSIONS.y) / tileHeight);
		if (x >= 0 && x < MEMORY_WIDTH && y >= 0 && y < MEMORY_HEIGHT && pictures[y * MEMORY_WIDTH + x] != null)
		{
			point.x = x;
			point.y = y;
		}
		return point;
	}
	
	@Override
	public boolean touchesBegan(ArrayList<MotionEvent> touches)
	{
		App app = App.get();

		CGPoint _point = Utils.locationInView (touches, this, 0);
		if (_point == null)
		{
			return false;
		}
		IPoint point = screenToGrid(_point);
 		// Misses and empty cells are rejected here, so mPic is never null below.
 		if (point.x < 0)
		{
			return false;
		}
		int index = point.y * MEMORY_WIDTH + point.x;
		lastPressedIndex = index;
		MemoryPicture mPic = pictures[index];
		
		if (state == MEM_CLOSING)
		{
			if ((mPic.state() & MEM_OPENED) != 0)
			{
				// close one that pressed
				ArrayList<Integer> indexes = getIndexesByState (MEM_OPENED | MEM_OPENING);
				// When the tapped tile is the only one open or opening, only it closes; otherwise
				// every tile closes, and the counter reset stops the auto close from repeating it.
				if (indexes.size() == 1)
				{
					mPic.close (0);
				}
				else
				{
					// close all
					closeAll();
				}
				app.playSound (R.raw.tilespin);
				autoCloseCounter = 0;
			}
			else if ((mPic.state() & MEM_CLOSED) != 0)
			{
				// open this
				ArrayList<Integer> indexes = getIndexesByState (MEM_OPENED | MEM_OPENING);
				// Two tiles are still showing: a matching pair still flipping open is removed here
				// before timerTick sees it; a mismatched pair is just closed before the new tile
				// opens.
				if (indexes.size() >= 2)
				{		
					// check to equality
					int index0 = indexes.get(0);
					int index1 = indexes.get(1);
					breakTiles (index0, index1);
					closeAll();
				}
				mPic.open (0);
				app.playSound (R.raw.tilespin);
				autoCloseCounter = 0;
			}		
		}
		else if (state == MGS_MEMORY_FIRST_SHOW)
		{
        	// During the preview a tap runs the FIRST_SHOW case at once, closing the tiles early.
        	setStateTick();
		}

		return true;
	}
	
	void closeAll()
	{
		for (int i = 0; i < MEMORY_SIZE; i++)
		{
			if (pictures[i] != null)
			{
				pictures[i].close (0);
			}
		}	
	}
	
	ArrayList<Integer> getIndexesByState (int _state)
	{
		ArrayList<Integer> array = new ArrayList<Integer>();
		
 		// Collects, in ascending order, the non-null cells whose state shares any bit with the
 		// mask.
 		for (int i = 0; i < MEMORY_SIZE; i++)
		{
			if (pictures[i] == null)
			{
				continue;
			}
			if ((pictures[i].state() & _state) == 0)
			{
				continue;
			}
			array.add (new Integer (i));
		}			
		return array;
	}	
	
	CGPoint cornerFromIndex (int index)
	{
		int x = index % MEMORY_WIDTH;
		int y = index / MEMORY_WIDTH;
		
		// Places tiles from the painting offset, relative to this view; e.g. index 13 is x 5, y 1,
		// so px = offset.x - frameX + 5 * tileWidth + 1.
		float px = POINT_PAINTING_OFFSET.x - getFrameX() + tileWidth * x;
		float py = POINT_PAINTING_OFFSET.y - getFrameY() + tileHeight * y;
		
		// Right-half columns (x of 4 or more) move 1 px right, and the bottom row moves 1 px up.
		if (x >= MEMORY_WIDTH / 2)
		{
			px += 1; // center correction
		}
		if (y >= MEMORY_HEIGHT - 1)
		{
			py -= 1; // center correction
		}
		return Utils.CGPointMake (null, px, py);		
	}
	
	CGPoint centerFromIndex (int index)
	{
		CGPoint corner = cornerFromIndex (index);

		// Adds half the cell pitch, gap included, with integer division.
		corner.x += tileWidth/2;
		corner.y += tileHeight/2;
		
		return corner;	
	}
	
	@Override
	boolean pointInside(CGPoint point, MotionEvent event)
	{
		// The board accepts every touch point, while MemoryPicture returns false.
		return true;
	}	
	
	boolean breakTiles (int from, int to)
	{
		// On a match both slots become null, which is what testWin and the other loops use to
		// treat a cell as empty.
		if (pictures[from].type != pictures[to].type)
		{
			return false;
		}
		
		App app = App.get();
		Context context = app.getContext();
		
		pictures[from].hide();
		pictures[to].hide();
		pictures[to] = pictures[from] = null;
		addWoodBreakAnimation (context, centerFromIndex (from), 0.6f);
		addWoodBreakAnimation (context, centerFromIndex (to), 0.6f);
		app.playSound (R.raw.woodentilebreak);
		CGPoint p = centerFromIndex (lastPressedIndex);
		// A 200-point score animation starts from the last tapped tile, not from either broken
		// tile.
		Animation.showScorePathAnimation (200, p.x, p.y);
		return true;
	}	
	
	@Override
	public void timerTick()
	{	
		if (pictures == null)
		{
			return;
		}
		int i;
		// Every tile's flip animation moves on each tick, in any state; the pair check below runs
		// only in play.
		for (i = 0; i < MEMORY_SIZE; i++)
		{
			if (pictures[i] != null)
			{
				pictures[i].tick();
			}
		}
		
		if (state != MEM_CLOSING)
		{
			return;
		}
		
		if (--autoCloseCounter == 0)
		{
			for (i = 0; i < MEMORY_SIZE; i++)
			{
				if (pictures[i] != null)
				{
					pictures[i].close (0);
				}
			}
		}		
		
		// Only the first two fully opened tiles, by index, are compared, and the method returns
		// after them, so at most one pair is checked per tick.
		int first = -1;
		
		for (i = 0; i < MEMORY_SIZE; i++)
		{
			if (pictures[i] == null)
			{
				continue;
			}
			if ((pictures[i].state() & MEM_OPENED) == 0)
			{
				continue;
			}
			if (first < 0)
			{
				first = i;
				continue;
			}
			
			// second
			if (breakTiles (i, first))
			{
				testWin();
				return;
			}
			// A mismatch starts a 37-tick countdown (1.5 s) only if none is running, so waiting
			// does not keep pushing the close back.
			if (autoCloseCounter <= 0)
			{
				autoCloseCounter = (int)(1.5f / MEM_TIMER_INTERVAL);
			}
			return;
		}
	}

	int getNotClosedCount()
	{
		int cnt = 0;
		for (int i = 0; i < MEMORY_SIZE; i++)
		{
			if (pictures[i] == null)
			{
				continue;
			}
			// Counts tiles that are open or still opening.
			if ((pictures[i].state() & (MEM_OPENED | MEM_OPENING)) == 0)
			{
				continue;
			}
			cnt++;
		}
		return cnt;
	}

	
	/**
	 * Keeps every tile of the first remaining type, closing them, and removes all other tiles; it
	 * does not call testWin.
	 */
	void solve()
	{
		int type = -1;
		for (int i = 0; i < MEMORY_SIZE; i++)
		{
			if (pictures[i] == null)
			{
				continue;
			}
			if (type < 0)
			{
				type = pictures[i].type;
				pictures[i].close (0);
			}
			else
			{
				if (pictures[i].type == type)
				{
					pictures[i].close (0);
				}
				else
				{
					pictures[i].hide();
					pictures[i] = null;
				}
			}
		}
	}
	
	@Override
	boolean command (XMLObj sender)
	{
		if ("BTN_HINT".equals (sender.ID))
		{
			if (finished)
			{
				return true;
			}
			// Spends a hint and replays state 1 after 0.1 s; the counter reset stops an auto close
			// from interrupting it.
			setHints (hints - 1);
			setState (1, 0.1f, true);
			autoCloseCounter = 0;
			return true;
		}
		return super.command (sender);
	}		
	
	void setHints (int _hints)
	{
		hints = _hints;
		XMLButton hintButton = (XMLButton)findObject ("BTN_HINT");
		if (hintButton != null)
		{
			hintButton.setCoinValue (hints);
		}
		// With no hints left, the button is hidden, and on tablets the help text is hidden too.
		if (hints == 0)
		{
			hintButton.hidden = true;
			if (App.isTab())
			{
				findObject ("TEXT_HELP").hidden = true;
			}
		}		
	}
	
	@Override
	protected void write (SLData outData)
	{	
		// Types are below 70, so each fits in one byte; -1 marks an empty cell, as initPictures
		// expects.
		outData.appendByte ((byte)hints);
		for (int i = 0; i < MEMORY_SIZE; i++)
		{
			MemoryPicture picture = pictures[i];
			if (picture == null)
			{
				outData.appendByte ((byte)-1);
				continue;
			}
			else
			{
				outData.appendByte ((byte)picture.type);
			}			
		}
	}	
	
	/**
	 * One tile, animated through frames 0 (closed) to 10 (open). animationFrame is the frame shown
	 * and animationFrameNeed is the target; tick moves one frame per tick once tickDelay has run
	 * out.
	 */
	final class MemoryPicture extends UIView
	{
		Bitmap image;
		
		public MemoryPicture (int _type, CGPoint corner)
		{
			super (new CGRect (corner.x, corner.y, game.tileMemoryLast.getWidth(), game.tileMemoryLast.getHeight()));
			// The same sheet and frame rule as the board: type / 16 picks the sheet and (type %
			// 16) * 4 picks the frame.
			image = game._collections[_type / 16].getFrame ((_type % 16) * 4);			

			backgroundColor = 0xffffffff;
			animationFrame = 0;
			type = _type;
		}	
		
		@Override
		public void dealloc()
		{
			
		}
		
		int type;
		int animationFrame;
		int animationFrameNeed;
		int tickDelay;
		
		void open (float delay)
		{
			// The delay in seconds is turned into timer ticks before the frame starts moving.
			tickDelay = (int)(delay / MEM_TIMER_INTERVAL);
			animationFrameNeed = 10;
			setNeedsDisplay();
		}
		
		void close (float delay)
		{
			tickDelay = (int)(delay / MEM_TIMER_INTERVAL);
			animationFrameNeed = 0;
			setNeedsDisplay();
		}	
		
		void flip()
		{
			// Only a tile at rest flips, with no delay, and the target switches between 0 and 10.
			if (animationFrameNeed == animationFrame)
			{
				tickDelay = 0;
				animationFrameNeed = 10 - animationFrameNeed;
				setNeedsDisplay();
			}
		}
		
		void tick()
		{
			if (tickDelay > 0)
			{
				tickDelay--;
				return;
			}
			if (animationFrame < animationFrameNeed)
			{
				animationFrame++;
			}
			else if (animationFrame > animationFrameNeed)
			{
				animationFrame--;
			}
			else
			{
				return;
			}
			setNeedsDisplay();
		}
		
		boolean pointInside (CGPoint point, MotionEvent event)
		{
			return false;
		}
		
		int state()
		{
			// A tile's state follows its target: a tile turned back mid-flip reports OPENING or
			// CLOSING even though its frame is in between.
			if (animationFrameNeed == 10)
			{
				return (animationFrame == 10) ? MEM_OPENED : MEM_OPENING;
			}
			return (animationFrame == 0) ? MEM_CLOSED : MEM_CLOSING;
		}
		
		@Override
		public void draw (Canvas canvas)
		{
			// Frame 10 uses the final tile bitmap; frames 0 to 9 come from the 5 by 2 animation
			// sheet.
			if (animationFrame == 10)
			{
				canvas.drawBitmap (game.tileMemoryLast, getDrawX(), getDrawY(), getPaint());
			}
			else
			{
				game.tileMemoryAni.drawAtPoint (canvas, getDrawX(), getDrawY(), animationFrame, getPaint());
			}
			// The picture shows from frame 5 onward, sliding up as the tile opens: it sits 10 px
			// low at frame 5 and centred at frame 10.
			if (animationFrame >= 5)
			{
				float x = getDrawX() + (float)Math.round((getBoundsW() - image.getWidth())/2f);
				float y = getDrawY() + (float)Math.round((getBoundsH() - image.getHeight())/2f) - 1;
				y += (10 - animationFrame) * 2 + 1;
				canvas.drawBitmap (image, x, y, getPaint());
			}
		}		
		
		void hide()
		{
			BCAAnimation an = BCAAnimation.creatObjectHideAnimation();
			// The view is removed when the hide animation ends; the board clears its own slot
			// separately.
			an.setRemovedViewOnAnimationEnd (this);
			addAnimation (an, null);			
		}
	}	
}

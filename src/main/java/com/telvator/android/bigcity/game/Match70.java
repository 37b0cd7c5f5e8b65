/*
 * A tile-matching mini-game in which the player taps board pictures that match one of three target
 * pictures shown above a 12 by 7 board whose cell layout comes from Consts.GAME_MATCH_70_DATA.
 * Match70 reads layout points from its XML, loads five picture sheets and the strike marks, builds
 * a Match70Grid, and its state machine then creates the pictures and the three
 * Match70PictureToFind targets. The grid handles taps: a match scores, shifts the pictures above
 * down, drops in a new one and refreshes that target, while a miss adds a strike. Turning every
 * cell of value 2 into 1 wins. Saved data is one strikes byte, three target shorts, then 84 pairs
 * of a cell byte and a picture short; each reader calls reset() and skips the earlier parts, so
 * write() and the readers must keep this order.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;

public class Match70 extends XMLCollection
{
	/**
	 * Picture type t is drawn from sheet t / 64 at frame t % 64; getFreeType hands out types
	 * 0..279, so t / 64 stays within these five sheets.
	 */
	public static final int[] MATCH_NAMES = { R.drawable.match1, R.drawable.match2,
		R.drawable.match3, R.drawable.match4, R.drawable.match5 };

	public static final int TILE_WIDTH = App.BUILD == 1 ? 53 : 47;

	/**
	 * Sizes strikeViews; the strikes actually allowed are maxStrikes, which drops by one for every
	 * three game numbers.
	 */
	public static final int MAX_STRIKES = 10;

	CGRect RECT_TILEGRID_DIMENSIONS;

	CGPoint POINT_PAINTING_OFFSET;

	CGPoint POINT_MATCH_TILE;

	ArrayList<CGPoint> POINTARRAY_STRIKE_CHECKS;

	/**
	 * Set by the constructor; the inner classes reach the outer game through it, so it points to
	 * the most recently built game.
	 */
	static Match70 game;

	MultiImage[] collections = new MultiImage[5];

	int gameNumber;

	int strikes;

	int maxStrikes;

	int[][] data;

	Bitmap locationImage;

	/**
	 * Stays null until state 2 creates the targets, which is why pause() and write() check each
	 * entry.
	 */
	Match70PictureToFind[] toFind = new Match70PictureToFind[3];


	Match70Grid grid;

	MultiImage tileAni;

	RectUIView shadow;
	
	UIImageView strikeViews[] = new UIImageView[MAX_STRIKES];
	
	// saved game data
	SLData gameData;

	public Match70(Context context, SLData _data)
	{
		super(context, new CGRect(0, 0, App.getWidth(), App.getHeight()),
			R.xml.gameboardmatch70);
		correctParentOffsets();
		trace("Match70.init");
		game = this;
		App app = App.get();

		gameData = _data;

		// Layout values are read by key from the gameboardmatch70 XML given to the superclass.
		RECT_TILEGRID_DIMENSIONS = rectFromKey("RECT_TILEGRID_DIMENSIONS");
		POINT_PAINTING_OFFSET = pointFromKey("POINT_PAINTING_OFFSET");
		POINT_MATCH_TILE = pointFromKey("POINT_MATCH_TILE");
		POINTARRAY_STRIKE_CHECKS = pointArrayFromKey("POINTARRAY_STRIKE_CHECKS");

		locationImage = getLocationImage();
		// The translucent white rectangle (alpha 0x33) covers exactly the area where draw() paints
		// the location image.
		CGRect whiteShadowRect = Utils.CGRectMake(null, POINT_PAINTING_OFFSET.x,
			POINT_PAINTING_OFFSET.y, locationImage.getWidth(),
			locationImage.getHeight());
		shadow = new RectUIView(whiteShadowRect);
		shadow.backgroundColor = 0x33FFFFFF;
		addSubview(shadow, false);

		tileAni = new MultiImage(context, R.drawable.tileani);

		for (int i = 0; i < 5; i++)
		{
			collections[i] = new MultiImage(context, MATCH_NAMES[i], 8,
				(i < 4 ? 8 : 3));
		}

		gameNumber = getGameNumber(2);
		// For example gameNumber 5 gives 10 - 5 / 3 = 9 strikes.
		maxStrikes = MAX_STRIKES - gameNumber / 3;

		// A save already at maxStrikes counts as a lost game: strikes and time restart and
		// gameData is dropped, so the grid and targets below are generated fresh.
		if (gameData != null)
		{
			gameData.reset();
			setStrikes(gameData.readByte());
			
			// if we lose the game
			if (strikes == maxStrikes)
			{
				setStrikes(0);
				app.setTime(600.f);
				gameData = null;
			}
		} else
		{
			setStrikes(0);
			app.setTime(600.f);
		}

		Bitmap tileGridImage = Utils.getBitmap(context, R.drawable.tilegrid);
		grid = new Match70Grid(context, gameNumber, RECT_TILEGRID_DIMENSIONS,
			gameData, tileGridImage);
		grid.setGlobalCoordinate(true);
		addSubview(grid, false);

		
		Bitmap strikeImageEmpty  = Utils.getBitmap(context, R.drawable.strike0);
		Bitmap strikeImage  = Utils.getBitmap(context, R.drawable.strike);
		
		// Each slot gets an empty mark one pixel up and left plus a filled mark on top; only the
		// filled marks are kept, and setStrikes shows or hides them. POINTARRAY_STRIKE_CHECKS
		// needs at least maxStrikes points.
		for (int i = 0; i < maxStrikes; i++)
		{
			CGPoint pos = POINTARRAY_STRIKE_CHECKS.get(i);
			UIImageView strikeView = new UIImageView(strikeImageEmpty);
			strikeView.setGlobalCoordinate(true);
			strikeView.setFrame(pos.x - 1, pos.y - 1, strikeImageEmpty.getWidth(), strikeImageEmpty.getHeight());
			addSubview(strikeView, false);
			
			strikeView = new UIImageView(strikeImage);
			strikeView.setGlobalCoordinate(true);
			strikeView.setFrame(pos.x, pos.y, strikeImage.getWidth(), strikeImage.getHeight());
			addSubview(strikeView, false);
			strikeViews[i] = strikeView;
		}

		// Earlier setStrikes calls ran before strikeViews existed and skipped every slot, so the
		// count is applied again now that the marks exist.
		setStrikes(strikes);
		setState(1, 0.7f, true);
	}

	public void dealloc()
	{

	}

	/**
	 * Runs the game's own states and passes any other state to the superclass; state 1 shows help
	 * page 2.
	 */
	boolean setStateTick()
	{
		App app = App.get();
		boolean result = true;
		switch (state)
		{
		case 1:
			showHelp(2);
			break;

		case 2:
			// Pictures are created before the targets so getRandomTypeToFind has board types to
			// choose from. After reset the strikes byte is skipped so each target reads its own
			// short; -1, written for a missing target, picks a random type.
			grid.initPictures(gameData);
			
			if (gameData != null)
			{
				gameData.reset();
				gameData.readByte();
			}
			
			for (int i = 0; i < 3; i++)
			{
				// Targets are spaced TILE_WIDTH plus a gap apart: with BUILD 1 that is 56 pixels,
				// so they sit at POINT_MATCH_TILE.x - 2, + 54 and + 110; otherwise 54 pixels.
				CGPoint pos = Utils.CGPointMake(null, POINT_MATCH_TILE.x - 2
					+ (TILE_WIDTH + (App.BUILD == 1 ? 3 : 7)) * i,
					POINT_MATCH_TILE.y - 3);

				Match70PictureToFind view = new Match70PictureToFind(i, pos);
				if (gameData != null)
				{
					short savedType =  gameData.readShort();
					System.out.println("readType "+savedType);
					if (savedType < 0)
						view.setType(grid.getRandomTypeToFind());
					else
						view.setType(savedType);					
				}
				else
					view.setType(grid.getRandomTypeToFind());
				toFind[i] = view;
				addSubview(view, false);
			}

			break;

		case 3:
			// Win sequence: the level is passed and saved, the board fades out, and state 6
			// follows after one second.
			app.onPassMiniGameLevel();
			saveWin();
			hideAll();
			shadow.fadeOut();
			grid.hide();
			for (int i = 0; i < 3; i++)
			{
				toFind[i].fadeOut();
			}
			app.playSound(R.raw.paintingrevealed);
			setState(6, 1.0f, true);

			// The cast applies to time before multiplying: score 1200 with 45.7 seconds left gives
			// 1200 + 45 * 10 = 1650.
			scoreForSkipping = app.score() + (int)app.gameSettings.time * 10;
			app.showSkipView();
			break;

		case 4:
			startTimeBonusAnimation();
			break;

		case 6:
			// The next state waits for the duration showNextStop returns, then state 4 starts the
			// time bonus animation.
			float duration = app.topView.showNextStop();
			app.playSound(R.raw.paintinglocationname);
			setState(4, duration, false);
			break;

		case 21:
			// Moves straight to state 11 without the delay setState would add, and shows the
			// postcard.
			state = 11;
			Postcard.show(app.mainView);
			break;

		default:
			result = super.setStateTick();
		}
		return result;
	}

	Match70PictureToFind getToFind(int index)
	{
		return toFind[index];
	}

	MultiImage getCollection(int index)
	{
		return collections[index];
	}

	void setStrikes(int _strikes)
	{
		// The modulo keeps strikes within 0..maxStrikes: with maxStrikes 9, a value of 10 wraps to
		// 0. Only marks that go from hidden to shown get the wow animation.
		strikes = _strikes % (maxStrikes + 1);
		for (int i = 0; i < maxStrikes; i++)
		{
			if (strikeViews[i] != null)
			{
				boolean show = i < strikes;
				if (show && strikeViews[i].hidden)
				{
					strikeViews[i].addAnimation(Animation.makeWowAnimation(1), null);
				}
				strikeViews[i].hidden = !show;
			}
		}
	}
	
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		// The location image is painted after super.draw, at the same offset as the shadow
		// rectangle.
		canvas.drawBitmap(locationImage, POINT_PAINTING_OFFSET.x,
			POINT_PAINTING_OFFSET.y, getPaint());
	}

	void win()
	{
		// Reaches the win sequence in state 3 after a two-second delay.
		setState(3, 2.0f, true);
	}
	
	void debugWinTick()
	{
		win();
	}

	void pause(boolean _pause)
	{
		grid.pause(_pause);
		for (int i = 0; i < 3; i++)
			if (toFind[i] != null)
				toFind[i].pause(_pause);
	}
	
	@Override
	protected void write(SLData _data)
	{
		// Order must match the readers: strikes byte, three target shorts with -1 for a missing
		// target, then the grid cells.
		_data.appendByte((byte)strikes);
		for (int i = 0; i < 3; i++)
		{
			short value = -1;
			if (toFind[i] != null)
			{
				value = (short)toFind[i].type;
			}
			System.out.println("saveType "+value);
			_data.appendShort(value);
		}
		grid.write(_data);
	}
	
	
	void solve()
	{
		grid.solve();
	}

	/**
	 * Board model and view: data holds 0 for no cell, 1 for a cleared cell and 2 for a covered
	 * cell, and pictures holds the picture in each cell. The used array stops two cells from
	 * getting the same type.
	 */
	class Match70Grid extends UIView
	{
		Bitmap tileGrid;

		int[][] data;

		Match70Picture[][] pictures;

		boolean[] used;

		Bitmap background;

		int tileSize;

		int[] types;

		CGRect clickRect;

		public Match70Grid(Context context, int gameNumber, CGRect _frame,
			SLData gameData, Bitmap _tileGrid)
		{
			// Starts as a full 12 by 7 square-tile area and is moved later once the board's
			// bounding box is known.
			super(new CGRect(0, 0, _tileGrid.getWidth() * 12, _tileGrid.getWidth() * 7));

			tileGrid = _tileGrid;
			tileSize = tileGrid.getWidth();
			types = new int[12 * 7];

			data = new int[7][12];

			int x1 = 100, x2 = -1, y1 = 100, y2 = -1;
			
			// Skips the strikes byte and the three target shorts so the loop below reads the cell
			// pairs.
			if (gameData != null)
			{
				gameData.reset();
				gameData.readByte();
				for (int i = 0; i < 3; i++)
					gameData.readShort();
			}
			
			used = new boolean[5 * 56];
			pictures = new Match70Picture[7][12];
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 12; x++)
				{
					// The bounding box uses the table layout, not the saved cells, so a restored
					// board is placed where the new one was; the saved byte then replaces the cell
					// value and the picture short is left for initPictures.
					data[y][x] = Consts.GAME_MATCH_70_DATA[gameNumber][y][x];
					if (data[y][x] != 0)
					{ // bounding box of the board
						x1 = Math.min(x1, x);
						x2 = Math.max(x2, x);
						y1 = Math.min(y1, y);
						y2 = Math.max(y2, y);
					}
					if (gameData != null)
					{
						data[y][x] = gameData.readByte();
						gameData.readShort();
					}
				}

			// Centers the bounding box in _frame: with cx 400, x1 2, x2 9 and tileSize 50, w is
			// 400 and the frame x is 400 - 200 - 100 = 100, so column 2 starts at 200 = cx - w /
			// 2.
			int cx = (int)(_frame.x + _frame.w / 2);
			int cy = (int)(_frame.y + _frame.h / 2);

			int w = (x2 - x1 + 1) * tileGrid.getWidth();
			int h = (y2 - y1 + 1) * tileGrid.getHeight();

			setFrame(cx - w / 2 - tileSize * x1, cy - h / 2 - tileSize * y1,
				tileSize * 12, tileSize * 7);
			// In the grid's own coordinates, so it starts at column x1 and row y1 and covers only
			// the bounding box.
			clickRect = Utils.CGRectMake(null, tileSize * x1, tileSize * y1, w, h);

			background = Utils.getBitmap(context, R.drawable.tileface);

			backgroundColor = Color.WHITE;

		}

		public void dealloc()
		{

		}
		
		/**
		 * Scratch list of rows for one tap's column shift, reused on each match.
		 */
		int[]columnRows = new int[7];
		
		
		/**
		 * Collects the types of board pictures that no target shows yet: covered cells fill types
		 * from the front and the other cells from the back, and covered cells are chosen whenever
		 * there is one, which steers targets toward cells that still need breaking.
		 */
		int getRandomTypeToFind()
		{
			for (int k = types.length - 1; k >= 0; k--)
				types[k] = 0;

			int countTiled = 0;
			int countClear = 0;
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 12; x++)
					if (data[y][x] != 0)
					{
						if (pictures[y][x] == null)
							continue;
						int type = pictures[y][x].type;
						boolean find = false;
						for (int i = 0; i < 3; i++)
						{
							Match70PictureToFind toFind = game.getToFind(i);
							if (toFind != null && toFind.type == type)
							{
								find = true;
								break;
							}
						}

						if (!find)
						{
							if (data[y][x] == 2)
								types[countTiled++] = type;
							else
								types[7 * 12 - 1 - countClear++] = type;
						}

					}

			return (countTiled != 0) ? types[Utils.arc4random() % countTiled]
				: types[7 * 12 - 1 - Utils.arc4random() % countClear];
		}

		void initPictures(SLData gameData)
		{
			// Each cell's picture short is read in order after skipping the strikes byte, the
			// target shorts and that cell's byte; a negative type leaves the cell empty.
			if (gameData != null)
			{
				gameData.reset();
				gameData.readByte();
				for (int i = 0; i < 3; i++)
					gameData.readShort();
			}


			for (int i = 0; i < used.length; i++)
			{
				used[i] = false;
			}

			for (int y = 0; y < 7; y++)
			{
				for (int x = 0; x < 12; x++)
				{
					int type = -1;
					if (gameData != null)
					{
						gameData.readByte();
						type = gameData.readShort();
					} else if (data[y][x] != 0)
					{
						type = getFreeType();
					}

					if (type < 0)
						continue;

					int pictureSize = game.getCollection(0).width;
					// The drop delay is 6 - y, so the bottom row lands first and the top row waits
					// 0.6 seconds.
					Match70Picture picture = new Match70Picture(type, pointFromXY(
						x, y), y, 6 - y, pictureSize);
					game.addSubview(picture, false);
					pictures[y][x] = picture;
					used[type] = true;
				}
			}
		}

		void write(SLData _data)
		{
			for (int y = 0; y < 7; y++)
			{
				for (int x = 0; x < 12; x++)
				{
					_data.appendByte((byte)data[y][x]);
					short type = -1;
					if (pictures[y][x] != null) 
						type = (short)pictures[y][x].type;
					_data.appendShort(type);
				}
			}
		}

		CGPoint pointFromXY(int x, int y)
		{
			// Cell centre on screen; tileSize / 2 is integer division, so with tileSize 47, draw x
			// 100 and column 2 the result is 100 + 94 + 23 + 0.5 = 217.5.
			float cx = (float)(getDrawX() + tileSize * x + tileSize / 2 + 0.5);
			float cy = (float)(getDrawY() + tileSize * y + tileSize / 2 + 0.5);
			return Utils.CGPointMake(null, cx, cy);
		}

		public void draw(Canvas canvas)
		{
			int yy = (int)getDrawY();
			for (int y = 0; y < 7; y++)
			{
				int xx = (int)getDrawX();
				for (int x = 0; x < 12; x++)
				{
					int val = data[y][x];
					if (val != 0)
					{
						// A covered cell shows its own piece of the tileface bitmap: it is drawn
						// at the grid origin and clipped to the cell, and the grid frame goes on
						// top.
						if (val == 2)
						{
							canvas.save();
							canvas.clipRect(xx, yy, xx + tileSize, yy + tileSize);
							canvas.drawBitmap(background, getDrawX(), getDrawY(),
								getPaint());
							canvas.restore();
						}
						canvas.drawBitmap(tileGrid, xx, yy, null);
					}
					xx += tileSize;
				}
				yy += tileSize;
			}
		}

		int getFreeType()
		{
			// Retries random types until an unused one comes up, which depends on fewer than 280
			// types being in use.
			for (;;)
			{
				int type = Utils.arc4random() % (5 * 56);
				if (used[type])
					continue;
				return type;
			}
		}

		boolean pointInside(CGPoint point, MotionEvent event)
		{
			return Utils.CGRectContainsPoint(clickRect, point);
		}

		IPoint screenToGrid(CGPoint point)
		{
			IPoint result = new IPoint(-1, -1);
			// Uses the grid frame through the static game; cells outside the board or of value 0
			// return (-1, -1).
			int x = (int)(point.x - grid.getFrameX()) / grid.tileSize;
			int y = (int)(point.y - grid.getFrameY()) / grid.tileSize;
			if (x < 0 || x >= 12 || y < 0 || y >= 7 || data[y][x] == 0)
				return result;
			result.x = x;
			result.y = y;
			return result;
		}

		public boolean touchesBegan(ArrayList<MotionEvent> touches)
		{
			// Taps count only while the game is in state 2.
			if(game.state!=2)
				return false;
			
			App app = App.get();
			Context context = app.getContext();

			CGPoint _point = Utils.locationInView(touches, this, MotionEvent.ACTION_DOWN);
			if (_point == null)
				return false;
			IPoint p = screenToGrid(_point);

			if (p.x < 0 || p.y < 0)
				return false;

			int cellx = p.x, celly = p.y;
			Animation animation;

			if (pictures[celly][cellx] == null)
				return false;
			for (int i = 0; i < 3; i++)
			{
				int type = pictures[celly][cellx].type;
				if (game.getToFind(i).type == type)
				{
					// A match on a covered cell scores 100 and on a cleared cell 50.
					int score = (data[celly][cellx] == 2) ? 100 : 50;
					animation = Animation.createWithInt(score, app.fontWhiteTop);
					animation.addBubbleAnimation(pointFromXY(cellx, celly));
					app.setScore(app.score() + score);

					pictures[celly][cellx].hide();
					pictures[celly][cellx] = null;
					used[type] = false;
					
					
					// columnRows lists the rows of the column, starting at the tapped cell and going up
					// through every row above it that holds a picture. Each picture in the list
					// shifts down into the slot of the one below it. Only the topmost slot is then
					// refilled with a new picture.
					int count = 0;
					// Example: tap row 5 with pictures in rows 4 and 2 and row 3 empty, giving
					// rows 5, 4, 2 and count 3; row 4 moves to 5 with delay 0, row 2 moves to 4
					// with delay 1, and the new picture drops into row 2 with delay 3 while row 3
					// stays empty.
					for (int k=0; k<columnRows.length; k++) columnRows[k] = 0;
					columnRows[count++] = celly;
					int y = celly;
					
					while (--y >= 0)
						if (pictures[y][cellx] != null)
							columnRows[count++] = y;

					// move data down 

					for (int ii = 0; ii < count - 1; ii++)
					{
						int yFrom = columnRows[ii + 1];
						int yTo = columnRows[ii];
					
						pictures[yTo][cellx] = pictures[yFrom][cellx];
						pictures[yTo][cellx].moveTo(pointFromXY(cellx, yTo), ii);
					}
					y = columnRows[count - 1];

					type = getFreeType();
					int pictureSize = game.getCollection(0).width;
					Match70Picture picture = new Match70Picture(type, pointFromXY(
						cellx, y), y, count, pictureSize);
					game.addSubview(picture, true);
					pictures[y][cellx] = picture;
					used[type] = true;

					// The matched target changes only after the new picture is placed, so the new
					// picture's type can be chosen too.
					game.getToFind(i).setType(getRandomTypeToFind());

					// Breaking a cover is the only step that can finish the board, so the win is
					// checked only here.
					if (data[celly][cellx] == 2)
					{
						data[celly][cellx] = 1;
						setNeedsDisplayInRect(Utils.CGRectMake(null, tileSize
							* cellx, tileSize * celly, tileSize, tileSize));
						game.addWoodBreakAnimation(context,
							pointFromXY(cellx, celly), 1.f);
						app.playSound(R.raw.woodentilebreak);
						testWin();
					}

					return true;
				}
			}	
			

			// wrong tile: add a strike
			game.setStrikes(game.strikes + 1);
			app.showRedX(pointFromXY(cellx, celly));
			
			if (game.strikes == game.maxStrikes)
			{
				app.addShadow();
				XMLCollection.showDialog(R.xml.gamestrikeslost);
			}
			
			return true;
		}

		void testWin()
		{
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 12; x++)
					if (data[y][x] == 2)
						return;
			game.win();
		}

		void solve()
		{
			// Gives the types of the first three covered cells with pictures to targets 2, 1 and 0
			// and sets every other covered cell to 1, leaving three covered cells whose pictures
			// each match a target.
			int count = 3;
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 12; x++)
					if (data[y][x] == 2 && pictures[y][x] != null)
					{
						if (count > 0)
						{
							count--;
							if (count < 3)
								game.getToFind(count).setType(pictures[y][x].type);
						} else
							data[y][x] = 1;
					}

			setNeedsDisplay();
		}

		void hide()
		{
			for (int y = 0; y < 7; y++)
			{
				for (int x = 0; x < 12; x++)
				{
					if (pictures[y][x] != null)
						pictures[y][x].fadeOut();
				}
			}
			fadeOut();
		}

		void pause(boolean _pause)
		{
			if (pictures == null)
				return;
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 12; x++)
					if (pictures[y][x] != null)
						if (_pause)
							pictures[y][x].fadeOut();
						else
							pictures[y][x].fadeIn();
		}
	}

	class Match70Picture extends UIView
	{
		int type;

		public Match70Picture(int _type, CGPoint _center, int row, int delay,
			int pictureSize)
		{
			// The drop starts at y 0, holds there 0.1 seconds per delay step, overshoots 5 pixels
			// below the centre and then settles on it.
			super(new CGRect(_center.x - pictureSize / 2, _center.y
				- pictureSize / 2, pictureSize, pictureSize));
			setGlobalCoordinate(true);
			type = _type;
			backgroundColor = Color.WHITE;

			float x = _center.x;
			float y0 = 0;
			CAKeyframeAnimation dropAnimation = new CAKeyframeAnimation(AnimationStageGroup.POSITION);

			dropAnimation.timingFunction = 1;
			dropAnimation.add(x, y0, (float)(0.1 * delay));
			dropAnimation.add(x, _center.y + 5, 0.4f);
			dropAnimation.add(x, _center.y, 0.1f);
			dropAnimation.setDurationByKeyTimes();
			addAnimation(dropAnimation, null);
		}

		boolean pointInside(CGPoint point, MotionEvent event)
		{
			// Returning false leaves taps to the grid underneath.
			return false;
		}

		public void draw(Canvas canvas)
		{
			game.getCollection(type / 64).drawAtPoint(canvas, getDrawX(),
				getDrawY(), type % 64, getPaint());
		}

		void hide()
		{
			App app= App.get();
			BCAAnimation an = BCAAnimation.creatObjectHideAnimation();
			an.setRemovedViewOnAnimationEnd(this);
			addAnimation(an, null);
		}

		void moveTo(CGPoint point, int delay)
		{
			float x = point.x;
			// The drop starts from the current centre, and the final centre is set right away so
			// later shifts and hit tests use the new cell.
			float y0 = getCenter().y;
			float y = point.y;

			CAKeyframeAnimation dropAnimation = new CAKeyframeAnimation(AnimationStageGroup.POSITION);

			dropAnimation.timingFunction = 1;
			dropAnimation.add(x, y0, 0.f);
			dropAnimation.add(x, y0, (float)(0.1 * delay));
			dropAnimation.add(x, y + 5, 0.4f);
			dropAnimation.add(x, y, 0.1f);
			dropAnimation.setDurationByKeyTimes();

			addAnimation(dropAnimation, null);
			setCenter(point);
		}

	}

	/**
	 * Target slot: a 50 ms timer runs tileAni frames as a spin, and the picture is drawn only once
	 * the spin rests on frame 0 and the game is not paused.
	 */
	class Match70PictureToFind extends UIView
	{
		private int type;

		Bitmap picture, picturePrev;

		NSTimer timer;

		int frame;

		boolean paused;

		public Match70PictureToFind(int _type, CGPoint pos)
		{
			super(new CGRect(pos.x, pos.y, game.tileAni.width,
				game.tileAni.height));
			setGlobalCoordinate(true);
			type = -1;

			backgroundColor = Color.WHITE;
			frame = game.tileAni.frames / 2;
			setGlobalCoordinate(true);

			timer = new NSTimer(50, true)
			{

				public void onAction()
				{
					Match70PictureToFind.this.tick();
				}
			};
		}

		public void update(long time, int cnt)
		{
			// The timer only runs when this view's update is called.
			if (timer != null)
				timer.update(time);
			super.update(time, cnt);
		}

		boolean pointInside(CGPoint point, MotionEvent event)
		{
			return false;
		}

		public void draw(Canvas canvas)
		{
			game.tileAni.drawAtPoint(canvas, getDrawX(), getDrawY(), frame,
				getPaint());
			if (picture != null && frame == 0 && !paused)
			{
				int x = (int)(getDrawX() + (game.tileAni.width - picture.getWidth() + 1) / 2);
				int y = (int)(getDrawY() + (game.tileAni.height - picture.getHeight() + 1) / 2);
				canvas.drawBitmap(picture, x, y, getPaint());
			}
		}

		void tick()
		{
			// Frame 0 is the resting state; any other frame advances each tick until it wraps to 0
			// and stops. With 10 frames, starting at 1 takes nine ticks, about 450 ms.
			if (frame != 0)
			{
				frame = (frame + 1) % game.tileAni.frames;
				setNeedsDisplay();
			}
		}

		public void dealloc()
		{
		}

		void setType(int _type)
		{
			System.out.println("setType " + _type);
			
			App app=App.get();
			picturePrev = picture;
			this.type = _type;
			picture = game.getCollection(type / 64).getFrame(type % 64);
			// With a previous picture the spin starts from frame 1 and plays fully; the first
			// picture starts from frame 5 and spins for a shorter time.
			frame = (picturePrev != null ? 1 : 5);
			app.playSound(R.raw.tilespin);
		}

		void pause(boolean _pause)
		{
			if (_pause)
				fadeOut();
			else
				fadeIn();
		}

		void stopTimer()
		{
			timer.invalidate();
		}

	}
	

}

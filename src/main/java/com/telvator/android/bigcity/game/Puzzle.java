/*
 * Runs a jigsaw mini-game on a 7-by-4 grid of 28 pieces. The constructor reads layout values and
 * picks one of two shape layouts. It cuts the location picture into one bitmap per piece using the
 * mask sprite, then scatters the pieces at random inside puzzleBounds. A touch lifts one loose
 * piece into a PieceView that follows the finger; releasing it snaps the piece onto its grid slot
 * when it is close enough. When every piece is placed, the state-tick chain plays the win
 * sequence. Inner pieces reach the sprites and images through the static game field. Saves write
 * positionsType and then each piece, and the constructor reads them back in that same order.
 */
package com.telvator.android.bigcity.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Head class of jigsaw game.
 * 
 */
public class Puzzle extends XMLCollection
{
	// Piece types count. From 0 to 17.
	public static final int			PIECE_TYPES_COUNT			= 18;
	// Num of pieces in jigsaw.
	public static final int			PIECES_COUNT				= 28;
	// Test distance that will fix placed piece.
	public static final int			TEST_RADIUS					= R(15);

	/**
	 * Piece states: NORMAL lies loose and can be picked up; FLY is being dragged, so the PieceView
	 * draws it instead of the board; PLACED sits on its target, draws without a shadow and ignores
	 * touches.
	 */
	public static final int			PPS_NORMAL					= 0;
	public static final int			PPS_FLY						= 1;
	public static final int			PPS_PLACED					= 2;

	// Coordinates of jigsaw pieces in single mask file.
	static final int				PUZZLE_PIECES_MASK[]		= { R(64), R(446), R(58), R(64), R(27), R(27), R(61), R(74), R(73), R(58), R(36), R(27), R(0), R(317),
																		R(59), R(64), R(31), R(27), R(0), R(192), R(65), R(61), R(27), R(30), R(0), R(61), R(61),
																		R(73), R(30), R(36), R(65), R(205), R(64), R(61), R(36), R(30), R(58), R(510), R(58), R(64),
																		R(27), R(36), R(0), R(134), R(74), R(58), R(36), R(30), R(0), R(504), R(58), R(64), R(30),
																		R(36), R(59), R(330), R(65), R(58), R(27), R(27), R(61), R(266), R(61), R(64), R(30), R(27),
																		R(64), R(388), R(64), R(58), R(36), R(27), R(74), R(132), R(58), R(73), R(27), R(36), R(0),
																		R(0), R(74), R(61), R(36), R(30), R(74), R(0), R(58), R(74), R(30), R(36), R(0), R(388),
																		R(64), R(58), R(27), R(30), R(0), R(253), R(61), R(64), R(30), R(36), R(0), R(446), R(64),
																		R(58), R(36), R(30) };

	// Coordinates of jigsaw pieces in single overlay file.
	static final int				PUZZLE_PIECES_OVERLAY[]		= { R(119), R(184), R(58), R(64), R(27), R(27), R(148), R(0), R(74), R(58), R(36), R(27), R(189), R(183),
																		R(58), R(65), R(30), R(27), R(222), R(0), R(65), R(61), R(27), R(30), R(0), R(119), R(61),
																		R(74), R(30), R(36), R(139), R(58), R(64), R(61), R(36), R(30), R(247), R(193), R(58), R(64),
																		R(27), R(36), R(74), R(0), R(74), R(58), R(36), R(30), R(0), R(193), R(58), R(64), R(30), R(36),
																		R(74), R(58), R(65), R(58), R(27), R(27), R(128), R(119), R(61), R(65), R(30), R(27), R(203),
																		R(61), R(64), R(58), R(36), R(27), R(250), R(119), R(58), R(74), R(27), R(36), R(0), R(0), R(74),
																		R(61), R(36), R(30), R(61), R(174), R(58), R(74), R(30), R(36), R(64), R(116), R(64), R(58), R(27),
																		R(30), R(189), R(119), R(61), R(64), R(30), R(36), R(0), R(61), R(64), R(58), R(36), R(30) };

	// Coordinates of jigsaw pieces in single shadows file.
	static final int				PUZZLE_PIECES_SHADOW[]		= { R(65), R(569), R(65), R(71), R(30), R(30), R(0), R(135), R(81), R(65), R(40), R(30), R(65), R(497),
																		R(65), R(72), R(34), R(30), R(81), R(69), R(72), R(70), R(30), R(34), R(71), R(273), R(69), R(82),
																		R(34), R(40), R(81), R(139), R(72), R(69), R(40), R(34), R(0), R(565), R(65), R(72), R(30), R(40),
																		R(0), R(69), R(81), R(66), R(40), R(34), R(66), R(426), R(66), R(71), R(34), R(40), R(72), R(208),
																		R(72), R(65), R(30), R(30), R(69), R(355), R(69), R(71), R(34), R(30), R(0), R(266), R(71), R(65),
																		R(39), R(30), R(0), R(484), R(65), R(81), R(30), R(40), R(0), R(0), R(82), R(69), R(40), R(33),
																		R(0), R(403), R(66), R(81), R(34), R(40), R(82), R(0), R(71), R(66), R(30), R(34), R(0), R(331),
																		R(69), R(72), R(34), R(40), R(0), R(200), R(72), R(66), R(40), R(34) };

	static final int				HINT_GLOW[]					= { R(0), R(0), R(92), R(86), R(41), R(41) };
	/**
	 * Set in the constructor; PuzzlePiece methods read the sprites and piece bitmaps through it,
	 * so they always use the most recently constructed Puzzle.
	 */
	static Puzzle					game;

	/**
	 * Floating view that draws the dragged piece above the board while it moves.
	 */
	class PieceView extends UIView
	{
		PuzzlePiece		piece;
		CGPoint			offset;

		public PieceView(final PuzzlePiece _piece, CGPoint pos, CGPoint _offset)
		{
			// The frame is R(100) square and centred on pos minus offset, since the origin backs
			// off R(50) on each axis.
			super(new CGRect(pos.x - _offset.x - Puzzle.R(50), pos.y - _offset.y - Puzzle.R(50), Puzzle.R(100), Puzzle.R(100)));

			piece = _piece;
			offset = _offset;
			backgroundColor = 0xffffffff;
			clearsContextBeforeDrawing = false;
		}

		@Override
		public void dealloc()
		{
		}

		@Override
		public void draw(final Canvas canvas)
		{
			// Adding R(50) to the frame origin puts the piece's hot point at the view centre,
			// which touchesEnded reads back as the drop position.
			piece.drawAtPoint(canvas, Puzzle.R(50) + getFrameX(), Puzzle.R(50) + getFrameY());
		}
	}

	; // class PieceView

	/**
	 * type selects the sprite frame in masks, overlays and shadows; number selects the piece
	 * bitmap and the grid slot; pos and targetPos are hot-point positions.
	 */
	class PuzzlePiece
	{
		int			type, state, number;
		CGPoint		pos, targetPos;

		public PuzzlePiece()
		{
			// The constructor immediately changes this to PPS_NORMAL for new pieces.
			state = PPS_PLACED;
		}

		CGRect getBounds()
		{
			CGPoint hot = game.masks.getHot(type);
			CGRect rect = game.masks.getRect(type);
			// Width and height grow by twice shadowOffset so the area covers the shadow, which is
			// drawn up to 2 × shadowOffset away while flying.
			return Utils.CGRectMake(null, pos.x - hot.x, pos.y - hot.y, rect.w + shadowOffset.x * 2, rect.h + shadowOffset.y * 2);
		}

		void put()
		{
			state = PPS_NORMAL;
			// The snap test uses a square, not a circle: with BUILD 1, TEST_RADIUS = 15*115/73 =
			// 23, so a drop 20 right and 20 down (about 28 away) still snaps.
			CGRect testRect = Utils.CGRectMake(null, targetPos.x - TEST_RADIUS, targetPos.y - TEST_RADIUS, TEST_RADIUS * 2, TEST_RADIUS * 2);
			if (Utils.CGRectContainsPoint(testRect, pos)) {
				state = PPS_PLACED;
				pos = targetPos;
			}
		}

		void drawAtPoint(final Canvas canvas, float pointx, float pointy)
		{
			if (state != PPS_PLACED) {
				int shadowX = (int)(pointx + shadowOffset.x);
				int shadowY = (int)(pointy + shadowOffset.y);
				// A flying piece gets its shadow offset doubled.
				if (state == PPS_FLY) {
					shadowX += shadowOffset.x;
					shadowY += shadowOffset.y;
				}
				game.shadows.drawAtPoint(canvas, shadowX, shadowY, type, 384, null);
			}

			CGPoint hot = game.masks.getHot(type);
			// The bitmap was cut in createImages with the same hot offset, so it lines up with the
			// mask frame and the overlay drawn at the same point.
			canvas.drawBitmap(game.getImageByNumber(number), pointx - hot.x, pointy - hot.y, null);

			game.overlays.drawAtPoint(canvas, pointx, pointy, type, 384, null);
		}

		boolean containsPoint(CGPoint point)
		{
			if (state == PPS_PLACED)
				return false;
			// Hits are tested against a fixed R(53) square around pos rather than the piece
			// outline.
			CGRect rect = Utils.CGRectMake(null, pos.x - R(53) / 2, pos.y - R(53) / 2, R(53), R(53));
			return Utils.CGRectContainsPoint(rect, point);
		}

		void read(final SLData _data)
		{
			// Field order must match write exactly: three bytes, then two float pairs.
			number = _data.readByte();
			type = _data.readByte();
			state = _data.readByte();
			targetPos = _data.readCGPoint();
			pos = _data.readCGPoint();
		}

		void write(final SLData _data)
		{
			// The byte casts fit because numbers stay below 28 and types below 18.
			_data.appendByte((byte)number);
			_data.appendByte((byte)type);
			_data.appendByte((byte)state);
			_data.appendCGPoint(targetPos);
			_data.appendCGPoint(pos);
		}
	}

	; // class PuzzlePiece

	/**
	 * Piece being dragged, or null; set in touchesBegan and cleared in touchesEnded.
	 */
	PuzzlePiece		selected;
	Bitmap			images[];
	Bitmap			picture;

	CoolSprite		masks, shadows, overlays;
	ArrayList<PuzzlePiece>	pieces;
	/**
	 * Screen position of the solved picture's top-left; targets are offset from it.
	 */
	CGPoint			puzzleSolutionOrigin;
	CGPoint			shadowOffset;
	CGPoint			firstPieceOffset;
	/**
	 * Distance between neighbouring grid hot points, used on both axes.
	 */
	int				pieceSpacing;
	/**
	 * Area for random scatter positions and for clamping drags.
	 */
	CGRect			puzzleBounds;
	PieceView		pieceView;

	/**
	 * 0 or 1; chooses which POINTARRAY_POSITIONS_ list supplies piece shapes. It is saved first so
	 * a restore rebuilds the same shapes.
	 */
	byte			positionsType;
	/**
	 * Piece type for each grid slot n; must hold at least PIECES_COUNT entries.
	 */
	int[]			positions;

	public Puzzle(final Context context, SLData data)
	{
		super(context, Utils.CGRectMake(null, 0, 0, App.getWidth(), App.getHeight()), R.xml.gameboarduipuzzle);
		correctParentOffsets();

		// Must be set before createImages and the piece loop, because PuzzlePiece code reaches
		// this instance through game.
		game = this;

		App app = App.get();

		images = new Bitmap[PIECES_COUNT];

		puzzleSolutionOrigin = pointFromKey("POINT_PUZZLE_SOLUTION_ORIGIN");
		shadowOffset = pointFromKey("POINT_SHADOW_OFFSET");
		firstPieceOffset = pointFromKey("POINT_FIRST_PIECE_OFFSET");
		pieceSpacing = intFromKey("POINT_PIECE_OF_PIECE_OFFSET");
		puzzleBounds = rectFromKey("RECT_PUZZLE_BOUNDS");

		int padding = 20;
		// Unless BUILD is 3, the width grows to at least the screen width.
		float w = (App.getWidth() > puzzleBounds.w) ? App.getWidth() : puzzleBounds.w;
		if (App.BUILD == 3) {
			padding = 0;
			w = puzzleBounds.w;
		}

		// Example: bounds (0,0,400,300) on a 480-wide screen becomes (20,20,460,290); the height
		// loses padding/2 = 10.
		puzzleBounds = Utils.CGRectMake(null, puzzleBounds.x + padding, puzzleBounds.y + padding,
				w - padding, puzzleBounds.h - padding / 2);

		// A restore takes the layout from the save; a new game picks 0 or 1 at random.
		positionsType = (byte)((data != null) ? data.readByte() : Utils.arc4random() % 2);

		ArrayList<Integer> posArray = intArrayFromKey("POINTARRAY_POSITIONS_" + (positionsType + 1));
		if (posArray != null) {
			positions = new int[posArray.size()];
			// The array index is evaluated before get(n++) increments n, so each entry copies
			// posArray[n] into positions[n].
			for (int n = 0; n < positions.length; positions[n] = posArray.get(n++));
		}

		selected = null;
		picture = getLocationImage();

		// Needs both picture and positions, so it must come after the two steps above.
		createImages(context);

		pieces = new ArrayList<PuzzlePiece>();
		for (int n = 0; n < PIECES_COUNT; n++) {
			PuzzlePiece pp = new PuzzlePiece();
			// Seven columns per row: n = 9 gives column 2 and row 1.
			int x = (int)(puzzleSolutionOrigin.x + firstPieceOffset.x + (n % 7) * pieceSpacing);
			int y = (int)(puzzleSolutionOrigin.y + firstPieceOffset.y + (n / 7) * pieceSpacing);
			pp.targetPos = Utils.CGPointMake(null, x, y);
			// createRandomPos compares against pieces already in the list, so each new piece is
			// spread away from the earlier ones.
			pp.pos = createRandomPos();
			pp.state = PPS_NORMAL;
			pp.type = positions[n];
			pp.number = n;
			pieces.add(pp);
		}

		// Overwrites every piece field, including the random positions, with the saved values.
		if (data != null)
			read(data);

		exclusiveTouch = true;
		// Only a new game resets the timer; a restore keeps the app's current time.
		if (data == null)
			app.setTime(600);
		setState(1, 1, true);
	}

	@Override
	public void dealloc()
	{
	}

	CGPoint createRandomPos()
	{
		CGRect outerRect = Utils.CGRectMake(null, 24, 34, 431, 267);
		CGRect innerRect = Utils.CGRectMake(null, 113, 116, 254, 104);
		// Each candidate in the allowed area that lands too close lowers dist by 0.5. After 80
		// such misses dist reaches 0, so any allowed point is accepted.
		float dist = 40;

		for (;;) {
			float x = puzzleBounds.x + Utils.arc4random() % (int)puzzleBounds.w;
			float y = puzzleBounds.y + Utils.arc4random() % (int)puzzleBounds.h;
			CGPoint point = Utils.CGPointMake(null, x, y);

			// Points inside the outer rect but outside the inner one are rejected without relaxing the distance.
			if (!Utils.CGRectContainsPoint(outerRect, point) || Utils.CGRectContainsPoint(innerRect, point)) {
				boolean good = true;
				for (PuzzlePiece pp : pieces) {
					float dx = pp.pos.x - point.x;
					float dy = pp.pos.y - point.y;
					float len = (float)Math.sqrt(dx * dx + dy * dy);
					if (len < dist) {
						good = false;
						break;
					}
				}
				if (good)
					return point;

				dist -= 0.5f;
			}
		}
	}

	@Override
	boolean setStateTick()
	{
		App app = App.get();

		// Touches act only in state 2. State 3 starts the win sequence, which then moves through 6
		// and 4; 21 shows the postcard and parks in 11.
		switch (state) {
		case 1:
			showHelp(2);
			return true;
		case 3:
			app.onPassMiniGameLevel();

			// postcard win
			saveWin();
			findObject("BTN_MENU_PAUSE").fadeOut();
			findObject("TXT_HELP").fadeOut();

			UIImageView solution = new UIImageView(picture);
			// Subtracting this view's frame origin turns the screen-space origin into subview
			// coordinates.
			solution.setFrame(puzzleSolutionOrigin.x - getFrameX(), puzzleSolutionOrigin.y - getFrameY(), picture.getWidth(), picture.getHeight());
			solution.addAnimation(App.createFadeInAnimation(1), null);
			addSubview(solution, false);
			app.playSound(R.raw.paintingrevealed);

			setState(6, 1, true);
			// Example: score 500 with time 30 gives 500 + 300 = 800.
			scoreForSkipping = app.score() + (int)app.gameSettings.time * 10;
			app.showSkipView();

			return true;
		case 6:
			float delay = app.topView.showNextStop();
			app.playSound(R.raw.paintinglocationname);
			setState(4, delay, false);
			return true;
		case 4:
			startTimeBonusAnimation();
			return true;
		case 21:
			state = 11;
			Postcard.show(app.mainView);
			return true;
		}

		return super.setStateTick();
	}

	void createImages(final Context context)
	{
		// The three sprites share frame indices, so one type value selects matching mask, overlay
		// and shadow frames.
		masks = new CoolSprite(context, R.drawable.puzzlepieces_mask, Puzzle.PUZZLE_PIECES_MASK);
		overlays = new CoolSprite(context, R.drawable.puzzlepieces_overlay, Puzzle.PUZZLE_PIECES_OVERLAY);
		shadows = new CoolSprite(context, R.drawable.puzzlepieces_shadow, Puzzle.PUZZLE_PIECES_SHADOW);
		CGRect pieceRect = new CGRect();

		Paint paint = Utils.createFillPaint();
		// With SRC_IN, the picture drawn next keeps only the pixels already covered by the mask,
		// giving the piece its outline.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		for (int n = 0; n < PIECES_COUNT; n++) {
			int type = positions[n];
			CGRect rect = masks.getRect(type);
			CGPoint hot = masks.getHot(type);
			int hx = (int)(firstPieceOffset.x + (n % 7) * pieceSpacing);
			int hy = (int)(firstPieceOffset.y + (n / 7) * pieceSpacing);
			// The piece's box in picture coordinates: the grid hot point (without
			// puzzleSolutionOrigin) minus the frame's hot offset.
			pieceRect.set(hx - hot.x, hy - hot.y, rect.w, rect.h);
			Bitmap bitmap = Bitmap.createBitmap((int)pieceRect.w, (int)pieceRect.h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			masks.drawAtPoint(canvas, 0, 0, type, 20, null);
			// Shifting the picture by the box origin copies just that part of it into the bitmap.
			canvas.drawBitmap(picture, -pieceRect.x, -pieceRect.y, paint);

			images[n] = bitmap;
		}

		// Runs once all 28 pieces are cut.
		Utils.freeBitmap(context, R.drawable.puzzlepieces_mask);
	}

	Bitmap getImageByNumber(int number)
	{
		return images[number];
	}

	@Override
	public void draw(final Canvas canvas)
	{
		super.draw(canvas);

		// List order is draw order, so later pieces lie on top.
		for (PuzzlePiece pp : pieces) {
			if (pp.state != PPS_FLY)
				pp.drawAtPoint(canvas, pp.pos.x, pp.pos.y);
		}
	}

	@Override
	public boolean touchesBegan(final ArrayList<MotionEvent> touches)
	{
		CGPoint point = Utils.locationInView(touches, this, MotionEvent.ACTION_DOWN);
		if (point == null)
			return false;

		if (state == 2) {
			App app = App.get();

			// Scans from the end so the topmost piece under the finger wins.
			for (int n = pieces.size() - 1; n >= 0; n--) {
				PuzzlePiece pp = pieces.get(n);
				if (pp.state == PPS_NORMAL && pp.containsPoint(point)) {
					// a piece still carried by an earlier press goes back to where it lay
					if (selected != null)
						selected.state = PPS_NORMAL;
					selected = pp;
					selected.state = PPS_FLY;
					// Moving the piece to the end puts it on top of every other piece.
					pieces.remove(selected);
					pieces.add(selected);

					if (pieceView != null)
						pieceView.removeFromSuperview();
					// The view centre is point − offset = pos − (40,40): with pos (100,100) and
					// touch (105,110), offset is (45,50) and the centre is (60,60).
					CGPoint offset = Utils.CGPointMake(null, point.x - selected.pos.x + 40, point.y - selected.pos.y + 40);
					pieceView = new PieceView(selected, point, offset);
					addSubview(pieceView, false);

					// Repaints the old spot because draw now skips the flying piece.
					setNeedsDisplayInRect(selected.getBounds());
					app.playSound(R.raw.dragpiece);
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean touchesMoved(final ArrayList<MotionEvent> touches)
	{
		CGPoint point = Utils.locationInView(touches, this, MotionEvent.ACTION_MOVE);
		if (point == null)
			return false;

		if (selected != null) {
			// The new centre is the touch minus the offset, clamped into puzzleBounds, right and
			// bottom edges included.
			int x = (int)Math.max(puzzleBounds.x, Math.min(point.x - pieceView.offset.x, puzzleBounds.x + puzzleBounds.w));
			int y = (int)Math.max(puzzleBounds.y, Math.min(point.y - pieceView.offset.y, puzzleBounds.y + puzzleBounds.h));
			pieceView.setCenter(x, y);
			return true;
		}
		return false;
	}

	@Override
	public boolean touchesEnded(final ArrayList<MotionEvent> touches)
	{
		if (selected != null) {
			App app = App.get();

			// The dragged view's centre becomes the piece's new hot point before the snap test.
			selected.pos = pieceView.getCenter();
			selected.put();

			if (selected.state == PPS_PLACED) {
				pieces.remove(selected);
				// Placed pieces move to the front so they are drawn beneath loose ones and are
				// scanned last for hits.
				pieces.add(0, selected);
				app.playSound(R.raw.dragpiececorrect);
				Animation.showScorePathAnimation(200, selected.pos.x, selected.pos.y);
			} else {
				app.playSound(R.raw.dragpiecenormal);
			}

			// After a snap, pos is targetPos, so this area covers the final spot.
			setNeedsDisplayInRect(selected.getBounds());
			selected = null;

			pieceView.removeFromSuperview();
			pieceView = null;

			testWin();
			return true;
		}
		return false;
	}

	void testWin()
	{
		// Only during play; any piece that is not placed stops the check.
		if (state == 2) {
			for (PuzzlePiece pp : pieces) {
				if (pp.state != PPS_PLACED)
					return;
			}
			setState(3, 2, true);
		}
	}

	@Override
	void debugWinTick()
	{
		setState(3, 2, true);
	}

	@Override
	protected void write(final SLData _data)
	{
		// The constructor reads this byte before calling read, then read consumes the pieces in
		// their current list order.
		_data.appendByte(positionsType);

		for (PuzzlePiece piece : pieces)
			piece.write(_data);
	}

	void read(final SLData _data)
	{
		// Assumes the list already holds all PIECES_COUNT pieces; each is overwritten in saved
		// order.
		for (PuzzlePiece pp : pieces)
			pp.read(_data);
		setNeedsDisplay();
	}

	void solve(int notSolvedPieces)
	{
		// The first size − notSolvedPieces pieces are placed in list order. With 3, 25 are placed
		// and the last 3 stay loose; with 0 all are placed and testWin can end the game.
		for (int n = 0; n < pieces.size(); n++) {
			PuzzlePiece pp = pieces.get(n);
			// Repaints each piece's old area before moving it, and again at its target.
			setNeedsDisplayInRect(pp.getBounds());

			pp.state = PPS_NORMAL;
			if (n < pieces.size() - notSolvedPieces) {
				pp.state = PPS_PLACED;
				pp.pos = pp.targetPos;
				setNeedsDisplayInRect(pp.getBounds());
			}
		}
		testWin();
	}

	public static int R(int x)
	{
		// Scales a design value by 115/73 for BUILD 1, otherwise 101/73, truncating: R(50) is 78
		// or 69. The static tables call it too, so they depend on App.BUILD when the class loads.
		return (App.BUILD == 1) ? x * 115 / 73 : x * 101 / 73;
	}
}

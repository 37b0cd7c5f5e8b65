/*
 * Plays the mini-games by taps and drags in the hosted game and checks scoring, board changes,
 * wins, a time-out and a paused game resumed. puzzle() reaches the Puzzle through the map. start()
 * seeds a player at a level and sets the wanted gameState on the game thread, then startAgain
 * waits for a new collection of the wanted class to become current. Per-game helpers turn cells or
 * tile indexes into screen points and use onGame to rewrite targets, boards or wood before a tap,
 * so each tap's outcome is known in advance. shot keeps named screenshots along the way.
 */
package com.telvator.android.bigcity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The four mini-games in play through taps and drags: the Puzzle through the map, Match70, Match2
 * and Memory behind the lock; their wins, a time-out and a paused game resumed.
 */
public class MiniGameTest extends Hosted {
	/** Saves the frame on the screen as target/play/minigame-NAME.png. */
	private void shot(String name) throws Exception {
		File file = host.shot();
		// REPLACE_EXISTING lets a rerun overwrite the previous screenshot of the same name.
		Files.move(file.toPath(), new File(file.getParentFile(), "minigame-" + name + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Starts the game of a level behind the lock, from the main menu, and answers it once it is built. */
	private <T extends XMLCollection> T start(int level, int gameState, Class<T> type) throws Exception {
		Host.player(0, level, 1);
		host.startAtMenu();
		return startAgain(gameState, type);
	}

	private <T extends XMLCollection> T startAgain(int gameState, Class<T> type) throws Exception {
		// Remembering the current collection makes the wait need a new instance, which matters
		// when a game of the same class was current before, as on the second Match70 start.
		XMLCollection before = app().currentXMLCollection;
		host.onGame(() -> app().setGameState(gameState));
		assertTrue(host.waitFor(() -> type.isInstance(app().currentXMLCollection) && app().currentXMLCollection != before, 5000));
		return type.cast(app().currentXMLCollection);
	}

	/** Level 1's Puzzle, reached through the map's Continue, in play. */
	private Puzzle puzzle() throws Exception {
		Host.player(0, 1, 1);
		host.startAtMap();
		host.tap(app().mapFront.findObject("BTN_CONTINUE"));
		// Puzzle state 2 is the state the full-placement loop later waits for the puzzle to leave.
		assertTrue(host.waitFor(() -> app().gameState == 21 && app().puzzle != null && app().puzzle.state == 2, 8000));
		return app().puzzle;
	}

	// ---------------------------------------------------------------- Puzzle

	/** The loose piece drawn on top, which a press on its centre grabs. */
	private Puzzle.PuzzlePiece topPiece(Puzzle puzzle) {
		// Scans from the end of the list for a piece in PPS_NORMAL, skipping placed or carried
		// pieces. It returns null once none are loose, which ends the placing loop below.
		for (int n = puzzle.pieces.size() - 1; n >= 0; n--)
			if (puzzle.pieces.get(n).state == Puzzle.PPS_NORMAL)
				return puzzle.pieces.get(n);
		return null;
	}

	/** Drags a piece by its centre so that it is let go with its centre at (x, y): a carried piece rides 40 px up-left of the finger. */
	private void drop(Puzzle.PuzzlePiece piece, float x, float y) throws InterruptedException {
		// Release is 40 px right of and below the target. For a target of (200, 150) the finger
		// lifts at (240, 190), and the piece lands at (200, 150).
		host.drag(piece.pos.x, piece.pos.y, x + 40, y + 40);
	}

	@Test
	public void puzzlePiecesSnapNearTheirTargetsAndThePlacedPaintingWins() throws Exception {
		Puzzle puzzle = puzzle();
		shot("puzzle");
		Puzzle.PuzzlePiece near = topPiece(puzzle);
		// Dropped 10 px off in both axes, the piece snaps onto its target exactly, as the next
		// asserts check.
		drop(near, near.targetPos.x + 10, near.targetPos.y - 10);
		assertTrue(host.waitFor(() -> near.state == Puzzle.PPS_PLACED, 1000));
		assertEquals(near.targetPos.x, near.pos.x, 0);
		assertEquals(near.targetPos.y, near.pos.y, 0);
		assertTrue("+200 flies to the score", host.waitFor(() -> app().score() == 200, 4000));

		Puzzle.PuzzlePiece away = topPiece(puzzle);
		// A target in the left half (x < 512) gets the piece dropped at x 900, otherwise at x 100.
		// This keeps it far from its target, so it stays where dropped and scores nothing.
		float x = away.targetPos.x < 512 ? 900 : 100, y = 300;
		drop(away, x, y);
		assertTrue(host.waitFor(() -> away.state == Puzzle.PPS_NORMAL, 1000));
		assertEquals(x, away.pos.x, 0);
		assertEquals(y, away.pos.y, 0);
		assertEquals(200, app().score());

		Puzzle.PuzzlePiece carried = topPiece(puzzle);
		// Pressing without lifting carries the piece; a tap on another piece then returns the
		// first to PPS_NORMAL.
		host.touch(MotionEvent.ACTION_DOWN, carried.pos.x, carried.pos.y);
		host.waitMs(60);
		Puzzle.PuzzlePiece next = topPiece(puzzle);
		host.tap(next.pos.x, next.pos.y);
		assertTrue("a new press puts the carried piece back", host.waitFor(() -> carried.state == Puzzle.PPS_NORMAL, 1000));

		// Places every remaining piece exactly on its target, waiting for each to reach
		// PPS_PLACED.
		for (Puzzle.PuzzlePiece piece = topPiece(puzzle); piece != null; piece = topPiece(puzzle)) {
			drop(piece, piece.targetPos.x, piece.targetPos.y);
			Puzzle.PuzzlePiece dropped = piece;
			assertTrue(host.waitFor(() -> dropped.state == Puzzle.PPS_PLACED, 1000));
		}
		assertTrue(host.waitFor(() -> puzzle.state != 2, 1000));
		// The time left is read once all pieces are placed, because it feeds the final bonus.
		float timeLeft = app().gameSettings.time;
		shot("puzzle-placed");
		// Compares the puzzle picture's pixel at (5, 5) with the screen pixel 5 px inside the
		// solution origin. They differ at first and match once the painting is revealed.
		int painting = puzzle.picture.getPixel(5, 5);
		CGPoint origin = puzzle.puzzleSolutionOrigin;
		assertNotEquals(painting, host.pixel((int) origin.x + 5, (int) origin.y + 5));
		assertTrue("the painting is revealed", host.waitFor(() -> host.pixel((int) origin.x + 5, (int) origin.y + 5) == painting, 5000));
		shot("puzzle-won");
		assertTrue(host.waitFor(Postcard::isShown, 20000));
		// Each of 28 pieces scores 200 and each whole second left scores 10. With 37.8 s left that
		// is 5600 + 370 = 5970.
		assertEquals("28 pieces and 10 points a second left", 28 * 200 + 10 * (int) timeLeft, app().score());
	}

	// ---------------------------------------------------------------- Match70

	private static int targetType(Match70 game, int i) throws Exception {
		// setAccessible lets the test read the type field by reflection.
		Field type = Match70.Match70PictureToFind.class.getDeclaredField("type");
		type.setAccessible(true);
		return type.getInt(game.toFind[i]);
	}

	/** Makes a target show the picture of cell (x, y), answering which target it is. */
	private int target(Match70 game, int x, int y) throws Exception {
		// The one-element array carries the answer out of the lambda run by onGame; it is read
		// once onGame returns.
		int[] target = { 0 };
		host.onGame(() -> {
			int type = game.grid.pictures[y][x].type;
			try {
				// Takes the target that already shows the cell's type, or target 0 if none does,
				// then gives that target the cell's type so a tap on the cell matches it.
				for (int i = 0; i < 3; i++)
					if (targetType(game, i) == type)
						target[0] = i;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			game.toFind[target[0]].setType(type);
		});
		return target[0];
	}

	private void tap(Match70 game, int x, int y) throws InterruptedException {
		CGPoint p = game.grid.pointFromXY(x, y);
		host.tap(p.x, p.y);
	}

	@Test
	public void match70ScoresTargetPicturesCountsStrikesAndWinsWhenNoWoodIsLeft() throws Exception {
		Match70 game = start(2, 22, Match70.class);
		assertTrue(host.waitFor(() -> game.state == 2 && game.toFind[2] != null, 5000));
		host.waitMs(1000);
		shot("match70");
		int score = 0;
		// Each entry is {x, points}; both cells are in row 4.
		for (int[] cell : new int[][] { { 3, 4, 100 }, { 5, 4, 50 } }) { // game 0's board: (3,4) wooden, (5,4) open
			int x = cell[0];
			// data 2 marks wood, scoring 100; data 1 marks an open cell, scoring 50.
			assertEquals(cell[2] == 100 ? 2 : 1, game.grid.data[4][x]);
			// Keeps rows 2 to 4 of the column so the check after the match can show each picture
			// moved down a row.
			Match70.Match70Picture[] column = { game.grid.pictures[2][x], game.grid.pictures[3][x], game.grid.pictures[4][x] };
			int target = target(game, x, 4);
			tap(game, x, 4);
			int scored = score += cell[2];
			assertTrue(host.waitFor(() -> app().score() == scored, 1000));
			assertSame("the column drops", column[1], game.grid.pictures[4][x]);
			assertSame(column[0], game.grid.pictures[3][x]);
			assertTrue("a new picture on top", game.grid.pictures[2][x] != column[0] && game.grid.pictures[2][x] != null);
			// The matched target now asks for a type other than the picture just taken.
			assertNotEquals(column[2].type, targetType(game, target));
			assertEquals("the wood is broken", 1, game.grid.data[4][x]);
		}

		int wrongX = -1;
		// Looks along row 4, columns 3 to 8, for a picture matching none of the three targets, so
		// the tap on it is a strike.
		for (int x = 3; x <= 8 && wrongX < 0; x++) {
			int type = game.grid.pictures[4][x].type;
			if (type != targetType(game, 0) && type != targetType(game, 1) && type != targetType(game, 2))
				wrongX = x;
		}
		tap(game, wrongX, 4);
		assertTrue(host.waitFor(() -> game.strikes == 1, 1000));
		assertFalse(game.strikeViews[0].hidden);
		assertTrue(game.strikeViews[1].hidden);
		assertEquals(score, app().score());
		// Setting strikes to one below the maximum makes the next wrong tap lose the game.
		host.onGame(() -> game.setStrikes(game.maxStrikes - 1));
		tap(game, wrongX, 4);
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.gamestrikeslost), 2000));
		host.press("BTN_OK");
		assertTrue(host.waitFor(() -> app().gameState == 2 && app().mapFront != null, 3000));

		Match70 again = startAgain(22, Match70.class);
		assertTrue(host.waitFor(() -> again.state == 2 && again.toFind[2] != null, 5000));
		host.onGame(() -> {
			// Opens every wooden cell across the 12 columns, then leaves wood only at (4, 3).
			// Matching that cell breaks the last wood and wins.
			for (int[] row : again.grid.data)
				for (int x = 0; x < 12; x++)
					if (row[x] == 2)
						row[x] = 1;
			again.grid.data[3][4] = 2;
		});
		target(again, 4, 3);
		tap(again, 4, 3);
		assertTrue(host.waitFor(() -> again.state != 2, 3000));
		assertTrue(host.waitFor(Postcard::isShown, 20000));
	}

	// ---------------------------------------------------------------- Match2

	/** Puts tiles on game 0's 6x3 board (rows 2..4, columns 3..8): a digit is a type, 6 and 7 arrows. */
	private void deal(Match2 game, boolean wooden, String... rows) throws Exception {
		// Waits until no arrow is in flight, so no arrow clears cells while the tiles are
		// rewritten.
		assertTrue(host.waitFor(() -> !game.isBulletFlying, 5000));
		host.onGame(() -> {
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 6; x++) {
					// Turns the digit character into its type. data is static, so the wood set
					// here is read through the class.
					game.pictures[2 + y][3 + x].type = rows[y].charAt(x) - '0';
					if (wooden)
						Match2.data[2 + y][3 + x] = 2;
				}
		});
	}

	private void tap(Match2 game, int x, int y) throws InterruptedException {
		CGPoint p = game.pointFromXY(x, y);
		host.tap(p.x, p.y);
	}

	@Test
	public void match2ClearsGroupsAndWoodGivesArrowsForBigGroupsAndWins() throws Exception {
		Match2 game = start(0, 23, Match2.class);
		assertTrue(host.waitFor(() -> game.state == 2 && game.pictures[4][8] != null, 5000));
		host.waitMs(1000);
		shot("match2");
		Object[][] groups = { // the board, its group's size, the type then on the tapped cell (3,2) (-1 any tile)
				{ new String[] { "221010", "010101", "101010" }, 2, -1 },
				{ new String[] { "222220", "010101", "101010" }, 5, 6 },
				{ new String[] { "222222", "220101", "101010" }, 8, 7 } };
		for (Object[] group : groups) {
			deal(game, true, (String[]) group[0]);
			int n = (Integer) group[1], score = app().score();
			Match2.Match2Picture tapped = game.pictures[2][3];
			tap(game, 3, 2);
			// A group of n scores 5 * n * n: 20 for 2 tiles, 125 for 5 and 320 for 8.
			assertTrue(host.waitFor(() -> app().score() == score + 5 * n * n, 1000));
			// Every board cell was made wooden before the tap, so the count of open cells equals
			// the group's size.
			int cleared = 0;
			for (int y = 2; y <= 4; y++)
				for (int x = 3; x <= 8; x++)
					cleared += Match2.data[y][x] == 1 ? 1 : 0;
			assertEquals("the group's wood is cleared", n, cleared);
			assertTrue(game.pictures[2][3] != tapped && game.pictures[2][3] != null);
			// A group of 5 leaves arrow 6 on the tapped cell and a group of 8 arrow 7; a group of
			// 2 leaves an ordinary tile below 6.
			int arrow = (Integer) group[2];
			if (arrow > 0)
				assertEquals(arrow, game.pictures[2][3].type);
			else
				assertTrue(game.pictures[2][3].type < 6);
		}
		shot("match2-arrow");

		for (int arrow = 6; arrow <= 7; arrow++) {
			// Arrow 6 sits at column 5 and arrow 7 at column 6, both in row 3.
			deal(game, true, "010101", arrow == 6 ? "106010" : "101710", "010101");
			int x0 = arrow == 6 ? 5 : 6, score = app().score();
			tap(game, x0, 3);
			// Waits for either the flight or an already cleared row, so a fast flight is not
			// missed.
			assertTrue(host.waitFor(() -> game.isBulletFlying || Match2.data[3][3] == 1, 1000));
			assertTrue(host.waitFor(() -> !game.isBulletFlying, 5000));
			for (int y = 2; y <= 4; y++)
				for (int x = 3; x <= 8; x++)
					assertEquals("arrow " + arrow + " at " + x + "," + y, y == 3 || (arrow == 7 && x == x0) ? 1 : 2, Match2.data[y][x]);
			// Arrow 6 scores 500 and arrow 7 scores 1000.
			int bonus = arrow == 6 ? 500 : 1000;
			assertTrue(host.waitFor(() -> app().score() == score + bonus, 4000));
		}

		deal(game, false, "221010", "010101", "101010");
		// With wood left only at (3, 2), clearing the group of 2 holding that cell wins.
		host.onGame(() -> {
			for (int[] row : Match2.data)
				for (int x = 0; x < 12; x++)
					if (row[x] == 2)
						row[x] = 1;
			Match2.data[2][3] = 2;
		});
		tap(game, 3, 2);
		assertTrue(host.waitFor(() -> game.state != 2, 3000));
		assertTrue(host.waitFor(Postcard::isShown, 20000));
	}

	@Test
	public void aSavedMatch2BoardWithNoMoveLeftIsDealtAfresh() throws Exception {
		Host.player(0, 0, 1);
		SLData save = new SLData();
		// Writes a 7 by 12 board, each cell a byte flag and a short type. Rows 2 to 4 and columns
		// 3 to 8 hold tiles of type (x + y) % 2, a checkerboard with no two equal neighbours, so
		// no move is left. Every other cell is empty with type -1.
		for (int y = 0; y < 7; y++)
			for (int x = 0; x < 12; x++) {
				boolean tile = y >= 2 && y <= 4 && x >= 3 && x <= 8;
				save.appendByte((byte) (tile ? 1 : 0));
				save.appendShort((short) (tile ? (x + y) % 2 : -1));
			}
		save.flush();
		SerializableUtils.saveGame(RuntimeEnvironment.getApplication(), "MINIGAME_0", save);
		host.startAtMenu();
		// Game state 23 is the one start() uses for Match2.
		host.onGame(() -> app().setGameStateWithTestData(23));
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.gameinprogress), 2000));
		host.press("BTN_YES");
		assertTrue(host.waitFor(() -> app().match2 != null && app().match2.pictures[4][8] != null, 3000));
		// Resuming that save deals a new board that has a move.
		assertFalse("a board with a move", app().match2.isDeadEnd());
	}

	// ---------------------------------------------------------------- Memory

	private static boolean all(Memory game, int tileState) {
		// A board with no tile left answers false, so an emptied board never counts as all opened
		// or all closed.
		boolean any = false;
		for (Memory.MemoryPicture picture : game.pictures)
			if (picture != null) {
				any = true;
				if (picture.state() != tileState)
					return false;
			}
		return any;
	}

	/** The first tile, from index from on, whose type is (or with same false: is not) the given one. */
	private static int tile(Memory game, int from, int type, boolean same) {
		// With type -1 and same false it finds the first remaining tile of any type other than -1.
		for (int i = from; i < Memory.MEMORY_SIZE; i++)
			if (game.pictures[i] != null && (game.pictures[i].type == type) == same)
				return i;
		return -1;
	}

	private void tap(Memory game, int index) throws InterruptedException {
		CGPoint p = game.centerFromIndex(index);
		host.tap(p.x, p.y);
	}

	private boolean inPlay(Memory game) {
		// The game is in play once it reaches MEM_CLOSING and every tile left is closed.
		return game.state == Memory.MEM_CLOSING && all(game, Memory.MEM_CLOSED);
	}

	/** Opens a pair of the first tile left and waits until it is broken. */
	private void breakPair(Memory game) throws InterruptedException {
		// b is the next tile after a with the same type, so the two form a pair.
		int a = tile(game, 0, -1, false), b = tile(game, a + 1, game.pictures[a].type, true);
		tap(game, a);
		tap(game, b);
		// A broken pair leaves null in both slots.
		assertTrue(host.waitFor(() -> game.pictures[a] == null && game.pictures[b] == null, 3000));
	}

	@Test
	public void memoryShowsTheTilesThenBreaksPairsClosesMismatchesGivesHintsAndWins() throws Exception {
		Memory game = start(3, 24, Memory.class);
		assertTrue(host.waitFor(() -> all(game, Memory.MEM_OPENED), 5000));
		shot("memory-shown");
		host.waitMs(1500);
		// Still all open after 1.5 s, because the tiles are shown for 3 s.
		assertTrue("shown for 3 s", all(game, Memory.MEM_OPENED));
		assertTrue(host.waitFor(() -> inPlay(game), 4000));
		shot("memory");

		breakPair(game);
		assertTrue("+200 flies to the score", host.waitFor(() -> app().score() == 200, 4000));

		// d is the next tile after c with a different type, so the two do not match.
		int c = tile(game, 0, -1, false), d = tile(game, c + 1, game.pictures[c].type, false);
		tap(game, c);
		tap(game, d);
		assertTrue(host.waitFor(() -> game.pictures[c].state() == Memory.MEM_OPENED && game.pictures[d].state() == Memory.MEM_OPENED, 2000));
		// After 0.8 s the mismatch is still open; it closes after 1.5 s without changing the
		// score.
		host.waitMs(800);
		assertEquals(Memory.MEM_OPENED, game.pictures[d].state());
		assertTrue("a mismatch closes after 1.5 s", host.waitFor(() -> game.pictures[c].state() == Memory.MEM_CLOSED && game.pictures[d].state() == Memory.MEM_CLOSED, 3000));
		assertEquals(200, app().score());

		XMLButton hint = (XMLButton) game.findObject("BTN_HINT");
		// The hint button's text counts the hints left, starting at "x3".
		assertEquals("x3", hint.text);
		host.tap(hint);
		assertTrue(host.waitFor(() -> game.hints == 2, 1000));
		assertEquals("x2", hint.text);
		assertTrue("all tiles shown again", host.waitFor(() -> all(game, Memory.MEM_OPENED), 3000));
		host.tap(hint);
		// Two more taps use the last hints; the button and the help text are then hidden.
		host.tap(hint);
		assertTrue(host.waitFor(() -> game.hints == 0, 1000));
		assertTrue(hint.hidden);
		assertTrue(game.findObject("TEXT_HELP").hidden);

		assertTrue(host.waitFor(() -> inPlay(game), 6000));
		// Breaks pairs until no tile is left, which wins the game.
		while (tile(game, 0, -1, false) >= 0)
			breakPair(game);
		assertTrue(host.waitFor(Postcard::isShown, 20000));
	}

	@Test
	public void aPausedMemoryGameIsSavedAndResumesWithItsTilesAndHints() throws Exception {
		Memory game = start(3, 24, Memory.class);
		assertTrue(host.waitFor(() -> inPlay(game), 8000));
		breakPair(game);
		host.tap(game.findObject("BTN_HINT"));
		assertTrue(host.waitFor(() -> game.hints == 2, 1000));
		assertTrue(host.waitFor(() -> inPlay(game), 6000));
		// Records the type of each slot, with -1 for broken pairs, to compare with the resumed
		// board.
		int[] types = new int[Memory.MEMORY_SIZE];
		for (int i = 0; i < types.length; i++)
			types[i] = game.pictures[i] == null ? -1 : game.pictures[i].type;

		host.tap(game.findObject("BTN_MENU_PAUSE"));
		assertTrue(host.waitFor(() -> app().pauseMenu != null, 2000));
		// Opening the pause menu saves the game under "MINIGAME_3".
		assertNotNull("saved", SerializableUtils.loadGame(RuntimeEnvironment.getApplication(), "MINIGAME_3"));
		host.press("BTN_MAINMENU");
		host.press("BTN_YES");
		assertTrue(host.waitFor(() -> app().gameState == 6 && app().upgradeView != null, 3000));

		// Restarting state 24 with test data offers the saved game, and Yes builds a new Memory
		// instance.
		host.onGame(() -> app().setGameStateWithTestData(24));
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.gameinprogress), 2000));
		host.press("BTN_YES");
		assertTrue(host.waitFor(() -> app().memory != null && app().memory != game, 3000));
		Memory resumed = app().memory;
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], resumed.pictures[i] == null ? -1 : resumed.pictures[i].type);
		assertEquals(2, resumed.hints);
		assertEquals("the hint button shows the saved hints", "x2", ((XMLButton) resumed.findObject("BTN_HINT")).text);
	}

	// ---------------------------------------------------------------- time-out

	@Test
	public void aMiniGameOutOfTimeIsLostAndTheMapOffersItAgain() throws Exception {
		puzzle();
		host.onGame(() -> {
			// A score of 400 and 0.5 s left make the clock run out, showing the gameminigamelost
			// dialog.
			app().setScore(400);
			app().setTime(0.5f);
		});
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.gameminigamelost), 3000));
		host.waitMs(600);
		shot("timeout");
		host.press("BTN_OK");
		assertTrue(host.waitFor(() -> app().gameState == 2 && app().mapFront != null, 3000));
		// The score returns to its value at the level's start, 0 here.
		assertEquals("the score goes back to the level's start", 0, app().score());
		// Waits up to 15 s for the map's Continue to reach full alpha before tapping it.
		assertTrue(host.waitFor(() -> app().mapFront.findObject("BTN_CONTINUE").getAlpha() >= 1, 15000));
		host.tap(app().mapFront.findObject("BTN_CONTINUE"));
		assertTrue("the map offers the puzzle again", host.waitFor(() -> app().gameState == 21 && app().puzzle != null, 3000));
	}
}

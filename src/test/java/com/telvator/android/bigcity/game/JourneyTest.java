/*
 * Drives the hosted game between its mini-games and scenes: the first postcard, the map's Continue
 * and tokens, pausing and its save, a declined resume, the help pages and the clock. Each test
 * seeds a player with Host.player, sometimes saving changed settings or a "HOG_0" game save first,
 * then starts at the menu or the map. It then taps, presses and waits on conditions over app()
 * state. toFirstScene and pause are the shared steps the scene tests build on. A test that starts
 * the game twice calls host.stop() in between, and Hosted stops it after each test.
 */
package com.telvator.android.bigcity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.telvator.android.bigcity.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Between the games: the map, postcards, saved games, the pause menu, help and the clock. */
public class JourneyTest extends Hosted {


	/** A new player's first scene: map, postcard, its Continue. */
	private void toFirstScene() throws Exception {
		host.startAtMenu();
		host.press("BTN_MAIN_PLAY");
		assertTrue(host.waitFor(Postcard::isShown, 10000));
		// Every postcard tap in these tests waits a second after the postcard shows. What follows
		// the tap, a resume dialog or the scene, is left to the caller to wait for.
		host.waitMs(1000);
		host.tap(Postcard.currentPostcard.findObject("BTN_POSTCARD_CONTINUE"));
	}

	private void pause() throws InterruptedException {
		// A caller that pauses again must first leave the pause menu, because the tap goes to
		// bottomView's pause button.
		host.waitMs(300);
		host.tap(app().bottomView.findObject("BTN_MENU_PAUSE"));
		assertTrue(host.waitFor(() -> app().pauseMenu != null, 2000));
	}

	@Test
	public void theFirstPlaceShowsItsPostcardThenItsScene() throws Exception {
		Host.player(0, 0, 3);
		host.startAtMenu();
		host.press("BTN_MAIN_PLAY");
		assertTrue(host.waitFor(Postcard::isShown, 10000));
		Postcard card = Postcard.currentPostcard;
		assertEquals("Painted Houses", card.findText("MAP_NAME").getString());
		// Joins the postcard's lines and collapses all whitespace, so the check does not depend on
		// where the text was wrapped.
		assertTrue(String.join(" ", card.strings).replaceAll("\\s+", " ").startsWith("Dear diary, we came to the Painted"));
		assertEquals("Player", card.findText("POSTCARD_USER_NAME").getString());
		assertEquals("Let us go!", card.findButton("BTN_POSTCARD_CONTINUE").text);
		host.shot();
		host.waitMs(1000);
		host.tap(card.findObject("BTN_POSTCARD_CONTINUE"));
		assertTrue(host.waitForPlay(8000));
		// gameState 20 is the value the next test's message ties to a scene.
		assertEquals(20, app().gameState);
	}

	@Test
	public void mapContinueStartsTheGameOfTheLevel() throws Exception {
		Host.player(0, 1, 1);
		host.startAtMap();
		host.continueOnMap();
		assertTrue("level 1 plays its mini-game, the puzzle", host.waitFor(() -> app().gameState == 21, 3000));
		// Stops before seeding a second player so the next start reads the new settings.
		host.stop();

		Host.player(0, 1, 3);
		host.startAtMap();
		host.continueOnMap();
		assertTrue("sublevel 3 plays the scene", host.waitFor(() -> app().gameState == 20, 3000));
	}

	@Test
	public void aFinishedPlaceShowsItsTokenAndBackLeavesTheMap() throws Exception {
		Host.player(0, 1, 1);
		host.startAtMap();
		// Index 1 holds level 0's place and index 2 the next one. size() counts the views a place
		// holds: one (its token) once finished, none while it is still to play.
		UIImageView done = app().mapFront.places.get(1);
		UIImageView next = app().mapFront.places.get(2);
		assertEquals("level 0's place holds its token", 1, done.size());
		assertEquals(0, next.size());
		// Holding a finger on a finished place shows the big token until the finger lifts.
		host.touch(MotionEvent.ACTION_DOWN, done.getDrawCenterX(), done.getDrawCenterY());
		assertTrue(host.waitFor(() -> app().mapFront.tokenBig != null, 2000));
		host.touch(MotionEvent.ACTION_UP, done.getDrawCenterX(), done.getDrawCenterY());
		assertTrue(host.waitFor(() -> app().mapFront.tokenBig == null, 2000));
		host.touch(MotionEvent.ACTION_DOWN, next.getDrawCenterX(), next.getDrawCenterY());
		// Uses a fixed wait, not waitFor, because the claim is that tokenBig stays null while the
		// finger is down.
		host.waitMs(300);
		assertNull("a place still to play has no token", app().mapFront.tokenBig);
		host.touch(MotionEvent.ACTION_UP, next.getDrawCenterX(), next.getDrawCenterY());

		host.back();
		// Back on the map returns to gameState 1 with the main menu built.
		assertTrue(host.waitFor(() -> app().gameState == 1 && app().mainMenu != null, 3000));
	}

	@Test
	public void aPostcardAfterAMiniGameWalksToTheNextPlace() throws Exception {
		Host.player(1, 1, 1);
		host.startAtMap();
		// Shows the postcard on the game thread, as the game would after a mini-game, since the
		// test starts straight at the map.
		host.onGame(() -> Postcard.show(app().mainView));
		Postcard card = Postcard.currentPostcard;
		assertEquals("Island Prison", card.findText("MAP_NAME").getString());
		assertTrue(String.join(" ", card.strings).replaceAll("\\s+", " ").startsWith("Dear diary, we came to the Island"));
		host.waitMs(1000);
		host.tap(card.findObject("BTN_POSTCARD_CONTINUE"));
		// The postcard's Continue moves the player on the map to subLevel 3 before its own
		// Continue starts the scene.
		assertTrue(host.waitFor(() -> app().gameState == 2 && app().gameSettings.subLevel == 3, 10000));
		host.continueOnMap();
		assertTrue(host.waitFor(() -> app().gameState == 20, 3000));
	}

	@Test
	public void pauseSavesTheSceneWhichIsOfferedAgainOnItsNextStart() throws Exception {
		Host.player(0, 0, 3);
		toFirstScene();
		assertTrue(host.waitForPlay(8000));
		XMLObject found = host.tapObjectToFind();
		// The tapped object turns to type 10 once found; the end of this test relies on that value
		// surviving a save.
		assertTrue(host.waitFor(() -> found.type == 10, 2000));
		pause();
		// Opening the pause menu alone writes the "HOG_0" save.
		assertNotNull(SerializableUtils.loadGame(RuntimeEnvironment.getApplication(), "HOG_0"));
		host.press("BTN_CONTINUE");
		assertTrue(host.waitFor(() -> app().pauseMenu == null && app().shadowView == null, 2000));

		pause();
		host.press("BTN_MAINMENU");
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.confirmdlg), 2000));
		assertEquals("Main menu", app().dialog.findText("TEXT_TITLE").getString());
		host.press("BTN_NO");
		// No on the confirmation goes straight back to play, with finderView in state 2 again.
		assertTrue(host.waitFor(() -> app().dialog == null && app().finderView.state == 2, 2000));

		pause();
		host.press("BTN_MAINMENU");
		host.press("BTN_YES");
		// Yes leads to the upgrade screen, gameState 6, before the main menu.
		assertTrue("locked: the upgrade screen", host.waitFor(() -> app().gameState == 6 && app().upgradeView != null, 3000));
		host.press("BTN_CLOSE");
		assertTrue(host.waitFor(() -> app().mainMenu != null, 3000));

		host.press("BTN_MAIN_PLAY");
		assertTrue(host.waitFor(Postcard::isShown, 10000));
		host.waitMs(1000);
		host.tap(Postcard.currentPostcard.findObject("BTN_POSTCARD_CONTINUE"));
		// On the next start the saved scene is offered through the gameinprogress dialog after the
		// postcard.
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.gameinprogress), 3000));
		host.press("BTN_YES");
		assertTrue(host.waitForPlay(8000));
		boolean restored = false;
		// Matches objects by ID across every place; restored keeps the result for the last object
		// with that ID.
		for (java.util.ArrayList<XMLObject> place : app().finderView.places)
			for (XMLObject o : place)
				if (o.ID.equals(found.ID))
					restored = o.type == 10;
		assertTrue("the object found before the pause stays found", restored);
	}

	@Test
	public void declinedResumeStartsAfreshFromTheRestartSnapshot() throws Exception {
		GameSettings settings = Host.player(0, 0, 3);
		// The score of 700 and a one-byte save under "HOG_0" only make a game look in progress, so
		// that the resume dialog appears. The checks after No show the score, coins and objects
		// back at their start.
		settings.scoreSingleplayer = 700;
		SerializableUtils.saveGameSettings(RuntimeEnvironment.getApplication(), App.GAME_SETTINGS, settings);
		SLData save = new SLData();
		save.appendByte((byte) 0);
		save.flush();
		SerializableUtils.saveGame(RuntimeEnvironment.getApplication(), "HOG_0", save);
		toFirstScene();
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.gameinprogress), 3000));
		host.press("BTN_NO");
		assertTrue(host.waitForPlay(8000));
		assertEquals(0, app().gameSettings.scoreSingleplayer);
		assertEquals(3, app().gameSettings._coins[0]);
		for (java.util.ArrayList<XMLObject> place : app().finderView.places)
			for (XMLObject o : place)
				assertEquals(8, o.type);
	}

	@Test
	public void helpPagesOnTheFirstSceneAndFromThePauseMenu() throws Exception {
		GameSettings settings = Host.player(0, 0, 3);
		// Clearing the first flag makes help open on its own when the first scene starts.
		settings._helpShowed[0] = false;
		SerializableUtils.saveGameSettings(RuntimeEnvironment.getApplication(), App.GAME_SETTINGS, settings);
		toFirstScene();
		assertTrue(host.waitFor(() -> app().dialog instanceof Help, 5000));
		Help help = (Help) app().dialog;
		// The test expects state 3 on the left arrow at page 0 and on the right arrow at the last
		// page.
		assertEquals(3, help.findButton("BTN_LEFTARROW").state);
		for (int page = 1; page < 9; page++)
			host.press("BTN_RIGHTARROW");
		assertEquals(8, help.page);
		assertEquals(3, help.findButton("BTN_RIGHTARROW").state);
		host.press("BTN_LEFTARROW");
		assertEquals(7, help.page);
		host.press("BTN_CLOSE");
		assertTrue(host.waitForPlay(3000));

		pause();
		host.press("BTN_INSTRUCTIONS");
		assertTrue(host.waitFor(() -> app().dialog instanceof Help, 2000));
		// Help opened from the pause menu starts again at page 0.
		assertEquals(0, ((Help) app().dialog).page);
		host.press("BTN_CLOSE");
		assertTrue(host.waitForPlay(3000));
		pause();
		host.press("BTN_OPTIONS");
		assertTrue(host.waitFor(() -> app().optionsDialog != null && app().pauseMenu == null, 2000));
	}

	@Test
	public void theClockRunsOnlyInPlayAndTimeOutLosesTheScene() throws Exception {
		Host.player(0, 0, 3);
		toFirstScene();
		assertTrue(host.waitForPlay(8000));
		float start = app().gameSettings.time;
		host.waitMs(1500);
		// After 1.5 s of play the clock has dropped by more than a second.
		assertTrue(app().gameSettings.time < start - 1);
		pause();
		float paused = app().gameSettings.time;
		host.waitMs(1200);
		// While paused, and below in relaxed mode, the clock stays within 0.01 of its value.
		assertEquals(paused, app().gameSettings.time, 0.01f);
		host.press("BTN_CONTINUE");
		host.onGame(() -> app().setRelaxedMode(true));
		float relaxed = app().gameSettings.time;
		host.waitMs(1200);
		assertEquals(relaxed, app().gameSettings.time, 0.01f);
		host.onGame(() -> app().setRelaxedMode(false));

		host.onGame(() -> app().setTime(31));
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.hinttime), 4000));
		// Setting 31 s left shows the hinttime dialog and marks hint 7 as shown. 6.5 s left then
		// offers relaxed mode.
		assertTrue(app().gameSettings.hintsShowed[7]);
		host.press("BTN_OK");
		host.onGame(() -> app().setTime(6.5f));
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.gamerelaxedmode), 4000));
		host.press("BTN_OK");

		// a find just before the time runs out: its animation still runs when the map comes
		host.tapObjectToFind();
		host.onGame(() -> {
			// Spends two coins and sets a score of 500 so the checks after the loss show both
			// restored: coins back to 3, score 0 and the "HOG_0" save gone.
			app().addCoinValue(0, -2);
			app().setScore(500);
			app().setTime(0.9f);
		});
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.gamescenelost), 4000));
		host.shot();
		host.press("BTN_OK");
		assertTrue(host.waitFor(() -> app().gameState == 2 && app().mapFront != null, 3000));
		assertEquals(3, app().gameSettings._coins[0]);
		assertEquals(0, app().gameSettings.scoreSingleplayer);
		assertNull(SerializableUtils.loadGame(RuntimeEnvironment.getApplication(), "HOG_0"));
		host.waitMs(1500);
		assertTrue("the map offers the same place again", host.waitFor(Postcard::isShown, 8000));
	}
}

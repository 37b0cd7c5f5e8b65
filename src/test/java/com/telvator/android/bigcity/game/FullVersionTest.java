/*
 * Plays the free build through Host. Each test saves the player's settings with Host.player,
 * starts the game at the menu or the map, then taps or presses Back. It then polls App fields that
 * the game thread changes, such as gameState, upgradeView, mainMenu, processView and dialog, until
 * they reach the expected screen. Whether the upgrade counts as bought comes from
 * InAppBilling.setPurchasedForTest, which each test sets before the tap that needs it.
 */
package com.telvator.android.bigcity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBilling;
import com.flurry.android.FlurryAgent;
import com.telvator.android.bigcity.R;

import org.junit.Test;

/** The lock of the free build, the upgrade and its purchase, the win screen and the game's end. */
public class FullVersionTest extends Hosted {

	/** Taps Upgrade and holds the UI thread back, so the wait screen shows until the host idles it. */
	private void upgradeAndWait() throws InterruptedException {
		host.waitMs(500);
		UIView upgrade = app().upgradeView.findObject("BTN_UPGRADE");
		host.touch(android.view.MotionEvent.ACTION_DOWN, upgrade.getDrawCenterX(), upgrade.getDrawCenterY());
		// Thread.sleep rather than waitMs keeps the main looper from running. Main.onBuy posts the
		// purchase with runOnUiThread, so the purchase stays queued and the wait screen stays up
		// while this loop polls.
		Thread.sleep(100);
		host.touch(android.view.MotionEvent.ACTION_UP, upgrade.getDrawCenterX(), upgrade.getDrawCenterY());
		long end = System.currentTimeMillis() + 3000;
		while (app().processView == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue("the wait screen shows", app().processView != null && app().gameState == 7);
	}

	@Test
	public void theFreeBuildIsLockedAfterTwoLevels() throws Exception {
		// Character 0 at level 2, sublevel 0.
		Host.player(0, 2, 0);
		host.startAtMap();
		assertTrue(app().isLocked());
		assertEquals(2, app().getMaxLevels());
		assertEquals("start, two places and the finish", 4, app().mapFront.places.size());
		assertEquals("2", app().topView.findText("TEXT_ROUND_60").getString());
		// Runs twelve track changes between frames so they do not race the game thread;
		// musicNumber stays below 2 after each one.
		for (int i = 0; i < 12; i++) {
			host.onGame(() -> app().soundManager.nextMusic());
			assertTrue(app().soundManager.musicNumber < 2);
		}
		host.continueOnMap();
		assertTrue("after level 1 the map leads to the upgrade", host.waitFor(() -> app().gameState == 6 && app().upgradeView != null, 3000));
		host.back();
		assertTrue(host.waitFor(() -> app().mainMenu != null, 3000));
	}

	@Test
	public void anUnpaidUpgradeReturnsToTheUpgradeScreen() throws Exception {
		Host.player(0, 2, 0);
		host.startAtMap();
		host.continueOnMap();
		assertTrue(host.waitFor(() -> app().upgradeView != null, 3000));
		// Counts the events already recorded, so the subList below checks only those logged by
		// this upgrade.
		int events = FlurryAgent.events.size();
		upgradeAndWait();
		assertTrue(FlurryAgent.events.subList(events, FlurryAgent.events.size()).contains("Upgrade selected"));
		assertTrue(host.waitFor(() -> app().gameState == 6 && app().upgradeView != null, 3000));
		assertTrue(app().isLocked());

		upgradeAndWait();
		// Pausing and resuming the activity while the purchase is still queued must bring back the
		// upgrade screen.
		host.controller.pause();
		host.controller.resume();
		assertTrue("resumed on the wait screen: back to the upgrade", host.waitFor(() -> app().upgradeView != null, 3000));
		host.press("BTN_CLOSE");
		assertTrue(host.waitFor(() -> app().mainMenu != null, 3000));
		assertTrue(app().isLocked());
	}

	@Test
	public void aPaidUpgradeUnlocksSixtyLevels() throws Exception {
		Host.player(0, 2, 0);
		host.startAtMap();
		host.continueOnMap();
		assertTrue(host.waitFor(() -> app().upgradeView != null, 3000));
		// Marks the upgrade as bought before Upgrade is tapped, so the queued purchase succeeds.
		InAppBilling.setPurchasedForTest(true);
		upgradeAndWait();
		assertTrue(host.waitFor(() -> app().gameState == 1 && app().mainMenu != null, 3000));
		assertFalse(app().isLocked());
		assertEquals(60, app().getMaxLevels());
		host.press("BTN_MAIN_PLAY");
		host.continueOnMap();
		assertTrue("level 2 goes on to Match70", host.waitFor(() -> app().gameState == 22, 3000));
	}

	@Test
	public void pastTheLastLevelTheWinScreenLeadsToTheMenu() throws Exception {
		GameSettings settings = Host.player(0, 60, 0);
		settings.scoreSingleplayer = 12345;
		// Saves the settings again because Host.player stored them before the score was set.
		SerializableUtils.saveGameSettings(org.robolectric.RuntimeEnvironment.getApplication(), App.GAME_SETTINGS, settings);
		host.startAtMap();
		InAppBilling.setPurchasedForTest(true);
		host.continueOnMap();
		assertTrue(host.waitFor(() -> app().gameState == 3 && app().win != null, 3000));
		assertEquals("Your score: 12345", app().win.findText("ANIEFFECT_WIN_SCORE").getString());
		// Lets the win animations run for four seconds before checking that each text lies within
		// the screen's height.
		host.waitMs(4000);
		for (String id : new String[] { "ANIEFFECT_WIN_CONGRATULATIONS", "ANIEFFECT_WIN_SCORE" }) {
			XMLText text = app().win.findText(id);
			assertTrue(id + " is drawn on the screen", text.getDrawY() >= 0 && text.getDrawY() + text.getFrameH() <= App.getHeight());
		}
		host.shot();
		host.press("BTN_CONTINUE");
		assertTrue(host.waitFor(() -> app().gameState == 1 && app().mainMenu != null, 3000));
	}

	@Test
	public void theGameEndOffersToPlayAgain() throws Exception {
		Host.player(1, 2, 1);
		host.startAtMenu();
		host.press("BTN_MAIN_PLAY");
		assertTrue(host.waitFor(() -> app().dialog != null && app().dialog.type == R.xml.gameendreplay, 5000));
		// Back closes the replay dialog as No does.
		host.back();
		assertTrue("No shows the map's Continue", host.waitFor(() -> app().mapFront.findObject("BTN_CONTINUE").getAlpha() >= 1, 5000));
		// Ends this game, so the second part starts a new process from freshly saved settings.
		host.stop();

		Host.player(1, 2, 1);
		host.startAtMenu();
		host.press("BTN_MAIN_PLAY");
		assertTrue(host.waitFor(() -> app().dialog != null && app().dialog.type == R.xml.gameendreplay, 5000));
		host.press("BTN_YES");
		assertTrue(host.waitFor(() -> app().gameState == 1 && app().mainMenu != null, 3000));
		// Answering Yes resets the level to 0 and the character to -1.
		assertEquals(0, app().gameSettings.level);
		assertEquals(-1, app().gameSettings.playerType);
	}
}

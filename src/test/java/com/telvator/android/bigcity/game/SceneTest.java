/*
 * Drives a hidden-object scene through the shared host and checks scores, coins, timers, hints and
 * dialogs. Each test saves a player with Host.player(0, 0, 3) and starts at the scene. It then
 * taps objects, buttons or empty spots, or shakes the device, and polls with host.waitFor until
 * the game state reaches the expected value. Changes the test makes to game objects itself go
 * through host.onGame. The helpers read the live finder view from app() each time, so they follow
 * whatever scene is current.
 */
package com.telvator.android.bigcity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.telvator.android.bigcity.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The hidden-object scene in play, through taps, its buttons, the device's shake and its win. */
public class SceneTest extends Hosted {
	private Finder scene() {
		return app().finderView;
	}

	/**
	 * Keeps only visible objects with a type below 8; the coin test expects exactly three of these
	 * in the starting scene.
	 */
	private List<XMLObject> visibleCoins() {
		List<XMLObject> coins = new ArrayList<XMLObject>();
		for (XMLObject o : scene().findObjects)
			if (o.type < 8 && o.visible)
				coins.add(o);
		return coins;
	}

	/**
	 * Returns the index of the first place list that holds the object, or -1 when none does;
	 * callers add one to it, so index 0 names the slot TEXT_OBJECT1.
	 */
	private int placeOf(XMLObject object) {
		for (int i = 0; i < scene().places.size(); i++)
			if (scene().places.get(i).contains(object))
				return i;
		return -1;
	}

	@Test
	public void findingObjectsScoresAndTwoQuickFindsGiveTheBonus() throws Exception {
		Host.player(0, 0, 3);
		host.startAtScene();
		host.shot();
		// The test treats a find as done once the object's type becomes 10 and it is no longer
		// visible; the name slot and score are checked only after that.
		XMLObject first = host.tapObjectToFind();
		assertTrue(host.waitFor(() -> first.type == 10 && !first.visible, 2000));
		XMLText slot = app().bottomView.findText("TEXT_OBJECT" + (placeOf(first) + 1));
		assertNotEquals("its name is struck out", 0, slot.strikeout);
		assertTrue(host.waitFor(() -> app().score() == 100, 4000));

		// The second find comes right after the first, inside the quick-find window that the test
		// expects to pay 1000.
		XMLObject second = host.tapObjectToFind();
		assertTrue(host.waitFor(() -> second.type == 10, 2000));
		// 100 for the first find, plus 150 for the second, plus the 1000 bonus, gives 1250.
		assertTrue("150 for the second find and 1000 quick bonus", host.waitFor(() -> app().score() == 1250, 5000));
		assertEquals(1000, scene().quickFindBonus);
	}

	@Test
	public void coinsFlyToTheirButtonsOrScore() throws Exception {
		Host.player(0, 0, 3);
		host.startAtScene();
		List<XMLObject> coins = visibleCoins();
		assertEquals(3, coins.size());
		// The three coins are retyped inside onGame before any tap, so each tap below hits a coin
		// of a known kind.
		host.onGame(() -> {
			coins.get(0).type = 0;
			coins.get(1).type = 4;
			coins.get(2).type = 5;
		});
		for (XMLObject coin : coins) {
			host.waitMs(300);
			host.tap(coin);
			assertTrue(host.waitFor(() -> !coin.visible, 2000));
		}
		// After the three taps, coin slot 0 is expected to go from 3 to 4 and the score to reach
		// 3000.
		assertTrue(host.waitFor(() -> app().gameSettings._coins[0] == 4 && app().score() == 3000, 5000));

		// Adding 5 to a slot that already holds 4 must stop at 5, not reach 9.
		host.onGame(() -> app().addCoinValue(0, 5));
		assertEquals("at most five coins", 5, app().gameSettings._coins[0]);
	}

	@Test
	public void aSecondMissWithinASecondCostsThirtySeconds() throws Exception {
		Host.player(0, 0, 3);
		host.startAtScene();
		CGPoint empty = host.emptySpot();
		host.tap(empty.x, empty.y);
		// The first miss only shows an Animation and opens no dialog.
		assertTrue(host.waitFor(() -> host.shows(Animation.class), 1000));
		float before = app().gameSettings.time;
		host.tap(empty.x, empty.y);
		assertTrue(host.waitFor(() -> app().dialog != null && app().dialog.type == R.xml.hintmiss, 2000));
		// The second miss is expected to cut more than 29 from the time; the margin allows for the
		// clock running while the test waits.
		assertTrue(host.waitFor(() -> app().gameSettings.time < before - 29, 3000));
		host.press("BTN_OK");
		// The next two taps again land within a second of each other, so the null dialog after
		// them shows that the hint dialog opens only once.
		host.waitMs(1200);
		host.tap(empty.x, empty.y);
		host.tap(empty.x, empty.y);
		host.waitMs(500);
		assertEquals("the hint dialog shows once", null, app().dialog);
	}

	@Test
	public void coinButtonsSpendTheirCoins() throws Exception {
		Host.player(0, 0, 3);
		host.startAtScene();
		// Player(0, 0, 3) starts with no coin in slot 1, so the fast-forward button starts hidden.
		assertTrue("no fast forward coin: its button is hidden", app().bottomView.findObject("BTN_FF").hidden);
		host.tap(app().bottomView.findObject("BTN_HINT"));
		// The hint button spends one hint coin, 3 to 2, and starts one hint animation.
		assertTrue(host.waitFor(() -> app().gameSettings._coins[0] == 2 && scene().hintAnimations.size() == 1, 2000));

		// updateBottom runs after the coins are added, so the bottom bar is redrawn with BTN_FF
		// and the time buttons visible again.
		host.onGame(() -> {
			app().addCoinValue(1, 1);
			app().addCoinValue(2, 1);
			app().addCoinValue(3, 1);
			app().updateBottom();
		});
		assertFalse(app().bottomView.findObject("BTN_TIME2").hidden);
		host.tap(app().bottomView.findObject("BTN_FF"));
		// Fast forward spends its one coin and brings the hint animations from 1 to 3.
		assertTrue(host.waitFor(() -> app().gameSettings._coins[1] == 0 && scene().hintAnimations.size() == 3, 2000));
		assertTrue(app().bottomView.findObject("BTN_FF").hidden);

		float before = app().gameSettings.time;
		host.tap(app().bottomView.findObject("BTN_TIME2"));
		// The time checks use 118 and 298 rather than round figures, which leaves slack for the
		// clock ticking during the wait.
		assertTrue(host.waitFor(() -> app().gameSettings.time > before + 118, 3000));
		float after2 = app().gameSettings.time;
		host.tap(app().bottomView.findObject("BTN_TIME5"));
		assertTrue(host.waitFor(() -> app().gameSettings.time > after2 + 298, 3000));
		assertEquals(0, app().gameSettings._coins[3]);

		// A time coin is given back before relaxed mode is switched on, so BTN_TIME2 being hidden
		// comes from relaxed mode and not from an empty slot.
		host.onGame(() -> {
			app().addCoinValue(2, 1);
			app().setRelaxedMode(true);
		});
		assertTrue("time coins are hidden in relaxed mode", app().bottomView.findObject("BTN_TIME2").hidden);
	}

	@Test
	public void shakingTheDeviceSpendsTheShakeCoinOnAHint() throws Exception {
		Host.player(0, 0, 3);
		host.startAtScene();
		assertEquals(1, app().gameSettings._coins[6]);
		host.shake();
		// The shake is expected to spend coin slot 6, going from 1 to 0, and start one hint.
		assertTrue(host.waitFor(() -> app().gameSettings._coins[6] == 0 && scene().hintAnimations.size() == 1, 5000));
		host.shake();
		host.waitMs(1500);
		// With slot 6 empty, a second shake must add no hint animation.
		assertEquals("no coin, no shake", 1, scene().hintAnimations.size());
	}

	/**
	 * The result of waitFor is not checked; the loop ends only when getCountForFind reaches zero,
	 * so a find that is slow to register is tapped again.
	 */
	private void findAll() throws InterruptedException {
		while (scene().getCountForFind() > 0) {
			XMLObject o = host.tapObjectToFind();
			host.waitFor(() -> o.type == 10, 1500);
		}
	}

	@Test
	public void theLastFindWinsWithBonusesAndTheSummaryLeadsToTheNextLevel() throws Exception {
		Host.player(0, 0, 3);
		host.startAtScene();
		// The event count is taken first, so the check at the end searches only the analytics
		// events sent during this win.
		int events = FlurryAgent.events.size();
		findAll();
		assertTrue(host.waitFor(() -> app().dialog != null && app().dialog.type == R.xml.summarydlg, 40000));
		XMLCollection summary = app().dialog;
		host.shot();
		assertEquals("Level 1 complete", summary.findText("TEXT_TITLE").getString());
		int timeBonus = Integer.parseInt(summary.findText("SUMMARY_TIME_BONUS").getString());
		assertTrue(timeBonus > 8000 && timeBonus % 10 == 0);
		// Four coins at 500 each give 2000.
		assertEquals("3 hint coins and 1 shake coin at 500 each", "2000", summary.findText("SUMMARY_UNUSED_COINS_BONUS").getString());
		assertEquals("the coins are given back", 3, app().gameSettings._coins[0]);
		assertEquals(1, app().gameSettings._coins[6]);
		assertEquals(String.valueOf(app().score()), summary.findText("SUMMARY_NEW_TOTAL").getString());

		host.press("BTN_OK");
		// After OK, the map front is shown with level 1, and shake coin slot 6 has gone from 1 to
		// 2.
		assertTrue(host.waitFor(() -> app().gameState == 2 && app().mapFront != null, 3000));
		assertEquals(1, app().gameSettings.level);
		assertEquals(2, app().gameSettings._coins[6]);
		assertTrue(FlurryAgent.events.subList(events, FlurryAgent.events.size()).contains("Level {Number=1, Name=Painted Houses}"));
	}

	@Test
	public void skippingTheCoinBonusGivesEachCoinBackOnce() throws Exception {
		Host.player(0, 0, 3);
		host.startAtScene();
		findAll();
		// Waits until the scene is in state 23 with hint coins below 3, so the tap below lands
		// while coins are being taken; afterwards each slot must be back at its starting count,
		// not counted twice.
		assertTrue(host.waitFor(() -> scene().state == 23 && app().gameSettings._coins[0] < 3, 40000));
		host.tap(512, 300);
		assertTrue(host.waitFor(() -> app().dialog != null && app().dialog.type == R.xml.summarydlg, 10000));
		assertEquals(3, app().gameSettings._coins[0]);
		assertEquals(1, app().gameSettings._coins[6]);
	}

	@Test
	public void dragPansAndPinchZoomsWithoutTakingTaps() throws Exception {
		Host.player(0, 0, 3);
		host.startAtScene();
		UIScrollView scroll = app().scrollView;
		float zoom = scroll.getZoomScale();
		// The drag moves from y 450 up to y 200, so the content offset goes negative.
		host.drag(512, 450, 512, 200);
		assertTrue("the scene moved up", scroll.contentOffset.y < 0);
		float time = app().gameSettings.time;
		assertEquals(12, scene().getCountForFind());
		// Fingers spreading from 200 to 220 apart give 220 / 200 = 1.1 times the zoom.
		host.pinch(512, 300, 200, 220);
		assertEquals("the zoom follows the fingers' spread", zoom * 1.1f, scroll.getZoomScale(), 0.01f);
		// A spread from 100 to 300 would be three times the zoom, but the scale is required to
		// stay at 2 or below.
		host.pinch(512, 300, 100, 300);
		assertTrue("zoomed in", scroll.getZoomScale() > zoom);
		assertTrue(scroll.getZoomScale() <= 2);
		// The count still being 12, and the time not being cut by more than 5, show that neither
		// the drag nor the pinches counted as taps.
		assertEquals(12, scene().getCountForFind());
		assertTrue("no miss penalty", app().gameSettings.time > time - 5);
	}
}

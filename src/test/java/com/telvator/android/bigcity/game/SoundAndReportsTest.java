/*
 * Checks what the game plays and reports during play: effect volume and stops, menu and map music,
 * ambient scene sounds, achievements and analytics events. A SoundPool shadow records each stream
 * id passed to stop in a static list. The @Before method clears that list and the achievement test
 * state, since both are static and would otherwise carry over between tests. The field helper
 * reads the sound manager's private music and ambient players by reflection, and unlocked maps an
 * index to its id in Consts.RELEASE_ACHIEVMENT_IDS.
 */
package com.telvator.android.bigcity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.flurry.android.FlurryAgent;
import com.openfeint.api.resource.Achievement;
import com.telvator.android.bigcity.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** What the game plays (effects, music, ambient sounds) and reports (achievements, analytics). */
@Config(shadows = { DrawingSurface.class, SoundAndReportsTest.StoppingSoundPool.class })
public class SoundAndReportsTest extends Hosted {
	/** The host's sound pool, which also records the streams stopped. */
	@Implements(SoundPool.class)
	public static class StoppingSoundPool extends ShadowSoundPool {
		/**
		 * Static, so the shadow instance and the test see the same list.
		 */
		static final List<Integer> stopped = new ArrayList<Integer>();

		/**
		 * Replaces SoundPool.stop, so a stop call is only recorded.
		 */
		@Implementation
		protected void stop(int streamID) {
			stopped.add(streamID);
		}
	}

	@Before
	public void fresh() {
		Achievement.resetForTest();
		StoppingSoundPool.stopped.clear();
	}

	// getDeclaredField looks only at the runtime class itself, so a field inherited from a
	// superclass is not found and throws NoSuchFieldException.
	private Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private boolean unlocked(int n) {
		return Achievement.isUnlockedForTest(Consts.RELEASE_ACHIEVMENT_IDS[n]);
	}

	@Test
	public void effectsPlayAtTheSoundVolumeAndStopWithAStateChange() throws Exception {
		// The volume is saved before the host starts, so the game loads it with the player's
		// settings.
		GameSettings settings = Host.player(0, 0, 3);
		settings.soundVolume = 0.3f;
		SerializableUtils.saveGameSettings(RuntimeEnvironment.getApplication(), App.GAME_SETTINGS, settings);
		host.startAtScene();
		XMLObject found = host.tapObjectToFind();
		assertTrue(host.waitFor(() -> found.type == 10, 2000));
		CGPoint empty = host.emptySpot();
		host.tap(empty.x, empty.y);
		host.waitMs(300);
		// The recorded left volume of the first objectfound playback must equal the saved 0.3.
		assertEquals(0.3f, host.soundPool().getResourcePlaybacks(R.raw.objectfound).get(0).leftVolume, 0.001f);
		assertTrue(host.soundPool().wasResourcePlayed(R.raw.badclick));
		// Each listed effect must be in Consts.soundCollection, the list of preloaded sounds that
		// Play also reports from.
		for (int effect : new int[] { R.raw.objectfound, R.raw.badclick, R.raw.coinfound, R.raw.timebonuscoin, R.raw.summaryflourish, R.raw.footsteps, R.raw.woodentilebreak, R.raw.dragpiececorrect })
			assertTrue("preloaded " + effect, contains(Consts.soundCollection, effect));

		host.tap(app().bottomView.findObject("BTN_MENU_PAUSE"));
		assertTrue(host.waitFor(() -> app().pauseMenu != null, 2000));
		host.press("BTN_MAINMENU");
		host.press("BTN_YES");
		// Leaving for the main menu through pause, then yes, must call stop on at least one
		// stream.
		assertTrue(host.waitFor(() -> app().gameState == 6, 3000));
		assertFalse("the effects playing were stopped", StoppingSoundPool.stopped.isEmpty());
	}

	private static boolean contains(int[] values, int value) {
		for (int v : values)
			if (v == value)
				return true;
		return false;
	}

	@Test
	public void musicOfTheMenuThenTracksPlayAtItsVolumeGoOnAndPauseWithTheApp() throws Exception {
		GameSettings settings = Host.player(0, 1, 1);
		settings.musicVolume = 0.4f;
		SerializableUtils.saveGameSettings(RuntimeEnvironment.getApplication(), App.GAME_SETTINGS, settings);
		host.startAtMenu();
		// The menu's player is kept, so after the map opens it can be checked to have reached END.
		MediaPlayer menu = (MediaPlayer) field(app().soundManager, "music");
		assertEquals("the menu's own track", R.raw.mainmenu, shadowOf(menu).getSourceResId());
		host.press("BTN_MAIN_PLAY");
		assertTrue(host.waitFor(() -> app().gameState == 2, 5000));
		assertEquals("released on the map", ShadowMediaPlayer.State.END, shadowOf(menu).getState());
		MediaPlayer music = (MediaPlayer) field(app().soundManager, "music");
		ShadowMediaPlayer shadow = shadowOf(music);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		assertEquals(0.4f, shadow.getLeftVolume(), 0.001f);
		int track = app().soundManager.musicNumber;
		// Firing the completion listener inside onGame is expected to swap in a new player with a
		// different track number.
		host.onGame(() -> shadow.invokeCompletionListener());
		MediaPlayer next = (MediaPlayer) field(app().soundManager, "music");
		assertNotEquals(music, next);
		assertNotEquals("never the same track twice in a row", track, app().soundManager.musicNumber);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(next).getState());

		host.controller.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(next).getState());
		host.controller.resume();
		// Resuming may take a couple of ticks, so the state is polled rather than read at once.
		assertTrue("two ticks after resuming", host.waitFor(() -> shadowOf(next).getState() == ShadowMediaPlayer.State.STARTED, 2000));
	}

	@Test
	public void scenesPlayTheAmbientSoundsOfTheirMap() throws Exception {
		Host.player(0, 0, 3);
		host.startAtScene();
		// Setting the counter to 1 makes the scene start an ambient sound within the wait below;
		// afterwards the counter is expected back at 24000 or more.
		host.onGame(() -> app().finderView.ambientTickCounter = 1);
		assertTrue(host.waitFor(() -> {
			try {
				return field(app().soundManager, "ambient") != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 3000));
		MediaPlayer ambient = (MediaPlayer) field(app().soundManager, "ambient");
		int sound = shadowOf(ambient).getSourceResId();
		assertTrue("one of the first map's sounds", sound == R.raw.s1 || sound == R.raw.s4);
		assertTrue("the scene schedules the next one 25 to 34 s later", host.waitFor(() -> app().finderView.ambientTickCounter >= 24000, 1000));
	}

	@Test
	public void playUnlocksAchievementsAndTheLastComesWithAllOthers() throws Exception {
		GameSettings settings = Host.player(0, 0, 3);
		// Three fruits and three jewels are owned already, so finding the one fruit and the one
		// jewel in the scene makes four of each and unlocks achievements 10 and 18.
		settings.fruits[5] = settings.fruits[6] = settings.fruits[7] = true;
		settings.jewelry[4] = settings.jewelry[5] = settings.jewelry[6] = true;
		SerializableUtils.saveGameSettings(RuntimeEnvironment.getApplication(), App.GAME_SETTINGS, settings);
		host.startAtScene();
		List<XMLObject> special = new ArrayList<XMLObject>();
		for (XMLObject o : app().finderView.findObjects)
			if (o.fruitType > 0 || o.jewelryType > 0)
				special.add(o);
		assertEquals(2, special.size());
		for (XMLObject o : special) {
			host.tap(o);
			assertTrue(host.waitFor(() -> o.type == 10, 1500));
		}
		assertTrue("a second find within 5 s: quick find", host.waitFor(() -> unlocked(6), 2000));
		assertTrue("four fruits", unlocked(10));
		assertTrue("four jewels", unlocked(18));
		assertFalse(unlocked(9));
		// Marks hint 7 and the relaxed-mode dialog as already shown, then sets 1.5 left on the
		// clock so the time-out comes within the wait.
		host.onGame(() -> {
			app().gameSettings.hintsShowed[7] = true;
			app().dialogGameRelaxedModeIsShowed = true;
			app().setTime(1.5f);
		});
		assertTrue("time-out", host.waitFor(() -> unlocked(9), 4000));
		// the achievement comes just before the dialog
		assertTrue(host.waitFor(() -> host.dialogIs(R.xml.gamescenelost), 2000));

		// Every achievement from 0 to 18 except 11 is unlocked directly, so 19 must stay locked
		// until the newsletter button unlocks 11.
		for (int n = 0; n < 19; n++)
			if (n != 11)
				new Achievement(Consts.RELEASE_ACHIEVMENT_IDS[n]).unlock(null);
		assertFalse(unlocked(19));
		host.press("BTN_OK");
		assertTrue(host.waitFor(() -> app().mainMenu != null || app().mapFront != null, 3000));
		host.back();
		assertTrue(host.waitFor(() -> app().mainMenu != null, 3000));
		host.press("BTN_BONUS_LEVEL");
		assertTrue("newsletter", host.waitFor(() -> unlocked(11), 3000));
		assertTrue("all the others", host.waitFor(() -> unlocked(19), 3000));
	}

	@Test
	public void aSceneWonQuicklyAndCleanlyUnlocksItsAchievements() throws Exception {
		Host.player(0, 9, 3);
		host.startAtMenu();
		// The purchase flag is set before play is pressed, and BTN_CONTINUE is tapped only once it
		// is fully opaque.
		com.android.vending.billing.InAppBilling.setPurchasedForTest(true);
		host.press("BTN_MAIN_PLAY");
		assertTrue(host.waitFor(() -> app().mapFront != null && app().mapFront.findObject("BTN_CONTINUE").getAlpha() >= 1, 15000));
		host.tap(app().mapFront.findObject("BTN_CONTINUE"));
		assertTrue(host.waitForPlay(8000));
		while (app().finderView.getCountForFind() > 0) {
			XMLObject o = host.tapObjectToFind();
			host.waitFor(() -> o.type == 10, 1500);
		}
		// Achievement 0 is awaited first; the others are read at once, on the view that they are
		// unlocked no later than it.
		assertTrue(host.waitFor(() -> unlocked(0), 10000));
		assertTrue("no hint coin used", unlocked(8));
		assertTrue("under 600 s", unlocked(13));
		assertTrue("under 300 s", unlocked(12));
		assertTrue("no penalty", unlocked(16));
		assertFalse("finished with more than 30 s left", unlocked(17));
		assertFalse("ten levels only", unlocked(1));
	}

	@Test
	public void analyticsSessionAndEvents() throws Exception {
		host.startAtMenu();
		assertTrue(FlurryAgent.isSessionActive());
		int events = FlurryAgent.events.size();
		host.press("BTN_FEEDBACK_1");
		host.press("BTN_BONUS_LEVEL");
		// The two button presses must add their events in order, the feedback event first.
		assertTrue(host.waitFor(() -> FlurryAgent.events.size() >= events + 2, 2000));
		assertEquals("Feedback button is pressed", FlurryAgent.events.get(events));
		assertEquals("iSplash Newsletter button is pressed", FlurryAgent.events.get(events + 1));
		host.stop();
		assertFalse(FlurryAgent.isSessionActive());
	}
}

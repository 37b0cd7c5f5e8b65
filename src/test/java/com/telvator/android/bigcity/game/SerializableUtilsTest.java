/*
 * Saves game data through SerializableUtils on the Robolectric application context and loads it
 * back. Settings keep their fields, a cleared settings file loads as defaults named by the caller,
 * and three garbage bytes read as no data for each loader. A saved SLData buffer keeps its short
 * and its byte in order.
 */
package com.telvator.android.bigcity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializableUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void settingsComeBackOnANewLoad() {
		GameSettings settings = new GameSettings("Ann");
		settings.level = 7;
		settings.musicVolume = 0.25f;
		settings._coins[6] = 2;
		SerializableUtils.saveGameSettings(context, App.GAME_SETTINGS, settings);

		// The default name "Default" is ignored here because a saved file exists.
		GameSettings loaded = SerializableUtils.loadGameSettings(context, App.GAME_SETTINGS, "Default");
		assertEquals("Ann", loaded.playerName);
		assertEquals(7, loaded.level);
		assertEquals(0.25f, loaded.musicVolume, 0);
		assertEquals(2, loaded._coins[6]);

		// After clear, the loader builds fresh settings from the given name, with playerType -1.
		SerializableUtils.clear(context, App.GAME_SETTINGS);
		GameSettings fresh = SerializableUtils.loadGameSettings(context, App.GAME_SETTINGS, "Default");
		assertEquals("Default", fresh.playerName);
		assertEquals(-1, fresh.playerType);
	}

	@Test
	public void brokenFilesReadAsNoData() throws Exception {
		// The same three bytes are written under the settings name and a game name, so both
		// loaders are tested on a broken file.
		for (String name : new String[] { App.GAME_SETTINGS, "HOG_3" }) {
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(new byte[] { 1, 2, 3 });
			out.close();
		}
		assertEquals("Default", SerializableUtils.loadGameSettings(context, App.GAME_SETTINGS, "Default").playerName);
		assertNull(SerializableUtils.loadGame(context, "HOG_3"));
		assertTrue(!SerializableUtils.loadMG(context, App.MGFLAG_SETTINGS).send);
	}

	@Test
	public void savedGameKeepsItsBytes() {
		SLData data = new SLData();
		data.appendShort((short) 42);
		data.appendByte((byte) 5);
		// flush is called before saving, and reset before reading back, so the reads start at the
		// first value written: 42, then 5.
		data.flush();
		SerializableUtils.saveGame(context, "MINIGAME_1", data);

		SLData loaded = SerializableUtils.loadGame(context, "MINIGAME_1");
		loaded.reset();
		assertEquals(42, loaded.readShort());
		assertEquals(5, loaded.readByte());
	}
}

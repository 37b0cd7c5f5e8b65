package com.telvator.android.bigcity.game;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Settings and saved games, stored as serialized objects in the app's private files under the
 * given names. Nothing here throws: a missing or unreadable file reads as no data.
 */
public class SerializableUtils {

	static MGFlag loadMG(Context context, String name) {
		Object o = load(context, name);
		// A missing file or one of another type reads as a fresh flag.
		return o instanceof MGFlag ? (MGFlag) o : new MGFlag();
	}

	static void saveMG(Context context, String name, MGFlag flag) {
		save(context, name, flag);
	}

	/**
	 * Never returns null: without readable settings a fresh profile with the default name is
	 * returned.
	 */
	static GameSettings loadGameSettings(Context context, String name, String defaultName) {
		Object o = load(context, name);
		return o instanceof GameSettings ? (GameSettings) o : new GameSettings(defaultName);
	}

	/**
	 * Only settings saves are serialized against each other; the other saves are not synchronized.
	 */
	static synchronized void saveGameSettings(Context context, String name, GameSettings settings) {
		save(context, name, settings);
	}

	static SLData loadGame(Context context, String name) {
		Object o = load(context, name);
		// Unlike the other loaders, this returns null when there is no saved game, so callers must
		// check for it.
		return o instanceof SLData ? (SLData) o : null;
	}

	static void saveGame(Context context, String name, SLData data) {
		save(context, name, data);
	}

	static DownloadInfo loadDownloadInfo(Context context, String name) {
		Object o = load(context, name);
		return o instanceof DownloadInfo ? (DownloadInfo) o : new DownloadInfo();
	}

	/**
	 * Deleting a missing file is not an error; the next load gives the default.
	 */
	static void clear(Context context, String name) {
		context.deleteFile(name);
	}

	/**
	 * Any failure gives null: a missing file, a class that no longer matches, or a corrupt stream.
	 * Each loader turns null into its own default.
	 */
	private static Object load(Context context, String name) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(name));
			return in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	private static void save(Context context, String name, Serializable object) {
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE overwrites any earlier file of this name.
			out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(object);
		} catch (Exception e) {
			// Failures are reported rather than thrown, so a save never stops the game.
			Utils.onError("SerializableUtils.save " + name + " " + e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}
}

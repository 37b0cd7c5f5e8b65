package com.telvator.android.bigcity.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the game in its host and plays the steps given in -Dplay, separated by ';':
 * "wait MS", "tap X Y", "drag X1 Y1 X2 Y2", "back", "shake", "shot" (saves target/play/NN.png),
 * "find N" (taps N objects still to find in the scene, where they are on the screen), "place N"
 * (drags N loose puzzle pieces onto their places).
 * -Dpacks=stored starts with the scene packs already on the storage; by default they are
 * downloaded from the CDN stand-in. Not part of the test run: start it with
 * mvn -q test -Dtest=Play -Dsurefire.failIfNoSpecifiedTests=false -Dplay="..."
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawingSurface.class)
public class Play {
	@Test
	public void play() throws Exception {
		// Only the exact value "stored" uses the packs already on the storage; any other value, or
		// none, downloads them first.
		Host host = new Host().start("stored".equals(System.getProperty("packs")));
		try {
			// Without -Dplay the run waits three seconds and takes one shot. An empty step, as
			// from a trailing ';', reaches the default case and throws.
			for (String step : System.getProperty("play", "wait 3000; shot").split(";")) {
				String[] w = step.trim().split("\\s+");
				System.out.println("Play: " + step.trim());
				switch (w[0]) {
				case "wait":
					host.waitMs(Long.parseLong(w[1]));
					break;
				case "tap":
					host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
					break;
				case "drag":
					host.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
					break;
				case "back":
					host.back();
					break;
				case "shake":
					host.shake();
					break;
				case "find":
					// Stops early once the scene has nothing left to find, even if N is not used
					// up, and waits 400 ms after each tap.
					for (int n = Integer.parseInt(w[1]); n > 0 && host.app().finderView.getCountForFind() > 0; n--) {
						host.tapObjectToFind();
						host.waitMs(400);
					}
					break;
				case "place":
					for (int n = Integer.parseInt(w[1]); n > 0; n--) {
						Puzzle.PuzzlePiece piece = null;
						for (Puzzle.PuzzlePiece p : host.app().puzzle.pieces)
							if (p.state == Puzzle.PPS_NORMAL)
								piece = p; // the loose piece drawn on top
						// With no loose piece left the step ends early, whatever remains of N.
						if (piece == null)
							break;
						// a carried piece rides 40 px up-left of the finger
						host.drag(piece.pos.x, piece.pos.y, piece.targetPos.x + 40, piece.targetPos.y + 40);
					}
					break;
				case "shot":
					host.shot();
					break;
				default:
					throw new IllegalArgumentException("unknown step: " + step);
				}
			}
		} finally {
			// Runs even when a step throws, so a failed run still reports the state and effects
			// and stops the host.
			System.out.println("Play: game state " + host.app().gameState + ", activity "
					+ (host.activity.isFinishing() ? "finished" : "running"));
			printEffects(host);
			host.stop();
		}
	}

	/** Prints the sound effects the device played, as the host's sound pool recorded them. */
	private static void printEffects(Host host) throws Exception {
		org.robolectric.shadows.ShadowSoundPool played = host.soundPool();
		StringBuilder effects = new StringBuilder();
		// Only the effects listed in Consts.soundCollection are counted; any other sound is left
		// out of the report.
		for (int id : Consts.soundCollection) {
			int n = played.getResourcePlaybacks(id).size();
			if (n > 0)
				effects.append(' ').append(host.activity.getResources().getResourceEntryName(id)).append(" x").append(n);
		}
		System.out.println("Play: effects played:" + effects);
	}
}

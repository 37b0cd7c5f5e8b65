/*
 * Covers start-up: downloading the scene packs from host.cdn with pause and resume, the error
 * screen without a network, fetching a bad or failed pack again, the splash images and how they
 * are skipped, the first welcome dialog, and leaving from the menu. Several tests stop the host
 * and start it again to check what a second start skips: the download, the splash, or the dialog.
 * pack resolves a pack file under Host.RESOURCES on external storage, and loading casts the
 * download manager's view to DownloadView.
 */
package com.telvator.android.bigcity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.openfeint.api.ui.Dashboard;
import com.telvator.android.bigcity.R;

import java.io.File;
import java.io.RandomAccessFile;

import cdn.CdnServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start: scene pack download, its errors, the splash, the main menu and leaving it. */
public class StartTest extends Hosted {
	private File pack(String name) {
		return new File(Environment.getExternalStorageDirectory(), Host.RESOURCES + name);
	}

	private DownloadView loading() {
		return (DownloadView) host.app().downloadManager.getView();
	}

	@Test
	public void downloadsThePacksWithPauseAndResumeThenSplash() throws Exception {
		// At 2,000,000 bytes per second the download is slow enough to be paused partway through.
		host.cdn.setBytesPerSecond(2_000_000);
		host.start(false);
		assertTrue(host.waitFor(() -> host.app().downloadManager.getCurrentDownloadSize() > 0, 5000));
		assertTrue(host.app().downloadManager.isActive());
		host.tap(loading().findObject("BTN_LOADING_PAUSE"));
		assertTrue(host.waitFor(() -> loading().isPaused(), 1000));
		assertFalse(loading().findObject("TEXT_PAUSED").hidden);
		// While paused, the downloaded size must stay the same across 600 ms.
		long during = host.app().downloadManager.getCurrentDownloadSize();
		host.waitMs(600);
		assertEquals(during, host.app().downloadManager.getCurrentDownloadSize());

		host.tap(loading().findObject("BTN_LOADING_RESUME"));
		assertTrue(host.waitFor(() -> !loading().isPaused(), 1000));
		host.cdn.setBytesPerSecond(0);
		assertTrue(host.waitFor(() -> !host.app().downloadManager.isActive(), 20000));
		// Each stored pack must be exactly the size CdnServer.PACKS lists for it.
		for (String name : CdnServer.PACKS.keySet())
			assertEquals(name, (long) CdnServer.PACKS.get(name), pack(name).length());
		assertEquals(20, host.cdn.requests.size());
		// the splash follows the download: the first image is the orange one
		assertTrue(host.waitFor(() -> Color.red(host.pixel(20, 20)) > 200 && Color.blue(host.pixel(20, 20)) < 100, 3000));

		// A second start finds every pack already stored, so the menu is reached with no request
		// to the server.
		host.stop();
		host.cdn.requests.clear();
		host.start(false);
		assertTrue(host.waitFor(() -> host.app().mainView.size() > 0, 5000));
		assertFalse(host.app().downloadManager.isActive());
		assertTrue(host.cdn.requests.isEmpty());
	}

	@Test
	public void withoutNetworkTheErrorScreenOffersExit() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the device's network info and the host's server are taken offline, so the
		// no-connection error is the one chosen.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.cdnOnline = false;
		host.start(false);
		Context context = RuntimeEnvironment.getApplication();
		// errorType is private, so it is read by reflection and polled until it equals
		// NO_CONNECTION_ERROR.
		java.lang.reflect.Field errorType = DownloadManager.class.getDeclaredField("errorType");
		errorType.setAccessible(true);
		assertTrue(host.waitFor(() -> {
			try {
				return errorType.getInt(host.app().downloadManager) == DownloadManager.NO_CONNECTION_ERROR;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}, 5000));
		assertTrue(host.app().downloadManager.isActive());
		host.waitMs(200);
		// initError(0) builds the error view whose message and exit button are checked below.
		XMLCollection error = host.app().downloadManager.initError(0);
		assertEquals(context.getString(R.string.str_download_error_4), error.findText("TEXT_ERROR_MSG").getString());
		host.tap(error.findObject("BTN_EXIT"));
		assertTrue(host.waitFor(() -> host.activity.isFinishing(), 2000));
	}

	@Test
	public void aPackOfTheWrongSizeIsFetchedAgain() throws Exception {
		Host.newProcess();
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		host.storePacks();
		// Cutting schi.bin to 1000 bytes makes its size differ from the listed one, so only that
		// pack is requested again.
		RandomAccessFile file = new RandomAccessFile(pack("schi.bin"), "rw");
		file.setLength(1000);
		file.close();
		host.start(false);
		assertTrue(host.waitFor(() -> host.app().mainView.size() > 0, 8000));
		assertEquals(1, host.cdn.requests.size());
		assertTrue(host.cdn.requests.get(0).endsWith("/schi.bin"));
		assertEquals((long) CdnServer.PACKS.get("schi.bin"), pack("schi.bin").length());
	}

	@Test
	public void aPackThatFailsWhileOnlineIsFetchedAgain() throws Exception {
		// Removing svih.bin from the list makes its first request fail; the finally block puts it
		// back even if the wait fails, so later tests still see it.
		Long size = CdnServer.PACKS.remove("svih.bin");
		try {
			host.start(false);
			assertTrue(host.waitFor(() -> host.cdn.requests.size() >= 2, 5000));
		} finally {
			CdnServer.PACKS.put("svih.bin", size);
		}
		// The second request is expected to be the repeat request for svih.bin.
		assertEquals("GET /downloads/svih.bin", host.cdn.requests.get(1));
		assertTrue(host.waitFor(() -> !host.app().downloadManager.isActive(), 20000));
		assertEquals((long) size, pack("svih.bin").length());
	}

	@Test
	public void splashShowsThreeImagesThenTheMenuAndATapSkipsIt() throws Exception {
		host.start(true);
		// Each row is minimum red, maximum red, minimum blue and maximum blue; when both minimums
		// are 0, green must also be above 100, so the third row needs green above 100 while the
		// second, with blue from 150, does not.
		int[][] colours = { { 200, 255, 0, 100 }, { 0, 100, 150, 255 }, { 0, 150, 0, 255 } };
		for (int[] c : colours)
			assertTrue(host.waitFor(() -> {
				int p = host.pixel(20, 20);
				return Color.red(p) >= c[0] && Color.red(p) <= c[1] && Color.blue(p) >= c[2] && Color.blue(p) <= c[3]
						&& (c[0] != 0 || c[2] != 0 || Color.green(p) > 100);
			}, 6000));
		assertTrue(host.waitFor(() -> host.app().gameState == 1 && host.app().mainMenu != null, 6000));

		// On a second start, a tap at (512, 300) skips the splash and goes to the menu.
		host.stop();
		host.start(true);
		assertTrue(host.waitFor(() -> host.app().mainView.size() > 0, 5000));
		host.tap(512, 300);
		assertTrue(host.waitFor(() -> host.app().mainMenu != null, 1500));
	}

	@Test
	public void aSplashStepDroppedWhilePausedStartsTheSplashAgain() throws Exception {
		host.start(true);
		assertTrue(host.waitFor(() -> host.app().mainView.size() > 0, 5000));
		// The splash's views are removed while paused, so the next splash step runs without a
		// running splash.
		host.controller.pause();
		// the running splash ends while paused: its next step is dropped
		java.util.List<UIView> shown = new java.util.ArrayList<UIView>();
		// The subviews are copied first, so the removal loop does not walk mainView's live
		// iterator.
		for (java.util.Iterator<UIView> i = host.app().mainView.subviews(); i.hasNext();)
			shown.add(i.next());
		for (UIView v : shown)
			if (v instanceof UIImageView || v instanceof SkipSplash)
				v.removeFromSuperview();
		// Calling splashStep(1) while paused only sets restartSplash to 1; the splash starts again
		// on resume.
		host.app().splashStep(1);
		assertEquals(1, host.app().restartSplash);
		host.controller.resume();
		assertTrue(host.waitFor(() -> host.shows(SkipSplash.class), 3000));
		host.waitMs(300);
		host.tap(512, 300);
		assertTrue(host.waitFor(() -> host.app().mainMenu != null, 8000));
	}

	@Test
	public void menuWelcomesThePlayerAndOffersOpenFeintOnce() throws Exception {
		host.start(true);
		host.waitFor(() -> host.app().mainView.size() > 0, 5000);
		host.tap(512, 300);
		assertTrue(host.waitFor(() -> host.app().dialog != null, 3000));
		assertEquals("Welcome, Player!", host.app().mainMenu.findText("TEXT_WELCOME_PLAYER").getString());
		assertEquals(R.xml.firstlogindlg, host.app().dialog.type);
		host.waitMs(400);
		// The dashboard open count is taken before the tap, so exactly one open is counted.
		int opened = Dashboard.openCount;
		host.tap(host.app().dialog.findObject("BTN_YES"));
		assertTrue(host.waitFor(() -> Dashboard.openCount == opened + 1, 2000));
		assertTrue(host.waitFor(() -> host.app().dialog == null, 2000));

		// After a restart, the dialog must stay closed once the menu is up, because it has already
		// been answered.
		host.stop();
		host.start(true);
		host.waitFor(() -> host.app().mainView.size() > 0, 5000);
		host.tap(512, 300);
		assertTrue(host.waitFor(() -> host.app().mainMenu != null, 3000));
		host.waitMs(300);
		assertEquals(null, host.app().dialog);
	}

	@Test
	public void backOnTheBareMenuFinishesAndTeardownStopsTheGame() throws Exception {
		host.startAtMenu();
		host.back();
		assertTrue(host.activity.isFinishing());
		// Looks for the game's thread by its name, CanvasThread, so that it can be joined after
		// teardown.
		Thread gameThread = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("CanvasThread".equals(t.getName()))
				gameThread = t;
		assertNotNull(gameThread);
		// Pause, stop and destroy must end the thread within the 2000 ms join.
		host.controller.pause().stop().destroy();
		gameThread.join(2000);
		assertFalse(gameThread.isAlive());
	}
}

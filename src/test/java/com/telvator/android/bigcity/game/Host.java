package com.telvator.android.bigcity.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBilling;
import com.telvator.android.bigcity.CanvasSurfaceView;
import com.telvator.android.bcasfhdfree.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import cdn.CdnServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * Robolectric as the game's host: what a device gives the free build's activity (storage,
 * permissions, a 1024x600 surface, focus, sensors, media), the CDN stand-in, and the player's
 * input. The game's own CanvasThread runs the game.
 */
public class Host {
	static final File STUBS = new File("stubs/cdn");
	static final String RESOURCES = "Android/data/com.telvator.android.bigcitysf/Resources/";

	public final CdnServer cdn = new CdnServer(STUBS);
	public ActivityController<Main> controller;
	public Main activity;
	public CanvasSurfaceView view;
	public DrawingSurface.Holder surface;
	private final Application application = RuntimeEnvironment.getApplication();
	private int shots;
	/**
	 * Static, so the port outlives a single Host and every start in this process uses the same
	 * one.
	 */
	private static int cdnPort;
	/** Whether the CDN stand-in is reachable when the game starts. */
	boolean cdnOnline = true;
	/** Exceptions that ended a thread of the game (the game thread, a download). */
	final java.util.List<Throwable> crashes = java.util.Collections.synchronizedList(new java.util.ArrayList<Throwable>());

	/** Starts the game as a new process would; with packsInPlace the scene packs are already stored. */
	public Host start(boolean packsInPlace) throws Exception {
		newProcess();
		// Set before the game starts, so a crash on any game thread is recorded and makes stop
		// fail.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			crashes.add(e);
		});
		// the game reads the address once, so the CDN keeps one port for all starts
		if (cdnOnline)
			cdnPort = Integer.parseInt(cdn.start(cdnPort).replaceAll(".*:(\\d+)/.*", "$1"));
		// If the CDN was never started, the game gets port 9, so its downloads fail as they would
		// offline.
		System.setProperty("bigcity.cdn", "http://127.0.0.1:" + (cdnPort == 0 ? 9 : cdnPort) + "/downloads/");
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Android/data").mkdirs();
		if (packsInPlace)
			storePacks();
		shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE);
		// Every media file reports 2000 ms long with no preparation delay, so music plays without
		// real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Added before the activity is built, so onResume finds an accelerometer and registers its
		// listener.
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(Main.class).setup();
		activity = controller.get();
		view = (CanvasSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		surface = ((DrawingSurface) Shadow.extract(view)).getFakeSurfaceHolder();
		// The surface is not created on its own: the callbacks are fired by hand, then a 1024x600
		// size is reported, as a device would.
		for (SurfaceHolder.Callback callback : surface.getCallbacks())
			callback.surfaceCreated(surface);
		surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 1024, 600);
		// Focus comes last, once the surface is in place.
		controller.windowFocusChanged(true);
		return this;
	}

	/** A new process: the game's static state starts afresh, nothing is bought. */
	static void newProcess() throws Exception {
		Constructor<App> constructor = App.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		// App keeps its single instance in a static; a new instance gives a fresh game state.
		setStatic(App.class, "app", constructor.newInstance());
		setStatic(ImageController.class, "controller", null);
		App.setKeyBackPressed(false);
		Postcard.currentPostcard = null;
		InAppBilling.setPurchasedForTest(false);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	void storePacks() throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), RESOURCES);
		dir.mkdirs();
		for (String name : CdnServer.PACKS.keySet()) {
			// Each pack is written as the CDN serves it, so the game finds it stored and needs no
			// download.
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(cdn.pack(name));
			out.close();
		}
	}

	App app() {
		return App.get();
	}

	SensorManager sensorManager() {
		return (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Lets the game run for ms milliseconds, running what it posts to the UI thread. */
	public void waitMs(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		// The last idle runs what was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the condition holds, at most timeoutMs; answers whether it held. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// A condition that already holds returns at once without letting the game run.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			waitMs(20);
		}
		return true;
	}

	public void tap(float x, float y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(60);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(60);
	}

	/** A finger pressed at one point, moved in steps to another and lifted there. */
	public void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		waitMs(60);
		for (int i = 1; i <= 10; i++) {
			// Ten equal steps. Dragging from y 450 to 150, step 5 is at y 300.
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			waitMs(30);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(60);
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps the middle of a view where the game draws it. */
	public void tap(UIView view) throws InterruptedException {
		tap(view.getDrawCenterX(), view.getDrawCenterY());
	}

	/** Starts at the main menu: packs stored, the splash skipped, a first-login dialog answered No. */
	public Host startAtMenu() throws Exception {
		start(true);
		waitFor(() -> app().mainView.size() > 0, 5000);
		// The middle of the 1024x600 screen; the tap skips the splash.
		tap(512, 300);
		waitFor(() -> app().mainMenu != null, 5000);
		waitMs(500);
		XMLCollection dialog = app().dialog;
		if (dialog != null && dialog.type == com.telvator.android.bigcity.R.xml.firstlogindlg) {
			tap(dialog.findObject("BTN_NO"));
			waitFor(() -> app().dialog == null, 2000);
		}
		return this;
	}

	/** Taps a button of the layout on top (a dialog, else the current screen) and lets it act. */
	public void press(String id) throws InterruptedException {
		XMLCollection top = app().dialog != null ? app().dialog
				: app().optionsDialog != null ? app().optionsDialog
				: app().pauseMenu != null ? app().pauseMenu : app().currentXMLCollection;
		UIView button = top.findObject(id);
		if (button == null)
			throw new AssertionError(id + " is not on the screen");
		if (top == app().currentXMLCollection)
			waitFor(() -> !shows(RectUIView.class), 2000); // a closed dialog's shadow fades out
		waitMs(300);
		tap(button);
		waitMs(300);
	}

	/** Runs r between two frames of the game, so it sees and changes the game as its own thread does. */
	void onGame(Runnable r) throws Exception {
		Field field = CanvasSurfaceView.class.getDeclaredField("mCanvasThread");
		field.setAccessible(true);
		// The CanvasThread object is the lock, so the game thread cannot draw a frame while r
		// runs.
		synchronized (field.get(view)) {
			r.run();
		}
	}

	/** Stores a player's settings as a new start finds them: a character, a level and sublevel, help seen. */
	static GameSettings player(int type, int level, int subLevel) {
		GameSettings settings = new GameSettings("Player");
		settings.playerType = type;
		settings.level = level;
		settings.subLevel = subLevel;
		settings.openFientShown = true;
		java.util.Arrays.fill(settings._helpShowed, true);
		settings._coins[0] = 3;
		settings._coins[6] = 1;
		// A copy, so coins spent during play leave the restart values unchanged.
		settings._coinsForRestart = settings._coins.clone();
		SerializableUtils.saveGameSettings(RuntimeEnvironment.getApplication(), App.GAME_SETTINGS, settings);
		return settings;
	}

	/** From the menu to the map, where Continue has faded in. */
	public Host startAtMap() throws Exception {
		startAtMenu();
		press("BTN_MAIN_PLAY");
		if (!waitFor(() -> app().gameState == 2 && app().mapFront != null
				&& app().mapFront.findObject("BTN_CONTINUE").getAlpha() >= 1, 15000))
			throw new AssertionError("the map's Continue did not show");
		return this;
	}

	/** Waits for the map's Continue to fade in and taps it. */
	public void continueOnMap() throws InterruptedException {
		if (!waitFor(() -> app().mapFront != null && app().mapFront.findObject("BTN_CONTINUE").getAlpha() >= 1, 15000))
			throw new AssertionError("the map's Continue did not show");
		tap(app().mapFront.findObject("BTN_CONTINUE"));
	}

	/** Whether the dialog on top is of this layout. */
	boolean dialogIs(int layout) {
		XMLCollection dialog = app().dialog;
		return dialog != null && dialog.type == layout;
	}

	/** Waits until the scene of the current level is in play. */
	public boolean waitForPlay(long timeoutMs) throws InterruptedException {
		return waitFor(() -> app().currentXMLCollection != null && app().gameState >= 20
				&& app().currentXMLCollection.state == 2 && app().dialog == null, timeoutMs);
	}

	/** Taps an object still to find that is on the screen, scrolling the scene if none is; answers it. */
	public XMLObject tapObjectToFind() throws InterruptedException {
		for (int scroll = 0; scroll < 3; scroll++) {
			for (java.util.ArrayList<XMLObject> place : app().finderView.places)
				for (XMLObject object : place) {
					CGPoint p = app().finderView.getScreenPosForObject(object);
					// Only objects of type 8 whose point lies between y 70 and 500 are tapped; for
					// any others the scene is scrolled.
					if (object.type == 8 && p.y > 70 && p.y < 500) {
						tap(p.x, p.y);
						return object;
					}
				}
			// Dragging up 300 pixels scrolls further down the scene, with three tries in all.
			drag(512, 450, 512, 150);
		}
		throw new AssertionError("no object to find on the screen");
	}

	/** From the menu through the map and the first postcard into the first scene, in play. */
	public Host startAtScene() throws Exception {
		startAtMenu();
		press("BTN_MAIN_PLAY");
		if (!waitFor(Postcard::isShown, 10000))
			throw new AssertionError("no postcard");
		waitMs(1000);
		tap(Postcard.currentPostcard.findObject("BTN_POSTCARD_CONTINUE"));
		if (!waitForPlay(8000))
			throw new AssertionError("the scene is not in play");
		return this;
	}

	/** Taps a scene object (an object or a coin), scrolling it into view first. */
	public void tap(XMLObject object) throws InterruptedException {
		float y = onScreen(object).y;
		if (y < 80 || y > 490)
			drag(512, 300, 512, 300 + Math.max(-200, Math.min(200, 300 - y)));
		// The position is read again, after the scroll.
		tap(onScreen(object).x, onScreen(object).y);
	}

	/** Where a scene object is on the screen. */
	CGPoint onScreen(XMLObject object) {
		return app().finderView.getScreenPosForObject(object);
	}

	/** A point of the scene on the screen with no object or coin under it. */
	CGPoint emptySpot() {
		UIScrollView scroll = app().scrollView;
		for (int y = 120; y < 480; y += 17)
			for (int x = 40; x < 1000; x += 23) {
				// The screen point is turned into scene coordinates to compare it with object
				// frames.
				float sx = scroll.getXFromScreenX(x), sy = scroll.getYFromScreenY(y);
				boolean free = true;
				for (XMLObject o : app().finderView.findObjects)
					if (o.type != 12 && Utils.CGRectContainsPoint(new CGRect(o.frame.x - 10, o.frame.y - 10, o.frame.w + 20, o.frame.h + 20), sx, sy))
						free = false;
				if (free)
					return new CGPoint(x, y);
			}
		throw new AssertionError("no empty spot");
	}

	/** Two fingers spread from the given distance to another around (x, y): a pinch. */
	public void pinch(float x, float y, float fromDistance, float toDistance) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// d is half the distance; the fingers sit d to the left and right of x.
		float d = fromDistance / 2;
		send(t, MotionEvent.ACTION_DOWN, 1, x - d, y, x + d, y);
		waitMs(60);
		// The second finger goes down with index 1 in the pointer-index bits of the action.
		send(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x - d, y, x + d, y);
		waitMs(60);
		for (int i = 1; i <= 8; i++) {
			// The distance moves evenly over 8 steps. From 100 to 300 it is 125 at step 1.
			d = (fromDistance + (toDistance - fromDistance) * i / 8) / 2;
			send(t, MotionEvent.ACTION_MOVE, 2, x - d, y, x + d, y);
			waitMs(40);
		}
		// The second finger lifts first, then the first with ACTION_UP, the order a device
		// reports.
		send(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x - d, y, x + d, y);
		waitMs(60);
		send(t, MotionEvent.ACTION_UP, 1, x - d, y, x + d, y);
		waitMs(60);
	}

	private void send(long downTime, int action, int pointers, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = i == 0 ? y0 : y1;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Every event of one gesture shares downTime.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The device's sound pool, as the host records what it played. */
	org.robolectric.shadows.ShadowSoundPool soundPool() throws Exception {
		Field sfx = SoundManager.class.getDeclaredField("sfxManager");
		sfx.setAccessible(true);
		Field pool = SoundEffectsManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		return Shadow.extract(pool.get(sfx.get(app().soundManager)));
	}

	/** Whether the game's main view holds a view of this type (read while the game runs). */
	boolean shows(Class<?> type) {
		try {
			for (java.util.Iterator<UIView> i = app().mainView.subviews(); i.hasNext();)
				if (type.isInstance(i.next()))
					return true;
		} catch (java.util.ConcurrentModificationException e) {
			// changed meanwhile: ask again
		}
		return false;
	}

	public void back() throws InterruptedException {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitMs(100);
	}

	/** Two accelerometer readings far apart, as a shake of the device gives. */
	public void shake() throws InterruptedException {
		Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The second reading differs from the first on every axis.
		for (float[] values : new float[][] { { 0, 9.8f, 0 }, { 15, -9.8f, 10 } }) {
			shadowOf(sensorManager()).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			waitMs(60);
		}
	}

	/** Saves what the game drew last as target/play/NN.png and answers the file. */
	public File shot() throws IOException {
		File dir = new File("target/play");
		dir.mkdirs();
		// Numbered per Host, from 01.png upwards.
		File file = new File(dir, String.format("%02d.png", ++shots));
		Bitmap frame = surface.frame();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value has no effect.
		frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Play: shot " + file);
		return file;
	}

	public int pixel(int x, int y) {
		return surface.frame().getPixel(x, y);
	}

	/** Ends the activity as the platform does; fails if a thread of the game crashed. */
	public void stop() {
		// An already destroyed activity is not taken through the lifecycle again.
		if (controller != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
		cdn.stop();
		// Crashes are checked after cleanup, so a failing test still stops the CDN.
		if (!crashes.isEmpty())
			throw new AssertionError("the game crashed", crashes.get(0));
	}
}

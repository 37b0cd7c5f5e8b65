/*
 * Runs the whole game as one shared instance: it owns the settings, fonts, coin images, shared top
 * and bottom bars, the root view and whichever scene or dialog is current, and it answers the
 * renderer callbacks. Each frame, update() first waits for sizeChanged to give non-zero window
 * bounds. The first frame after that builds the bars and starts the splash chain. Later frames run
 * delayed actions, mainTick (countdown, back key, timeouts and hints) and then the view tree's
 * update, pruning and pending additions. setGameState tears every view down through hideViews and
 * schedules showGameState through a 100-unit delayed action, with gameState held at 0 in between.
 * Button presses arrive through command and handleCommand, which route them by the sender's XML
 * layout and ID. init must run before the first update, since it sets the context and the sound,
 * settings and root view that later calls use.
 */
package com.telvator.android.bigcity.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.telvator.android.bigcity.R;
import com.telvator.android.bigcity.Renderer;
import com.flurry.android.FlurryAgent;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.offline.OfflineSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class App implements Renderer, AnimationWatcher {
	public static int BUILD_TYPE;
	public static final long DURATION_RATIO = 1000;
	public static final String kKeychainVoiceMinutes = "VoiceMinutes";
	public static int BUILD = 1;
	public static int IAB_TYPE = 0;
	public static int DOWNLOAD_RES = 0;
	/**
	 * Evaluated once while the class initialises, when BUILD is still 1, so a later change to
	 * BUILD does not change this flag.
	 */
	public static boolean USE_BITMAP_OPT = isTab();
	/**
	 * Created eagerly and handed out by get(); after freeApp() get() returns null until nothing
	 * else replaces it.
	 */
	private static App app = new App();
	public static final int PAYMENT_OK = 1;
	public static final int PAYMENT_FAILED = 2;

	public static final String GAME_SETTINGS = "GameSettings";
	public static final String MGFLAG_SETTINGS = "MoreGames";
	/**
	 * Horizontal offset returned by getOffsetWidth; only setOffset changes it, and once it has
	 * been set to OFFSET_800 it is never set back to 0.
	 */
	private static int OFFSET = 0;
	private static int OFFSET_800 = 27;
	static int savedOrientation;
	
	private boolean checkOpenFeint;
	
	String version;

	private Achievement[] achievments;

	private AppCallback callback;

	/**
	 * Set to 2 by onResume and counted down once per update, so sound resumes and a dropped splash
	 * restarts on the second frame after resume; onPause sets it to 0, which cancels a countdown
	 * that has not finished.
	 */
	private int wasResume;
	
	boolean usingIPodPlayer;
	boolean dialogGameRelaxedModeIsShowed;
	public Canvas canvasBitmap;
	public Bitmap bitmap;
	View view;
	public DownloadManager downloadManager;

	private static int SCREEN_HEIGHT;
	private static int SCREEN_WIDTH;
	private boolean bottomAndTopLoaded;
	/**
	 * Number of ticks left in a time bonus; addTime sets it, mainTick adds incrementTimeStep
	 * milliseconds per tick until it reaches 0, and hideViews clears it when the scene changes.
	 */
	int incrementTimeCounter;
	float incrementTimeStep;

	private Paint paint;
	
	/**
	 * Created lazily by getDelayedActions; updateDelayedAction ticks the entries and
	 * clearDelayedAction drops the finished ones at the end of each update.
	 */
	private ArrayList<DelayedAction> delayedActions;

	float lastSaveTime;
	SoundManager soundManager;
	
	/**
	 * The four touch lists are reused on every getTouches call: they are cleared and refilled,
	 * then passed to whichever view tree takes input.
	 */
	private ArrayList<MotionEvent> tBegan;
	private ArrayList<MotionEvent> tMoved;
	private ArrayList<MotionEvent> tEnded;
	private ArrayList<MotionEvent> tCancelled;
	ShakeEvent lastAcceleration;
	/**
	 * Countdown to the purchase call made from mainTick; 0 means no purchase is waiting.
	 */
	private int wantBuy;
	GameSettings gameSettings;

	ComplexUIView mainView;
	XMLCollection processView;
	XMLCollection upgradeView;

	private static boolean keyBackPressed;
	
	XMLCollection mainMenu;
	/**
	 * Stays 0 while a switch is pending, which makes update skip mainTick; nextGameState keeps the
	 * target and gameStateParam the saved data for the scene that is about to be built.
	 */
	int gameState;
	int nextGameState = 0;
	SLData gameStateParam;
	int count = 0;
	
	/**
	 * Copied from mainView.getModalDialogCount() on every update before mainTick and
	 * updatePauseButton read it.
	 */
	int modalCounter;
	RectUIView shadowView;
	XMLCollection dialog;

	SkipView skipView;

	/**
	 * Read when the new-player dialog is confirmed: 1 moves on to the map, 3 opens the difficulty
	 * dialog, any other value only closes the dialog.
	 */
	int needStartAfterSetPlayer = 0;
	/**
	 * Set to 1 by splashStep when a splash step arrives while paused, and cleared by update once
	 * the resume countdown ends.
	 */
	int restartSplash;

	UIScrollView scrollView;
	
	MapFront mapFront;
	private byte[] buffer = null;

	Finder finderView;
	Puzzle puzzle;
	Match70 match70;
	Match2 match2;
	Memory memory;
 
	MapBack mapBack;

	Win win;
	
	XMLCollection pauseMenu;
	XMLCollection optionsDialog;
	XMLCollection difficultyDialog;
	XMLCollection multiplayerDialog;

	/**
	 * Game state that the game-in-progress dialog resumes or restarts, depending on which button
	 * is pressed.
	 */
	int nextMiniGame;

	TopView topView;
	/**
	 * loadBottomAndTop assigns the same object to topView and topViewLandscape (and likewise for
	 * the bottom bars), so both names refer to one view.
	 */
	TopView topViewLandscape;
	
	BottomView bottomView;
	BottomView bottomViewLandscape;
	
	MultiImage coinsImage;
	MultiImage coinsImageSm;
	
	CoolFont fontBeigeBottom;
	CoolFont fontBeigeTop;
	CoolFont fontWhiteTop;
	CoolFont fontMenuPause;
	CoolFont fontPostcardWriting;
	CoolFont fontBeigeTop2;
	CoolFont fontCongrats;
	CoolFont fontLocation;
	CoolFont fontMainOptions;
	CoolFont fontMainPlay;
	CoolFont fontiSplashButtons;

	int netMode = 0;
	CGRect windowBounds;
	CGPoint screenCenter;
	
	NSTimer mainTimer;
	float scale;
	
	boolean appPaused;
	boolean appTerminated;
	
	boolean loaded = false;
	
	boolean testFacebookAfterSummary;
	UIActivityIndicatorView clock;
	XMLCollection sessionStatusDialog;
	private Context context;
	XMLCollection currentXMLCollection;
	private boolean started = false;
	private String androidID;
	float voiceStartTime;
	float voiceTimeRemaining;
	
	private MGFlag moreGamesFlag;
	NSDictionary pushOptions;
	
	private App() 
	{
	}
	
	/**
	 * The context is stored first because initApp and loading read it through getContext. The
	 * download manager exists only when DOWNLOAD_RES is non-zero, and a value of 2 is passed to it
	 * as its flag.
	 */
	public void init(Context context, View _view, String _version)
	{
		this.context = context;
		this.version = _version;
		this.view = _view;
		this.getBuffer();
		initTouches();
		initApp(context);
		if(isResDownload()){
			this.downloadManager = new DownloadManager(context, DOWNLOAD_RES == 2); 
		}
		setKeyBackPressed(false);
	}

	/**
	 * Creates the 800x490 off-screen bitmap and its canvas only once; dealloc recycles the bitmap
	 * and clears both fields.
	 */
	public void getBitmap()
	{
		if(bitmap==null){
			bitmap =Bitmap.createBitmap(800, 490, Bitmap.Config.ARGB_8888);
			canvasBitmap = new Canvas(bitmap);
		}
	}
	
	/**
	 * Allocated on first use and afterwards returned as the same array, so every caller shares one
	 * buffer.
	 */
	public byte[] getBuffer()
	{
		if(this.buffer==null)
			this.buffer = new byte[821248];
		return this.buffer;
	}	
	
	public synchronized static App get()
	{
		return app;
	}
	public static void freeApp()
	{
		app = null;
	}

	public Context getContext() {
		return context;
	}
	
	
	private void initTouches() {
		tBegan = new ArrayList<MotionEvent>();
		tMoved = new ArrayList<MotionEvent>();
		tEnded = new ArrayList<MotionEvent>();
		tCancelled = new ArrayList<MotionEvent>();
	}
	/**
	 * Built once as a fill paint and reused by drawFrame to clear the background before each
	 * frame.
	 */
	public Paint getPaint() {
		if (paint == null) {
			paint = Utils.createFillPaint();
			paint.setColor(1910291);
		}
		return paint;
	}
	
	public static int getOffsetWidth(){return OFFSET;}
	
	
	/**
	 * The offset centres the width inside 854 pixels. Example: width 800 gives (854-800)/2 = 27,
	 * equal to OFFSET_800, so OFFSET becomes 27. Width 854 gives 0, which is stored only if OFFSET
	 * is not already 27. Any other width, such as 480 giving 187, leaves OFFSET unchanged.
	 */
	public static void setOffset() 
	{
		int offSet = (854 - SCREEN_WIDTH) / 2;
		if(offSet == OFFSET_800)
		{
			OFFSET = offSet;
		}
		else if(offSet == 0 && OFFSET != OFFSET_800)
		{
			OFFSET = offSet;
		}
	}
	
	/**
	 * Fixed design width for each BUILD: 1 gives 1024, 2 gives 1280 and 3 gives 960. Any other
	 * BUILD returns 0, which makes the getters below fall back to other values.
	 */
	public static int getExactWidth()
	{
		int r = 0;
		switch(BUILD)
		{
			case 1:r = 1024;break;
			case 2:r = 1280;break;
			case 3: r = 960; break;
		}
		return r;
	}
	 
	public static int getExactHeight()
	{
		int r = 0;
		switch(BUILD)
		{
			case 1:r = 600;break;
			case 2:r = 800;break;
			case 3: r = 540; break;
		}
		return r;
	}
	
	/**
	 * True for BUILD 1 and 2, false for 3 and for any unknown BUILD; checkResID uses it to pick
	 * the HD shake hint text.
	 */
	public static boolean isHD()
	{
		boolean r = false;
		switch(BUILD)
		{
			case 1:{
				r = true;
				break;
			}
			case 2:{
				r = true;
				break;
			}
			case 3: r = false; break;
		}
		return r;
	}
	
	/**
	 * Falls back to 854 (and getMaxHeight to 480) when BUILD has no fixed size.
	 */
	public static int getMaxWidth()
	{
		int r = getExactWidth();
		if(r<=0)
			r = 854;
		return r;
	}
	
	public static int getMaxHeight() {
		int r = getExactHeight();
		if(r<=0)
			r = 480;
		return r;
	}
	
	/**
	 * Without a fixed size the width reported by sizeChanged is used, so before the first
	 * sizeChanged this can return 0.
	 */
	public static int getWidth() {
		int r = getExactWidth();
		if(r<=0)
			r = SCREEN_WIDTH;
		return r;
	}
	
	public static int getHeight() {
		int r = getExactHeight();
		if(r<=0)
			r = SCREEN_HEIGHT;
		return r;
	}
	
	boolean showMultiplayerButton() {
		return false;
	}
	
	/**
	 * The sound manager is created before loading() because loading sets its music and sound
	 * volumes from the saved settings. The root view draws nothing itself, so what appears on
	 * screen comes from the views added to it.
	 */
	void initApp(Context context) {
		started = false;
		setScreenCenter();
		soundManager = new SoundManager(context);
		mainView = new ComplexUIView(new CGRect(0, 0, 1, 1)) {
			
			@Override
			public void draw(Canvas canvas) {
			}
		};
		loading(context);
		
		getBitmap();
	}
	
	/**
	 * Reuses the existing point on later calls; sizeChanged calls this again so the centre follows
	 * the reported size on builds without a fixed size.
	 */
	private void setScreenCenter() {
		if (screenCenter == null) {
			screenCenter = new CGPoint(getWidth() / 2, getHeight() / 2);
		}else{
			screenCenter.set(getWidth() / 2, getHeight() / 2);
		}
	}
	
	/**
	 * Settings are loaded before the fonts and volumes that depend on them. bottomAndTopLoaded is
	 * cleared so the first update after loading builds the bars.
	 */
	void loading(Context context)
	{
		androidID = null;
		checkOpenFeint = true;
		moreGamesFlag = SerializableUtils.loadMG(context, MGFLAG_SETTINGS);
		
		loadSettings();
		coinsImage = new MultiImage(context, R.drawable.coinsall);
		coinsImageSm = new MultiImage(context, R.drawable.coinsallsm);
		
		initFonts();
		soundManager.setMusicVolume(gameSettings.musicVolume);
		soundManager.setSoundVolume(gameSettings.soundVolume);
		if(!gameSettings.hasEmailSent)
		{
			sendUDID();
		}
		bottomAndTopLoaded = false;
		loaded = true;
	}
	/**
	 * Runs its body once. Both bars are added hidden; updateTopAndBottom later moves them above
	 * the current scene and decides whether they are shown.
	 */
	private void loadBottomAndTop(Context context) {
		if(!bottomAndTopLoaded)
		{
			bottomAndTopLoaded = true;
			bottomView = bottomViewLandscape = new BottomView(context);
			bottomView.hidden = true;
			mainView.addSubview(bottomView, false);
			bottomView.update();
			
			topView = topViewLandscape = new TopView(context);
			topView.hidden = true;
			mainView.addSubview(topView, false);
			topView.update();
		}
	}
	
	void sendUDID()
	{
	}
	
	void logEvent(String eventName) {
		Utils.TRACE("logEvent: " + eventName);
		FlurryAgent.logEvent(eventName);
	}
	
	void logEvent(String eventName, Map<String, String> parameters) {
		Utils.TRACE("logEvent: " + eventName);
		FlurryAgent.logEvent(eventName, parameters);
	}
	/**
	 * Builds one splash: the image starts invisible, runs a five-step animation, and is removed
	 * when the animation ends. The animation's delegate is this App, so animationDidStop receives
	 * the next step number stored under "sp". A SkipSplash overlay over the whole window is added
	 * on top of the image. Returns the total animation duration.
	 */
	float addSplash(int name, int _nextStep) {
		Bitmap mImage = getImage(name);
		
		UIImageView splash = new UIImageView(mImage);
		splash.setAlpha(0);
		BCAAnimation group = new BCAAnimation();
		group.add(0.25,   0.f, 0, 0, 0.99, 0);
		group.add(0.25, 0.f, 0, 1, 1.05, 0);
		group.add(2.0, 0, 0, 1, 1, 0);
		group.add(0.5,   0.f, 0, 1, 1, 0);
		group.add(0.0, 0.f, 0, 0, 1, 0);
		group.commit();
		group.setDelegate(app);
		group.setRemovedViewOnAnimationEnd(splash);
		// the next splash step is handed back in animationDidStop
		group.setStringValue("" + _nextStep, "sp");
		
		splash.addAnimation(group, "a");
		mainView.addSubview(splash, false);
		UIView skipper = new SkipSplash(windowBounds, splash);
		mainView.addSubview(skipper, false);
		return group.duration;
	}
	
	/**
	 * While paused, splash steps 0 to 2 are abandoned and restartSplash is set instead, so the splash starts again after resume. Step 3
	 * still goes on to the main menu.
	 */
	void splashStep(int step)
	{
		if(appPaused && step < 3)
		{
			restartSplash = 1;
			return;
		}
		switch(step)
		{
			// The three logos are chained through addSplash: each finished animation calls
			// splashStep with the next number, and step 3 opens the main menu (state 1).
			case 0:addSplash(R.drawable.bfglogo, 1); break;
			case 1:addSplash(R.drawable.cwireless, 2);break; 
			case 2:addSplash(R.drawable.jollybear, 3);break; 
			case 3:
				setGameState(1);
				break;
			default:
				break;
		}
	}


	/**
	 * Needs currentXMLCollection to be set; the skip button is removed before the scene jumps to
	 * the end of its animation.
	 */
	void skipAnimation() {
		hideSkipView();
		currentXMLCollection.skipAnimation();
	}

	
	/**
	 * Any existing skip view is removed first, so at most one is attached at a time.
	 */
	void showSkipView() {
		hideSkipView();
		skipView = new SkipView(App.get());
		mainView.addSubview(skipView, true);
	}


	void hideSkipView() {
		if(skipView != null)
			skipView.removeFromSuperview();
		skipView = null;
	}
	
	
	
	/**
	 * States 20 to 25 are saved per level; other states return null, which callers treat as
	 * "nothing to save". Example: gs 22 with a null level and settings level 5 gives "MINIGAME_5".
	 * States 21 to 25 all use the "MINIGAME_" prefix, so those minigames share one save name for a
	 * given level.
	 */
	String getGameDataName(int gs, String level)
	{
		if(gs>=20 && gs<=25)
			return (gs == 20 ? "HOG_" : "MINIGAME_") + (level == null ? gameSettings.level : level);
		return null;
	}
	
	/**
	 * Settings are saved in every state. The scene's own data is written only in states 20 to 25,
	 * and only when the serialised data is not empty.
	 */
	void saveGameData() {
		saveSettings();
		if (gameState>=20 && gameState<=25)
		{
			SLData d = new SLData();
			currentXMLCollection.write(d);
			d.flush();
			if(d!=null && d.getLength()>0){
				String fileName = getGameDataName(gameState, null);
				if(fileName!=null){
					SerializableUtils.saveGame(getContext(), fileName, d);
				}
			}
		}
	}
	/**
	 * Scene data is saved only when the current scene's state is 2, the same value mainTick treats
	 * as running.
	 */
	public void applicationWillTerminate()
	{
		appTerminated = true;
		if(currentXMLCollection!=null && currentXMLCollection.state==2)
		{
			saveGameData(); 
		}
	}
	/**
	 * Returns null when the state has no save name, no file exists, or the file is empty, so
	 * callers can test only for null.
	 */
	SLData loadGameData(int gs)
	{
		SLData result;
		String fileName = getGameDataName(gs, null);
		if(fileName!=null)
		{
			result = SerializableUtils.loadGame(getContext(), fileName);
			if(result!=null && result.getLength()>0)
				return result;
		}
		return null;
	}
	
	/**
	 * Releases the bitmap, scenes, coin images, fonts, download manager, sound and root view, then
	 * the bitmaps held by Utils. Each field is nulled so the null checks in update, drawFrame and
	 * getTouches skip them afterwards.
	 */
	public void dealloc() {
		if(bitmap!=null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		canvasBitmap = null;
		dealloc(dialog);
		dialog = null;
		dealloc(topViewLandscape);
		topView = null;
		dealloc(bottomViewLandscape);
		bottomViewLandscape = null;
		dealloc(finderView);
		finderView = null;
		dealloc(mapBack);
		mapBack = null;
		dealloc(mapFront);
		mapFront = null;
		dealloc(coinsImage);
		coinsImage = null;
		dealloc(coinsImageSm);
		coinsImageSm = null;
		deallocFonts();
		if(downloadManager!=null)
			downloadManager.onClose();
		downloadManager = null;
		if(soundManager!=null)
			soundManager.dealloc();
		soundManager = null;
		if(mainView!=null)
			mainView.dealloc();
		mainView = null;
		
		
		Utils.freeBitmaps(context);
	}


	private void dealloc(Deallocable _view) {
		if(_view!=null){
			_view.dealloc();
		}
	}
	
	/**
	 * With a logged-in OpenFeint user that has a name, that name becomes the player name.
	 * Otherwise the default name replaces any stored one. Either way settings are saved and the
	 * menu greeting is refreshed.
	 */
	public void onResume() {
		App.setKeyBackPressed(false);
		boolean isName = false;
		if(OpenFeint.isUserLoggedIn()){
			User user = OpenFeint.getCurrentUser();
			if(user!=null){
				String userName = user.name;
				if(userName!=null && gameSettings!=null){
					isName = true;
					gameSettings.playerName = userName;
					saveSettings();
					updatePlayerName();
				}
			}
		}
		if(!isName && gameSettings!=null){
			gameSettings.playerName = getString(null, R.string.str_default_name);
			saveSettings();
			updatePlayerName();
		}
		appPaused = false;
		wasResume = 2;
		// On Google billing, coming back while the wait screen is current goes to the upgrade
		// screen (state 6) instead of staying on the wait screen.
		if(isGoogleIAB() && currentXMLCollection!=null && currentXMLCollection == processView)
			setGameState(6);
	}
	public void exit() {
		if (getCallback() != null) {
			getCallback().onFinished();
		}
	}
	
	/**
	 * Setting wasResume to 0 cancels a resume countdown that has not finished; sound is paused at
	 * once.
	 */
	public void onPause() {
		appPaused = true;
		wasResume = 0;
		if(soundManager!=null)
			soundManager.pause();
		System.out.println("App.onPause");
	}
	/**
	 * A positive resource ID wins. Otherwise a null key gives null, an empty key gives itself, and
	 * a key that does not start with "str" (in any case) is returned as literal text. Keys that do
	 * start with it are looked up as string resources by their lower-case name. Example:
	 * "STR_ABOUT" looks up "str_about", and "Hello" returns "Hello".
	 */
	String getString(String nameKey, int resID)
	{
		String result;
		if(resID>0)
			result = context.getString(checkResID(resID));
		else
		if(nameKey==null)
			result = null;
		else
		if(nameKey.length()==0)
			result = nameKey;
		else
		if(!nameKey.toLowerCase().startsWith("str"))
			result = nameKey;
		else
		{
			int resourceIdByName = Utils.getResourceIdByName(context, Utils.STRING_RES_TYPE, nameKey.toLowerCase());
			result = context.getString(checkResID(resourceIdByName));
		}
		return result;
	}
	
	/**
	 * Swaps the shake hint for its HD wording on builds where isHD() is true; every other ID is
	 * returned unchanged.
	 */
	int checkResID(int id){
		if(id == R.string.str_help_s_hint_shake_01)
			if(isHD())
				return R.string.str_help_s_hint_shake_01_hd;
		return id;
	}
	
	private int countModalDialogs()
	{
		return 0;
	}
	void mainTick(long deltaTime)
	{
		if(!appPaused)
		{
			// The static back flag is cleared as soon as it is read, so one press is handled on
			// exactly one tick.
			boolean keyBackPressed = isKeyBackPressed();
			if(keyBackPressed)setKeyBackPressed(false);
			
			// the timer runs only while a game scene is active and not in relaxed mode
			boolean pause = (currentXMLCollection==null || modalCounter>0 || currentXMLCollection.state!=2 || currentXMLCollection.isFin || gameSettings.relaxedMode);
			// deltaTime is the elapsed frame time, so negating it makes the clock count down. The
			// pending bonus steps below still apply while paused.
			float tick = -deltaTime;
			if(pause)
				tick = 0;
			
			if (incrementTimeCounter > 0) {
				tick += incrementTimeStep;
				incrementTimeCounter--;
			}
			
			// Example: a 16 ms frame while running gives tick = -16, or -0.016 s. With a pending
			// bonus step of 2400 ms it gives 2384 ms, so the clock rises by 2.384 s. setTime never
			// goes below 0.
			float time = tick / 1000.0f;
			
			setTime(Math.max(gameSettings.time+ time, 0));
			
			
			if(currentXMLCollection!=null)
			{

				if(currentXMLCollection == processView && getCallback()!=null){
					// wantBuy is set to 3 in handleCommand and counts down once per tick while the wait
					// screen is current. onBuy fires on the tick where it reaches 1, so the screen
					// has already been through a couple of frames first.
					if(wantBuy>0)
					{
						if(wantBuy == 1)
							getCallback().onBuy();
						wantBuy--;
					}
				}
				// The back key closes the topmost layer first, in this order: pause menu, options,
				// dialog, upgrade screen, finder bar, map, postcard, and finally the scene's own
				// handler. On a tick where back is handled, the scene gets no mainTimerTick.
				if(keyBackPressed)
				{
					if(pauseMenu!=null)
					{
						hidePauseMenu();
						hideShadow();
						currentXMLCollection.pause(false);
					} 
					else if(optionsDialog!=null)
					{
						hideOptionsDialog(false);
						hideShadow();
					} 
					else if(dialog!=null)
					{
						// pressOKButton returning false means the dialog did not act on it, so it
						// is closed here together with the shadow.
						if(!dialog.pressOKButton()){
							hideDialog();
							hideShadow();
						}
					} 
					else if(currentXMLCollection == upgradeView)
					{
						// Returns at once, because the state switch has just torn down the views
						// the rest of this tick would use.
						setGameState(1);
						return;
					}
					else if(finderView!=null && bottomView!=null)
					{
						bottomView.onKeyBack();
					}
					else if(currentXMLCollection == mapBack)
					{
						setGameState(1);
					}
					else if(Postcard.isShown())
					{
						Postcard.onPressContinue();
					}
					else
					{
						currentXMLCollection.onKeyBack();
					}
				} else
				 {
					currentXMLCollection.mainTimerTick(deltaTime);
				}
			}
			
			// Timeouts are checked on whole seconds: 0.7 s left truncates to 0 and ends the level.
			if(!pause)
			{
				int timeLeft = (int) gameSettings.time;
				if(timeLeft==0)
				{
					addShadow();
					onTimeOut();
					// A hidden-object scene (state 20) shows its own lost dialog; every other
					// state shows the minigame one.
					XMLCollection.showDialog(gameState == 20 ? R.xml.gamescenelost : R.xml.gameminigamelost);
				} 
				else if(timeLeft<=5 && !dialogGameRelaxedModeIsShowed)
				{
					addShadow();
					XMLCollection.showDialog(R.xml.gamerelaxedmode);
					dialogGameRelaxedModeIsShowed = true;
				}
				else if(timeLeft<=30)
				{
					// Under 30 seconds each game type shows its own hint, and showHint shows a
					// hint type only the first time.
					switch(gameState)
					{
						case 20:
							app.showHint(7);
							break;
						case 21:
							app.showHint(25);
							break;
						case 22:
							app.showHint(22);
							break;
						case 23:
							app.showHint(15);
							break;
						case 24:
							app.showHint(29);
							break;
						default:
							break;
					}
				}
			}
			
		}
	}
	
    /**
     * Spreads a bonus over duration/20 ticks and folds in any bonus not yet paid out. Example: 120
     * s over 1000 gives 50 ticks of 2400 ms. If 10 ticks of 2400 ms were still pending, those
     * 24000 ms are added, giving 144000/50 = 2880 ms per tick.
     */
    void addTime(float seconds, float duration) {
        float pending = incrementTimeCounter * incrementTimeStep;
		incrementTimeCounter = (int) (duration / 20.f);
		incrementTimeStep = (seconds * 1000 + pending) / incrementTimeCounter;
    }
	void removeAllAnimations(UIView _v) {
		if(_v!=null){
			_v.removeAllAnimations();
		}
	}
	void removeFromSuperview(UIView _v) {
		if(_v!=null){
			_v.removeFromSuperview();
		}
	}
	/**
	 * Tears down every scene, dialog and overlay. The current scene's animations and timer are
	 * stopped before its reference is dropped. The bars are only hidden, because they stay
	 * attached and are reused. Any pending time bonus is also discarded.
	 */
	void hideViews() {
		hideSkipView();
		Postcard.hide();
		
		removeAllAnimations(currentXMLCollection);
		if(currentXMLCollection!=null)
			currentXMLCollection.stopTimer();
		currentXMLCollection = null;
		
		if(scrollView!=null)
			scrollView.removeFromSuperview();
		scrollView = null;
		
		removeFromSuperview(finderView);
		finderView = null;
		
		removeFromSuperview(puzzle);
		puzzle = null;
		
		removeFromSuperview(match70);
		match70 = null;
		
		removeFromSuperview(match2);
		match2 = null;
		
		removeFromSuperview(memory);
		memory = null;
		
		removeFromSuperview(mainMenu);
		mainMenu = null;
		
		removeFromSuperview(mapFront);
		mapFront = null;
		
		removeFromSuperview(mapBack);
		mapBack = null;
		
		removeFromSuperview(win);
		win = null;
		
		removeFromSuperview(shadowView);
	 	shadowView = null;
		
		removeFromSuperview(dialog);
		dialog = null;
		
		removeFromSuperview(pauseMenu);
		pauseMenu = null;
		
		removeFromSuperview(upgradeView);
		upgradeView = null;
		
		removeFromSuperview(processView);
		processView = null;

		removeFromSuperview(optionsDialog);
		optionsDialog = null;

		removeFromSuperview(multiplayerDialog);
		multiplayerDialog = null;

		removeFromSuperview(difficultyDialog);
		difficultyDialog = null;

		removeFromSuperview(sessionStatusDialog);
		sessionStatusDialog = null;

		if(topViewLandscape!=null)
			topViewLandscape.hidden = true;

		if(bottomViewLandscape!=null)
			bottomViewLandscape.hidden = true;

		if(soundManager!=null)
			soundManager.stopMusic();
		
		imageCacheReleaseUnused();
		incrementTimeCounter = 0;
	}
	void imageCacheReleaseUnused() {
		
	}

	/**
	 * Sounds are stopped before any state switch made through this entry point.
	 */
	public void setGameState(int _gameState)
	{
		stopSound();
		setGameState(_gameState, null);
	}
	/**
	 * gameState is set to 0 first, so update skips mainTick until showGameState has built the new
	 * scene.
	 */
	void setGameState(int _gameState,
			SLData _param) {
		
			gameStateParam = _param;
			gameState = 0;
			nextGameState = _gameState;

			RectUIView blackView = new RectUIView(new CGRect(0, 0, App.getWidth(), App.getHeight()));
			BCAAnimation an = BCAAnimation.creatObjectHideAnimation();
			blackView.backgroundColor = 0xff000000;
			blackView.setAlpha(0);
			blackView.addAnimation(an, null);
			
			switchToNextGameState(null, null);
		
	}
	/**
	 * The target is read from nextGameState before hideViews clears the views. The new scene is
	 * built by a delayed action after 100 units of deltaTime; because updateDelayedAction reads
	 * the list size before looping, that action starts counting on the following frame.
	 */
	void switchToNextGameState(String animationID, UIView _context) {
		removeFromSuperview(_context);
		
		int _gameState = nextGameState;
		hideViews();
		clockShow();

		gameState = _gameState;
		
		addDelayedAction(new DelayedAction(100){

	
			@Override
			public void onAction() {
				showGameState(null);
			}


		
		});
	}

	/**
	 * Builds the scene for gameState; state 0 and unknown states build nothing. Afterwards the
	 * bars are moved above the new scene, music moves on (except in states 4 and 5), and the
	 * relaxed-mode flag is reset. topView and bottomView must already exist, and the first update
	 * builds them before the splash starts.
	 */
	public void showGameState(UIView sender) {
		
		System.out.println("showGameState gameState "+ gameState);
		switch(gameState)
		{
			case 1:
				showMainMenu();
				break;
			case 2:
				ImageController.get(context).freeSDImages();
				showMap();
				break;
			case 3: 
				showWin();
				break;
			case 4:
				showISplash();
				break;
			case 5:
				showFeedback();
				break;
			case 6:
				showUpgrade();
				break;
			case 7:
				showProcess();
				break;

			case 20:
				showFinder(gameStateParam);
				break;
			case 21:
				showPuzzle(gameStateParam);
				break;
			case 22:
				showMatch70(gameStateParam);
				break;
			case 23:
				showMatch2(gameStateParam);
				break;
			case 24:
				showMemory(gameStateParam);
				break;
			default:
				break;
		}
		updateTopAndBottom();
		if(gameState>=20 && gameState<=25)
			topView.update();

		if(gameState!=4 && gameState!=5)
		  soundManager.nextMusic();
		
		dialogGameRelaxedModeIsShowed = false;
		removeFromSuperview(sender);
		clockHide();
		if(gameState!=0)
		if(pushOptions!=null){
			pushOptions = null;
		}
	}


	/**
	 * Removing the bars and inserting them again above the current scene keeps them drawn on top.
	 * The top bar is visible only in states 20 to 25, and the bottom bar only in state 20.
	 */
	void updateTopAndBottom() {
		mainView.removeView(topViewLandscape);
		topViewLandscape.hidden = true;
		mainView.removeView(bottomViewLandscape);
		bottomViewLandscape.hidden = true;
			
		mainView.insertSubviewAbove(bottomView, currentXMLCollection, false);
		mainView.insertSubviewAbove(topView, currentXMLCollection, false);
		
		topView.update();
		topView.hidden = app.gameState<20 || app.gameState>25;
		
		bottomView.update();
		bottomView.hidden = app.gameState!=20;
			
		updatePauseButton();
	}


	/**
	 * Example: with the player name "Ann", the welcome_player text is used with "Ann" substituted
	 * into it; an empty name uses the plain welcome text.
	 */
	void updatePlayerName() {
		if(mainMenu!=null){
			String welcomeString = getString(null, R.string.str_welcome);
			if(gameSettings.playerName.length()>0)
			{
				welcomeString = Utils.getReplacedString(getString(null, R.string.str_welcome_player), gameSettings.playerName);  
			}
			mainMenu.findText("TEXT_WELCOME_PLAYER").setText(welcomeString, true);
		}
		
	}
	
	/**
	 * Several buttons are hidden, and the name button and greeting move down 35 pixels.
	 * updateMoreGames runs after the bonus-level check and sets that button's visibility again
	 * from the more-games flag, so the flag decides its final state.
	 */
	void showMainMenu()
	{
		CGRect rect = Utils.CGRectMake(null, 0, 0, getWidth(), getHeight());

		mainMenu = new XMLCollection(getContext(), rect, R.xml.mainmenu);	
		UIView view;
		if(gameSettings.hasEmailSent)
		{
			view = mainMenu.findObject("BTN_BONUS_LEVEL");
			view.hidden = true;
		}
		XMLButton btnFullVersion = (XMLButton) mainMenu.findObject("BTN_FULL_VERSION");
		btnFullVersion.hidden = true;
		
		mainMenu.findObject("BTN_MAIN_CHANGE_NAME").shift(0, 35);
		mainMenu.findObject("TEXT_WELCOME_PLAYER").shift(0, 35);
		updatePlayerName();
		
		mainMenu.findObject("TEXT_DEMO_VERSION").hidden = true;
		updateMoreGames();
		
		view = mainMenu.findObject("BTN_MORE_GAMES");
		view.hidden = true;
		
		view = mainMenu.findObject("BTN_FACEBOOK_CONNECT");
		view.hidden = true;
		
		view = mainMenu.findObject("BTN_FACEBOOK_DISCONNECT");
		view.hidden = true;
		 
		mainView.addSubview(mainMenu, false);
		
		mainMenu.userInteractionEnabled = true;
		
		currentXMLCollection = mainMenu;
		
		showOpenFeintDialog();
	}
	/**
	 * The flag swaps one group for the other: with it set, the bonus button, the first feedback
	 * button and the first image are hidden, and the second image and second feedback button are
	 * shown; without it, the reverse.
	 */
	public void updateMoreGames() {
		boolean sendMoreGames = moreGamesFlag!=null && moreGamesFlag.send;
		  
		if(mainMenu!=null){
			mainMenu.findObject("BTN_BONUS_LEVEL").hidden = sendMoreGames;
			mainMenu.findObject("BTN_FEEDBACK_1").hidden = sendMoreGames;
			
			mainMenu.findObject("IMG_BFG1").hidden = sendMoreGames;
			
			mainMenu.findObject("IMG_BFG2").hidden = !sendMoreGames;
			mainMenu.findObject("BTN_FEEDBACK_2").hidden = !sendMoreGames;
		}
	}
	void showUpgrade() {
		CGRect rect = Utils.CGRectMake(null, 0, 0, getWidth(), getHeight());
		upgradeView = new XMLCollection(getContext(), rect, R.xml.upgrade);
		mainView.addSubview(upgradeView, false);
		currentXMLCollection = upgradeView;
	}
	/**
	 * The wait screen built here is what mainTick and onPaymentStateChanged compare with
	 * processView while a Google purchase is pending.
	 */
	void showProcess() {
		CGRect rect = Utils.CGRectMake(null, 0, 0, getWidth(), getHeight());
		processView = new XMLCollection(getContext(), rect, R.xml.wait);
		mainView.addSubview(processView, false);
		currentXMLCollection = processView;
	}

	/**
	 * While the scene's resources are still downloading, it returns before any scene is built, so
	 * currentXMLCollection stays null from hideViews and the download screen keeps drawing and
	 * taking input.
	 */
	void showFinder(SLData data)
	{
		int currentLevel = gameSettings.level;
		if(isResDownload()){
			String sceneName = Finder.getSceneName(currentLevel);
			downloadManager.loadResource(sceneName);
			if(downloadManager.isActive())
			{
				System.out.println("App.showFinderErrr()!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				return;
			}
		}
		finderView = new Finder(getContext(), data, currentLevel);
		finderView.updatePlaces();
		
		if(scrollView!=null)
			scrollView.removeFromSuperview();
		
		// The scene fits the screen width at minimum zoom and can zoom up to 2. Example: on BUILD
		// 1, 1024/800 = 1.28, with the viewport starting 52 pixels down and 468 high. Builds
		// without a branch use 46 and 366.
		float minScale = App.getWidth() / 800.0f;
		float top = 46;
		float height = 366;
		
		if(BUILD  == 1)
		{
			top = 52;
			height = 468;
		}else if(BUILD == 3) 
		{
			top = 52;
			height = 408;
		}else if(BUILD == 2)
		{
			top = 52;
			height = 618;
		}
		scrollView = new UIScrollView(new CGRect(0, top, App.getWidth(), height), minScale);
		scrollView.setContentSize(finderView.getFrameW(), finderView.getFrameH());
		scrollView.setMaximumZoomScale(2);
		scrollView.delegate = mainView;
		scrollView.clearsContextBeforeDrawing = false;
		scrollView.backgroundColor = 0xffffffff;
		finderView.setFrame(0, 0, finderView.getFrameW(), finderView.getFrameH());
		scrollView.addContent(finderView);
		// Inserted below the top bar so the bar draws over the scrolled scene.
		mainView.insertSubviewBelow(scrollView, topView, false);
		topView.hidden = false;
		bottomView.hidden = false;
		currentXMLCollection = finderView;
	}

	/**
	 * The zoom is pinned to 1 while the content is added. The minimum is then raised so the map
	 * covers the viewport on both axes. Example: a 1024x600 viewport over a 2048x1000 map gives
	 * max(0.5, 0.6) = 0.6.
	 */
	void showMap()
	{
		mapFront = new MapFront(getContext());

		mapBack = new MapBack(getContext());

		scrollView = new UIScrollView(new CGRect(0, 0, getWidth(), getHeight()));
		this.scrollView.setContentSize(mapBack.getFrameW(), mapBack.getFrameH());
		this.scrollView.setMinimumZoomScale(1);
		this.scrollView.setMaximumZoomScale(1);
		this.scrollView.setZoomScale(scale = 1);
		this.scrollView.delegate = mainView;
		this.scrollView.addContent(mapBack);
		this.scrollView.setMinimumZoomScale(Math.max(scrollView.getBoundsW() / mapBack.getBoundsW(), scrollView.getBoundsH() / mapBack.getBoundsH()));
		mainView.addSubview(this.scrollView, false);
		mainView.addSubview(mapFront, false);
		mapBack.start();
		currentXMLCollection = mapBack;
		
	}
	void showWin()
	{
		win = new Win(getContext());
		mainView.addSubview(win, false);
		currentXMLCollection = win;
	}
	
	void showPuzzle(SLData data)
	{
		puzzle = new Puzzle(getContext(), data);
		mainView.insertSubviewBelow(puzzle, topView, false);
		topView.hidden = false;
		currentXMLCollection = puzzle;
	}

	void showMatch70(SLData data)
	{
		match70 = new Match70(getContext(), data);
		mainView.insertSubviewBelow(match70, topView, false);
		topView.hidden = false;
		currentXMLCollection = match70;
	}

	void showMatch2(SLData data)
	{
		match2 = new Match2(getContext(), data);
		mainView.insertSubviewBelow(match2, topView, false);
		topView.hidden = false;
		currentXMLCollection = match2;
		
	}

	void showMemory(SLData data)
	{
		memory = new Memory(getContext(), data);
		mainView.insertSubviewBelow(memory, topView, false);
		topView.hidden = false;
		currentXMLCollection = memory;
	}

	/**
	 * Restarts progress: level 0, sub-level 3, zero score, timed mode, and a coin set of three
	 * type-0 coins and one type-6 coin. That set is also copied into the restart snapshot that the
	 * lost and restart paths go back to.
	 */
	void resetGame()
	{
		
		gameSettings.level = 0;
		gameSettings.subLevel = 3;
		gameSettings.scoreSingleplayerForRestart = gameSettings.scoreSingleplayer = 0; 
		gameSettings.relaxedMode = false;
		for(int m=0;m<8;m++)
			gameSettings._coins[m] = 0;

		gameSettings._coins[0] = 3;
		gameSettings._coins[6] = 1;

		Utils.memcpy(gameSettings._coinsForRestart, gameSettings._coins, 8);
		saveSettings();
	}
	/**
	 * Clears both the "HOG_" and "MINIGAME_" saves for each level from location to
	 * location+length-1. Example: (5, 1) clears the saves for level 5 only.
	 */
	void clearSaveGame(int location, int length) {
		for(int m=0;m<length;m++)
		{
			String level = "" + (location + m);

			String gameNameFinder = getGameDataName(20, level);
			if(gameNameFinder!=null)
				SerializableUtils.clear(context, gameNameFinder);

			String gameNamePuzzle = getGameDataName(21, level);	
			if(gameNamePuzzle!=null)
				SerializableUtils.clear(context, gameNamePuzzle);

		}
	}
	/**
	 * Clears the saves of levels 0 to 59 and the settings file, then starts new default settings
	 * and saves them at once, so a stored file exists again.
	 */
	void resetGameFully()
	{
		clearSaveGame(0,  60);
		SerializableUtils.clear(context, GAME_SETTINGS);
		gameSettings = new GameSettings(getString(null, R.string.str_default_name));
		
		Dashboard.close();
		saveSettings();
		updatePlayerName();
	}

	void loadSettings()
	{
		gameSettings = SerializableUtils.loadGameSettings(getContext(), GAME_SETTINGS, getString(null, R.string.str_default_name));
	}
	
	void saveSettings()
	{
		SerializableUtils.saveGameSettings(getContext(), GAME_SETTINGS, gameSettings);
	}
	
	void initFonts()
	{
		fontBeigeBottom = new CoolFont(getContext(), R.raw.fontbeigebottom, R.raw.fontbeigebottom_);
		fontBeigeTop = new CoolFont(getContext(), R.raw.fontbeigetop, R.raw.fontbeigetop_);
		fontWhiteTop = new CoolFont(getContext(), R.raw.fontwhitetop, R.raw.fontwhitetop_);
		fontMenuPause = new CoolFont(getContext(), R.raw.fontmenupause, R.raw.fontmenupause_);
		fontPostcardWriting = new CoolFont(getContext(), R.raw.fontpostcardwriting, R.raw.fontpostcardwriting_);
		fontBeigeTop2 = new CoolFont(getContext(), R.raw.fontbeigetop2, R.raw.fontbeigetop2_);
		fontCongrats = new CoolFont(getContext(), R.raw.fontcongrats, R.raw.fontcongrats_);
		fontLocation = new CoolFont(getContext(), R.raw.fontlocation, R.raw.fontlocation_);
		fontMainOptions = new CoolFont(getContext(), R.raw.fontmainoptions, R.raw.fontmainoptions_);
		fontMainPlay = new CoolFont(getContext(), R.raw.fontmainplay, R.raw.fontmainplay_);
	}
	
	/**
	 * A null or unknown name falls back to fontBeigeBottom.
	 */
	public CoolFont fontByName(String fontName) {
		return 
		fontName==null ? fontBeigeBottom : 
		fontName.equals("FONT_BEIGE_BOTTOM") ? fontBeigeBottom : 
		fontName.equals("FONT_BEIGE_TOP") ? fontBeigeTop : 
		fontName.equals("FONT_WHITE_TOP") ? fontWhiteTop : 
		fontName.equals("FONT_MENU_PAUSE") ? fontMenuPause : 
		fontName.equals("FONT_POSTCARD_WRITING") ? fontPostcardWriting : 
		fontName.equals("FONT_BEIGE_TOP2") ? fontBeigeTop2 : 
		fontName.equals("FONT_CONGRATULATIONS") ? fontCongrats : 
		fontName.equals("FONT_LOCATION") ? fontLocation : 
		fontName.equals("FONT_MAIN_OPTIONS") ? fontMainOptions : 
		fontName.equals("FONT_MAIN_PLAY") ? fontMainPlay : 
		fontName.equals("FONT_ISPLASH_BUTTONS") ? fontiSplashButtons : 
		fontBeigeBottom;
	}

	/**
	 * A null or unknown alignment gives 6, the same as ALIGN_LEFT.
	 */
	public static int alignByName(String _align) {
		return 
		_align!=null ?
		_align.equals("ALIGN_CENTER") ? 3 : 
		_align.equals("ALIGN_LEFT") ? 6 : 
		_align.equals("ALIGN_RIGHT") ? 10 : 
		_align.equals("ALIGN_LEFT_BOTTOM") ? 36 : 
		_align.equals("ALIGN_RIGHT_BOTTOM") ? 40 : 
		_align.equals("ALIGN_LEFT_TOP") ? 20 : 
		_align.equals("ALIGN_RIGHT_TOP") ? 24 :
		_align.equals("ALIGN_TOP") ? 17:
		_align.equals("ALIGN_BOTTOM") ? 33:		
		6
		: 6;
	}
	
	
	
	void deallocFonts()
	{
		fontBeigeBottom = null;
		fontBeigeTop = null;
		fontWhiteTop = null;
		fontMenuPause = null;
		fontPostcardWriting = null;
		fontBeigeTop2 = null;
		fontCongrats = null;
		fontLocation = null;
		fontMainOptions = null;
		fontMainPlay = null;
	}
	
	
	/**
	 * Acts only in a running hidden-object scene (state 20) with no modal dialog. A shake is the
	 * summed absolute change across the three axes since the last reading going over 20. Example:
	 * changes of 12, 6 and 4 sum to 22, so the finder shakes if a type-6 coin is held. The reading
	 * is stored only under these conditions, so the first qualifying event only sets the baseline.
	 */
	public void accelerometer(ShakeEvent acceleration) {
		if(!appPaused){
			if(currentXMLCollection!=null && modalCounter<=0 && gameState==20 && currentXMLCollection.state == 2)
			{
				if(lastAcceleration!=null)
				{
					if(finderView!=null)
					{
						if (Math.abs(lastAcceleration.x - acceleration.x) + Math.abs(lastAcceleration.y - acceleration.y) + Math.abs(lastAcceleration.z - acceleration.z) > 20) {
							if (isShake()) {
								finderView.shake(15);
							}
						}
					}
				}
				lastAcceleration = acceleration;
			}
		}
	}
	
	
	
	/**
	 * At most one shadow exists; it covers the whole window in half-transparent black and is added
	 * on top of the current views.
	 */
	void addShadow()
	{
		if(shadowView == null)
		{
			shadowView = new RectUIView(new CGRect(0, 0, App.getWidth(), App.getHeight()));
			shadowView.backgroundColor = 0x7f000000;
			mainView.addSubview(shadowView, false);
		}
	}
	void hideShadow()
	{
		if(shadowView!=null)
			shadowView.fadeOutAndKill();
		shadowView = null;
	}
	
	/**
	 * Also redraws the clock, so topView must exist.
	 */
	void setTime(float _time)
	{
		gameSettings.time = _time;
		topView.setTime(gameSettings.time);
	}
	void setScore(int _score)
	{
		gameSettings.scoreSingleplayer = _score;
		topView.setScore(_score);
	}
	int score()
	{
		return gameSettings.scoreSingleplayer;
	}
	
	
	void setCoinValueByName(String name, int _value)
	{
		XMLButton btn = (XMLButton) bottomView.findObject(name);
		if(btn != null)
			btn.setCoinValue(_value);
	}
	
	void setCoinValueByType(int type, int _value)
	{
		String name = Consts.COIN_NAMES[type];
		if(name != null)
			setCoinValueByName(name, _value);
	}

	void updateCoin(int type)
	{
		setCoinValueByType(type, gameSettings._coins[type]);
	}
	/**
	 * Keeps every coin count between 0 and 5. Example: 4 + 3 stores 5, and 0 - 1 stores 0. The
	 * bottom bar button is updated to the clamped value.
	 */
	void addCoinValue(int type, int value)
	{
		gameSettings._coins[type] = Math.max(0, Math.min(gameSettings._coins[type] + value, 5));
		setCoinValueByType(type, gameSettings._coins[type]);
	}
	
	
	/**
	 * Spends one type-6 coin for a one-object hint, and does nothing when none is held.
	 */
	void shakeHint() {
		if(gameSettings._coins[6]!=0)
		{
			addCoinValue(6, -1);
			finderView.hintObjects(1);
		}
	}

	private boolean isShake() {
	  return gameSettings!=null ? gameSettings._coins[6]>0 : false;
	}
	
	/**
	 * Opens only when no pause menu is up. The menu is centred by calcPauseRect, which runs after
	 * the menu is created because it reads the menu's size. The scene is paused.
	 */
	void showPauseMenu()
	{
		if(pauseMenu == null)
		{
			addShadow();
			pauseMenu = new XMLCollection(R.xml.gamemenu);
			pauseMenu.isModalDialog = true;
			pauseMenu.setFrame(calcPauseRect());
			pauseMenu.truncFrame();
			pauseMenu.trace("showPauseMenu ");
			mainView.addSubview(pauseMenu, false);
			currentXMLCollection.pause(true);
		}
		
	}
	/**
	 * Example: a 400-wide menu on a 1024-wide screen gives x = 312; with no menu the rectangle is
	 * empty.
	 */
	CGRect calcPauseRect() {
		CGRect r; 
		if(pauseMenu == null)
			r = new CGRect(0, 0, 0, 0);
		else
			r = new CGRect((App.getWidth() - pauseMenu.getFrameW())/2,  (App.getHeight() - pauseMenu.getFrameH())/2, pauseMenu.getFrameW(), pauseMenu.getFrameH());
		return r;
	}
	void hidePauseMenu() {
		if(pauseMenu!=null)
			pauseMenu.fadeOutAndKill();
		pauseMenu = null;
	}
	
	/**
	 * The immediate path drops the dialog without a fade; mainView.removeViewIfNeed removes it
	 * during the next update.
	 */
	void hideOptionsDialog(boolean immediately) {
		if(optionsDialog!=null){
			if(immediately)
			{
				optionsDialog.removeAllAnimations();
				optionsDialog.setNeedToRemove(true);
			}
			else
				optionsDialog.fadeOutAndKill();
		}
		optionsDialog = null;
	}
	/**
	 * The sliders and checkbox are filled from settings here and read back when BTN_OK on this
	 * dialog is pressed.
	 */
	void showOptionsDialog() {
		if(optionsDialog==null)
		{
			hidePauseMenu();
			addShadow();
			optionsDialog = new XMLCollection(R.xml.optionsdlg);
			((XMLSlider) optionsDialog.findObject("SLIDER_MUSIC")).value = gameSettings.musicVolume;
			((XMLSlider) optionsDialog.findObject("SLIDER_SOUND")).value = gameSettings.soundVolume;
			
			XMLCheckBox relaxedModeCheckBox = (XMLCheckBox) optionsDialog.findObject("CHECKBOX_RELAXEDMODE");
			relaxedModeCheckBox.checked = gameSettings.relaxedMode;
			relaxedModeCheckBox.hidden = false;
			
			XMLCheckBox voiceChatCheckBox = (XMLCheckBox) optionsDialog.findObject("CHECKBOX_VOICECHAT");
			voiceChatCheckBox.hidden = true;

			XMLCheckBox muteMicCheckBox = (XMLCheckBox) optionsDialog.findObject("CHECKBOX_MUTEMIC");
			muteMicCheckBox.hidden = true;
			
			mainView.addSubview(optionsDialog, false);
		}
	}
	void hideMultiplayerDialog() {
		if(multiplayerDialog!=null)
			multiplayerDialog.fadeOutAndKill();
		multiplayerDialog = null;
		hideShadow();
	}
	/**
	 * The online button is hidden and the three buttons below it move up 16 pixels.
	 */
	void showMultiplayerDialog() {
		if(multiplayerDialog==null)
		{
			addShadow();
			multiplayerDialog = new XMLCollection(R.xml.multiplayerdlg);
			multiplayerDialog.findObject("BTN_ONLINE").hidden = true;
			multiplayerDialog.findObject("BTN_BLUETOOTH").shift(0, -16);
			multiplayerDialog.findObject("BTN_COMPUTER").shift(0, -16);
			multiplayerDialog.findObject("BTN_CANCEL").shift(0, -16);
			mainView.addSubview(multiplayerDialog, false);
		}
	}
	void hideDifficultyDialog() {
		if(difficultyDialog!=null)
			difficultyDialog.fadeOutAndKill();
		difficultyDialog = null;
		hideShadow();
	}
	void showDifficultyDialog() {
		if(difficultyDialog==null)
		{
			addShadow();
			difficultyDialog = new XMLCollection(R.xml.difficultydlg);
			mainView.addSubview(difficultyDialog, false);
			
		}
	}
	void hidePuzzle() {
		removeFromSuperview(puzzle);
		puzzle = null;
	}
	void setRelaxedMode(boolean _relaxedMode) {
		System.out.println("App.setRelaxedMode() " + _relaxedMode);
		gameSettings.relaxedMode = _relaxedMode;
		topView.update();
		bottomView.update();
	}
	public void updateBottom() {
		if(bottomView!=null)
			bottomView.updateTimeCoins();
	}
	
	
	
	/**
	 * The location number comes from the level table and is padded to two digits before the
	 * resource lookup. Example: 7 gives "STR_MAP_LOCATIONS_07" and 12 gives
	 * "STR_MAP_LOCATIONS_12". getString then looks up the lower-case name.
	 */
	String getMapName(int _level)
	{
		int number = Consts.LEVELS_DATA[_level][0];
		StringBuffer buf = new StringBuffer("STR_MAP_LOCATIONS_");
		if(number<10)
			buf.append(0);
		buf.append(number);
		return getString(buf.toString(), 0);
	}
	
	String getMapNameOneLine(int _level)
	{
		String str = getMapName(_level);
		return str!=null ? str.replaceAll("\n", " ") : str;
	}
	String getCurrentMapName() {
		return getMapName(gameSettings.level);
	}

	public static CAAnimation createFadeInAnimation(float _time) {
		return CABasicAnimation.creatFadeInAnimation(_time);
	}
	/**
	 * The first-login dialog appears at most once per run (checkOpenFeint) and once ever
	 * (openFientShown is saved), and only when no OpenFeint user is logged in.
	 */
	void showOpenFeintDialog(){
		if(checkOpenFeint)
		if(!gameSettings.openFientShown)
		{
			if(!OpenFeint.isUserLoggedIn())
			{
				checkOpenFeint = false;
				gameSettings.openFientShown = true;
				saveSettings();
				addShadow();
				XMLCollection.showDialog(R.xml.firstlogindlg);
			}
		}
	}
	
	/**
	 * A negative player type leaves both buttons unselected; 0 preselects the brother and any
	 * higher value the sister.
	 */
	private void startCharacterDialog(int needPlay) {
		needStartAfterSetPlayer = needPlay;
		XMLCollection dlg;
		
		dlg = XMLCollection.showDialog(R.xml.newplayerdlg2);
		if(gameSettings.playerType>=0){
			((XMLButton)dlg.findObject(gameSettings.playerType<1 ? "RBTN_BROTHER" : "RBTN_SISTER")).setState(2);
		}
	}

	void clockShow() {
	}

	void clockHide() {
	}

	void showISplash() {
	}

	/**
	 * Cached after the first non-null answer; when the telephony service or its device ID is
	 * missing, it stays null and the next call asks again.
	 */
	public String getAndroidID(){
		if(androidID==null)
		{
			TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager)
            		context.getSystemService(Context.TELEPHONY_SERVICE); 
        	if(mTelephonyMgr!=null)
            	androidID = mTelephonyMgr.getDeviceId();
		}
        return androidID;
	}
	
	
	/**
	 * BUILD_TYPE 3 selects a different pair of recipients. The body is HTML turned into styled
	 * text with Html.fromHtml and ends with the game name and this device's ID. The chooser is
	 * started only through the callback; the event is logged, and the newsletter path also unlocks
	 * the subscriber achievement.
	 */
	public void sendEmail(boolean feedback) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String email;
		if(BUILD_TYPE==3){
			email = feedback ? "feedback.vzw@support.example" : "bonus.vzw@support.example";
		}else
			email = feedback ? "feedback@support.example" : "bonus@support.example";
		String[] recipients = {email};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);

		StringBuffer b = new StringBuffer();
		b.append("<b><div><font color=#3333FF>");
		
		if (feedback) {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(null, R.string.str_is_feedback_caption));
			b.append(getString(null, R.string.str_is_feedback_email_1));
			b.append("</font><br>");
			b.append(getString(null, R.string.str_is_feedback_email_2));
			b.append("<br><br>");
			b.append(getString(null, R.string.str_is_feedback_email_3));
			b.append("<br><br>");
			b.append(getString(null, R.string.str_is_feedback_email_4));
			b.append("</b><br><br>");
			b.append(getString(null, R.string.str_is_feedback_email_5));
			b.append("<br>");
		} else {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, feedback ? getString(null, R.string.str_is_feedback_caption) : getString(null, R.string.str_is_newsletter_caption));
			b.append("</font><br>");
			b.append(getString(null, R.string.str_is_newsletter_text_2));
			b.append("<br><br>");
			b.append(getString(null, R.string.str_is_newsletter_text_3));
			b.append("<br><br>");
			b.append(getString(null, R.string.str_is_newsletter_text_4));
			b.append("<br>");
		}
		b.append(getString(null, R.string.str_is_privacy)); 
		b.append(" ");
		b.append("<a href=\"http://www.publisher.example/company/privacy.html\">http://www.publisher.example/company/privacy.html</a>");
		b.append("</div><div id=\"game\">");
		b.append("Big City Adventure: San Francisco");
		b.append("</div><div id=\"udid\">");
		b.append(getAndroidID());
		b.append("</div><div id=\"udid\">");
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(b.toString()));
		emailIntent.setType("text/html");
		
		try {
			if (getCallback() != null) {
				getCallback().onStartIntent(Intent.createChooser(emailIntent, "Send mail..."));
				logEvent(feedback ? "Feedback button is pressed" : "iSplash Newsletter button is pressed");
				if(!feedback)
					onSubscriberPress();
			}
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}


	void showFeedback() {
	}
	void showEmailModalView(String text, String subject) {
	}
	/**
	 * Sets and saves the more-games flag only the first time, then swaps the main-menu buttons.
	 */
	void emailSent() {
		if(moreGamesFlag!=null && !moreGamesFlag.send)
		{
			moreGamesFlag.send = true;
			SerializableUtils.saveMG(getContext(), MGFLAG_SETTINGS, moreGamesFlag);
			updateMoreGames();
		}
	}
	
	
	/**
	 * When a save exists for the state, the player is asked through the game-in-progress dialog,
	 * and handleCommand resumes or restarts; otherwise the state starts fresh.
	 */
	void setGameStateWithTestData(int gs)
	{
		System.out.println("App.setGameStateWithTestData() ");
		SLData gameData = loadGameData(gs);
		if(gameData!=null)
		{
			nextMiniGame = gs;
			addShadow();
			XMLCollection.showDialog(R.xml.gameinprogress);
		}
		else
			setGameState(gs); 
	}
	

	/**
	 * The dialog type is kept in its state, which the confirm branch of handleCommand compares
	 * with 27, 28 and 33. Keys starting with "str" are resolved as resources, and other text is
	 * shown as it is.
	 */
	void showConfirmDialog(int type, String caption, String text) {
		addShadow();
		XMLCollection dlg = XMLCollection.showDialog(R.xml.confirmdlg);
		dlg.state = type;
		
		dlg.findText("TEXT_TITLE").setString(caption==null ? "" : getString(caption, 0));
		dlg.findText("TEXT_MESSAGE").setText(getString(text, 0));
	}
	
	/**
	 * In the finder the pause button lives on the bottom bar; elsewhere it belongs to the scene.
	 * Disabling sets state 3. Re-enabling resets a 3 to 0 and keeps any other state.
	 */
	void updatePauseButton() {
		if(currentXMLCollection!=null)
		{
			boolean disable = modalCounter>0 || !currentXMLCollection.canPause();
			XMLButton btn;
			if(finderView!=null)
				btn = bottomView.btnMenuPause;
			else
				btn = currentXMLCollection.btnMenuPause;

			if(btn!=null)
			{
				int s = btn.state;
				
				btn.setState(disable ? 3 : (s==3 ? 0 : s));
			}
		}
		
	}
	/**
	 * The current scene handles the press first. Otherwise the sender's parent layout and the
	 * button ID choose the action. Some branches return nothing of their own and fall through to
	 * the shared checks below, ending with false when nothing matches.
	 */
	boolean handleCommand(XMLObj sender) {
		if(currentXMLCollection!=null && currentXMLCollection.command(sender))
			return true;
		
		String ID = sender.ID;
		System.out.println("App.handleCommand() " + ID);
		
		XMLCollection view = (XMLCollection) sender.superview();
		int xmlType = view.type;

		// Pause menu: continue closes it and resumes the scene, main menu asks for confirmation
		// first, and instructions open a modal help dialog.
		if(xmlType == R.xml.gamemenu)
		{
			if("BTN_CONTINUE".equals(ID))
			{
				hidePauseMenu();
				hideShadow();
				currentXMLCollection.pause(false);
				return true;
			}
			if("BTN_MAINMENU".equals(ID))
			{
				hidePauseMenu();
				showConfirmDialog(27, "STR_EXIT_CONFIRM_TITLE", "STR_EXIT_CONFIRM");
				return true;
			}
			if("BTN_INSTRUCTIONS".equals(ID))
			{
				hidePauseMenu();
				
				Help help = new Help(getContext());
				help.isModalDialog = true;
				showDialog(help);
				return true;
			}
		}
		
		if(xmlType == R.xml.upgrade && currentXMLCollection!=null && currentXMLCollection == upgradeView)
		{
			if("BTN_UPGRADE".equals(ID))
			{
				logEvent("Upgrade selected");
				if(getCallback()!=null)
				{
					if(isGoogleIAB())
					{
						// the purchase starts from mainTick once the wait screen is shown
						wantBuy = 3;
						setGameState(7);
					}
					else
                 	  getCallback().onBuy();
				}
				return true;
			} else
			if("BTN_CLOSE".equals(ID))
			{
				setGameState(1);
				return true;
			} 
		}
		if(xmlType == R.xml.mapscreenfront)
		{
			mapBack.command(sender);
			return true;
		} 
		else
		if(xmlType == R.xml.mainmenu)
		{

			
			if("BTN_FEEDBACK_1".equals(ID) || "BTN_FEEDBACK_2".equals(ID)) {
				hideShadow();
				hideOptionsDialog(true);
				sendEmail(true);
				return true;
			}
			else
			if("BTN_MAIN_CHANGE_NAME".equals(ID))
			{
				String text = Utils.getReplacedString(app.getString(null, R.string.str_userlist_delete), gameSettings.playerName);
				showConfirmDialog(28, null, text);
				return true;
			} else
			if("BTN_MAIN_PLAY".equals(ID))
			{
				// A player with no character chosen yet (negative type) gets the character dialog,
				// which continues to the map once confirmed.
				if(gameSettings.playerType<0)
				{
					startCharacterDialog(1);
				}else
				{
					startMap();
				}
				return true;
			} 
			else
			if("BTN_DEBUG_MATCH2".equals(ID))
			{
				gameSettings.level = 1;
				setGameStateWithTestData(23);
				return true;
			}
			else
			if("BTN_DEBUG_PUZZLE".equals(ID))
			{
				gameSettings.level = 2;
				setGameStateWithTestData(21);
				return true;
			}
			else
			if("BTN_DEBUG_MATCH70".equals(ID))
			{
				gameSettings.level = 3;
				setGameStateWithTestData(22);
				return true;
			}
			else
			if("BTN_DEBUG_MEMORY".equals(ID))
			{
				gameSettings.level = 4;
				setGameStateWithTestData(24);
				return true;
			}
			if("BTN_TELL_A_FRIEND".equals(ID))
			{
				return true;
			}
			
			if("BTN_OPEN_FIENT".equals(ID))
			{
				Dashboard.open();
			}
			
			if("BTN_FACEBOOK_CONNECT".equals(ID))
			{
			}
			
			
			if("BTN_FACEBOOK_DISCONNECT".equals(ID))
			{
				netMode = 2;
			}
			
			if("BTN_MORE_GAMES".equals(ID))
			{
				logEvent("More Games button is selected");
				
				if(checkNetwork())
					showWebView();
			}
			
			if("BTN_BONUS_LEVEL".equals(ID))
			{
				sendEmail(false);
				emailSent(); 
			}
			if("BTN_FULL_VERSION".equals(ID))
			{
				return true;
			}
		}
		
		
		
		
		// YES resumes from the stored save. NO restores the coin and score snapshot and starts the
		// same state fresh. Both close the dialog and continue to the shared checks below.
		if(xmlType == R.xml.gameinprogress)
		{
			if("BTN_YES".equals(ID))
			{
				SLData gameData = loadGameData(nextMiniGame);
				setGameState(nextMiniGame, gameData);
			}
			if("BTN_NO".equals(ID))
			{
				Utils.memcpy(gameSettings._coins, gameSettings._coinsForRestart, 8);
				gameSettings.scoreSingleplayer = gameSettings.scoreSingleplayerForRestart;
				setGameState(nextMiniGame);
			}
			hideDialog();
			hideShadow();
		}

		
		
		if(xmlType == R.xml.firstlogindlg){

			if("BTN_YES".equals(ID))
			{
				Dashboard.open();
			}
			if("BTN_NO".equals(ID))
			{
				
			}
			hideDialog();
			hideShadow();
			return true;
		}
		
		
		if(xmlType == R.xml.confirmdlg)
		{
			// Type 27 (leave the level): YES goes to the upgrade screen while locked and to the
			// main menu otherwise, and NO resumes the scene. Type 28: YES erases all progress.
			if(dialog.state == 27)
			{
				if("BTN_YES".equals(ID))
				{
					if(isLocked())
					{
						setGameState(6);
					}
					else
					{
						setGameState(1);
					}
				} 
				else 
				{
					currentXMLCollection.pause(false);
				}
				hideShadow();
				hideDialog();
			} else
			if(dialog.state == 28)
			{
				if("BTN_YES".equals(ID))
				{
					hideShadow();
					hideDialog();
					resetGameFully();
				}else
				{
					hideShadow();
					hideDialog();
				}
			} else
			if(dialog.state == 33)
			{
				hideShadow();
				hideDialog();
			}
		}
		
		
		// Bottom-bar coins work only in a running finder scene. Each press spends one coin of its
		// type: hint finds one object, FF finds three, and the time coins add 120 s or 300 s paid
		// out over 50 ticks by addTime.
		if(xmlType == R.xml.gameboarduibottom && gameState == 20 && finderView.state == 2)
		{
			if("BTN_HINT".equals(ID))
			{
				addCoinValue(0, -1);
				finderView.hintObjects(1);
				return true;
			}
			if("BTN_FF".equals(ID))
			{
				addCoinValue(1, -1);
				finderView.hintObjects(3);
				return true;
			}
			if("BTN_TIME2".equals(ID))
			{
				app.addTime(120, 1000);
				addCoinValue(2, -1);
				topView.findText("TEXT_TIME").showWowAnimation(3);
				app.playSound(R.raw.timebonuscoin);
				return true;
			}
			if("BTN_TIME5".equals(ID))
			{
				app.addTime(5 * 60, 1000);
				addCoinValue(3, -1);
				topView.findText("TEXT_TIME").showWowAnimation(3);
				app.playSound(R.raw.timebonuscoin);
				return true;
			}
			if("BTN_SHAKE".equals(ID))
			{

				finderView.shake(15);
				return true;
			}
		}
		
		if(xmlType == R.xml.optionsdlg)
		{
			if("BTN_ABOUT".equals(ID))
			{
				hideOptionsDialog(false);
				String about = Utils.getReplacedString(app.getString(null, R.string.str_about_text), version);
				showInfoDialog("STR_ABOUT", about);
				return true;
			}
			if("BTN_FEEDBACK".equals(ID))
			{
				hideShadow();
				hideOptionsDialog(true);
				sendEmail(true);
			} else			
			if("BTN_CREDITS".equals(ID))
			{
				hideOptionsDialog(false);
				showInfoDialog("STR_CREDITS", "STR_CREDITS_TEXT");
				return true;
			} 
		}
		 
		// Game data is saved before the pause menu opens, and only when the scene allows pausing.
		if("BTN_MENU_PAUSE".equals(ID))
		{
			if(pauseMenu==null && currentXMLCollection != null && currentXMLCollection.canPause())
			{
				saveGameData();
				showPauseMenu();
			}
			return true;
		}
		else if("BTN_OPTIONS".equals(ID))
		{
			hidePauseMenu();
			showOptionsDialog();
			return true;
		} else
		if("BTN_RATE".equals(ID))
		{
			if(getCallback()!=null)
				getCallback().onRateGame();
			return true;
		}
		else if("BTN_CANCEL".equals(ID))
		{
			// Cancelling the buy-more-levels dialog also sets the level back to 0.
			if(xmlType == R.xml.buymorelevels)
				setLevel(0);
			hideShadow();
			hideDialog();
			return true;
		}
		else if("BTN_OK".equals(ID))
		{

			if(xmlType == R.xml.optionsdlg)
			{
				if(optionsDialog==null)
					return true;
				// Slider and checkbox values go back into settings, the dialog closes and the
				// scene resumes; any exception here is only printed.
				try{
					
				gameSettings.musicVolume = ((XMLSlider) optionsDialog.findObject("SLIDER_MUSIC")).value;
				gameSettings.soundVolume = ((XMLSlider) optionsDialog.findObject("SLIDER_SOUND")).value;
				gameSettings.relaxedMode = ((XMLCheckBox) optionsDialog.findObject("CHECKBOX_RELAXEDMODE")).checked;
				
				hideOptionsDialog(false);
				hideShadow();

				saveSettings();

				currentXMLCollection.pause(false);
				}catch (Exception e) {
					System.out.println("optionsDialogError " + e);
				}
				return true;
			} else
			if(xmlType == R.xml.summarydlg)
			{

				// Leaving the summary logs the finished level 1-based, moves to the next level
				// with sub-level 0, awards one type-6 coin, opens the map, and takes a new restart
				// snapshot of coins and score.
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("Number", String.valueOf(gameSettings.level + 1));
				parameters.put("Name", String.valueOf(getMapNameOneLine(gameSettings.level)));
				logEvent("Level", parameters);
				
				gameSettings.level++;
				gameSettings.subLevel = 0;
				
				app.addCoinValue(6, 1);

				app.startMap();
                app.hideDialog();
               
				Utils.memcpy(gameSettings._coinsForRestart, gameSettings._coins, 8);
				gameSettings.scoreSingleplayerForRestart = gameSettings.scoreSingleplayer;

				return true;
			} else
				if(xmlType == R.xml.gamescenelost || xmlType == R.xml.gameminigamelost || xmlType == R.xml.gamestrikeslost)
				{
	                // A lost level clears its saves, returns to the map, and restores the coin and
	                // score snapshot taken when the level began.
	                clearSaveGame(app.gameSettings.level, 1);

					app.setGameState(2);
                    Utils.memcpy(gameSettings._coins, gameSettings._coinsForRestart, 8);
					gameSettings.scoreSingleplayer = gameSettings.scoreSingleplayerForRestart;
					saveSettings();
					return true;
				} else
			 if(xmlType == R.xml.newplayerdlg2)
			{
				// With no radio button chosen the dialog stays open. Otherwise the chosen index
				// becomes the player type, progress is reset, and an empty name gets the default.
				int index = view.getRadioIndex();
				if(index<0)
					return true;
				gameSettings.playerType = index;
				resetGame();
				if(gameSettings.playerName.length()==0){
					gameSettings.playerName = getString(null, R.string.str_default_name);
				}
				hideShadow();
				hideDialog();
				saveSettings();
				if(needStartAfterSetPlayer==1)
					setGameState(2);
				else if(needStartAfterSetPlayer == 3)
					showDifficultyDialog();
				
				return true;
			}else  
			if(xmlType == R.xml.infodlg)
			{
				currentXMLCollection.pause(false);
				hideShadow();
			} 
			if(xmlType == R.xml.gamerelaxedmode)
			{
				hideShadow();
			} 
			hideDialog();
			return true;
			
		}else 
		if(xmlType == R.xml.helpbg && "BTN_CLOSE".equals(ID))
		{
			
			app.hideShadow();
			app.hideDialog();
			app.currentXMLCollection.showHelpEnd();
			app.currentXMLCollection.pause(false);
			return true;
		}else
		if(xmlType == R.xml.gameendreplay)
		{
			if("BTN_YES".equals(sender.ID))
			{
				resetGameFully();
				gameSettings.level = 0;
				setGameState(1);
			} else
			{
				mapFront.showContinue(getContext());
				hideDialog();
			}
			return true;
		}
		else 
		if("BTN_POSTCARD_CONTINUE".equals(ID))
		{
			// On level 0 the postcard leads to the first hidden-object scene, offering any save
			// first. Otherwise the snapshot is taken, sub-level 2 is set, and the map opens.
			if(App.get().gameSettings.level==0)
			{
				setGameStateWithTestData(20);
			}
			else
			{
				System.arraycopy(gameSettings._coins, 0, gameSettings._coinsForRestart, 0, gameSettings._coins.length);
				gameSettings.scoreSingleplayerForRestart = gameSettings.scoreSingleplayer; 
				gameSettings.subLevel = 2;
				startMap();
			}
			view.fadeOutAndKill();
			return true;
		}
		return false;
	}

	void startMap() {
		setGameState(2);
	}
	
	/**
	 * The pause button is updated after every command, since a command can open or close a modal
	 * layer.
	 */
	boolean command(XMLObj sender) {
		System.out.println("App.command() " + sender.ID);
		boolean b = handleCommand(sender);
		updatePauseButton();
		return b;
	}
	CGPoint scrollViewToScreen(CGPoint point) {
		return Utils.CGPointMake(null, 2, 2);
	}
	
	
	/**
	 * Any other dialog, pause menu or options dialog is closed first, so only one of them is
	 * shown.
	 */
	void showDialog(XMLCollection _dialog) {
		hideDialogs();
		dialog = _dialog;
		mainView.addSubview(dialog, false);
		updatePauseButton();
	}
	void hideDialogs() {
		hideDialog();
		hidePauseMenu();
		hideOptionsDialog(false);
	}
	void hideDialog() {
		if(dialog!=null)
			dialog.fadeOutAndKill();
		dialog = null;
	}
	void removeViewWhenAnimationsStopped(String animationID, boolean finished, UIView _context) {
		removeFromSuperview(_context);
	}

	/**
	 * A "bonus" value is added to the current scene. An "sp" value moves the splash to that step,
	 * but only when the animation finished; for example, the first logo stores "1", so
	 * splashStep(1) runs when it ends.
	 */
	@Override
	public void animationDidStop(CAAnimation theAnimation, boolean flag) {
		String bonus = theAnimation.stringValueForKey("bonus"); 
		if(bonus!=null)
		try {
			currentXMLCollection.addBonusValue(new Integer(bonus));
		}catch(Exception e)
		{
			Utils.onError("App.animationDidStop " + e.toString());
		}
		String number = theAnimation.stringValueForKey("sp"); 
		Integer b = null;
		if(number!=null && flag){
			try {
				b = new Integer(number);
			}catch(Exception e)
			{
				Utils.onError("App.animationDidStop2 " + e.toString());
			}
			if(b!=null)
				splashStep(b);
		}
	}
	void settingsLoad() {
	}
	void settingsSave() {
	}
	void playSound(int soundName) {
		playSound(soundName, 0.01f);
	}

	void playSound(int id, float _delay){
		if(soundManager!=null)
			soundManager.playSound(id);
	}
	void stopSound(){
		if(soundManager!=null)
			soundManager.stopSounds();
	}
	void stopMusic(){
		if(soundManager!=null)
			soundManager.stopMusic();
	}

	 /**
	  * Plays only when the sound volume is above 0 and the app is not paused; soundManager must
	  * exist.
	  */
	 void playSound2(int soundName) {
		if(gameSettings.soundVolume>0 && !appPaused)
	    	 soundManager.playSound(soundName);
	 }
	void showRedX(CGPoint point) {
		Animation redX = Animation.createWithImageName(getContext(), R.drawable.redx);
		redX.addBlinkAnimation(point);
		mainView.addSubview(redX, false);
		App.get().playSound(R.raw.badclick);
	}
	/**
	 * Whole minutes, then seconds padded to two digits. Example: 125.7 gives "2:05" and 59 gives
	 * "0:59".
	 */
	public static String timeToString(float time) {
		StringBuffer buf = new StringBuffer();
		buf.append((int)(time / 60));
		buf.append(":");
		int second = (int) (time % 60);
		if(second<10)
			buf.append("0");
		buf.append(second);
		return buf.toString();
	}
	/**
	 * Each hint type is shown once; the flag lives in settings, so it is kept across runs once
	 * settings are saved.
	 */
	void showHint(int hintType) {
		if(gameSettings.hintsShowed[hintType])
			return;
		gameSettings.hintsShowed[hintType] = true;
		XMLCollection.showDialog(Consts.HINT_NAMES[hintType]);
	}
	
	
	/**
	 * Two levels while locked, and getMaxLevelsLocked() (60) otherwise.
	 */
	public int getMaxLevels()
	{
		return isLocked() ? 2 : getMaxLevelsLocked();
	}

	public boolean hasLockedLevels() {
		return getMaxLevels()<getMaxLevelsLocked();
	}
	void setLevel(int _level) {
		gameSettings.level = _level;	
		
		topView.setLevel(gameSettings.level);
	}
	
	
	public static boolean isCropFlyingCoinFix() {
		return BUILD == 0 || BUILD == 3; 
	}
	public static boolean isAutoSize() {
		return BUILD == 0;
	}
	public static boolean isTab() {
		return BUILD == 1 || BUILD == 2; 
	}

	
	
	void showInfoDialog(String caption, String text)
	{
		XMLCollection dlg = XMLCollection.showDialog(R.xml.infodlg);
		dlg.findText("INFO_CAPTION").setString(app.getString(caption, 0));
		dlg.findText("INFO_TEXT").setText(app.getString(text, 0));
	}
	
 
	/**
	 * Non-zero DOWNLOAD_RES means resources are downloaded, which makes init create the download
	 * manager.
	 */
	public static boolean isResDownload() {
		return DOWNLOAD_RES!=0;
	}
	public Bitmap getImage(int _resource) {
		return Utils.getBitmap(getContext(), _resource);
	}

	void showWebView(){}
	void removeWebView(){}
	void showMusicMenu(){}
	void hideMusicMenu(){}

	boolean checkNetwork() {
		return true;
	}

	
	
	@Override
	public void sizeChanged(int _width, int _height) {
		SCREEN_WIDTH = _width;
		SCREEN_HEIGHT = _height;
		int width= getWidth();
		int height= getHeight();
		if(windowBounds==null){
			windowBounds = new CGRect(0, 0, width, height);
		}else
			windowBounds.set(0, 0, width, height);
		
		setScreenCenter();
		setOffset();
		System.out.println("sizeChanged " + width + " " + height); 
	}
	
	/**
	 * Skipped while paused. Otherwise a square as wide as the larger screen side is cleared with
	 * the background paint, and then the download screen draws while it is active, or the root
	 * view draws when it is not.
	 */
	@Override
	public void drawFrame(Canvas canvas) {
		if(!appPaused)
		{
			int max = getWidth(); 
			if(max<getHeight())
				max = getHeight();
			
			if(max>0){
				canvas.drawRect(0, 0, max, max, getPaint());
			}
			
			
			if(downloadManager!=null && downloadManager.isActive())
			{
				downloadManager.drawRect(canvas, 0, 0);
			}else if(mainView!=null)
			{
				mainView.drawRect(canvas, 0, 0);
			}
		}
	}
	
	
	/**
	 * Does nothing until sizeChanged gives non-zero bounds, and nothing else while a download is
	 * active. The first frame after that builds the bars and starts splash step 0. Later frames
	 * handle the resume countdown, delayed actions and modal count, run mainTick unless a state
	 * switch is pending, and then update, prune and extend the view tree before finished delayed
	 * actions are removed.
	 */
	public void update(long deltaTime) {
		if(windowBounds == null || windowBounds.w == 0 || windowBounds.h == 0)
			return;
		if(downloadManager!=null && downloadManager.isActive())
		{
			downloadManager.update(deltaTime, 0);
		}else 
		if(!started)
		{
			started = true;
			loadBottomAndTop(context);
			splashStep(0);
		}else 
		{
			if(wasResume>0){
				wasResume--;
				if(wasResume == 0)
				{
					if(soundManager!=null)
					{
						soundManager.resume();
						soundManager.reset();
					}
					// a splash step dropped while paused starts the splash again
					if(restartSplash == 1)
					{
						restartSplash = 0;
						splashStep(0);
					}
				}
			}
			if(!appPaused)
				updateDelayedAction(deltaTime);
			if(mainView!=null)
				modalCounter = mainView.getModalDialogCount();
			else 
				modalCounter = 0;
			updatePauseButton();
			switch(gameState)
			{
				default:
					mainTick(deltaTime);
					break;
				case 0:
					break;
			}
			
			if(mainView!=null){
				UIView.counter = 0;
				mainView.update(deltaTime, 0);
				mainView.removeViewIfNeed();
				mainView.addSubviews();
			}
			
			clearDelayedAction();
		}
	}
	

	/**
	 * Events are sorted by masked action. Any action not named here, including cancel, goes to the
	 * cancelled list. The download screen takes input while active; otherwise the root view does.
	 */
	public void getTouches(ArrayList<MotionEvent> touches) { 
		if(touches!=null){
			tBegan.clear();
			tMoved.clear();
			tEnded.clear();
			tCancelled.clear();

			for(MotionEvent event : touches){ 
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					tBegan.add(event);
					break;
				case MotionEvent.ACTION_MOVE:
					tMoved.add(event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					tEnded.add(event);
					break;
				case MotionEvent.ACTION_CANCEL:
				default:
					tCancelled.add(event);
					break;
				}
			} 
			if(downloadManager!=null && downloadManager.isActive())
			{
				downloadManager.updateTouched(tBegan, tMoved, tEnded, tCancelled);
			} else
			if(mainView!=null){
				mainView.updateTouched(tBegan, tMoved, tEnded, tCancelled);
			}
		}
	} 
	
	
    /**
     * The size is read once before the loop, so actions added during this pass, such as the one
     * from switchToNextGameState, first run on the next frame.
     */
    private void updateDelayedAction(long deltaTime) {
		if(delayedActions!=null){
			
			int size = delayedActions.size();
			for(int m=0;m<size;m++){
				DelayedAction action = delayedActions.get(m);
				action.update(deltaTime);
			}
		}
	}
    
    /**
     * Runs after the view update, so an action that finished this frame is removed before the next
     * frame.
     */
    private void clearDelayedAction() {
		ListIterator<DelayedAction> iterator = getDelayedActions().listIterator();
		while(iterator.hasNext()){
			DelayedAction action = iterator.next();
			if(action.isNeedToRemove()){
				iterator.remove();
			}
		}
	}
    
    
	public void addDelayedAction(DelayedAction action) {
		getDelayedActions().add(action);
	}
	private ArrayList<DelayedAction> getDelayedActions() {
		if(delayedActions==null)
			delayedActions = new ArrayList<DelayedAction>();
		return delayedActions;
	}

	/**
	 * Returns false on the splash (state 0) and when the main menu is topmost, so the caller
	 * handles back itself; otherwise the flag is set and consumed by the next mainTick.
	 */
	public boolean onKeyBack() {
		if(gameState==0 || (gameState==1 && isMainMenuTop()))
			return false;
		setKeyBackPressed(true);
		return true;
	}
	
	
	private boolean isMainMenuTop() {
		return currentXMLCollection == mainMenu && optionsDialog==null && dialog == null;
	}

	public static void setKeyBackPressed(boolean keyBackPressed) {
		App.keyBackPressed = keyBackPressed;
	}

	public static boolean isKeyBackPressed() {
		return keyBackPressed;
	}

	/**
	 * Twenty slots, filled lazily, so valid IDs are 0 to 19.
	 */
	private Achievement getAchievment(int ID) {
		if(achievments==null)
			achievments = new Achievement[20];
		if(achievments[ID]==null)
			achievments[ID] = new Achievement(Consts.RELEASE_ACHIEVMENT_IDS[ID]);
		return achievments[ID];
	}

	public void onTimeOut() {
		unlockAchievment(9);
	}

	public void onQuickBonus() {
		unlockAchievment(6);
	}
	public void onFind3Coins() {
		unlockAchievment(7);
	}
	public void onPassLevelWithoutCoins() {
		unlockAchievment(8);
	}
	public void onSubscriberPress() {
		unlockAchievment(11);
	}
	public void onPassLevelWithoutPenalty() {
		unlockAchievment(16);
	}
	/**
	 * Example: a time of 250 unlocks both 13 and 12, 450 unlocks only 13, and 700 unlocks neither.
	 */
	public void onPassHOLevel(int time) {
		if (time < 600)
			unlockAchievment(13);
		if (time < 300)
			unlockAchievment(12);
	}
	/**
	 * Time used is 600 minus the time left. Example: 560 left means 40 used, so both 15 and 14
	 * unlock. Relaxed mode earns neither.
	 */
	public void onPassMiniGameLevel() {
		if(!gameSettings.relaxedMode)
		{
			int time = 600 - (int)gameSettings.time;
			if (time < 90)
			  unlockAchievment(15);
			if (time < 45)
			  unlockAchievment(14);
		}
	}
	/**
	 * More than three fruits found (four or more) unlock achievement 10; onJewelryFind applies the
	 * same rule to jewelry and achievement 18.
	 */
	public void onFruitFind() {
		if(gameSettings.fruits!=null)
		{
			int count = 0;
			for(int m=0;m<gameSettings.fruits.length;m++)
			{
				if(gameSettings.fruits[m])
					count++;
			}
			if(count>3)
				unlockAchievment(10);
		}
	}
	public void onJewelryFind() {
		if(gameSettings.jewelry!=null)
		{
			int count = 0;
			for(int m=0;m<gameSettings.jewelry.length;m++)
			{
				if(gameSettings.jewelry[m])
					count++;
			}
			if(count>3)
				unlockAchievment(18);
		}
	}
	public void onPassHOOnTimer() {
		unlockAchievment(17);
	}

	/**
	 * Example: level 25 gives (25/10)-1 = 1, so achievements 0 and 1 unlock; level 10 unlocks only
	 * 0, and 9 or below unlocks nothing.
	 */
	public void onLevelFinish(int levelNumber) {
		if(levelNumber>9)
		{
			// one achievement per ten finished levels
			int count = (levelNumber/10) - 1;
			for(int m=0;m<=count;m++)
			{
				unlockAchievment(m);
			}
		}
	}
	
	
	/**
	 * An achievement also counts as unlocked when its offline completion percentage is at least
	 * 100.
	 */
	private boolean isUnlock(Achievement a) {
		if(a==null)
			return false;
		if(a.isUnlocked)
			return true;
		return 100.0f<=OfflineSupport.getClientCompletionPercentage(a.resourceID());
	}
	
	private void unlockAchievment(final int ID) {
		System.out.println("unlockAchievment " + ID);
		try{
		Achievement a = getAchievment(ID);
		if(!a.isUnlocked)
			a.unlock(new Achievement.UnlockCB() {
				@Override
				public void onSuccess(boolean newUnlock) {
				}
			});
		else
			System.out.println("AchievmentIDUnlocked " + ID);
		
		// achievement 19 is unlocked once all the others are
		if(ID!=19 && !getAchievment(19).isUnlocked)
			Achievement.list(new Achievement.ListCB()
			{
				@Override
				public void onSuccess(List<Achievement> achievements)
				{
					int count = 0;
					for(Achievement a : achievements)
					{
						boolean isUnlock = a.isUnlocked;
						if(isUnlock)count++;
						System.out.println("App.Achievment[" + a.resourceID() + "]=" + isUnlock );
						
					}
					// The callback counts unlocked entries and unlocks achievement 19 when exactly
					// one listed achievement is still locked.
					if(achievements!=null && count == achievements.size() - 1)
					{
						try{
							Achievement a = getAchievment(19);
							if(!a.isUnlocked)
								a.unlock(new Achievement.UnlockCB() {
									@Override
									public void onSuccess(boolean newUnlock) {
									}
								});
							else
								System.out.println("AchievmentIDUnlocked " + ID);
						}catch (Exception e) {
						}						
					}
				}
			});
		}catch (Exception e) {
			System.out.println("unlockAchievmentError " + e);
		}
	}
	/**
	 * IAB_TYPE 1 means Google billing, 2 the other billing type, and 3 the lite build; 0 means
	 * nothing is lockable.
	 */
	public static boolean isGoogleIAB() {
		return App.IAB_TYPE==1;
	}
	public static boolean isBrIAB() {
		return App.IAB_TYPE==2;
	}
	public static boolean isLite() {
		return App.IAB_TYPE==3;
	}
	public static boolean isLockable() {
		return App.IAB_TYPE!=0;
	}
	public int getMaxLevelsLocked() {
		return 60;
	}
	
	
	
	public void setCallback(AppCallback _callback) {
		this.callback = _callback;
	}
	public AppCallback getCallback() {
		return callback;
	}
	
	/**
	 * A lite build stays locked. Otherwise it stays locked until the callback exists and reports
	 * buy state 8.
	 */
	private boolean isLockedYet() {
		return App.isLite() ? true : (getCallback()==null || getCallback().getBuyState()!=8);
	}
	public boolean isLocked() {
		return App.isLockable() ? isLockedYet() : false;
	}
	/**
	 * Acts only on the upgrade or wait screen: a success that unlocks the game goes to the main
	 * menu, and a failure goes back to the upgrade screen.
	 */
	public void onPaymentStateChanged(boolean success) {
		if(currentXMLCollection!=null && (currentXMLCollection == upgradeView || currentXMLCollection == processView))
		  if(success)
		  {
			  if(!isLocked())
		        setGameState(1);
		  }
		  else
			  setGameState(6);
	}
}

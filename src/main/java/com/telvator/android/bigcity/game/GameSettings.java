/*
 * Serializable record of player progress and preferences: volumes, level, scores, fixed-size
 * per-slot arrays of coins, best results and shown help or hints, collected items, and player
 * identity. The constructor allocates every array and sets the player name, player type -1 and
 * both volumes to 0.7.
 */
package com.telvator.android.bigcity.game;

import java.io.Serializable;

public class GameSettings implements Serializable {
	/**
	 * A fixed UID keeps data serialized earlier readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -4748174699022076208L;
	
	float musicVolume;
	float soundVolume;
	int level;
	int scoreSingleplayer;
	int scoreSingleplayerForRestart;
	float time;
	int subLevel;
	boolean relaxedMode;
	
	int[] _coins;
	int[] _coinsForRestart;
	
	int[] _bestPoints;
	float[] _bestTimeRemaining;
	
	boolean[] _helpShowed;
	boolean[] hintsShowed;
	
	boolean[] fruits;
	boolean[] jewelry;
	
	
	String playerName;
	int playerType;
	
	boolean hasEmailSent;
	boolean openFientShown;
	
	public GameSettings (String defaultName) {
		_coins = new int[8];
		_coinsForRestart = new int[8];
		_bestPoints = new int[60];
		_bestTimeRemaining = new float[60];
		_helpShowed = new boolean[6];
		hintsShowed = new boolean[30];
		
		fruits = new boolean[16];
		jewelry = new boolean[7];
		
		this.playerName = defaultName;
		this.playerType = -1;
		this.musicVolume = 0.7f;
		this.soundVolume = 0.7f;
		this.hasEmailSent = false;
		this.openFientShown = false;
	}
}

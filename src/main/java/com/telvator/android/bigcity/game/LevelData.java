/*
 * Plain holder for one level's game type, map type, object counts per difficulty and time.
 */
package com.telvator.android.bigcity.game;

public class LevelData {

	int gameType_;
	
	int mapType;
	int objectsEasy;
	int objectsMedium;
	int objectsHard;
	
	int time;
}

package com.telvator.android.bcasfhdfree;

import android.os.Bundle;

import com.telvator.android.bigcity.game.App;

/**
 * Static block runs before onCreate, so the App settings and key are in place before the base Main
 * starts up.
 */
public class Main extends com.telvator.android.bigcity.Main 
{
	static 
	{
		//maps out version of the app
		App.BUILD = 1;
		App.IAB_TYPE = 1;
		App.DOWNLOAD_RES = 2;
		
		App.BUILD_TYPE = 1;
		
		//game specific settings
		FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
}

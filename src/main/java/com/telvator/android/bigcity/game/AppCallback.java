/*
 * Lets game code call back into the hosting app for purchase state, finishing, buying, launching
 * an intent and rating.
 */
package com.telvator.android.bigcity.game;

import android.content.Intent;

public interface AppCallback {
	int getBuyState();
	void onFinished();
	void onBuy();
	void onStartIntent(Intent intent);
	void onRateGame();
}

/*
 * A trackable download has one of these four state codes, gets byte progress through update, and
 * gets the final code and message through onResult.
 */
package com.telvator.android.bigcity.game;

public interface Downloadable {
	public final static int DOWNLOADING_STATE = 0;
	public final static int CANCEL_STATE = 1;
	public final static int ERROR_STATE = 2;
	public final static int COMPLETE_STATE = 3;
	
	public int getState();
	
	public void update(long downloadSize, long totalSize);
	public void onResult(int code, String message);
}

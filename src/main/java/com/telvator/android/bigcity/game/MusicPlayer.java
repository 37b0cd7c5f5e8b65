/*
 * Plays one audio source through an Android MediaPlayer that the constructor prepares
 * synchronously. If preparing throws an IOException, the player is released at once. play starts
 * playback and ignores any exception, including one from a released player; release and close both
 * free the player.
 */
package com.telvator.android.bigcity.game;

import android.media.MediaPlayer;

import java.io.IOException;

public class MusicPlayer
{
	public int numberOfLoops;
	public float volume; 
	private String name;
	private MediaPlayer mediaPlayer;
	
	public MusicPlayer (String inName)
	{
		name = inName;
		mediaPlayer = new MediaPlayer();
		try
		{
			// The name is passed as the data source.
			mediaPlayer.setDataSource (name);
			mediaPlayer.prepare();
		}
		catch (IOException e)
		{
			System.out.println ("MusicPlayer.Error " + name + ":" + e.toString());
			close();
		}		
	}

	public void play()
	{
		try
		{
			// start runs on a prepared player; any exception is caught and dropped.
			mediaPlayer.start();
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * pause and stop do nothing; release and close free the media player.
	 */
	public void pause()
	{		
	}	
	
	public void stop()
	{		
	}
	
	public void release()
	{	
		mediaPlayer.release();
	}
	
	public void close()
	{
		release();
	}
	
	public String getName()
	{
		return name;
	}	
}

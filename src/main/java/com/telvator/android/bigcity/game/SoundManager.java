package com.telvator.android.bigcity.game;

import android.content.Context;
import android.media.MediaPlayer;

import com.telvator.android.bigcity.R;

public class SoundManager implements MediaPlayer.OnCompletionListener
{
  private Context context;
  private SoundEffectsManager sfxManager;
  private MediaPlayer music;
  private MediaPlayer ambient;
  private boolean mute;
  boolean needNextMusic;
  private int name;
  boolean isEnvironment;
  
  /**
   * Every sound in Consts.soundCollection is loaded up front.
   */
  public SoundManager(Context context)
  {
    this.context = context;
    this.sfxManager = new SoundEffectsManager(context);

    this.mute = false;
    
    if(mute == false) {
      
    	for(int i=0; i<Consts.soundCollection.length; i++) {
    		prepareSound(Consts.soundCollection[i]);
    	}
    }      
  }

  public void dealloc()
  {
	if(this.sfxManager != null)
		this.sfxManager.dealloc();
	
    stopMusic();
  }
  
  public void prepareSound(int sound)
  {
	this.sfxManager.addSound(sound);
  }

  public void playSound(int sound)
  {
    if(mute == false)
    	this.sfxManager.playSound(sound);
  }

  public void setSoundVolume(float percent)
  {
	this.sfxManager.setVolume(percent);
  }

  public float getSoundVolume()
  {
	return this.sfxManager.getVolume();
  }

  public void stopSounds()
  {
    this.sfxManager.stopSounds();
  }

  float musicVolume;
  public void setMusicVolume(float percent)
  {
    musicVolume=percent;    
    setMusicVolume();
  }
  public float getMusicVolume()
  {
    return musicVolume;
  }
  private void setMusicVolume()
  {
    setVolume(music); 
    setVolume(ambient); 
  }
  /**
   * Only playing players are updated; new ones take musicVolume in createPlayer. Errors are
   * ignored.
   */
  private void setVolume(MediaPlayer p)
  {
    try
    {
      if (p!=null&&p.isPlaying())
      {
        p.setVolume(getMusicVolume(), getMusicVolume());
      }
    }catch(Exception e)
    {
    }
  }

  /**
   * Fields are nulled so nothing touches the released players again.
   */
  public void stopMusic()
  {
    stopMusic(music);
    music=null;
    stopMusic(ambient);
    ambient=null;    
  }
  /**
   * Separate try blocks so release still runs if stop throws.
   */
  public void stopMusic(MediaPlayer p)
  {
    if (p!=null)
    {
      try
      {
        p.stop();
      }catch(Exception e)
      {
        System.out.println("SoundManager.stopMusicError "+e.toString());
      }
      try
      {
        p.release();
      }catch(Exception e)
      {
        System.out.println("SoundManager.ReleaseMusicError "+e.toString());
      }
    }
  }
    
  int musicNumber;  
  public void nextMusic()
  {
	if(mute != true)
	{
	  App app=App.get();
	  needNextMusic=false;
	  if (app.usingIPodPlayer) return;
	  if (app.appPaused) return;
	    
	  stopMusic();
	    
	  // Menu state 1 plays the menu track. In state 20 a map with its own music alternates it with
	  // a random track: isEnvironment becomes true after the map track and false on the next call.
	  if (app.gameState==1)
	  {
	    name=R.raw.mainmenu;
	    music=createPlayer(R.raw.mainmenu);
	  }
	    
	  if (music==null&&app.gameState==20&&!isEnvironment)
	  {
	    int id=Consts.LEVELS_DATA[app.gameSettings.level][0];
	    int mapMusic=Consts.SOUND_MAP_DATA[id];
	    if (mapMusic!=-1)
	    {
	      isEnvironment=true;
	      name=mapMusic;
	      this.music=createPlayer(mapMusic);
	    }
	  }
	  else
	    isEnvironment=false;
	    
	  if (music==null)
	  {
	    // number is 0..count-1 and plays as track number+1; with count 2 (locked), tracks 2 and 1
	    // alternate.
	    int count=9;
	    if (app.isLocked())
	      count=2;
	    // pick a track different from the one played last
	    int number;
	    do
	    {
	      number=Utils.arc4random()%count;
	    }while(number==musicNumber);
	    
	    musicNumber=number;
	    
	    name=getMusic(musicNumber+1);
	    music=createPlayer(name);
	  }
	  if (music!=null)
	  {
        // Completion chains into nextMusic, so tracks follow one another.
        music.setOnCompletionListener(this);
        
        System.out.println("SoundManager.playMusic() "+name);
	  	
        music.start();
	  }
	}
  }
  
  private int getMusic(int n)
  {
	int res=R.raw.a4;
    switch(n)
    {
      case 1:
        res = R.raw.a1;
        break;
      case 2:
        res = R.raw.a2;
        break;
      case 3:
        break;
      case 4:
        break;
      case 5:
        res = R.raw.a6;
        break;
      case 6:
        res = R.raw.a6;
        break;
      case 7:
        res = R.raw.a7;
        break;
      case 8:
        res = R.raw.a8;
        break;
      default:
        res = R.raw.a9;
    }
    return res;    
  }
    
  /**
   * MediaPlayer.create returns null on failure; the resulting exception is caught and null
   * returned.
   */
  MediaPlayer createPlayer(int name)
  {
    MediaPlayer p = null;
    try
    {
        p = MediaPlayer.create(context, name);
        p.setVolume(musicVolume,musicVolume);
    }catch(Exception e)
    {
    	System.out.println("createPlayerError "+name+" "+e.toString());
      if (p!=null) p.release();
      p=null;
    }
    return p;    
  }
    
  /**
   * While paused, no next track is started.
   */
  public void onCompletion(MediaPlayer mp)
  {
    if (paused)
    {
      needNextMusic=false;
    }else
    {
      nextMusic();
    }
  }
  public void playAmbientSound(int name)
  {
	if(mute != true)
	{
	  App app=App.get();
	  if (app.usingIPodPlayer) return;
		    
	  stopMusic(ambient);
	  ambient=createPlayer(name);
	  if (ambient!=null)
	  {
    	System.out.println("SoundManager.playAmbientSound() "+name);
	    ambient.start();
	  }
	}
  }
    
  public void reset() {
  }
  boolean paused;
    
  /**
   * paused is set even when the external player is in use, so resume clears it either way.
   */
  public void pause() {
    paused=true;
    
    App app=App.get();
    if (app.usingIPodPlayer) return;
    
    if (music!=null) 
      music.pause();
    if (ambient!=null) 
      ambient.pause();
    
  }
  public void resume() {
    App app=App.get();
    if (paused&&!app.usingIPodPlayer)
    {
      if (music!=null) music.start();
      if (ambient!=null) ambient.start();
    }
    paused=false;
  }
}

package com.telvator.android.bigcity.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps raw resource ids to SoundPool sample ids; at most 5 samples play at once on the music
 * stream.
 */
public class SoundEffectsManager {
	 public static final int MAX_STREAMS = 5;
	 public static final float MAX_VOLUME = 1.0f;
	 public static final float MIN_VOLUME = 0.0f;
	
  	 public static final float DEFAULT_VOLUME = 0.5f;
  	
	 private SoundPool soundPool;
	 private HashMap<Integer, Integer> soundPoolMap;
	 private Context context;
	 private float volume;
	 // streams started since the last stopSounds
	 private final ArrayList<Integer> streams = new ArrayList<Integer>();

	 public SoundEffectsManager(Context context) {
		 this.context = context;
		 this.soundPool = new SoundPool(this.MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		 this.soundPoolMap = new HashMap<Integer, Integer>();
		 
		 this.setVolume(this.DEFAULT_VOLUME);
	 }

	 /**
	  * Adding a resource that is already loaded does nothing.
	  */
	 public void addSound(int id) {
		 if(!this.soundPoolMap.containsKey(id))
		 {
			int soundID = this.soundPool.load(this.context, id, 1);
		 
			this.soundPoolMap.put(id, soundID); 
		}
	 }
	 
	 /**
	  * Ids never added are ignored; a play that returns stream 0 failed and is not tracked.
	  */
	 public void playSound(int id) {
		 
		 if(this.soundPoolMap.containsKey(id))
		 {
			 int stream = this.soundPool.play(this.soundPoolMap.get(id), this.getVolume(), this.getVolume(), 1, 0, 1f);
			 if(stream != 0)
				 this.streams.add(stream);
		 }
	 }

	 public void stopSounds() {
		 for(int stream : this.streams)
			 this.soundPool.stop(stream);
		 this.streams.clear();
	 }
	 
	 /**
	  * Dropping the mapping lets a later addSound load it again.
	  */
	 public void removeSound(int id)
	 {
		 if(this.soundPoolMap.containsKey(id))
		 {
			 this.soundPool.unload(this.soundPoolMap.get(id));
		 
			 this.soundPoolMap.remove(id);
		 }
	 }	 	 

	 public void setVolume(float volume) {
		 
		 this.volume = volume;
	 }
	 
	 public float getVolume()
	 {
		 return this.volume;
	 }

	 /**
	  * After release the pool cannot be used again.
	  */
	 public void dealloc() {
		 this.soundPool.release();
		 this.soundPoolMap.clear();
	 }
}

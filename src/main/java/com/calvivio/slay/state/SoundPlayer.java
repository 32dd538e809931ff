/*
 * Loads sound resources into one SoundPool under caller-chosen ids and plays them at the music
 * stream's current volume. loadSound creates the pool and the id map on first use, and release
 * frees the pool.
 */
package com.calvivio.slay.state;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Abstraction for loading and playing sounds
 */
public class SoundPlayer {
	private HashMap<Integer, Integer> soundIds;
	private SoundPool soundPool;
	
	/**
	 * Play a sound
	 */
	public void playSound(Context context, int soundId){
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Ratio of current to maximum music volume; for example, 5 of 15 gives 0.33 for both
		// channels.
		float volume = currentVolume/maxVolume;
		Integer handle = soundIds.get(soundId);
		if(handle!=null)
			soundPool.play(handle, volume, volume, 1, 0, 1f);
	}
	
	/**
	 * Load a sound
	 */
	public void loadSound(Context context, int soundId, int resourceId){
		if(soundPool==null)
			soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
		if(soundIds==null)
			soundIds = new HashMap<Integer, Integer>();
		// Loading the same soundId again replaces its handle in the map.
		soundIds.put(soundId, soundPool.load(context, resourceId, 1));
	}

	/**
	 * Release the loaded sounds
	 */
	public void release(){
		if(soundPool!=null)
			soundPool.release();
	}
}

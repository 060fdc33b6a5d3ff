/*
 * Keeps up to 50 short samples in one SoundPool that plays at most five streams at once, and
 * records each loaded sample as a SoundFile in a fixed slot array that playSound, removeSoundFile
 * and destroy walk. The constructor registers itself as the shared instance, so getInstance
 * returns whichever player was built or set last. The mute flag is static, so it is shared by
 * every player.
 */
package com.bellefen.kolobok.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
	
	/**
	 * Slot picked by the latest createSoundFile, or -1 when no empty slot was found.
	 */
	private int freeIndex;
	/**
	 * Loop counter kept as a field and reused by every method that scans the array.
	 */
	private int index;
	public static final String _TAG = "SoundPlayer";
	private SoundPool _soundPool;
	private float _masterVolume;
	
	private SoundFile[] soundArr = new SoundFile[MAX_SOUNDS];
	
	//Constants
	public static final int MAX_SOUNDS = 50;
	public static final int MAX_STREAMS = 5;
	private static SoundPlayer instance;
	public static boolean mute = false;
	
	//Constructor
	public SoundPlayer() {
		instance = this;
        _soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC,0);
        _masterVolume = 1.0f;
    }
	
	public void mute() {
		mute = true;
	}
	
	public void unmute() {
		mute = false;
	}
	
	public boolean isMuted() {
		return mute;
	}
	
	public void destroy() {
		try {
			for(index=0; index<MAX_SOUNDS; ++index)
				if(soundArr[index] != null) soundArr[index].unload();
			
			_soundPool.release();
			
		} catch (Exception e) {
		
		}
		
		_soundPool = null;
	}
	
	/**
	 * @return the soundArr
	 */
	public SoundFile[] getSounds() {
		return soundArr;
	}

	/**
	 * @return the _soundPool
	 */
	public SoundPool getSoundPool() {
		return _soundPool;
	}
	
	/**
	 * Loads a sound file
	 * @param context
	 * @param assetPath
	 */
	public SoundFile createSoundFile(Context context, String assetPath) {
		
		SoundFile res;
		
		try (AssetFileDescriptor afd = context.getAssets().openFd(assetPath)) {
			final int id = _soundPool.load(afd, 0);
			
			res = new SoundFile(id);
			
			
			freeIndex = -1;
			
			// The scan does not stop at the first hit, so freeIndex ends at the highest empty
			// slot: the first file loaded into an empty array goes to slot 49, and the next to 48.
			for(index = 0; index < MAX_SOUNDS; ++index) {
			    if (soundArr[index] == null)
			        freeIndex = index;
			}
			
			if (freeIndex == -1) {
			    // When all MAX_SOUNDS slots are taken, the caller gets null and the sample is
			    // unloaded again.
			    _soundPool.unload(id);
			    return null;
			}
			
			soundArr[freeIndex] = res;
		    
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return res;
	}
	
	/**
	 * Removes the sound file from memory
	 * @param sound
	 */
	public void removeSoundFile(SoundFile sound) {
		
		// The sample leaves the pool first, then every slot holding an equal SoundFile is cleared.
		_soundPool.unload(sound.getId());
		
		for(index=0; index<MAX_SOUNDS; ++index) {
		    if (soundArr[index] != null && soundArr[index].equals(sound))
		        soundArr[index] = null;
		}
	}
	
	/**
	 * Removes all sound files from memory
	 */
	public void removeAllSoundFiles() {
		
		for(index=0; index<MAX_SOUNDS; ++index) {
		        soundArr[index] = null;
		}
		
		_soundPool.release();
	}
	
	public void setMasterVolume(float masterVolume)
	{
		_masterVolume = masterVolume;
	}
	
	public float getMasterVolume()
	{
		return _masterVolume;
	}
	
	/**
	 * Counts from the end of the array to match the top-down fill in createSoundFile: after
	 * loading into an empty array, playSound(0) plays the first file (slot 49) and playSound(1)
	 * the second (slot 48).
	 */
	public void playSound(int index) {
		(soundArr[MAX_SOUNDS-1-index]).play();
	}

	public static void setInstance(SoundPlayer instance) {
		SoundPlayer.instance = instance;
	}
	
	public static SoundPlayer getInstance() {
		return instance;
	}
}

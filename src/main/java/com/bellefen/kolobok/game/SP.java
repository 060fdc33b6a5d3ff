/*
 * Loads the nine sound effects from the sounds folder as .ogg files and plays them by id through
 * one static SoundPlayer. The SP constructor must run before playSound, and it switches sound on.
 * setEnable mutes playback without unloading anything; destroy releases the sounds.
 */
package com.bellefen.kolobok.game;

import android.app.Activity;

import com.bellefen.kolobok.sound.SoundPlayer;

public class SP {
	
	public static final int SND_MONSTER_DIE = 0;
	public static final int SND_SHORT = 1;
	public static final int SND_SCORE_TAKE = 2;
	public static final int SND_OPEN_PORTAL = 3;
	public static final int SND_HERO_MOVE_STOWN = 4;
	public static final int SND_HERO_DIE = 5;
	public static final int SND_HERO_TELEPORT = 6;
	public static final int SND_HERO_WATER_IN = 7;
	public static final int SND_HERO_WATER_OUT = 8;
	public static final int SND_MAX = SND_HERO_WATER_OUT + 1;
	
	/**
	 * The SND_ constants index this array, and the files are created in that same index order.
	 */
	public String sfxNames[] = {
		"mondeath",		// 0
		"short",		// 1
		"score",		// 2
		"portal",		// 3
		"movestone",	// 4
		"herodeath",	// 5
		"teleport",		// 6
		"water_in",		// 7
		"water_out"	// 8
	};
	
	private static SoundPlayer _soundPlayer;
	
	private static boolean enable;
	
	/**
	 * Only gates playSound; loaded sounds stay in memory.
	 */
	public static void setEnable(boolean val){
		enable = val;
	}
	
	public static boolean isEnable(){
		return enable;
	}
	
	/**
	 * Replaces any earlier static player, loads every effect and re-enables sound.
	 */
	public SP(Activity _main){
		_soundPlayer = new SoundPlayer();
		
		for(int i = 0; i < SND_MAX; i++)
			_soundPlayer.createSoundFile(_main, "sounds/" + sfxNames[i] + ".ogg");
		
		enable = true;
	}
	
	public static void playSound(int id){
		if (enable){
			_soundPlayer.playSound(id);
		}
	}
	
	public void destroy(){
		_soundPlayer.removeAllSoundFiles();
		_soundPlayer = null;
	}

}

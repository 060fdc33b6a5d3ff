package com.bellefen.kolobok.sound;

/**
 * One sample loaded into the shared SoundPlayer's pool, known by the pool's sound id.
 */
public class SoundFile {

	private int _id;

	public SoundFile(int id) {
		_id = id;
	}

	public int getId() {
		return _id;
	}

	/**
	 * Plays once at the player's master volume; nothing plays while the player is muted.
	 */
	public void play() {
		if (SoundPlayer.mute)
			return;
		SoundPlayer player = SoundPlayer.getInstance();
		float volume = player.getMasterVolume();
		player.getSoundPool().play(_id, volume, volume, 0, 0, 1.0f);
	}

	public void unload() {
		SoundPlayer.getInstance().getSoundPool().unload(_id);
	}
}

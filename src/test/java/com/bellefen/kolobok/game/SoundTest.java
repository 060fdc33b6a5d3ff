/*
 * Plays level 1 under Robolectric with a SoundPool shadow that gives each loaded asset its own id,
 * so the test can tell which effects played. It first checks that every sound slot was loaded. It
 * then walks right to take the level's bucket and reads the played ids from the shadow's playback
 * list, clearing that list after each read. Finally it turns sound off through the in-game menu,
 * enters the portal and expects no plays at all.
 */
package com.bellefen.kolobok.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.view.KeyEvent;

import com.bellefen.kolobok.engine.GameDriver;
import com.bellefen.kolobok.sound.SoundFile;
import com.bellefen.kolobok.sound.SoundPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.ShadowAssetSoundPool.class)
public class SoundTest {

	/** Robolectric loads every asset sound as id 0; this numbers them 1, 2, ... in load order. */
	@Implements(SoundPool.class)
	public static class ShadowAssetSoundPool extends ShadowSoundPool {
		/**
		 * Loads made so far by this pool instance, so ids follow load order within one pool.
		 */
		private int loaded;

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			// Pre-increment makes the first load return 1. The assertion below expects id = sound
			// index + 1, which holds when sounds load in index order.
			return ++loaded;
		}
	}

	/**
	 * Set by each test and closed after it by close().
	 */
	private GameDriver driver;

	@After
	public void close() {
		driver.close();
	}

	/**
	 * Returns the ids played since the last call, in play order, read by reflection from the
	 * shadow's private playback list.
	 */
	private List<Integer> played() {
		List<Integer> ids = new ArrayList<Integer>();
		ShadowSoundPool pool = Shadow.extract(SoundPlayer.getInstance().getSoundPool());
		for (ShadowSoundPool.Playback playback : ReflectionHelpers.<List<ShadowSoundPool.Playback>>getField(pool, "playedSounds"))
			ids.add(playback.soundId);
		// Clearing makes each call see only newer plays, so the bare call before the walk discards
		// the sounds played at level start.
		pool.clearPlayed();
		return ids;
	}

	/** Holds right until done, cancelling the tutorial scenes met on the way. */
	private void walkRight(BooleanSupplier done) {
		// Gives up after 400 frames if done never holds; the key is released either way.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			// A tutorial scene met on the way holds the game in its menu, so it is cancelled to
			// let the key move the hero again.
			if (driver.game().getMenuState() == Game.MENU_STATE_TUTORIAL)
				driver.cancelTutorial();
			// A fresh key-down every frame keeps the key held as the game sees it.
			driver.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			driver.frames(1);
		}
		driver.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	@Test
	public void effectsLoadAndPlayOnTheirEventsWhileSoundIsOn() {
		driver = new GameDriver();
		int loaded = 0;
		// Null slots are skipped, so the count equals SND_MAX only if every slot holds a loaded
		// sound.
		for (SoundFile sound : SoundPlayer.getInstance().getSounds())
			if (sound != null)
				loaded++;
		assertEquals(SP.SND_MAX, loaded);

		driver.pickLevel(1);
		driver.cancelTutorial();
		played();
		Game game = driver.game();
		// Level 1's only bucket: taking it scores and opens the portal.
		walkRight(() -> (int) ReflectionHelpers.getField(game, "_amountScore") == 0);
		driver.frames(2);
		// Score take, then portal open, in that order, each as index + 1 under the shadow's
		// numbering.
		assertEquals(List.of(SP.SND_SCORE_TAKE + 1, SP.SND_OPEN_PORTAL + 1), played());

		// The in-game menu's sound button turns sound off; entering the portal then plays nothing.
		driver.key(KeyEvent.KEYCODE_BACK);
		driver.frames(30);
		driver.tap(473 + 75, 251);
		driver.key(KeyEvent.KEYCODE_BACK);
		driver.frames(30);
		assertTrue(!SP.isEnable());
		// The walk ends once the state leaves GAME_PROCESS, which the next lines check is the
		// winner menu.
		walkRight(() -> game.getState() != Game.GAME_PROCESS);
		driver.frames(5);
		assertEquals(Game.MENU_STATE_WINNER, game.getMenuState());
		// An empty list shows that entering the portal and reaching the winner menu played nothing
		// with sound off.
		assertEquals(List.of(), played());
	}
}

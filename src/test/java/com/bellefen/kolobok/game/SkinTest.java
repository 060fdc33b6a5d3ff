package com.bellefen.kolobok.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;


import com.bellefen.kolobok.engine.GameDriver;
import com.bellefen.kolobok.engine.Texture;
import com.bellefen.kolobok.host.GLHost;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinTest extends PlaySupport {

	/** A level of each skin range swaps texture 0 to that skin's file. */
	@Test
	public void eachSkinRangeSwapsTextureZero() throws Exception {
		// One level from each skin range; levels and skins pair up by index.
		int[] levels = { 1, 8, 13, 18, 23 };
		String[] skins = { "wood", "ice", "desert", "death", "electro" };
		// An unlock of 24 lets every level be picked.
		writeSave(Game.saveVersion, 24, 8, true);
		driver = new GameDriver();
		for (int i = 0; i < levels.length; i++) {
			driver.pickLevel(levels[i]);
			assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS, 100));
			Texture skin = this.<Vector<Texture>>field("_texture").get(0);
			assertTrue(skins[i], skin.isSame("graphics/" + skins[i] + ".png") && skin.isLoaded());
			// Goes back to level select so the next pick starts a new level.
			exitToLevelSelect();
		}
	}

	/** A skin file that is missing leaves its texture unloaded rather than failing the GL thread. */
	@Test
	public void missingSkinFileLeavesTheTextureUnloaded() {
		Texture skin = new Texture("graphics/missing.png", Robolectric.buildActivity(Activity.class).get());
		// A host with no renderer here serves only its GL10; load has to handle the missing file
		// itself.
		skin.load(new GLHost(null).gl);
		assertFalse(skin.isLoaded());
	}
}

/*
 * Walks the tutorial under Robolectric: the scene that starts level 1, the scene a board cell
 * starts, the prev and next buttons, Back into the in-game menu and its replay button, and a
 * seven-tap gesture that sets the cheats flag. Private tutorial state is read by reflection
 * through PlaySupport's field helper. The run ends by picking level 24, which no save has
 * unlocked.
 */
package com.bellefen.kolobok.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.bellefen.kolobok.engine.GameDriver;
import com.bellefen.kolobok.engine.MovePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends PlaySupport {

	/**
	 * Index of the scene the tutorial shows now.
	 */
	private int active() {
		return field(Game._tutorial, "_activeTutorial");
	}

	/**
	 * First object of the given type in a scene's object array, or null if it has none.
	 */
	private TutorialObject object(int scene, int type) {
		TutorialData[] data = field(Game._tutorial, "_data");
		for (TutorialObject object : (TutorialObject[]) field(data[scene], "_objects"))
			if (object._type == type)
				return object;
		return null;
	}

	/** Start and cell scenes, prev and next, cancel, the menu's replay and the cheat gesture. */
	@Test
	public void scenesStartOnLevelAndCellAndCheatsOpenEveryLevel() throws Exception {
		driver = new GameDriver();
		driver.pickLevel(1);
		awaitMenu(Game.MENU_STATE_TUTORIAL);
		assertEquals(0, active());
		// The scene a level starts with shows neither the prev nor the next button.
		assertFalse(((Button) field("buttonTutorialPrev")).isVisible() || ((Button) field("buttonTutorialNext")).isVisible());
		TutorialObject hero = object(0, TutorialObject.KOLOBOK);
		// The start position is taken before waiting, so the check below proves the hero sprite
		// moves within 150 frames.
		int start = hero._sprite.getX();
		assertTrue(driver.until(() -> hero._sprite.getX() != start, 150));

		// Corners and centre in the order top left, bottom right, centre, bottom left, top left, centre, top left.
		float[][] taps = { { 35, 35 }, { 589, 339 }, { 312, 187 }, { 35, 339 }, { 35, 35 }, { 312, 187 }, { 35, 35 } };
		for (float[] tap : taps)
			driver.tap(tap[0], tap[1]);
		// The seven taps leave the cheats flag set.
		assertTrue(game().cheats);
		driver.cancelTutorial();
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS, 50));

		// Held right until play stops for a menu, which the next lines check is tutorial scene 1.
		driver.press(KeyEvent.KEYCODE_DPAD_RIGHT, true);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_MENU, 100));
		driver.press(KeyEvent.KEYCODE_DPAD_RIGHT, false);
		awaitMenu(Game.MENU_STATE_TUTORIAL);
		assertEquals(1, active());
		// In the 13-wide numbering PlayTest uses, 44 = 3 * 13 + 5, that is column 4, row 2.
		assertEquals(44, Misc.hero.cell);
		tapButton("buttonTutorialPrev", 0, false);
		assertTrue(driver.until(() -> active() == 0, 20));
		tapButton("buttonTutorialNext", 0, false);
		assertTrue(driver.until(() -> active() == 1, 20));
		tapButton("buttonTutorialPrev", 0, false);
		assertTrue(driver.until(() -> active() == 0, 20));
		// Back in a scene that play started cancels it into the in-game menu, whose tutorial button
		// replays the last scene play started.
		driver.key(KeyEvent.KEYCODE_BACK);
		awaitMenu(Game.MENU_STATE_MAIN);
		tapButton("buttonMenuTutorial", 473, false);
		awaitMenu(Game.MENU_STATE_TUTORIAL);
		// The replay shows scene 1, the last one play started, not scene 0, the last one seen
		// through prev.
		assertEquals(1, active());
		driver.key(KeyEvent.KEYCODE_BACK);
		awaitMenu(Game.MENU_STATE_MAIN);
		tapButton("buttonMenuResumeGame", 473, false);
		// Waits until play has resumed and the d-pad's move point reads x 50.
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS
				&& ((MovePoint) field("dpadMovePoint")).getX() == 50, 50));

		exitToLevelSelect();
		// Level 24 can be picked only because the cheats flag opened every level.
		driver.pickLevel(24);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS, 50));
		assertEquals(24, Misc.level);
		assertEquals(6, (int) field("_amountAmunition"));
	}
}

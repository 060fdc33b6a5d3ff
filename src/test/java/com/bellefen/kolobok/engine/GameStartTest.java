package com.bellefen.kolobok.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;

import com.bellefen.kolobok.R;
import com.bellefen.kolobok.game.Game;
import com.bellefen.kolobok.game.Misc;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	private GameDriver driver;

	@After
	public void close() {
		if (driver != null)
			driver.close();
	}

	private Vector<Texture> textures() {
		return ReflectionHelpers.getField(driver.game(), "_texture");
	}

	@Test
	public void startLoadsTexturesAndDrawsLevelSelect() {
		driver = new GameDriver();
		for (Texture texture : textures()) {
			assertTrue(texture.isLoaded());
			assertTrue(texture.getWidth() > 0 && texture.getHeight() > 0);
		}
		assertTrue(textures().get(0).isSame("graphics/wood.png"));
		driver.frames(1);
		// The background, 24 level buttons with their images, and the exit and next buttons.
		assertTrue(driver.host.count("glDrawElements") >= 1 + 24 * 2 + 2);
		// The buttons have flown in: the last one stands in the bottom right corner of the grid.
		assertTrue(driver.host.calls.contains("glTranslatef " + (8 + 5 * 103) * Grid.getScaleX() + " " + (5 + 3 * 75) * Grid.getScaleY() + " 0.0"));

		Game game = driver.game();
		driver.pickLevel(1);
		driver.cancelTutorial();
		assertEquals(Game.GAME_PROCESS, game.getState());
		assertEquals(1, Misc.level);
		// The hero's frame is drawn where the hero stands, scrolled as the view is.
		Point scroll = ReflectionHelpers.getField(game, "_mapScrollPosition");
		assertTrue(driver.host.calls.contains("glTranslatef " + (Misc.hero.x + scroll.x) * Grid.getScaleX()
				+ " " + (Misc.hero.y + scroll.y) * Grid.getScaleY() + " 0.0"));
	}

	@Test
	public void levelSelectStartsOpenLevelsAndPages() {
		driver = new GameDriver();
		Game game = driver.game();

		driver.pickLevel(2);
		assertEquals(Game.GAME_MENU, game.getState());

		driver.tap(432, Game.GAME_HEIGHT - 35);
		driver.frames(40);
		assertEquals(1, (int) ReflectionHelpers.getField(game, "currentPage"));
		driver.pickLevel(25);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(driver.main.getString(R.string.upgrade_dialog_text), shadowOf(upgrade).getTitle().toString());
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.frames(1);
		Intent market = shadowOf(driver.main).getNextStartedActivity();
		assertEquals("market://details?id=com.bellefen.kolobokfull", market.getDataString());

		driver.tap(192, Game.GAME_HEIGHT - 35);
		driver.frames(40);
		assertEquals(0, (int) ReflectionHelpers.getField(game, "currentPage"));

		driver.tap(Game.GAME_WIDTH - 45, Game.GAME_HEIGHT - 35);
		assertTrue(driver.main.isFinishing());
	}
}

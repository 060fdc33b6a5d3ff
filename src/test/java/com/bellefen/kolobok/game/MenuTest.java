package com.bellefen.kolobok.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bellefen.kolobok.R;
import com.bellefen.kolobok.engine.GameDriver;
import com.bellefen.kolobok.engine.Main;
import com.bellefen.kolobok.engine.MovePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends PlaySupport {

	private Point scroll() {
		return new Point(field("_mapScrollPosition"));
	}

	/** The pause button, P and leaving the activity pause; the map pans, a drag scrolls it, resume continues. */
	@Test
	public void pauseButtonKeyAndLeavingPauseUntilResume() throws Exception {
		start(24, 3);
		Point playing = scroll();
		tapButton("buttonPause", 0, true);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PAUSE, 20));
		assertTrue(driver.until(() -> scroll().y < playing.y - 40, 100));

		// A drag stops the pan and scrolls the map by the finger's way and a short glide.
		Point panned = scroll();
		driver.touch(MotionEvent.ACTION_DOWN, 300, 250);
		driver.touch(MotionEvent.ACTION_MOVE, 300, 210);
		driver.frames(10);
		Point dragged = scroll();
		assertTrue(dragged.y <= panned.y - 40 - 2);
		driver.touch(MotionEvent.ACTION_UP, 300, 210);
		driver.frames(10);
		assertEquals(dragged, scroll());

		tapButton("buttonPausePause", 0, true);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS, 20));
		assertEquals(playing, scroll());

		driver.key(KeyEvent.KEYCODE_P);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PAUSE, 20));
		// While paused the arrow keys scroll the map instead of moving the hero.
		int heroX = Misc.hero.x;
		driver.key(KeyEvent.KEYCODE_DPAD_DOWN);
		Point keyed = scroll();
		driver.key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(keyed.y + 24, scroll().y);
		assertEquals(heroX, Misc.hero.x);
		tapButton("buttonPausePause", 0, true);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS, 20));

		driver.controller.pause();
		assertEquals(Game.GAME_PAUSE, game().getState());
		driver.controller.resume();
		// Back in the activity the GL host makes a new surface, which starts the updates again.
		driver.host.start(GameDriver.WIDTH, GameDriver.HEIGHT);
		driver.frames(20);
		assertEquals(Game.GAME_PAUSE, game().getState());
		tapButton("buttonPausePause", 0, true);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS, 20));
	}

	private void tapMenu(String button) {
		tapButton(button, 473, false);
	}

	/** Menu or Back opens the menu; sound off and on, time back, tutorial, resume, exit no and yes. */
	@Test
	public void inGameMenuButtonsAndExitDialog() throws Exception {
		start(24, 3);
		driver.press(KeyEvent.KEYCODE_MENU, true);
		driver.press(KeyEvent.KEYCODE_MENU, false);
		awaitMenu(Game.MENU_STATE_MAIN);
		tapMenu("buttonMenuSoundToogle");
		assertFalse(SP.isEnable());
		tapMenu("buttonMenuSoundToogle");
		assertTrue(SP.isEnable());

		tapMenu("buttonMenuTimeBack");
		awaitMenu(Game.MENU_STATE_HISTORY);
		tapButton("buttonHistoryCancel", 0, true);
		awaitMenu(Game.MENU_STATE_MAIN);
		tapMenu("buttonMenuTutorial");
		awaitMenu(Game.MENU_STATE_TUTORIAL);
		assertTrue(Game._tutorial.isActive());
		driver.cancelTutorial();
		awaitMenu(Game.MENU_STATE_MAIN);
		tapMenu("buttonMenuResumeGame");
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS, 50));

		driver.key(KeyEvent.KEYCODE_BACK);
		awaitMenu(Game.MENU_STATE_MAIN);
		tapMenu("buttonMenuExitGame");
		awaitDialog(R.string.exit_dialog_text).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// No opens the menu again: it slides back in.
		assertTrue(driver.until(() -> ((MovePoint) field("menuMovePoint")).getX() == 473, 100));
		awaitMenu(Game.MENU_STATE_MAIN);
		tapMenu("buttonMenuExitGame");
		awaitDialog(R.string.exit_dialog_text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitMenu(Game.MENU_STATE_LEVEL_SELECT);
	}

	private void restartDialog(int button) {
		driver.main.showDialog(Main.DIALOG_RESTART);
		awaitDialog(R.string.restart_dialog_text).getButton(button).performClick();
	}

	/** Level 5 as it was loaded: the hero on its start cell, both buckets, no shots, one history state, the portal closed. */
	private void assertLevelStart(int startCell) {
		assertTrue(driver.until(() -> Misc.hero.cell == startCell && game().getState() == Game.GAME_PROCESS, 20));
		assertEquals(2, (int) field("_amountScore"));
		assertTrue(Misc.mon[Misc.idx_score[0]].getSprite().getVisible());
		assertEquals(0, (int) field("_amountAmunition"));
		assertEquals(1, history().size());
		assertEquals(Game.PORTAL_CLOSE, (int) field("_portalState"));
		assertTrue(((Button) field("buttonDPad")).isVisible());
	}

	/** Main's restart dialog: no leaves play as it is; yes starts the level again, from play and from the pause. */
	@Test
	public void restartDialogYesRestartsTheLevelNoLeavesIt() throws Exception {
		start(5, 5);
		int startCell = Misc.hero.cell;
		driver.walk("R D4");
		int walked = Misc.hero.cell;
		assertEquals(1, (int) field("_amountScore"));
		restartDialog(DialogInterface.BUTTON_NEGATIVE);
		driver.frames(10);
		assertEquals(walked, Misc.hero.cell);
		assertEquals(1, (int) field("_amountScore"));
		assertEquals(Game.GAME_PROCESS, game().getState());

		restartDialog(DialogInterface.BUTTON_POSITIVE);
		assertLevelStart(startCell);

		driver.walk("R D4");
		driver.key(KeyEvent.KEYCODE_P);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PAUSE, 20));
		restartDialog(DialogInterface.BUTTON_POSITIVE);
		assertLevelStart(startCell);
		driver.walk("R");
		assertEquals(startCell + 1, Misc.hero.cell);
	}
}

package com.bellefen.kolobok.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bellefen.kolobok.engine.Color;
import com.bellefen.kolobok.engine.MovePoint;
import com.bellefen.kolobok.engine.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends PlaySupport {

	/** Drags the slider from the right end to the middle of a state and lets go. */
	private void dragTo(int state) {
		float x = 30 + (state + 0.5f) * 564 / history().size();
		driver.touch(MotionEvent.ACTION_DOWN, 600, Game.GAME_HEIGHT - 5);
		driver.touch(MotionEvent.ACTION_MOVE, x, Game.GAME_HEIGHT - 5);
		driver.frames(3);
		driver.touch(MotionEvent.ACTION_UP, x, Game.GAME_HEIGHT - 5);
		assertTrue(driver.until(() -> (int) field("curHistoryState") == state, 10));
	}

	/** Death, the red screen, the time button, a preview dragged back, OK, play, then cancel. */
	@Test
	public void timeBackAfterDeathRestoresAnEarlierStateOrLeaves() throws Exception {
		start(10, 10);
		Monster hero = Misc.hero;
		int start = hero.cell;
		dieOnWeb();
		int deathCell = hero.cell;
		assertTrue(driver.until(() -> driver.host.calls.contains("glColor4f 1.0 0.0 0.0 1.0"), 150));

		driver.tap(Game.GAME_WIDTH / 2, Game.GAME_HEIGHT / 2);
		awaitMenu(Game.MENU_STATE_HISTORY);
		assertEquals(history().size() - 1, (int) field("curHistoryState"));
		dragTo(0);
		// The preview shows the start in its own sprites; the live hero stays where it died.
		Sprite preview = Game.historyObjects[hero.index + 1];
		assertSame(field(field("_misc"), "historyObjects"), Game.historyObjects);
		assertEquals(start % 13 * 48, preview.getX());
		assertEquals(start / 13 * 48, preview.getY());
		assertEquals(deathCell, hero.cell);

		tapButton("buttonHistoryOk", 0, true);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS, 100));
		assertEquals(start, hero.cell);
		assertEquals(1, history().size());
		assertTrue(driver.until(() -> ((Color) field("gameBackgroundColor")).getG() == 1f, 150));
		driver.walk("R");
		assertEquals(start + 1, hero.cell);
		assertEquals(2, history().size());

		dieOnWeb();
		driver.until(() -> driver.host.calls.contains("glColor4f 1.0 0.0 0.0 1.0"), 150);
		driver.tap(Game.GAME_WIDTH / 2, Game.GAME_HEIGHT / 2);
		awaitMenu(Game.MENU_STATE_HISTORY);
		tapButton("buttonHistoryCancel", 0, true);
		awaitMenu(Game.MENU_STATE_LEVEL_SELECT);
	}

	/** Time back from the in-game menu, while playing and over the lose screen. */
	@Test
	public void menuTimeBackPreviewsWithoutTouchingPlayAndRestoresAfterDeath() throws Exception {
		start(10, 10);
		Monster hero = Misc.hero;
		int start = hero.cell;
		driver.walk("R D3");
		int here = hero.cell;
		driver.key(KeyEvent.KEYCODE_BACK);
		awaitMenu(Game.MENU_STATE_MAIN);
		tapButton("buttonMenuTimeBack", 473, false);
		awaitMenu(Game.MENU_STATE_HISTORY);
		assertEquals(5, history().size());
		dragTo(1);
		assertEquals(start + 1, Game.historyObjects[hero.index + 1].getX() / 48 + Game.historyObjects[hero.index + 1].getY() / 48 * 13);
		assertEquals(here, hero.cell);
		// The latest state shows the live sprites again.
		dragTo(4);
		assertSame(field(field("_misc"), "objects"), Game.historyObjects);
		dragTo(1);
		tapButton("buttonHistoryOk", 0, true);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS
				&& ((MovePoint) field("dpadMovePoint")).getX() == 50, 100));
		assertEquals(start + 1, hero.cell);
		assertEquals(2, history().size());

		// Over the lose screen the menu's time back brings the game back too, and the red goes.
		dieOnWeb();
		driver.key(KeyEvent.KEYCODE_BACK);
		awaitMenu(Game.MENU_STATE_MAIN);
		tapButton("buttonMenuTimeBack", 473, false);
		awaitMenu(Game.MENU_STATE_HISTORY);
		dragTo(0);
		tapButton("buttonHistoryOk", 0, true);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_PROCESS
				&& ((MovePoint) field("dpadMovePoint")).getX() == 50, 100));
		assertEquals(start, hero.cell);
		assertTrue(driver.until(() -> ((Color) field("gameBackgroundColor")).getG() == 1f, 150));
	}
}

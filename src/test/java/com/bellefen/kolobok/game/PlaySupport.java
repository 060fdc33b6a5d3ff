package com.bellefen.kolobok.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.bellefen.kolobok.engine.GameDriver;

import java.io.DataOutputStream;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the menu, history and tutorial tests share: the Save they start from and walking the hero. */
abstract class PlaySupport {

	protected GameDriver driver;

	@After
	public void close() {
		if (driver != null)
			driver.close();
	}

	/** Writes the "Save" file as Game.save does: levels up to unlock open, the 9 scenes seen or not. */
	static void writeSave(int unlock, int lastScene, boolean seen) throws Exception {
		DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Save", 0));
		out.writeUTF(Game.saveVersion);
		out.writeInt(unlock);
		out.writeInt(0);
		out.writeInt(lastScene);
		for (int i = 0; i < 9; i++)
			out.writeBoolean(seen);
		out.close();
	}

	Game game() {
		return driver.game();
	}

	<T> T field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}

	<T> T field(String name) {
		return field(game(), name);
	}

	/** Taps the middle of one of Game's buttons, its x seen from the right edge if mirrored. */
	void tapButton(String name, float offsetX, boolean mirrored) {
		Button button = field(name);
		float x = button.getCX() + offsetX;
		driver.tap(mirrored ? Game.GAME_WIDTH - x : x, button.getCY());
	}

	/** Waits for a menu page to finish sliding in. */
	void awaitMenu(int menuState) {
		assertTrue(driver.framesUntil(() -> game().getState() == Game.GAME_MENU && game().getMenuState() == menuState
				&& (int) field("menuTimer") == 0, 200));
	}

	/** Holds an arrow key until the hero is half a cell from the target, and lets him stop there. */
	void walk(int keyCode, int cells) {
		Monster hero = Misc.hero;
		int dx = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 48 : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -48 : 0;
		int dy = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 48 : keyCode == KeyEvent.KEYCODE_DPAD_UP ? -48 : 0;
		int x = hero.x + dx * cells, y = hero.y + dy * cells;
		driver.keyHold(keyCode, true);
		driver.framesUntil(() -> Math.abs(x - hero.x) + Math.abs(y - hero.y) <= 24, 400);
		driver.keyHold(keyCode, false);
		assertTrue(driver.framesUntil(() -> hero.x == x && hero.y == y && hero.action == 0, 40));
	}

	/** Level 10: from the start, right and down into the spider's line; the web kills the hero. */
	void dieOnWeb() {
		if (Misc.hero.x == 96)
			walk(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
		walk(KeyEvent.KEYCODE_DPAD_DOWN, 6);
		driver.keyHold(KeyEvent.KEYCODE_DPAD_DOWN, true);
		assertTrue(driver.framesUntil(() -> game().getState() == Game.GAME_LOSE, 300));
		driver.keyHold(KeyEvent.KEYCODE_DPAD_DOWN, false);
	}

	/** Waits for the dialog with this title to show; the exit dialog comes up on a thread of its own. */
	AlertDialog awaitDialog(int title) {
		String text = driver.main.getString(title);
		driver.framesUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text, shadowOf(dialog).getTitle().toString());
		return dialog;
	}
}

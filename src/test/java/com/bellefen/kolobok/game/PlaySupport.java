package com.bellefen.kolobok.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.bellefen.kolobok.R;
import com.bellefen.kolobok.engine.GameDriver;

import java.io.DataOutputStream;
import java.util.Vector;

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

	/** Writes the "Save" file as Game.save does: its version, levels up to unlock open, the last scene, the 9 scenes seen or not. */
	static void writeSave(String version, int unlock, int lastScene, boolean seen) throws Exception {
		DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Save", 0));
		out.writeUTF(version);
		out.writeInt(unlock);
		out.writeInt(0);
		out.writeInt(lastScene);
		for (int i = 0; i < 9; i++)
			out.writeBoolean(seen);
		out.close();
	}

	/** Starts the game with levels up to unlock open, every scene seen (level 11's last), and plays the level. */
	Game start(int unlock, int level) throws Exception {
		writeSave(Game.saveVersion, unlock, 8, true);
		driver = new GameDriver();
		driver.pickLevel(level);
		assertEquals(level, Misc.level);
		assertEquals(Game.GAME_PROCESS, driver.game().getState());
		return driver.game();
	}

	/** Back, the in-game menu's exit, and yes in the exit dialog, back to level select. */
	void exitToLevelSelect() {
		driver.key(KeyEvent.KEYCODE_BACK);
		awaitMenu(Game.MENU_STATE_MAIN);
		tapButton("buttonMenuExitGame", 473, false);
		awaitDialog(R.string.exit_dialog_text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitMenu(Game.MENU_STATE_LEVEL_SELECT);
	}

	Game game() {
		return driver.game();
	}

	/** Misc's history: one saved state per step, the level as loaded first. */
	Vector<byte[]> history() {
		return field(field("_misc"), "history");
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
		assertTrue(driver.until(() -> game().getState() == Game.GAME_MENU && game().getMenuState() == menuState
				&& (int) field("menuTimer") == 0, 200));
	}

	/** Level 10: from the start, right and down into the spider's line; the web kills the hero. */
	void dieOnWeb() {
		if (Misc.hero.x == 96)
			driver.walk("R");
		driver.walk("D6");
		driver.press(KeyEvent.KEYCODE_DPAD_DOWN, true);
		assertTrue(driver.until(() -> game().getState() == Game.GAME_LOSE, 300));
		driver.press(KeyEvent.KEYCODE_DPAD_DOWN, false);
	}

	/** Waits for the dialog with this title to show; the exit dialog comes up on a thread of its own. */
	AlertDialog awaitDialog(int title) {
		String text = driver.main.getString(title);
		driver.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text, shadowOf(dialog).getTitle().toString());
		return dialog;
	}
}

package com.bellefen.kolobok.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bellefen.kolobok.engine.GameDriver;
import com.bellefen.kolobok.engine.Grid;
import com.bellefen.kolobok.engine.MovePoint;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Plays levels from the level-select screen with touches, keys and the trackball. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends PlaySupport {

	private static final int UP = KeyEvent.KEYCODE_DPAD_UP;
	private static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;

	/**
	 * The save lives in the app's files dir under the name "Save", which is where these tests read
	 * it back.
	 */
	private static File saveFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Save");
	}

	/**
	 * Reads the save in the order it was written: the version string, then the unlock int. After
	 * winning level 1 that int is 2, and after level 24 it is still 24. A save of another version
	 * fails the test here.
	 */
	private static int savedLevelUnlock() throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(saveFile()));
		assertEquals(Game.saveVersion, in.readUTF());
		int unlock = in.readInt();
		in.close();
		return unlock;
	}

	/** Board cell of level column c, row r. */
	private static int cell(int c, int r) {
		// Level coordinates sit one border row and one border column in from the board, whose rows
		// hold 13 cells. For example, cell(1, 1) = 2 * 13 + 2 = 28 and cell(4, 2) = 3 * 13 + 5 =
		// 44.
		return (r + 1) * 13 + c + 1;
	}

	private static Monster monster(int type) {
		// Returns the first monster of the type in Misc.mon. A level without one fails the test
		// instead of returning null.
		for (Monster m : Misc.mon)
			if (m.type == type)
				return m;
		throw new AssertionError("no monster of type " + type);
	}

	private static int field(Game game, String name) {
		// Use this only for int fields: the cast fails on other types, and a null field throws
		// when unboxed.
		return (Integer) ReflectionHelpers.getField(game, name);
	}

	private boolean settled() {
		// At rest means no step offset left and no action running. Gives false if that takes more
		// than 20 ticks.
		return driver.until(() -> Misc.hero.stepX == 0 && Misc.hero.stepY == 0 && Misc.hero.action == 0, 20);
	}

	/** A key held for two ticks, as a short press. */
	private void tapKey(int keyCode) {
		driver.press(keyCode, true);
		driver.tick();
		driver.tick();
		driver.press(keyCode, false);
		driver.tick();
		// Because the hero is at rest again, the next press starts fresh, so each tap is exactly
		// one turn or one step.
		assertTrue(settled());
	}

	/** A key held down for the given number of ticks. */
	private void hold(int keyCode, int ticks) {
		driver.press(keyCode, true);
		// The condition is never true, so this always runs the full number of ticks.
		driver.until(() -> false, ticks);
		driver.press(keyCode, false);
	}

	private void roll(float x) {
		// A relative trackball move of x along the x axis. The two ticks give the game time to act
		// on it.
		driver.main.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
		driver.tick();
		driver.tick();
	}

	private void fireButton() {
		// Taps 20 pixels in from the bottom right corner of the game area.
		driver.tap(Game.GAME_WIDTH - 20, Game.GAME_HEIGHT - 20);
	}

	private int scrollY(Game game) {
		return ((Point) ReflectionHelpers.getField(game, "_mapScrollPosition")).y;
	}

	/** True when the last frame drew a frame at the point's place. */
	private boolean drawnAt(Game game, String point) {
		MovePoint p = ReflectionHelpers.getField(game, point);
		// Compares text against GLHost's record of the call, so position times scale must print
		// exactly like the float the game passed.
		return driver.host.calls.contains("glTranslatef " + p.getX() * Grid.getScaleX() + " " + p.getY() * Grid.getScaleY() + " 0.0");
	}

	@Test
	public void keysDpadAndTrackballMoveTheHeroUntilTreeOrWater() throws Exception {
		Game game = start(3, 3);
		Monster hero = Misc.hero;
		assertEquals(cell(1, 1), hero.cell);

		// A short press first turns the hero, the next moves him a cell; the border tree stops him.
		tapKey(UP);
		assertEquals(cell(1, 1), hero.cell);
		assertEquals(Misc.DIRECTION_UP, hero.direction);
		tapKey(UP);
		assertEquals(cell(1, 0), hero.cell);
		// Still on the top row, so the view has not scrolled.
		assertEquals(0, scrollY(game));
		tapKey(UP);
		assertEquals(cell(1, 0), hero.cell);

		// The d-pad's lower sector held: down to the river, which stops him; the view follows.
		driver.touch(MotionEvent.ACTION_DOWN, 100, 334);
		// Waits for him to stop at the river while the touch is still held.
		assertTrue(driver.until(() -> hero.cell == cell(1, 2) && hero.stepY == 0 && hero.action == 0, 40));
		// A few more frames with the touch held show that the river keeps stopping him.
		driver.frames(8);
		driver.touch(MotionEvent.ACTION_UP, 100, 334);
		assertTrue(settled());
		assertEquals(cell(1, 2), hero.cell);
		// The scroll keeps scroll + hero.y at 139, so it turns negative once he is further down
		// than 139.
		assertEquals(139 - hero.y, scrollY(game));
		assertTrue(scrollY(game) < 0);

		// Trackball rolls to the right walk him right until the bush at (4,2).
		for (int i = 0; i < 20 && hero.cell != cell(2, 2); i++)
			roll(1);
		assertEquals(cell(2, 2), hero.cell);
		// Ten more rolls move him only one cell further, to (3,2).
		for (int i = 0; i < 10; i++)
			roll(1);
		assertTrue(settled());
		assertEquals(cell(3, 2), hero.cell);
	}

	@Test
	public void oneWayTileIsEnteredOnlyAlongItsWay() throws Exception {
		start(4, 4);
		Monster hero = Misc.hero;
		// The '>' tile at (3,1) is crossed moving right...
		driver.walk("R3");
		assertEquals(cell(4, 1), hero.cell);
		// ...but refused moving left.
		hold(LEFT, 20);
		assertTrue(settled());
		assertEquals(Misc.DIRECTION_LEFT, hero.direction);
		assertEquals(cell(4, 1), hero.cell);
	}

	@Test
	public void bucketsCountDownAndTheLastOpensThePortal() throws Exception {
		Game game = start(5, 5);
		// The first score item of the level, which has two.
		Monster water = Misc.mon[Misc.idx_score[0]];
		Monster snail = monster(Misc.SNAIL);
		assertEquals(2, field(game, "_amountScore"));

		driver.walk("R D4");
		assertEquals(1, field(game, "_amountScore"));
		assertFalse(water.getSprite().getVisible());
		// There are no shots until the last bucket is taken.
		assertEquals(0, field(game, "_amountAmunition"));
		assertEquals(Game.PORTAL_CLOSE, field(game, "_portalState"));
		assertFalse(snail.active);

		// The dough bucket is the last: 2 shots, the portal opens, the snail wakes.
		driver.walk("R");
		assertEquals(0, field(game, "_amountScore"));
		assertEquals(2, field(game, "_amountAmunition"));
		assertEquals(Game.PORTAL_OPEN, field(game, "_portalState"));
		assertEquals(1, Misc.sPortal.getAnimation());
		assertTrue(snail.active);
		assertNotEquals(Monster.ANI_SNAIL_SLEEP, snail.getSprite().getAnimation());
	}

	@Test
	public void aShotParalysesAndASecondKills() throws Exception {
		Game game = start(5, 5);
		Monster snail = monster(Misc.SNAIL);
		driver.walk("R D4 R");
		assertEquals(Misc.DIRECTION_RIGHT, Misc.hero.direction);

		// The first shot comes from the on-screen button and uses one of the two shots.
		fireButton();
		assertTrue(driver.until(() -> snail.action == Misc.ACTION_PARALIZE, 40));
		assertEquals(1, field(game, "_amountAmunition"));

		// The Enter key fires as well, using the last shot.
		driver.key(KeyEvent.KEYCODE_ENTER);
		assertTrue(driver.until(() -> snail.action == Misc.ACTION_DEAD, 40));
		assertEquals(0, field(game, "_amountAmunition"));
	}

	@Test
	public void pushedParalysedMushroomFloatsAndCarriesTheHeroThenAStoneIsPushed() throws Exception {
		Game game = start(17, 17);
		Monster hero = Misc.hero;
		Monster mushroom = monster(Misc.MUSHROOM);
		Monster stone = monster(Misc.STONE);
		// By this point both shots have been collected.
		driver.walk("R D3");
		assertEquals(2, field(game, "_amountAmunition"));

		// An awake mushroom blocks the way; shot, it can be pushed.
		hold(DOWN, 8);
		assertEquals(cell(2, 4), hero.cell);
		driver.key(KeyEvent.KEYCODE_ENTER);
		assertTrue(driver.until(() -> mushroom.action == Misc.ACTION_PARALIZE, 20));

		// Held right from (1,5): two pushes put it into the flowing water at (4,5), the hero jumps
		// on, rides it along the flow and jumps off on the bank at (9,5), walking on to (10,5).
		driver.walk("L D");
		driver.press(KeyEvent.KEYCODE_DPAD_RIGHT, true);
		assertTrue(driver.until(() -> Misc.inwater == mushroom, 40));
		assertEquals(cell(4, 5), mushroom.cell);
		assertTrue(driver.until(() -> hero.cell == mushroom.cell, 20));
		// stepX >= 2 shows he has started stepping off (9,5) before the key is let go.
		assertTrue(driver.until(() -> hero.cell == cell(9, 5) && hero.stepX >= 2, 120));
		driver.press(KeyEvent.KEYCODE_DPAD_RIGHT, false);
		assertTrue(settled());
		assertEquals(cell(10, 5), hero.cell);

		// The flow takes it down, left and up into still water, where the float ends.
		assertTrue(driver.until(() -> Misc.inwater == null, 200));
		assertEquals(Misc.ACTION_NEWLIFE, mushroom.action);

		// The last bucket, then the stone is pushed down off the portal and the hero steps in.
		driver.walk("D4 L4 L D");
		assertEquals(cell(5, 11), stone.cell);
		// Stepping onto the freed portal wins, and the winner menu shows within 10 ticks.
		assertTrue(driver.until(() -> game.getMenuState() == Game.MENU_STATE_WINNER, 10));
	}

	@Test
	public void theSnailWakesWithThePortalAndKillsTheHero() throws Exception {
		Game game = start(15, 15);
		Monster hero = Misc.hero;
		Monster snail = monster(Misc.SNAIL);
		driver.walk("R2 D3");
		assertEquals(cell(10, 0), snail.cell);
		driver.walk("L2");
		assertEquals(Game.PORTAL_OPEN, field(game, "_portalState"));

		// Awake, the snail crawls to the idle hero and kills him.
		assertTrue(driver.until(() -> hero.action == Misc.ACTION_DEAD, 400));
		// He died next to the snail: the x and y distances together are at most 48.
		assertTrue(Math.abs(hero.x - snail.x) + Math.abs(hero.y - snail.y) <= 48);
		assertTrue(driver.until(() -> game.getState() == Game.GAME_LOSE, 40));
	}

	@Test
	public void theHedgehogComesThroughTheOpenedGate() throws Exception {
		start(11, 11);
		Monster hero = Misc.hero;
		Monster hedgehog = monster(Misc.HEDGEHOG);
		// Two pushes move the gate stone at (5,5) down to (5,7); the hedgehog finds the way out.
		driver.walk("R D2 R3 D D2");
		assertEquals(cell(5, 7), monster(Misc.STONE).cell);
		assertTrue(driver.until(() -> hero.action == Misc.ACTION_DEAD, 200));
		assertTrue(Math.abs(hero.x - hedgehog.x) + Math.abs(hero.y - hedgehog.y) <= 48);
	}

	@Test
	public void spiderWebParalysesThenKillsAndFrogsShoot() throws Exception {
		start(10, 10);
		Monster hero = Misc.hero;
		// Into the spider's corridor at (2,8): the web holds the hero, then kills him.
		driver.walk("R D6");
		driver.press(DOWN, true);
		assertTrue(driver.until(() -> hero.action == Misc.ACTION_PARALIZE, 20));
		driver.press(DOWN, false);
		assertEquals(cell(2, 8), hero.cell);
		assertTrue(driver.until(() -> hero.action == Misc.ACTION_DEAD, 20));
		// The first driver is closed before start() opens the second one.
		driver.close();

		start(10, 9);
		Monster frog = monster(Misc.FROG_RIGHT);
		driver.walk("R2 D2 R D4 R D");
		// The walk wakes the frog before the hero enters its row.
		assertTrue(frog.active);
		// Into row 6 of the frog facing right: its shot kills the hero.
		driver.walk("U L U");
		assertTrue(driver.until(() -> hero.action == Misc.ACTION_DEAD, 20));
		assertTrue(frog.fire);
	}

	@Test
	public void winningShowsCompleteScreenAndUnlocksAndSavesTheNextLevel() throws Exception {
		// Each test begins with no save; one is written only when a level is won.
		assertFalse(saveFile().exists());
		driver = new GameDriver();
		Game game = driver.game();
		// Level 2 is still locked, so picking it stays on level select.
		driver.pickLevel(2);
		assertEquals(Game.MENU_STATE_LEVEL_SELECT, game.getMenuState());
		driver.pickLevel(1);
		// Level 1 shows one scene at the start and another two cells on; each must be cancelled
		// before play goes on.
		driver.cancelTutorial();
		driver.walk("R2");
		driver.cancelTutorial();
		driver.walk("R5");

		assertTrue(driver.until(() -> game.getMenuState() == Game.MENU_STATE_WINNER, 10));
		// Gives the complete screen frames to draw its three parts.
		driver.frames(10);
		assertTrue(drawnAt(game, "winLevelMovePoint"));
		assertTrue(drawnAt(game, "winNumberMovePoint"));
		assertTrue(drawnAt(game, "winCompleteMovePoint"));
		// Winning level 1 saved 2 as the unlock.
		assertEquals(2, savedLevelUnlock());

		// Menu goes back to level select, where level 2 now starts.
		MovePoint taps = ReflectionHelpers.getField(game, "winTapMovePoint");
		// x 156 on the tap row is the menu button; the next test taps x 468 on the same row for
		// next.
		driver.tap(156, taps.getY() + 45);
		driver.frames(30);
		assertEquals(Game.MENU_STATE_LEVEL_SELECT, game.getMenuState());
		driver.pickLevel(2);
		assertEquals(2, Misc.level);
		driver.cancelTutorial();
		assertEquals(Game.GAME_PROCESS, game.getState());
	}

	@Test
	public void nextAfterLevel24PlaysLevel1() throws Exception {
		Game game = start(24, 24);
		driver.walk("D5 R8 U4 L R D4 L2 D2 R2 D L3 D L5 U R D2");
		assertTrue(driver.until(() -> game.getMenuState() == Game.MENU_STATE_WINNER, 10));
		driver.frames(10);
		assertTrue(drawnAt(game, "winNumberMovePoint"));
		// The unlock stays at 24 after the last level.
		assertEquals(24, savedLevelUnlock());

		MovePoint taps = ReflectionHelpers.getField(game, "winTapMovePoint");
		// Next after level 24 wraps around to level 1.
		driver.tap(468, taps.getY() + 45);
		driver.frames(30);
		assertEquals(1, Misc.level);
		assertEquals(Game.GAME_PROCESS, game.getState());
		assertEquals(cell(2, 2), Misc.hero.cell);
	}

	@Test
	public void aNewStartReadsTheSavedProgress() throws Exception {
		writeSave(Game.saveVersion, 5, -1, true);
		driver = new GameDriver();
		Game game = driver.game();
		driver.pickLevel(6);
		// Level 6 is beyond the saved unlock of 5, so picking it does nothing.
		assertEquals(Game.MENU_STATE_LEVEL_SELECT, game.getMenuState());
		// Level 5 is open, and its tutorial, saved as seen, does not show.
		driver.pickLevel(5);
		assertEquals(5, Misc.level);
		assertEquals(Game.GAME_PROCESS, game.getState());
	}

	@Test
	public void aSaveOfAnotherVersionIsDeleted() throws Exception {
		// A save from another version, even one that unlocks every level.
		writeSave("0.0.0", 24, -1, true);
		driver = new GameDriver();
		// The save is deleted as the game starts, so only level 1 is open and picking level 2
		// stays on level select.
		assertFalse(saveFile().exists());
		driver.pickLevel(2);
		assertEquals(Game.MENU_STATE_LEVEL_SELECT, driver.game().getMenuState());
	}

	/** A level's portal shows even when the level left before had a stone on its portal. */
	@Test
	public void portalShowsAfterALevelWithAStoneOnItsPortal() throws Exception {
		start(6, 6);
		// On level 6 the stone covers the portal, so the portal is hidden.
		assertFalse(Misc.sPortal.getVisible());
		exitToLevelSelect();
		driver.pickLevel(1);
		assertTrue(Misc.sPortal.getVisible());
	}
}

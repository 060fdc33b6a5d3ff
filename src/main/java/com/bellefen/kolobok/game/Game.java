/*
 * Runs one session of a tile-based maze game on OpenGL ES. It loads sprite frames from an XML
 * resource into the shared texture and frame vectors, restores saved progress from a private file,
 * and then drives two state fields: `_gameState` for play, pause, lose and win, and `menuState`
 * for the screen shown while `_gameState` is GAME_MENU. The engine calls update(time) to advance
 * animations, hero input, monsters and menu logic, and onDraw(gl) to draw the map, objects,
 * on-screen controls and the active overlay. Key, touch and trackball handlers only change Button
 * states, which update() reads later through isPressed() and wasPressed(). The hero's moves and
 * shots push serialized snapshots onto the history that the time-bar screen scrubs through and can
 * rewind to; init() must run after the constructor and before any update or draw.
 */
package com.bellefen.kolobok.game;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bellefen.kolobok.R;
import com.bellefen.kolobok.engine.Animation;
import com.bellefen.kolobok.engine.Color;
import com.bellefen.kolobok.engine.Frame;
import com.bellefen.kolobok.engine.GameRenderer;
import com.bellefen.kolobok.engine.Main;
import com.bellefen.kolobok.engine.MovePoint;
import com.bellefen.kolobok.engine.Sprite;
import com.bellefen.kolobok.engine.Texture;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Game {
  private static final String _TAG = "Game";

  /**
   * Modes for fromHistory(): VIEW copies a snapshot into the display sprites only, GET writes it
   * back into the live level and drops every later snapshot.
   */
  public static final int HISTORY_VIEW = 0;
  public static final int HISTORY_GET = 1;

  public static final String GAME_NAME = "Kolobok";
  /**
   * Logical screen size in game units. Touch input is divided by the renderer scale to reach this
   * space, and the fill and line helpers multiply by the same scale on the way back out.
   */
  public static final int GAME_WIDTH = 624;
  public static final int GAME_HEIGHT = 374;

  public static final int PORTAL_CLOSE = 0;
  public static final int PORTAL_OPEN = 1;

  /**
   * Values of `_gameState`. The main menu, history, tutorial, level select and win screens all run
   * under GAME_MENU, with `menuState` choosing which one is shown.
   */
  public static final int GAME_PROCESS = 0;
  public static final int GAME_WIN = 1;
  public static final int GAME_LOSE = 2;
  public static final int GAME_TO_PAUSE = 3;
  public static final int GAME_PAUSE = 4;
  public static final int GAME_RESUME = 5;
  public static final int GAME_WINMESSAGE = 6;
  public static final int GAME_TUTORIAL = 7;
  public static final int GAME_HISTORY = 8;
  public static final int GAME_RESTART = 9;
  public static final int GAME_MENU = 10;

  /**
   * Written first in the save file. load() deletes any file whose first string differs, so
   * changing this string discards older saves.
   */
  public static final String saveVersion = "0.0.1";

  /**
   * Values of `menuState` and `nextMenuState`; UNKNOWN means no screen is queued and is also what
   * closeMenu() leaves behind.
   */
  public static final int MENU_STATE_UNKNOWN = -1;
  public static final int MENU_STATE_MAIN = 0;
  public static final int MENU_STATE_HISTORY = 1;
  public static final int MENU_STATE_RESUME_GAME = 2;
  public static final int MENU_STATE_TUTORIAL = 3;
  public static final int MENU_STATE_EXIT_GAME = 4;
  public static final int MENU_STATE_LEVEL_SELECT = 5;
  public static final int MENU_STATE_WINNER = 6;

  /**
   * Length in ms of one logic tick. update() subtracts the elapsed time from updateTime and runs
   * one hero and monster step when it reaches zero or below, then adds 66 back. Only one step runs
   * per call, so after slow frames updateTime stays negative and a step runs on each following
   * frame until it recovers.
   */
  private static final int ENGINE_UPDATE = 66;
  /**
   * Used by initLevel() to push the controls and colour to their hidden pose in a single update
   * before they animate back.
   */
  public static final int OPEN_GAME_TIMER = 1000;
  /**
   * Duration in ms of the fade of the background tint to red once the hero's death animation has
   * finished.
   */
  private static final int LOSE_RED_TIMER = 2000;

  // DPAD CONTROL
  private static final int DPAD_CENTER_POSITION_X = 100;
  /**
   * The d-pad hit area is a circle of radius 400 around (100, 274), which reaches most of the
   * screen; touchToKey() tests pause and fire first so those still work. Hidden controls are moved
   * to (-100, 474), a quarter radius left and 200 below the centre.
   */
  private static final int DPAD_CENTER_POSITION_Y = 274;
  private static final int DPAD_RADIUS = 400;
  
  // MENU
  private static final int MENU_TIMER = 500;
  /**
   * The main menu panel is 150 wide and sits at x 473 when open; its buttons are laid out in
   * panel-local coordinates, so touches subtract MENU_X before hit testing.
   */
  private static final int MENU_X = 473;
  private static final int MENU_Y = 0;
  private static final int MENU_WIDTH = 150;
  private static final int MENU_HEIGHT = 373;
  private static final int MENU_HEADER_HEIGHT = 100;
  private static final int MENU_BUTTON_AREA = 20;
  /**
   * initMenu() divides the free height below the header by this count to get the gap between
   * buttons.
   */
  private static final int MENU_BUTTON_COUNT = 5;
  
  /**
   * Side length of the square tap zones of the seven-step tap sequence checked in touch().
   */
  private static final int CHEAR_AREA_SIZE = 70;
  
  // HISTORY
  private static final int SPACE = 10;
  /**
   * The history time bar spans x 30 to 594, so TIME_BAR_WIDTH works out to 624 - 60 = 564 units.
   */
  private static final int TIME_BAR_X = 30;
  private static final int TIME_BAR_WIDTH = GAME_WIDTH - 2 * TIME_BAR_X;
  private static final int TIME_BUTTON_WIDTH = 24;
  
  /**
   * Level select shows a 6 by 4 grid, 24 levels per page, each button 100 by 75 units.
   */
  private static final int BUTTONS_IN_A_ROW = 6;
  private static final int BUTTONS_IN_A_COLUMN = 4;
  private static final int BUTTONS_ON_PAGE = BUTTONS_IN_A_ROW * BUTTONS_IN_A_COLUMN;
  private static final int LEVEL_BUTTON_WIDTH = 100;
  private static final int LEVEL_BUTTON_HEIGHT = 75;
  /**
   * Frame indices set by loadData() when the "level" sprite is read: the full-screen background,
   * then the button frames one after it, then the digits and arrows 50 after the buttons.
   */
  public static int LEVEL_SELECT_BACKGROUND;
  public static int LEVEL_SELECT_BUTTON;
  public static int LEVEL_SELECT_NUMBERS;
  /**
   * Offset from an active level button frame to its inactive version. Frames BUTTON+0..+24 hold
   * the active button and 24 images, +25..+49 the inactive copies, which is why the digits begin
   * at +50.
   */
  public static final int LEVEL_SELECT_INACTIVE = 25;
  /**
   * Height of the bottom strip that holds the exit, previous and next buttons on the level select
   * screen.
   */
  private static final int LEVEL_SELECT_BOTTOM_BORDER = 70;
  
  /**
   * The page bar's width matches its contents: one large marker of 30, three small ones of 20 and
   * four gaps of 10 give 130.
   */
  private static final int PAGE_BAR_WIDTH = 130;
  private static final int LARGE_BAR_WIDTH = 30;
  private static final int LARGE_BAR_HEIGHT = 20;
  private static final int SMALL_BAR_WIDTH = 20;
  private static final int SMALL_BAR_HEIGHT = 10;
  
  public static final boolean BROKE = false;

  /**
   * Shared with the renderer through init(); frames are addressed by integer indices that
   * loadData() records while it appends them.
   */
  private Vector<Texture> _texture;
  private Vector<Frame> _frames;
  /**
   * Set from non-GL code paths and consumed by onDraw(), because loading textures and updating
   * frames needs the GL context that only onDraw() receives.
   */
  private boolean _updateTextures;
  private boolean _updateFrames;
  /**
   * Millisecond budget until the next logic tick; see ENGINE_UPDATE.
   */
  private long updateTime;

  /**
   * Offset added to every tile and object when drawn; it is zero or negative, so the map shifts up
   * or left to follow the hero.
   */
  private Point _mapScrollPosition = new Point();
  /**
   * Hero coordinates inside which the view follows the hero; set per level in initLevel().
   */
  private Rect _mapScrollBounds = new Rect();
  /**
   * Scroll position from before a pause; GAME_RESUME restores it so free scrolling while paused
   * does not leave the view off the hero.
   */
  private Point _mapSaveScrollPosition = new Point();

  /**
   * Amount added to the scroll position on each paused update; keys and the trackball set it
   * directly, drags accumulate finger movement into it.
   */
  private Point _scrollOffset = new Point();
  /**
   * Tint multiplied into the map and objects; fades to grey for menus, white for history and red
   * on death.
   */
  private Color gameBackgroundColor;

  private int _portalState = PORTAL_CLOSE;

  private int _gameState = GAME_PROCESS;
  private int _oldGameState = GAME_PROCESS;

  /**
   * Highest playable level, 1-based, persisted by save(); levels up to it are active in level
   * select.
   */
  private int levelUnlock;

  /**
   * Collectibles still on the map; reaching zero opens the portal.
   */
  private int _amountScore;
  /**
   * Shots the hero can fire; each SCORE_1 pickup adds two, each finished shot takes one.
   */
  private int _amountAmunition;
  /**
   * Ammo count read from the snapshot being viewed, drawn instead of the live count while the
   * history screen is open.
   */
  private int _amountHistoryAmunition;

  /**
   * True from the start of the attack animation until it finishes and the shot is spent.
   */
  private boolean heroFiring;

  /**
   * Whether the last paused scroll input came from a touch drag; drag offsets decay by halving,
   * key and trackball offsets apply once.
   */
  private boolean _touch;
  /**
   * While paused the map pans on its own until a touch, key or trackball event turns this off.
   */
  private boolean _autoScroll;
  /**
   * Last touch position while paused; -1 marks that no previous point exists, so the first DOWN
   * sets a reference without scrolling.
   */
  private float _oldTouchX = -1;
  private float _oldTouchY = -1;
  
  private Button buttonDPad;
  /**
   * First of four d-pad highlight frames, in the order up, down, left, right, drawn over the pad
   * while that direction is held.
   */
  private int LIGHT_DPAD_START;
  
  /**
   * The four tap zones: top-left, bottom-left, bottom-right and a centred square at (277, 152) to
   * (347, 222).
   */
  private RectF ch1 = new RectF(0, 0, CHEAR_AREA_SIZE, CHEAR_AREA_SIZE);
  private RectF ch2 = new RectF(0, GAME_HEIGHT - CHEAR_AREA_SIZE, CHEAR_AREA_SIZE, GAME_HEIGHT);
  private RectF ch3 = new RectF(GAME_WIDTH - CHEAR_AREA_SIZE, GAME_HEIGHT - CHEAR_AREA_SIZE, GAME_WIDTH, GAME_HEIGHT);
  private RectF ch4 = new RectF((GAME_WIDTH - CHEAR_AREA_SIZE) / 2, (GAME_HEIGHT - CHEAR_AREA_SIZE) / 2, (GAME_WIDTH + CHEAR_AREA_SIZE) / 2, (GAME_HEIGHT + CHEAR_AREA_SIZE) / 2);

  /**
   * The tap order is top-left, bottom-right, centre, bottom-left, top-left, centre, top-left;
   * completing all seven in order toggles `cheats`.
   */
  private RectF[] cheat = { ch1, ch3, ch4, ch2, ch1, ch4, ch1 };
  private int currentIdx;
  /**
   * When set, every level is selectable, the start page is computed from LEVEL_MAX, and each level
   * starts with 6 shots.
   */
  public boolean cheats;

  private Button buttonUp;
  private Button buttonDown;
  private Button buttonLeft;
  private Button buttonRight;

  private Button buttonPause;
  private Button buttonPausePause;
  private Button buttonTime;
  private Button buttonFire;

  private Button buttonHistoryOk;
  private Button buttonHistoryCancel;

  /**
   * Finger x on the time bar in screen units; 0 means no drag is pending, so updateHistory() only
   * moves the cursor while this is non-zero.
   */
  private float historyButtonX;
  private boolean historyButtonPressed;

  /**
   * Level chosen in level select, 1-based; 0 means nothing picked yet.
   */
  private int newLevel;

  /**
   * Zero-based page indices; newPage holds the target while the old page animates out and becomes
   * currentPage when the transition ends.
   */
  private int newPage;
  private int currentPage;
  private int[] levelSelectButtons;
  private MovePoint[] levelSelectMovePoints;
  MovePoint buttonExitMovePoint;
  Button buttonLevelSelectMenuExit;
  Button buttonLevelSelectNext;
  Button buttonLevelSelectPrev;
  Button buttonFinishToMenu;
  Button buttonFinishToNext;
  private MovePoint winLevelMovePoint;
  private MovePoint winNumberMovePoint;
  private MovePoint winCompleteMovePoint;
  private MovePoint winTapMovePoint;
  

  private MovePoint dpadMovePoint;
  private MovePoint menuMovePoint;
  private MovePoint fireMovePoint;

  private MovePoint timeMovePoint;
  private MovePoint pauseMovePoint;
  private MovePoint historyMovePoint;
  private MovePoint historyButtonMovePoint;

  private MovePoint tutorialButtonsMovePoint;
  private MovePoint tutorialCancelMovePoint;
  private MovePoint tutorialWindowMovePoint;

  public Button buttonMenuResumeGame;
  private Button buttonMenuSoundToogle;
  private Button buttonMenuTutorial;
  private Button buttonMenuTimeBack;
  private Button buttonMenuExitGame;

  private Button buttonTutorialNext;
  private Button buttonTutorialPrev;
  private Button buttonTutorialCancel;

  /**
   * menuState is the screen shown, nextMenuState is where the current one goes when its exit
   * animation ends.
   */
  private int menuState;
  /**
   * Read by updateMenu() once menuTimer climbs back to zero.
   */
  private int nextMenuState;
  /**
   * Positive while a screen animates in, counting down; negative while it animates out, counting
   * up. Input handling in updateMenu() waits until it is zero.
   */
  private int menuTimer;

  /**
   * Serialized level snapshots, oldest first, owned by Misc and re-read before use.
   */
  private Vector<byte[]> history;
  private int maxHistoryState;
  private int curHistoryState;
  private int oldHistoryState;
  /**
   * Hero direction of the snapshot being shown, or the live direction at the newest one.
   */
  public static int heroHistoryDirection;
  /**
   * Sprites drawn for the history view: the live objects at the newest snapshot, the separate
   * history copies for older ones.
   */
  public static Sprite[] historyObjects;
  private RectF historyButton = new RectF();

  private Misc _misc;
  public static Tutorial _tutorial;
  /**
   * Chooses where closing the tutorial leads: back to play when true, back to the main menu when
   * false.
   */
  private boolean tutorialActivatedFromGame;

  /**
   * Makes the first GAME_PROCESS update after initLevel() run the tutorial check for the start
   * cell 0 instead of a game step.
   */
  private boolean firstTutorialCheck;

  /**
   * Scratch vertex and colour storage reused by the fill, line and gradient helpers.
   */
  private FloatBuffer buffer;
  private ByteBuffer colorBuffer;

  /**
   * Buffers and move points are created here, before init(), because setTouch() and initLevel()
   * set and move those points.
   */
  public Game() {
    prepareBuffers();
    initSpecial();
  }

  /**
   * Returns the index the texture ends up at, which is how frames refer to it.
   */
  public int addTexture(final Vector<Texture> texArray, final Texture tex) {
    texArray.add(tex);
    return texArray.size() - 1;
  }

  /**
   * Step order matters: _misc must exist before loadData() stores sprites into it, frames must be
   * loaded before setTouch() reads their sizes, _tutorial must exist before load() reads its data,
   * and load() sets currentPage before initLevelSelectMenu() uses it, which leaves the game on the
   * level select screen.
   */
  public void init(final GameRenderer renderer, final Vector<Texture> texArray, final Vector<Frame> frameArray) {
    _misc = new Misc();
    renderer.setGameBounds(GAME_WIDTH, GAME_HEIGHT);

    _frames = frameArray;
    _texture = texArray;

    loadData();
    
    setTouch();

    // Runs after loadData() so the level data can use the sprites just stored in _misc.
    _misc.loadLevels();
    
       
    // The tutorial shares the frame vector and Misc; its next and prev buttons are the ones
    // setTouch() just created.
    _tutorial = new Tutorial(frameArray, _misc, GAME_WIDTH, GAME_HEIGHT);
    _tutorial.setButtons(buttonTutorialNext, buttonTutorialPrev);
    
    load();
    initLevelSelectMenu();
  }
  private String _newSkinName;
  private volatile boolean _restartLevel;
  private String _skinName;
  /**
   * Reads the whole save file into memory one byte at a time, then parses a UTF version string,
   * the unlocked level, the skin and the tutorial's own data in that order. A missing or
   * unreadable file is logged and the defaults stay, with levelUnlock at 1.
   */
  private void load() {
    levelUnlock = 1;
    try {
      // read preferences for internal memory
      InputStream is = Main.getActivity().openFileInput("Save");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // read from InputStream to baos
      for (;;) {
        int c = is.read();
        if (c == -1) {
          break;
        }
        baos.write(c);
      }
      // close stream
      is.close();

      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      DataInputStream dis = new DataInputStream(bais);

      // Deserialize the record
      String version = dis.readUTF();
      // Any other version deletes the file, so the next save() writes a fresh one with the current
      // layout.
      if (version.equals(saveVersion)) {
        levelUnlock = dis.readInt();
        Misc.skin = dis.readInt();
        _tutorial.load(dis);
      }
      else {
        Main.getActivity().deleteFile("Save");

      }
      // close stream
      baos.close();
      dis.close();
      bais.close();
    } catch (Exception ex) {
      Log.e(_TAG, "Load Game", ex);
    }
    // Runs even when reading failed, so a skin name and texture path are always queued for the
    // first draw.
    changeSkin();
    // Opens level select on the page holding the newest unlocked level: levelUnlock 25 gives (25 -
    // 1) / 24 = 1, the second page.
    currentPage = ((cheats ? Misc.LEVEL_MAX : levelUnlock) - 1) / BUTTONS_ON_PAGE;
  }

  /**
   * Writes the same fields in the same order that load() reads them; changing one side means
   * changing the other and saveVersion.
   */
  public void save() {
    // create data buffer
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The record is built in memory first so the file is written with a single write call.
    DataOutputStream dos = new DataOutputStream(baos);

    try {
      // write preferences
      dos.writeUTF(saveVersion);
      dos.writeInt(levelUnlock);
      dos.writeInt(Misc.skin);
      
      // Tutorial progress is stored after the skin, matching the read order in load().
      _tutorial.save(dos);

      // all writes are done copy preferences to internal memory
      OutputStream os = Main.getActivity().openFileOutput("Save", Context.MODE_PRIVATE);
      // MODE_PRIVATE replaces any earlier file with this record.
      os.write(baos.toByteArray());
      os.close();

      // close stream
      dos.close();
      baos.close();
    } catch (Exception ex) {
      // losing preferences due exception
      Log.e(_TAG, "Save game", ex);
    }
  }

  public int getState() {
    return _gameState;
  }

  /**
   * Prepares the level in Misc.level: picks and queues the skin, lets _misc set up the level,
   * resets portal, scroll, counters and hero firing, records the first snapshot and animates the
   * controls in.
   */
  public void initLevel() {
    Misc.skin = getSkin(Misc.level);
    changeSkin();
    
    _misc.initLevel();

    _portalState = PORTAL_CLOSE;
    _mapScrollPosition.set(0, 0);
    // left equals right (288), so x scrolling in updateScrollPosition() always ends at 0. Only the
    // vertical range 139..581 scrolls, 442 units: the map's 816 less the 374 shown.
    _mapScrollBounds.set(288, 139, 288, 581);
    // Places the view on the hero before the first draw so the level does not open scrolled to the
    // top.
    updateScrollPosition(Misc.hero.x, Misc.hero.y);

    // Every collectible listed in idx_score must be picked up before the portal opens.
    _amountScore = Misc.idx_score.length;

    _gameState = GAME_PROCESS;
    _oldGameState = GAME_PROCESS;

    _amountAmunition = cheats ? 6 : 0;
    heroFiring = false;

    Misc.inwater = null;

    // Records the start state so the time bar has a first entry to return to.
    addHistory();
    
    // Defers game steps by one update so the tutorial can check the start cell first.
    firstTutorialCheck = true;


    // The target pose is applied at once by updating each animation for its full duration, then
    // back() and restore() make the controls and tint animate from that hidden pose to their
    // normal one.
    gameBackgroundColor.colorTo(0xFF, OPEN_GAME_TIMER);
    dpadMovePoint.moveTo(-DPAD_RADIUS / 4, DPAD_CENTER_POSITION_Y + 200, OPEN_GAME_TIMER);
    fireMovePoint.moveTo(GAME_WIDTH, GAME_HEIGHT, OPEN_GAME_TIMER);

    gameBackgroundColor.update(OPEN_GAME_TIMER);
    dpadMovePoint.update(OPEN_GAME_TIMER);
    fireMovePoint.update(OPEN_GAME_TIMER);

    dpadMovePoint.back();
    fireMovePoint.back();
    gameBackgroundColor.restore();
    
    // Button states are cleared so a press left over from the menu or the last level does not
    // steer the hero at the start.
    buttonDPad.visible(true);
    buttonDPad.clearState();
    buttonRight.clearState();
    buttonUp.clearState();
    buttonLeft.clearState();
    buttonDown.clearState();
    buttonFire.clearState();
  }

  /**
   * Turns a hero position into the scroll offset. With the bounds from initLevel(), a hero at y
   * 300 gives 139 - 300 = -161; y at or below 139 gives 0 and y past 581 gives the lowest offset,
   * -442.
   */
  private void updateScrollPosition(int x, int y) {
    // x - axis
    if (x <= _mapScrollBounds.left)
      _mapScrollPosition.x = 0;
    else if (x > _mapScrollBounds.right)
      _mapScrollPosition.x = 0;
    else
      _mapScrollPosition.x = _mapScrollBounds.left - x;

    // y - axis
    if (y <= _mapScrollBounds.top)
      _mapScrollPosition.y = 0;
    else if (y > _mapScrollBounds.bottom)
      _mapScrollPosition.y = -442;
    else
      _mapScrollPosition.y = _mapScrollBounds.top - y;
  }

  /**
   * Only acts during play. The scroll is saved for GAME_RESUME, the map starts panning left on its
   * own, the d-pad and fire button slide off and the resume button slides in to x 534.
   */
  public void pause() {
    if (_gameState == GAME_PROCESS && _gameState != GAME_PAUSE) {
      _oldGameState = _gameState;
      _gameState = GAME_PAUSE;
      _mapSaveScrollPosition.set(_mapScrollPosition.x, _mapScrollPosition.y);
      _autoScroll = true;
      // A negative x offset moves the map left; see the auto-scroll trace in update().
      _scrollOffset.set(-Misc.AUTO_SCROLL_SPEED, 0);
      dpadMovePoint.moveTo(-DPAD_RADIUS / 4, DPAD_CENTER_POSITION_Y + 200, 500);
      fireMovePoint.moveTo(GAME_WIDTH, GAME_HEIGHT, 500);
      pauseMovePoint.moveTo(534, 0, 500);
      buttonPausePause.clearState();
      buttonDPad.visible(false);
    }
  }

  /**
   * Goes through GAME_RESUME instead of straight to play so the next update can restore the saved
   * scroll first.
   */
  public void resume() {
    if (_gameState == GAME_PAUSE) {
      _gameState = GAME_RESUME;
      dpadMovePoint.back();
      fireMovePoint.back();
      pauseMovePoint.back();
      buttonDPad.visible(true);
      buttonDPad.clearState();
      buttonFire.clearState();
      buttonPause.clearState();
      buttonUp.clearState();
      buttonDown.clearState();
      buttonLeft.clearState();
      buttonRight.clearState();
    }
  }

  /**
   * From any non-menu state, remembers the state, hides the controls and opens the main menu. When
   * a menu is already open, a repeat call acts as a back action: on the main menu a direct call
   * presses resume and another call reopens it, history and tutorial press their cancel buttons,
   * and the exit state returns to the main menu.
   */
  public void openMenu(boolean direct) {
    if (_gameState != GAME_MENU) {
      _oldGameState = _gameState;
      _gameState = GAME_MENU;

      dpadMovePoint.moveTo(-DPAD_RADIUS / 4, DPAD_CENTER_POSITION_Y + 200, 500);
      fireMovePoint.moveTo(GAME_WIDTH, GAME_HEIGHT, 500);

      initMenu();
      // Slides away the time button shown on the lose screen, or the resume button of the pause
      // screen, so neither is drawn under the menu.
      if (_oldGameState == GAME_LOSE ){
        timeMovePoint.back();
      }
      if (_oldGameState == GAME_PAUSE) {
        pauseMovePoint.back();
      }
    } else if (menuState == Game.MENU_STATE_MAIN) {
      if (direct) {
        buttonMenuResumeGame.pressed();
      } else {
        initMenu();
      }
    }
    else if (menuState == MENU_STATE_HISTORY) {
      if (_oldGameState == GAME_LOSE) {
        buttonTime.clearState();
      }
        // The cancel press is handled by updateHistory() on the next update like a tap.
        buttonHistoryCancel.pressed();
    }
    else if (menuState == MENU_STATE_TUTORIAL) {
      // Cleared so that cancelling this tutorial returns to the main menu rather than to play.
      tutorialActivatedFromGame = false;
      buttonTutorialCancel.pressed();
    }
    else if (menuState == MENU_STATE_EXIT_GAME) {
      initMenu();
    }
  }

  /**
   * From level select this starts the level already stored in Misc.level; from any other screen it
   * returns to the remembered state and slides the pause screen's resume button back in if needed.
   * All control buttons are cleared so taps made in the menu do not carry over.
   */
  public void closeMenu() {
    if (_gameState == GAME_MENU) {
      if (menuState == MENU_STATE_LEVEL_SELECT) {
        initLevel();
      } else {
        // The resume button target matches pause(), so leaving the menu back into a pause restores
        // the pause screen.
        _gameState = _oldGameState;
        if (_oldGameState == GAME_PAUSE) {
          pauseMovePoint.moveTo(534, 0, 500);
        }
        removeMenuButtons();
      }
      menuState = MENU_STATE_UNKNOWN;
      
      buttonDPad.clearState();
      buttonUp.clearState();
      buttonDown.clearState();
      buttonLeft.clearState();
      buttonRight.clearState();
      buttonFire.clearState();
      buttonPause.clearState();
    }
  }

  /**
   * Each texture's reload() is called, then the flag makes the next onDraw() load onto the GL
   * context any texture that is not loaded.
   */
  public void onResume() {
    if (_texture != null) {
      for (int i = 0, size = _texture.size(); i < size; i++) {
        Texture t = _texture.get(i);
        t.reload();
      }
      _updateTextures = true;
    }
  }

  public void changeSkin(String skinName) {
    
  }
  
  /**
   * Maps Misc.skin to the string resource of a skin name, with wood as the default, and builds
   * path + name + extension. The actual swap waits for the next onDraw(), where updateGraphics()
   * replaces texture 0.
   */
  public void changeSkin() {
    int skin = R.string.SKIN_WOOD;
    switch (Misc.skin) {
    case Misc.SKIN_DESERT_LAND:
      skin = R.string.SKIN_DESERT;
      break;
    case Misc.SKIN_FROSEN_LAND:
      skin = R.string.SKIN_ICE;
      break;
    case Misc.SKIN_DEATH_LAND:
      skin = R.string.SKIN_DEATH;
      break;
    case Misc.SKIN_TEHNICS_LAND:
      skin = R.string.SKIN_ELECTRO;
      break;
    default:
      break;
    }
    String skinName = Main.getActivity().getString(skin);
    // The first call, with no name yet, always queues a load; later calls queue one only when the
    // name differs, so repeating the same skin costs nothing.
    if ((_skinName != null && skinName != null && !_skinName.equals(skinName)) || _skinName == null) {
      String path = Main.getActivity().getResources().getString(R.string.texPath);
      String ext = Main.getActivity().getResources().getString(R.string.texExt);
      _newSkinName = new StringBuilder(path).append(skinName).append(ext).toString();
      _skinName = skinName;
      _updateTextures = true;
    }
    Log.d("_TAG", "changeSkin " + Misc.skin + " " + skinName);
  }

  public void changeLevel(int offset) {
   
  }

  /**
   * Runs from onDraw() because uploading textures needs the GL context. A pending skin replaces
   * the image of the texture at index 0, then all unloaded textures are loaded and every frame is
   * updated; both flags are cleared at the end so this runs once per request.
   */
  private void updateGraphics(final GL10 gl) {
    if (_newSkinName != null) {
      Texture tex = _texture.get(0);
      tex.remove(gl);
      tex.change(_newSkinName);
      _newSkinName = null;
      // resume() only acts when the game is paused, so outside a pause this call does nothing.
      resume();
    }
    if (_updateTextures && _texture != null) {
      for (int i = 0, size = _texture.size(); i < size; i++) {
        Texture t = _texture.get(i);
        if (t != null) {
          if (!t.isLoaded()) {
            t.load(gl);
          }
        }
      }
    }

    if (_updateFrames && _frames != null) {
      for (int i = 0, size = _frames.size(); i < size; i++) {
        Frame fr = _frames.get(i);
        if (fr != null) {
          fr.update();
        }
      }
    }

    _updateTextures = false;
    _updateFrames = false;
  }

  /**
   * Draw order sets the layering: map tiles and sorted objects under the background tint, then
   * ammo icons and on-screen controls, then overlays in plain white, then the menu. Level select
   * replaces everything else and returns early.
   */
  public void onDraw(final GL10 gl) {
    if (_updateTextures || _updateFrames) {
      updateGraphics(gl);
    }
    if (_gameState == GAME_MENU && menuState == MENU_STATE_LEVEL_SELECT) {
      drawLevelSelectMenu(gl);
      return;
    }
    
    // Tiles, objects and controls share this tint until the colour is reset further down.
    gl.glColor4f(gameBackgroundColor.getR(), gameBackgroundColor.getG(), gameBackgroundColor.getB(), gameBackgroundColor.getA());
    
    for (int i = 0, size = _misc.tiles.length; i < size; i++) {
      if (_misc.tiles[i] != null) {
        _misc.tiles[i].draw(gl, _mapScrollPosition.x, _mapScrollPosition.y);
      }
    }

    // The flag passes whether the history view is on; the sorted array is then drawn in order, so
    // later entries cover earlier ones.
    _misc.sort(menuState == MENU_STATE_HISTORY);
    
    for (int i = 0, size = _misc.objects.length; i < size; i++) {
      if (_misc.sort_objects[i] != null) {
        _misc.sort_objects[i].draw(gl, _mapScrollPosition.x, _mapScrollPosition.y);
      }
    }

    // One strike icon per shot along the top edge, 12 units apart: three shots draw at x 0, 12 and
    // 24.
    int amunition = (menuState == MENU_STATE_HISTORY) ? _amountHistoryAmunition : _amountAmunition;
    if (amunition != 0) {
      for (int i = 0, dx = 0; i < amunition; i++, dx += 12) {
        _frames.get(Sprite.KOLOBOK_STRIKE_FRAME).draw(gl, dx, 0);
      }
    }

    // Controls are drawn during play and also while their move point is still animating, so
    // slide-in and slide-out stay visible.
    if (_gameState == GAME_PROCESS || dpadMovePoint.isMove()) {
      int dpadPosX = dpadMovePoint.getX();
      int dpadPosY = dpadMovePoint.getY();
      
      // Each highlight frame is offset from the pad's corner, for example up at (+35, -6) and
      // right at (+76, +35).
      _frames.get(Sprite.BUTTON_DPAD).draw(gl, dpadPosX, dpadPosY);
      if (buttonUp.isPressed()) {
        _frames.get(LIGHT_DPAD_START).draw(gl, dpadPosX + 35, dpadPosY - 6);
      }
      if (buttonDown.isPressed()) {
        _frames.get(LIGHT_DPAD_START + 1).draw(gl, dpadPosX + 35, dpadPosY + 76);
      }
      if (buttonLeft.isPressed()) {
        _frames.get(LIGHT_DPAD_START + 2).draw(gl, dpadPosX - 6, dpadPosY + 35);
      }
      if (buttonRight.isPressed()) {
        _frames.get(LIGHT_DPAD_START + 3).draw(gl, dpadPosX + 76, dpadPosY + 35);
      }
      int butX = fireMovePoint.getX();
      // Pause and fire take their x from fireMovePoint so both slide with it; fire also takes its
      // y from it.
      _frames.get(Sprite.BUTTON_PAUSE).draw(gl, (int) buttonPause.getCX() + butX, (int) buttonPause.getCY(), Frame.HCENTER | Frame.VCENTER);
      // The fire icon is hidden at zero ammo, matching touchToKey(), which ignores the fire area
      // then.
      if (_amountAmunition != 0) {
        _frames.get(Sprite.BUTTON_FIRE).draw(gl, (int) buttonFire.getCX() + butX, (int) (fireMovePoint.getY() + buttonFire.getCY()), Frame.HCENTER | Frame.VCENTER);
      }
    }

    // Reset so the overlays below keep their own colours whatever the background tint is.
    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

    if (_gameState == GAME_PAUSE || pauseMovePoint.isMove()) {
      _frames.get(Sprite.BUTTON_RESUME).draw(gl, pauseMovePoint.getX() + (int) buttonPausePause.getCX(), (int) (buttonPausePause.getY() + buttonPausePause.getCY()), Frame.HCENTER | Frame.VCENTER);
    }

    if (_gameState == GAME_LOSE || timeMovePoint.isMove()) {
      _frames.get(Sprite.BUTTON_TIME).draw(gl, timeMovePoint.getX() + (int) buttonTime.getCX(), timeMovePoint.getY() + (int) buttonTime.getCY(), Frame.HCENTER | Frame.VCENTER);
    }

    if (_gameState == GAME_MENU) {
      drawMenu(gl);
    }
  }

  public void update(long time) {
    // limit the step after a long frame
    if (time > 200) {
      // Caps a long frame at 200 ms so animations and the tick budget do not jump after a stall.
      time = 200;
    }
    // Move points and the background colour advance before any state logic reads their positions.
    updateSpecial(time);

    // The flag is volatile because restartLevel() sets it from another thread; the rebuild itself
    // happens here, on the thread that runs update().
    if (_restartLevel) {
      _restartLevel = false;
      resume();
      initLevel();
    }
    // Menu screens replace game logic entirely, so the level is frozen while any of them is open.
    if (_gameState == GAME_MENU) {
      updateMenu(time);
    }
    else if (_gameState == GAME_TUTORIAL) {
      
    }
    else if (_gameState == GAME_PAUSE) {

      // Auto-pan trace with speed s: x goes negative at once and resets to 0 with the offset
      // turned to (0, -s); y falls until it passes -250, which sets y to -250 and the offset to
      // (s, 0); x then goes positive and resets to 0 with (0, s); y rises past 0, which resets it
      // to 0 with (-s, 0). The view therefore sweeps between y 0 and -250.
      if (_autoScroll) {
        if (_scrollOffset.x != 0) {
          _mapScrollPosition.x += _scrollOffset.x;
          if (_mapScrollPosition.x + GAME_WIDTH < GAME_WIDTH) {
            _mapScrollPosition.x = 0;
            _scrollOffset.x = 0;
            _scrollOffset.y = -Misc.AUTO_SCROLL_SPEED;
          } else if (_mapScrollPosition.x > 0) {
            _mapScrollPosition.x = 0;
            _scrollOffset.x = 0;
            _scrollOffset.y = Misc.AUTO_SCROLL_SPEED;
          }
        } else {
          _mapScrollPosition.y += _scrollOffset.y;
          // The test y + 624 < 374 holds exactly when y is below -250.
          if (_mapScrollPosition.y + GAME_WIDTH < GAME_HEIGHT) {
            _mapScrollPosition.y = -250;
            _scrollOffset.x = Misc.AUTO_SCROLL_SPEED;
            _scrollOffset.y = 0;
          } else if (_mapScrollPosition.y > 0) {
            _mapScrollPosition.y = 0;
            _scrollOffset.x = -Misc.AUTO_SCROLL_SPEED;
            _scrollOffset.y = 0;
          }
        }
      } else {
        // Manual scrolling applies the offset once per update and keeps x at 0 and y between -250
        // and 0.
        if (_scrollOffset.x != 0) {
          _mapScrollPosition.x += _scrollOffset.x;
          if (_mapScrollPosition.x + GAME_WIDTH < GAME_WIDTH) {
            _mapScrollPosition.x = 0;
          } else if (_mapScrollPosition.x > 0) {
            _mapScrollPosition.x = 0;
          }

          // A drag offset decays by halving each update, for example 40, 20, 10, 5, 2, 1, 0,
          // giving a short glide; a key or trackball offset is used once and zeroed.
          if (_touch) {
            _scrollOffset.x /= 2;
          } else {
            _scrollOffset.x = 0;
          }
        }

        if (_scrollOffset.y != 0) {
          _mapScrollPosition.y += _scrollOffset.y;
          if (_mapScrollPosition.y + GAME_WIDTH < GAME_HEIGHT) {
            _mapScrollPosition.y = -250;
          } else if (_mapScrollPosition.y > 0) {
            _mapScrollPosition.y = 0;
          }

          if (_touch) {
            _scrollOffset.y /= 2;
          } else {
            _scrollOffset.y = 0;
          }
        }
      }

      // resume game
      if (buttonPausePause.isPressed() || buttonPausePause.wasPressed()) {
        // Both a held and a remembered tap resume play.
        resume();
      }
    } else if (_gameState == GAME_RESUME) {
      // Play restarts at the scroll saved by pause() or set by the history screen.
      _gameState = GAME_PROCESS;
      _mapScrollPosition.set(_mapSaveScrollPosition.x, _mapSaveScrollPosition.y);
    } else if (_gameState == GAME_LOSE) {
      // The time button slides to the middle of the screen; the same target is passed on every
      // lose update.
      timeMovePoint.moveTo((GAME_WIDTH - (int) buttonTime.getWidth()) / 2, (GAME_HEIGHT - (int) buttonTime.getHeight()) / 2, 500);
      // Tapping it marks the button with pressed() and process(); the history screen reads
      // isProcess() later to show the menu icon and to send cancel on to level select.
      if (buttonTime.isPressed() || buttonTime.wasPressed()) {
        buttonTime.pressed();
        buttonTime.process();

        // Opens the history screen directly, without the main menu, and remembers GAME_LOSE so a
        // rewind can restart play.
        _oldGameState = _gameState;
        _gameState = GAME_MENU;
        initHistory();
        timeMovePoint.back();
      }
    } else if (_gameState == GAME_WIN) {
      // next level
      Misc.level++;
      // After the last level the counter wraps to 1; the win screen undoes this wrap when it shows
      // the number just finished.
      if (Misc.level > Misc.LEVEL_MAX)
        Misc.level = 1;
      if (Misc.level > levelUnlock)
        levelUnlock = Misc.level;
      // The new level's skin is stored before save() so the file records it.
      Misc.skin = getSkin(Misc.level);
      save();
      // Runs once per win because initLevelFinish() moves the game into GAME_MENU.
      initLevelFinish();
      
      
    } else if (_gameState == GAME_PROCESS) {
      if (!firstTutorialCheck) {
        // process game
        updateTime -= time;
        // Set when a shot finishes or the hero enters a new cell; a snapshot is then recorded at
        // the end of the tick.
        boolean addToHistory = false;
        Monster hero = Misc.hero;
        // ACTION_DEAD is the hero dying. The lose screen starts only once the sprite reports
        // FINISHED, so the death animation plays out first.
        if (hero.action == Misc.ACTION_DEAD) {
          heroFiring = false;
          if (hero.getSprite().getAnimationState() == Animation.FINISHED && _gameState != GAME_LOSE) {
            _gameState = GAME_LOSE;
            gameBackgroundColor.colorTo(0xFF0000FF, LOSE_RED_TIMER);
            dpadMovePoint.moveTo(-DPAD_RADIUS / 4, DPAD_CENTER_POSITION_Y + 200, 500);
            fireMovePoint.moveTo(GAME_WIDTH, GAME_HEIGHT, 500);
          }
        }
        else if (updateTime <= 0) {
          // Adding the tick length back instead of resetting keeps the average rate at one step
          // per 66 ms.
          updateTime += ENGINE_UPDATE;

          // no input while the hero is paralized
          if (hero.action != Misc.ACTION_PARALIZE) {

            // if kolobok firing
            if (heroFiring) {
              // if fire animation end
              if (hero.getSprite().getAnimationState() == Animation.FINISHED) {
                // Ammo is only spent when the attack animation ends, so the counter still shows
                // the shot while it is under way.
                _amountAmunition--;
                hero.fireinit();
                hero.getSprite().stopAnimation();

                heroFiring = false;
                buttonFire.clearState();

                // Directions not held right now lose any remembered tap so the hero does not move
                // off after the shot.
                if (!buttonLeft.isPressed()) {
                  buttonLeft.clearState();
                }
                if (!buttonRight.isPressed()) {
                  buttonRight.clearState();
                }
                if (!buttonUp.isPressed()) {
                  buttonUp.clearState();
                }
                if (!buttonDown.isPressed()) {
                  buttonDown.clearState();
                }
                // The pad itself is cleared only when no direction is held.
                if (!buttonLeft.isPressed() && !buttonRight.isPressed() && !buttonUp.isPressed() && !buttonDown.isPressed()) {
                  buttonDPad.clearState();
                }

                // A snapshot after each shot lets the history rewind to just before or after it.
                addToHistory = true;
              }
            }
            // not firing yet
            else {
              // key not pressed
              if (!buttonFire.isPressed() && !buttonFire.wasPressed()) {
                // With neither the pad nor fire pressed or remembered, the hero waits.
                if (!buttonDPad.isPressed() && !buttonDPad.wasPressed()) {
                  hero.action = Misc.ACTION_WAIT;
                }
                else {
                  // A key held now wins over a tap remembered from before.
                  int newDirection = -1;
                  // Checking order decides ties: right, then left, up and down when several are
                  // held.
                  if (buttonRight.isPressed()) {
                    newDirection = Misc.DIRECTION_RIGHT;
                  }
                  else if (buttonLeft.isPressed()) {
                    newDirection = Misc.DIRECTION_LEFT;
                  }
                  else if (buttonUp.isPressed()) {
                    newDirection = Misc.DIRECTION_UP;
                  }
                  else if (buttonDown.isPressed()) {
                    newDirection = Misc.DIRECTION_DOWN;
                  }
                  else if (buttonDPad.wasPressed()) {
                    // change direction
                    if (buttonRight.wasPressed()) {
                      newDirection = Misc.DIRECTION_RIGHT;
                    }
                    else if (buttonLeft.wasPressed()) {
                      newDirection = Misc.DIRECTION_LEFT;
                    }
                    else if (buttonUp.wasPressed()) {
                      newDirection = Misc.DIRECTION_UP;
                    }
                    else if (buttonDown.wasPressed()) {
                      newDirection = Misc.DIRECTION_DOWN;
                    }
                    // A remembered tap is used once and then cleared along with the pad.
                    buttonDPad.clearState();
                    buttonLeft.clearState();
                    buttonRight.clearState();
                    buttonUp.clearState();
                    buttonDown.clearState();
                  }

                  // A pad press that maps to no direction, such as a tap that was already cleared,
                  // leaves the hero waiting.
                  if (newDirection == -1) {
                    hero.action = Misc.ACTION_WAIT;
                  }
                  // change direction and wait a few frames
                  else if (hero.direction != newDirection) {
                    // The turn is applied only when both step counters are even; otherwise the
                    // hero keeps waiting with the timer reset, and the movement rule below
                    // finishes the step first.
                    if (hero.stepX % 2 == 0 && hero.stepY % 2 == 0) {
                      hero.direction = newDirection;
                    }
                    hero.action = Misc.ACTION_WAIT;
                    // Turn delay trace: timer 2 drops to 1 on the next tick and to 0 on the one
                    // after, and the hero moves on the third tick after the turn, about 200 ms.
                    hero.timer = 2;
                  }
                  else if (hero.timer == 0) {
                    hero.action = Misc.ACTION_MOVE;
                  }
                  else {
                    // Clamped at zero so the timer never goes negative.
                    hero.timer = Math.max(hero.timer - 1, 0);
                  }
                }
              }
              else if (Misc.mon[hero.index + 1].action == Misc.ACTION_NONE //
                  && hero.stepX % 2 == 0//
                  && hero.stepY % 2 == 0//
                  && _amountAmunition > 0//
                  && !heroFiring) {
                // Starting a shot requires the monster slot right after the hero to be
                // ACTION_NONE, both step counters even, ammo left and no shot already running.
                heroFiring = true;

                // start animation
                switch (hero.direction) {
                case Misc.DIRECTION_RIGHT:
                  hero.getSprite().setAnimation(Monster.ANI_KOLOBOK_ATTACK_RIGHT);
                  break;
                case Misc.DIRECTION_DOWN:
                  hero.getSprite().setAnimation(Monster.ANI_KOLOBOK_ATTACK_DOWN);
                  break;
                case Misc.DIRECTION_LEFT:
                  hero.getSprite().setAnimation(Monster.ANI_KOLOBOK_ATTACK_LEFT);
                  break;
                case Misc.DIRECTION_UP:
                  hero.getSprite().setAnimation(Monster.ANI_KOLOBOK_ATTACK_UP);
                  break;
                }
                // A held press goes through process() and a remembered tap is cleared; the hero
                // then waits while the attack animation plays.
                if (buttonFire.isPressed()) {
                  buttonFire.process();
                } else if (buttonFire.wasPressed()) {
                  buttonFire.clearState();
                }
                // The hero stands still for the length of the attack.
                hero.action = Misc.ACTION_WAIT;
              } else if (_amountAmunition <= 0) {
                // With no ammo a fire press is dropped instead of being kept for later.
                buttonFire.clearState();
              }
            }
          }

          // moving
          int x = hero.x;
          // The position and cell from before the move are kept to detect a cell change and a new
          // position below.
          int y = hero.y;
          int cell = hero.cell;

          // A waiting hero with an odd step counter keeps moving, so it finishes a partial step
          // and only stops at even offsets.
          if (hero.action == Misc.ACTION_MOVE || hero.action == Misc.ACTION_WAIT && (hero.stepX % 2 != 0 || hero.stepY % 2 != 0)) {
            hero.move();
            // Winning needs an open portal, the hero on a PORTAL map cell, and both sub-steps at 0,
            // which means fully inside the cell.
            if (_portalState == PORTAL_OPEN && Misc.map[hero.cell] == Misc.PORTAL && hero.stepX == 0 && hero.stepY == 0) {
              SP.playSound(SP.SND_HERO_TELEPORT);
              _gameState = GAME_WIN;
            }
          }
          // Collectibles are matched on exact pixel position, so only the update where the hero
          // lands on one picks it up.
          if (x != hero.x || y != hero.y) {
            x = hero.x;
            y = hero.y;
            // At most one collectible is taken per tick, because of the break below. SCORE_1 also
            // gives 2 shots.
            for (int i = 0; i < Misc.idx_score.length; i++) {
              Monster m = Misc.mon[Misc.idx_score[i]];
              if (m.action == Misc.ACTION_NONE) {
                continue;
              }
              if (m.x == x && m.y == y) {
                SP.playSound(SP.SND_SCORE_TAKE);

                // The cell reverts to EARTH and the sprite is hidden, so later ticks skip it
                // through ACTION_NONE.
                if (m.type == Misc.SCORE_1) {
                  _amountAmunition += 2;
                }
                Misc.map[m.cell] = Misc.EARTH;
                m.getSprite().setVisible(false);
                _amountScore--;
                m.action = Misc.ACTION_NONE;

                // The last collectible opens the portal and wakes every other monster. Idle snails
                // and frogs are switched to their active animations.
                if (_amountScore == 0) {
                  SP.playSound(SP.SND_OPEN_PORTAL);

                  _portalState = PORTAL_OPEN;
                  Misc.sPortal.setAnimation(1);
                  for (int j = 0; j < Misc.idx_the_rest.length; j++) {
                    Monster tmp = Misc.mon[Misc.idx_the_rest[j]];
                    tmp.active = true;
                    if (tmp.type == Misc.SNAIL && tmp.action == Misc.ACTION_WAIT) {
                      tmp.getSprite().setAnimation(Monster.ANI_SNAIL_AWAKE);
                    } else if (tmp.type >= Misc.FROG_RIGHT && tmp.type <= Misc.FROG_UP && tmp.action == Misc.ACTION_WAIT) {
                      tmp.getSprite().setAnimation(Monster.ANI_FROG_AWAKE);
                    }
                  }
                }
                break;
              }
            }
            // The tutorial is checked on entering a cell; when it starts a lesson, play switches
            // to the tutorial screen at once.
            if (cell != hero.cell) {
              _tutorial.check(Misc.level, hero.cell);
              if (_tutorial.isActive()) {
                tutorialActivatedFromGame = true;
                _gameState = GAME_MENU;
                initTutorial();
              }
            }
          }

          // Monsters act once per tick, after the hero has moved.
          for (int i = 0; i < Misc.idx_the_rest.length; i++) {
            Misc.mon[Misc.idx_the_rest[i]].execAction();
          }

          // Ammo objects with ACTION_NONE are inactive and skipped, but they are still drawn.
          for (int i = 0; i < Misc.idx_amunition.length; i++) {
            // if item active and not drop while in this frame then execute
            // action (update), other do nothing (draw)
            if (Misc.mon[Misc.idx_amunition[i]].action != Misc.ACTION_NONE) {
              Misc.mon[Misc.idx_amunition[i]].execAction();
            }
          }

          // Uses the hero's current position, since x and y were updated above when it moved.
          updateScrollPosition(x, y);

          // A new cell with at least one step counter at zero records a snapshot.
          if (cell != hero.cell) {
            if (hero.stepX == 0 || hero.stepY == 0) {
              addToHistory = true;
            }
          }

          if (addToHistory) {
            addHistory();
          }
        }
        // Tile and object animations use real elapsed time on every frame, not the tick rate, so
        // they stay smooth between steps.
        for (int i = 0, size = _misc.tiles.length; i < size; i++) {
          if (_misc.tiles[i] != null) {
            _misc.tiles[i].update(time);
          }
        }

        for (int i = 0, size = _misc.objects.length; i < size; i++) {
          if (_misc.objects[i] != null) {
            _misc.objects[i].update(time);
          }
        }
        // pause game
        if (buttonPause.isPressed() || buttonPause.wasPressed()) {
          // Checked last so the current tick finishes before the game pauses.
          pause();
        }
      } else {
        // The first update of a level only checks the tutorial for cell 0, the starting point, and
        // runs no game step.
        firstTutorialCheck = false;
        
        _tutorial.check(Misc.level, 0);
        if (_tutorial.isActive()) {
          tutorialActivatedFromGame = true;
          _gameState = GAME_MENU;
          initTutorial();
        }
        
      }
    }
  }

  /**
   * Level bands: 1 to 7 wood, 8 to 12 frozen, 13 to 17 desert, 18 to 22 death, 23 and up tehnics.
   * For example level 15 gives the desert skin.
   */
  private int getSkin(int level) {
    return level < 8 ? Misc.SKIN_WOOD_LAND : level < 13 ? Misc.SKIN_FROSEN_LAND : level < 18 ? Misc.SKIN_DESERT_LAND : level < 23 ? Misc.SKIN_DEATH_LAND : Misc.SKIN_TEHNICS_LAND; 
  }

  public void keyDown(final KeyEvent event) {
    // Marks keyboard input so pause scrolling applies the offset once instead of halving it.
    _touch = false;

    // Any key stops the automatic pan while paused.
    if (_gameState == GAME_PAUSE) {
      _autoScroll = false;
    }

    // With the pad visible the arrows press the matching buttons; with it hidden, as while paused,
    // they set a 24-unit scroll step, up giving +24 so the map moves down.
    switch (event.getKeyCode()) {
    case KeyEvent.KEYCODE_DPAD_UP:
      if (buttonDPad.isVisible()) {
        buttonUp.pressed();
      } else {
        _scrollOffset.y = 24;
      }
      break;
    case KeyEvent.KEYCODE_DPAD_DOWN:
      if (buttonDPad.isVisible()) {
        buttonDown.pressed();
      } else {
        _scrollOffset.y = -24;
      }
      break;
    case KeyEvent.KEYCODE_DPAD_LEFT:
      if (buttonDPad.isVisible()) {
        buttonLeft.pressed();
      } else {
        _scrollOffset.x = 24;
      }
      break;
    case KeyEvent.KEYCODE_DPAD_RIGHT:
      if (buttonDPad.isVisible()) {
        buttonRight.pressed();
      } else {
        _scrollOffset.x = -24;
      }
      break;
    case KeyEvent.KEYCODE_ENTER:
    case KeyEvent.KEYCODE_DPAD_CENTER:
      if (buttonFire.isVisible()) {
        buttonFire.pressed();
      }
      break;
    case KeyEvent.KEYCODE_P:
      // P presses pause and clears the fire and direction buttons so the hero does not move on
      // after the pause.
      buttonPause.pressed();
      buttonFire.clearState();
      buttonDPad.clearState();
      buttonLeft.clearState();
      buttonRight.clearState();
      buttonUp.clearState();
      buttonDown.clearState();
      break;
    default:
      break;
    }
    // The pad itself counts as pressed whenever any direction is, which is what the game step
    // tests first.
    if (buttonRight.isPressed() || buttonLeft.isPressed() || buttonUp.isPressed() || buttonDown.isPressed()) {
      buttonDPad.pressed();
    }
  }

  /**
   * Releases the matching button; the pad is released only once every direction is released or was
   * never pressed.
   */
  public void keyUp(final KeyEvent event) {
    final int keyCode = event.getKeyCode();
    switch (keyCode) {
    case KeyEvent.KEYCODE_DPAD_UP:
      if (buttonDPad.isVisible()) {
        buttonUp.released();
      }
      break;
    case KeyEvent.KEYCODE_DPAD_DOWN:
      if (buttonDPad.isVisible()) {
        buttonDown.released();
      }
      break;
    case KeyEvent.KEYCODE_DPAD_LEFT:
      if (buttonDPad.isVisible()) {
        buttonLeft.released();
      }
      break;
    case KeyEvent.KEYCODE_DPAD_RIGHT:
      if (buttonDPad.isVisible()) {
        buttonRight.released();
      }
      break;
    case KeyEvent.KEYCODE_ENTER:
    case KeyEvent.KEYCODE_DPAD_CENTER:
      if (buttonFire.isVisible()) {
        buttonFire.released();
      }
      break;
    case KeyEvent.KEYCODE_P:
      buttonPause.released();
      break;
    default:
      break;
    }
    if (buttonRight.isReleased() || buttonRight.isUnknown()) {
      if (buttonLeft.isReleased() || buttonLeft.isUnknown()) {
        if (buttonUp.isReleased() || buttonUp.isUnknown()) {
          if (buttonDown.isReleased() || buttonDown.isUnknown()) {
            buttonDPad.released();
          }
        }
      }
    }
  }

  /**
   * Builds the hit areas from frame sizes padded by 20 on each side, so a 40-wide frame gives an
   * 80-wide button. Pause buttons use the frame height for both sides. The four direction buttons
   * get no area because only the pad's sector selects them.
   */
  public void setTouch() {
    Frame frame = _frames.get(Sprite.BUTTON_DPAD);
    // The last argument is CIRCLE for the d-pad and RECTANGLE for the single buttons.
    buttonDPad = new Button(DPAD_CENTER_POSITION_X - DPAD_RADIUS, DPAD_CENTER_POSITION_Y - DPAD_RADIUS, DPAD_CENTER_POSITION_X + DPAD_RADIUS, DPAD_CENTER_POSITION_Y + DPAD_RADIUS, Button.CIRCLE);

    frame = _frames.get(Sprite.BUTTON_PAUSE);
    // Pause hit tests use GAME_WIDTH - x, so this rectangle counts from the right edge of the
    // screen.
    buttonPause = new Button(0, 0, frame.getHeight() + 20 * 2, frame.getHeight() + 20 * 2, Button.RECTANGLE);
    buttonPausePause = new Button(0, 0, frame.getHeight() + 20 * 2, frame.getHeight() + 20 * 2, Button.RECTANGLE);

    // The resume button starts off the right edge; pause() slides it to x 534.
    pauseMovePoint.set(GAME_WIDTH, 0);

    frame = _frames.get(Sprite.BUTTON_TIME);
    buttonTime = new Button(0, 0, frame.getWidth() + 20 * 2, frame.getHeight() + 20 * 2, Button.RECTANGLE);

    // The time button starts off the right edge, vertically centred, and slides to the centre on
    // losing.
    timeMovePoint.set(GAME_WIDTH, (GAME_HEIGHT - (int) buttonTime.getHeight()) / 2);

    frame = _frames.get(Sprite.BUTTON_FIRE);
    buttonFire = new Button(0, 0, frame.getWidth() + 20 * 2, frame.getHeight() + 20 * 2, Button.RECTANGLE);

    // Fire sits 40 units in from the bottom-right corner.
    fireMovePoint.set((int) (GAME_WIDTH - frame.getWidth() - 40), GAME_HEIGHT - (int) frame.getHeight() - 40);

    buttonTutorialNext = new Button(Button.RECTANGLE);
    buttonTutorialPrev = new Button(Button.RECTANGLE);
    
    buttonUp = new Button();
    buttonDown = new Button();
    buttonLeft = new Button();
    buttonRight = new Button();
  }

  /**
   * Routes a touch by state. Menu screens get their own handlers; play tests pause from the right
   * edge, fire from the bottom-right corner and the pad normally. DOWN on the pad picks a sector,
   * dragging changes sector, and UP anywhere releases every control.
   */
  private void touchToKey(final float touchX, final float touchY, final int eventAction) {
    if (_gameState == GAME_MENU) {
      switch (menuState) {
      case MENU_STATE_MAIN:
        updateMenuButtons(touchX, touchY, eventAction);
        break;
      case MENU_STATE_HISTORY:
        updateHistoryButtons(touchX, touchY, eventAction);
        break;
      case MENU_STATE_TUTORIAL:
        updateTutorialButtons(touchX, touchY, eventAction);
        break;
      case MENU_STATE_LEVEL_SELECT:
        updateLevelSelectButtons(touchX, touchY, eventAction);
        break;
      case MENU_STATE_WINNER:
        updateLevelFinishButtons(touchX, touchY, eventAction);
        break;
      }
    }
    else if (_gameState == GAME_LOSE) {
      // The time button is tested relative to its animated position.
      float localX = touchX - timeMovePoint.getX();
      float localY = touchY - timeMovePoint.getY();
      if (buttonTime.contains(localX, localY)) {
        if (eventAction == MotionEvent.ACTION_DOWN) {
          buttonTime.pressed();
        } else if (eventAction == MotionEvent.ACTION_UP) {
          buttonTime.released();
        }
      }
    }
    else if (_gameState == GAME_PROCESS) {
      // Pause is tested first, so it wins over the large pad circle around it.
      if (buttonPause.contains(GAME_WIDTH - touchX, touchY)) {
        if (eventAction == MotionEvent.ACTION_DOWN) {
          buttonPause.pressed();
        } else if (eventAction == MotionEvent.ACTION_UP) {
          buttonPause.released();
        }
      }
      else if ((_amountAmunition != 0) && buttonFire.contains(GAME_WIDTH - touchX, GAME_HEIGHT - touchY)) {
        // Fire is only active with ammo left, matching onDraw().
        if (eventAction == MotionEvent.ACTION_DOWN) {
          buttonFire.pressed();
        } else if (eventAction == MotionEvent.ACTION_UP) {
          buttonFire.released();
        }
      }
      else if (buttonDPad.contains(touchX, touchY) && eventAction != MotionEvent.ACTION_MOVE) {
        // SECTOR_NONE is the dead centre and cancels everything.
        final int sector = buttonDPad.sector();

        // A press in the centre dead zone clears the pad and all directions instead of picking
        // one.
        if (eventAction == MotionEvent.ACTION_DOWN) {
          buttonDPad.pressed();
          switch (sector) {
          case Button.SECTOR_NONE:
            buttonDPad.clearState();
            buttonRight.clearState();
            buttonUp.clearState();
            buttonLeft.clearState();
            buttonDown.clearState();
            break;
          case Button.SECTOR_TOP:
            buttonUp.pressed();
            break;
          case Button.SECTOR_BOTTOM:
            buttonDown.pressed();
            break;
          case Button.SECTOR_LEFT:
            buttonLeft.pressed();
            break;
          case Button.SECTOR_RIGHT:
            buttonRight.pressed();
            break;
          }
        } else if (eventAction == MotionEvent.ACTION_UP) {
          // Lifting the finger on the pad releases every direction.
          buttonUp.released();
          buttonDown.released();
          buttonLeft.released();
          buttonRight.released();
          buttonDPad.released();
        }
      } 
      else if (eventAction == MotionEvent.ACTION_UP) {
        // A release outside every control still ends all presses so the hero cannot keep walking.
        buttonUp.released();
        buttonDown.released();
        buttonLeft.released();
        buttonRight.released();
        buttonDPad.released();
        buttonFire.released();
        buttonPause.released();
      } 
      else if (eventAction == MotionEvent.ACTION_MOVE) {
        // A drag only steers while the pad is pressed; each sector sets its direction and clears
        // the other three, so exactly one direction stays held.
        if (buttonDPad.isVisible() && buttonDPad.isPressed()) {
          final int sector = buttonDPad.sectorWithoutRadius(touchX, touchY);
          switch (sector) {
          case Button.SECTOR_NONE:
            buttonDPad.clearState();
            buttonRight.clearState();
            buttonUp.clearState();
            buttonLeft.clearState();
            buttonDown.clearState();
            break;
          case Button.SECTOR_TOP:
            buttonUp.pressed();
            buttonDown.clearState();
            buttonRight.clearState();
            buttonLeft.clearState();
            break;
          case Button.SECTOR_BOTTOM:
            buttonDown.pressed();
            buttonUp.clearState();
            buttonRight.clearState();
            buttonLeft.clearState();
            break;
          case Button.SECTOR_LEFT:
            buttonLeft.pressed();
            buttonUp.clearState();
            buttonRight.clearState();
            buttonDown.clearState();
            break;
          case Button.SECTOR_RIGHT:
            buttonRight.pressed();
            buttonUp.clearState();
            buttonLeft.clearState();
            buttonDown.clearState();
            break;
          }
        }
      }

    }
    else if (_gameState == GAME_PAUSE) {
      // While paused only the resume button reacts to touch; dragging for scroll is handled in
      // touch().
      if (buttonPausePause.contains(GAME_WIDTH - touchX, touchY)) {
        if (eventAction == MotionEvent.ACTION_DOWN) {
          buttonPausePause.pressed();
        } else if (eventAction == MotionEvent.ACTION_UP) {
          buttonPausePause.released();
        }
      }
    }
  }

  public void touch(final MotionEvent event) {
    final int eventAction = event.getAction();
    // Converts screen pixels into game units with the renderer's scale.
    final float x = event.getX() / Main.getRenderer().getScaleX();
    final float y = event.getY() / Main.getRenderer().getScaleY();

    touchToKey(x, y, eventAction);
    // Dragging while paused stops the pan and adds finger movement to the scroll offset: a move
    // from y 100 to 130 adds 30, then the offset halves on each update.
    if (_gameState == GAME_PAUSE) {
      _touch = true;

      if (eventAction == MotionEvent.ACTION_DOWN) {
        _autoScroll = false;
      }

      if (eventAction == MotionEvent.ACTION_DOWN || (!_autoScroll && eventAction == MotionEvent.ACTION_MOVE)) {
        if (_oldTouchX != -1) {
          _scrollOffset.x += (int) (x - _oldTouchX);
        }
        if (_oldTouchY != -1) {
          _scrollOffset.y += (int) (y - _oldTouchY);
        }

        _oldTouchX = x;
        _oldTouchY = y;
      } else if (eventAction == MotionEvent.ACTION_UP) {
        // Lifting the finger clears the reference so the next drag starts without a jump.
        _oldTouchX = -1;
        _oldTouchY = -1;
      }
    }
    // While the tutorial is active, each DOWN must land in the next tap zone; a miss restarts the
    // sequence and finishing all seven toggles `cheats`.
    if (_tutorial.isActive()) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        if (cheat[currentIdx].contains(x, y)) {
          currentIdx++;
          if (currentIdx == cheat.length) {
            cheats = !cheats;
            currentIdx = 0;
          }
        } else {
          currentIdx = 0;
        }
      }
    }
  }

  /**
   * Each trackball roll is a full press and release in one call, so it leaves "was pressed" states
   * for the next tick to pick up. A positive x maps to right and a positive y to down.
   */
  public void trackball(final MotionEvent event) {
    final float x = event.getX();
    final float y = event.getY();

    if (_gameState == GAME_PAUSE) {
      _touch = false;
      _autoScroll = false;
    }

    if (x < 0) {
      if (buttonDPad.isVisible()) {
        buttonDPad.pressed();
        buttonLeft.pressed();
        buttonDPad.released();
        buttonLeft.released();
      } else {
        _scrollOffset.x = 24;
      }
    } else if (x > 0) {
      if (buttonDPad.isVisible()) {
        buttonDPad.pressed();
        buttonRight.pressed();
        buttonDPad.released();
        buttonRight.released();
      } else {
        _scrollOffset.x = -24;
      }
    } else if (y > 0) {
      if (buttonDPad.isVisible()) {
        buttonDPad.pressed();
        buttonDown.pressed();
        buttonDPad.released();
        buttonDown.released();
      } else {
        _scrollOffset.y = -24;
      }
    } else if (y < 0) {
      if (buttonDPad.isVisible()) {
        buttonDPad.pressed();
        buttonUp.pressed();
        buttonDPad.released();
        buttonUp.released();
      } else {
        _scrollOffset.y = 24;
      }
    }
  }

  /** Called by the restart dialog on the UI thread; update() starts the level again on its own thread. */
  public void restartLevel() {
    // Only sets the flag; the restart itself runs at the start of the next update().
    _restartLevel = true;
  }

  /**
   * Reads the sprite sheet resource in one pass. A texture tag finds or adds the texture and sets
   * the grid size, a sprite tag records start indices of named frame groups, a frame tag either
   * adds an atlas frame or, inside an animation, adds an entry to it, and closing a sprite stores
   * it in Misc by name.
   */
  private void loadData() {

    String path = Main.getActivity().getResources().getString(R.string.texPath);
    String ext = Main.getActivity().getResources().getString(R.string.texExt);
    int id;
    // Animation frame ids are counted from the frame count at the latest texture tag.
    int firstFrame = _frames.size();
    try {
      XmlResourceParser xrp = Main.getActivity().getResources().getXml(R.xml.sprites);
      xrp.next();
      int eventType = xrp.getEventType();

      Sprite sprite = null;
      Animation animation = null;

      String value;
      String name;
      String spriteName = null;

      int textureID = -1;
      int cellWidth = 0;
      int cellHeight = 0;
      int space = 0;
      int gridCellWidth = 0;
      int gridCellHeight = 0;
      boolean grid = true;

      while (eventType != XmlPullParser.END_DOCUMENT) {

        name = xrp.getName();

        if (eventType == XmlPullParser.START_TAG) {
          if (name.equals("texture")) {
            String texturePath = new StringBuilder(path).append(xrp.getAttributeValue(null, "name")).append(ext).toString();
            textureID = -1;
            // if texture found
            for (int i = 0, size = _texture.size(); i < size; i++) {
              // Textures are matched by full path so a sheet named twice is loaded once.
              if (_texture.get(i).isSame(texturePath)) {
                textureID = i;
                break;
              }
            }
            // A new texture is appended and both update flags are set so the next draw loads it.
            if (textureID == -1) {
              textureID = _texture.size();
              // Recording the name lets the first changeSkin() skip a reload when the skin matches
              // this sheet.
              _skinName = xrp.getAttributeValue(null, "name");
              // load new texture from resources
              _texture.add(new Texture(new StringBuilder(path).append(_skinName).append(ext).toString(), Main.getActivity()));
              _updateTextures = true;
              _updateFrames = true;
            }
            firstFrame = _frames.size();

            // Without a grid attribute, coordinates are taken as plain pixels.
            grid = false;
            value = xrp.getAttributeValue(null, "grid");
            if (value != null) {
              grid = Boolean.parseBoolean(value);
            }

            cellWidth = cellHeight = gridCellWidth = gridCellHeight = 0;
            if (grid) {
              value = xrp.getAttributeValue(null, "space");
              if (value != null) {
                space = Integer.parseInt(value);
              }
              value = xrp.getAttributeValue(null, "width");
              if (value != null) {
                cellWidth = Integer.parseInt(value);
              }
              value = xrp.getAttributeValue(null, "height");
              if (value != null) {
                cellHeight = Integer.parseInt(value);
              }
              // A grid cell's pitch is its size plus the gap, for example 32 + 2 = 34.
              gridCellWidth = cellWidth + space;
              gridCellHeight = cellHeight + space;
            }
          }
          else if (name.equals("sprite")) {
            spriteName = xrp.getAttributeValue(null, "name");
            sprite = new Sprite(_frames);

            // Named sprites record the index their first frame will get, because their frames are
            // appended right after this tag.
            if (spriteName.equals("kolobok")) {
              Sprite.KOLOBOK_START_FRAME = _frames.size();
            }
            else if (spriteName.equals("strike")) {
              Sprite.KOLOBOK_STRIKE_FRAME = _frames.size();
            }
            else if (spriteName.equals("dpad")) {
              // The d-pad group holds 17 frames in a fixed order: pad, pause, resume, fire,
              // tutorial, next, prev, time, ok, cancel, menu, sound on, sound off and then four
              // highlights.
              Sprite.BUTTON_DPAD = _frames.size();
              Sprite.BUTTON_PAUSE = Sprite.BUTTON_DPAD + 1;
              Sprite.BUTTON_RESUME = Sprite.BUTTON_DPAD + 2;
              Sprite.BUTTON_FIRE = Sprite.BUTTON_DPAD + 3;
              Sprite.BUTTON_TUTORIAL = Sprite.BUTTON_DPAD + 4;
              Sprite.BUTTON_TUTORIAL_NEXT = Sprite.BUTTON_DPAD + 5;
              Sprite.BUTTON_TUTORIAL_PREV = Sprite.BUTTON_DPAD + 6;
              Sprite.BUTTON_TIME = Sprite.BUTTON_DPAD + 7;
              Sprite.BUTTON_OK = Sprite.BUTTON_DPAD + 8;
              Sprite.BUTTON_CANCEL = Sprite.BUTTON_DPAD + 9;
              Sprite.BUTTON_MENU = Sprite.BUTTON_DPAD + 10;
              Sprite.BUTTON_SOUND_ON = Sprite.BUTTON_DPAD + 11;
              Sprite.BUTTON_SOUND_OFF = Sprite.BUTTON_DPAD + 12;
              LIGHT_DPAD_START = Sprite.BUTTON_DPAD + 13;
            }
            else if (spriteName.equals("water_bank")) {
              // The water bank group holds 14 frames in a fixed order.
              Sprite.L_BANK = _frames.size();
              Sprite.R_BANK = Sprite.L_BANK + 1;
              Sprite.LR_BANK = Sprite.R_BANK + 1;
              Sprite.T_BANK = Sprite.LR_BANK + 1;
              Sprite.B_BANK = Sprite.T_BANK + 1;
              Sprite.TB_BANK = Sprite.B_BANK + 1;
              Sprite.TL_BANK = Sprite.TB_BANK + 1;
              Sprite.TR_BANK = Sprite.TL_BANK + 1;
              Sprite.BL_BANK = Sprite.TR_BANK + 1;
              Sprite.BR_BANK = Sprite.BL_BANK + 1;
              Sprite.IBR_BANK = Sprite.BR_BANK + 1;
              Sprite.IBL_BANK = Sprite.IBR_BANK + 1;
              Sprite.ITR_BANK = Sprite.IBL_BANK + 1;
              Sprite.ITL_BANK = Sprite.ITR_BANK + 1;
            }
            else if (spriteName.equals("numbers")) {
              NUMBER_0 = _frames.size();
            }
            else if (spriteName.equals("tutorial")) {
              Tutorial.START_BORDER_FRAME = _frames.size();
            }
            else if (spriteName.equals("level")) {
              // The level group places the background, then the button block, then digits and
              // arrows 50 after the button.
              LEVEL_SELECT_BACKGROUND = _frames.size();
              LEVEL_SELECT_BUTTON = LEVEL_SELECT_BACKGROUND + 1;
              LEVEL_SELECT_NUMBERS = LEVEL_SELECT_BUTTON + 50;
            }
          }
          else if (name.equals("frame")) {
            // Outside an animation a frame tag defines a new atlas region; width and height
            // default to one cell or one pixel.
            if (animation == null) {
              int x = Integer.parseInt(xrp.getAttributeValue(null, "x"));
              int y = Integer.parseInt(xrp.getAttributeValue(null, "y"));
              int w = 1;
              int h = 1;
              value = xrp.getAttributeValue(null, "w");
              if (value != null) {
                w = Integer.parseInt(value);
              }
              value = xrp.getAttributeValue(null, "h");
              if (value != null) {
                h = Integer.parseInt(value);
              }

              if (grid) {                
                // Grid cells become pixels: with 32-pixel cells and a gap of 2, x 3 becomes 3 * 34
                // + 1 = 103 and w 1 becomes 32.
                x = x * gridCellWidth + space / 2;
                y = y * gridCellHeight + space / 2;
                w *= cellWidth;
                h *= cellHeight;
              }

              // The first frame of the level group is built as a full-screen 624 by 374 frame so
              // the level select background fills the screen.
              if (LEVEL_SELECT_BACKGROUND != 0 && _frames.size() == LEVEL_SELECT_BACKGROUND) {
                Frame background = new Frame(GAME_WIDTH, GAME_HEIGHT, x, y, w, h);
                background.setTexture(_texture.get(textureID));
                _frames.add(background);
              }
              else {
                _frames.add(new Frame(x, y, w, h, _texture.get(textureID)));
              }
            }
            else {
              // Inside an animation the id refers to a frame of the current texture, and time is
              // how long it shows.
              id = firstFrame + Integer.parseInt(xrp.getAttributeValue(null, "id"));
              int time = Integer.parseInt(xrp.getAttributeValue(null, "time"));
              animation.addFrame(id, time);
            }
          }
          else if (name.equals("animation")) {
            // Frames that follow, until the closing tag, belong to this animation.
            animation = new Animation();

            value = xrp.getAttributeValue(null, "loop");
            if (value != null) {
              animation.setLoop(Boolean.parseBoolean(value));
            }

            value = xrp.getAttributeValue(null, "skip");
            if (value != null) {
              animation.setSkipable(Boolean.parseBoolean(value));
            }

          }
        } else if (eventType == XmlPullParser.END_TAG) {
          // Closing an animation builds it and attaches it to the current sprite.
          if (name.equals("animation")) {
            animation.build();
            sprite.addAnimation(animation);
            animation = null;
          } else if (name.equals("sprite")) {

            // Sprites are stored in Misc by name; unknown names are kept only by the frame vector.
            if (spriteName.equals("ground")) {
              _misc.sGround = sprite;
            }
            else if (spriteName.equals("tree")) {
              _misc.sTree = sprite;
            }
            else if (spriteName.equals("bush")) {
              _misc.sBush = sprite;
            }
            else if (spriteName.equals("water")) {
              _misc.sWater = sprite;
            }
            else if (spriteName.equals("bridge")) {
              _misc.sBridge = sprite;
            }

            if (spriteName.equals("bucket_of_dough")) {
              _misc.sBucketDough = sprite;
            }
            else if (spriteName.equals("bucket_of_water")) {
              _misc.sBucketWater = sprite;
            }
            else if (spriteName.equals("mushroom")) {
              _misc.sMushroom = sprite;
            }
            else if (spriteName.equals("portal")) {
              Misc.sPortal = sprite;
            }
            else if (spriteName.equals("stoune")) {
              _misc.sStoune = sprite;
            }
            
            if (spriteName.equals("snail")) {
              _misc.sSnail = sprite;
            }
            else if (spriteName.equals("spider")) {
              _misc.sSpider = sprite;
            }
            else if (spriteName.equals("hedgehog")) {
              _misc.sHedgehog = sprite;
            }
            
            if (spriteName.equals("kolobok")) {
              _misc.sKolobok = sprite;
            }            
            else if (spriteName.equals("frog_left")) {
              _misc.sFrogLeft = sprite;
            }
            else if (spriteName.equals("frog_right")) {
              _misc.sFrogRight = sprite;
            }
            else if (spriteName.equals("frog_down")) {
              _misc.sFrogDown = sprite;
            }
            else if (spriteName.equals("frog_up")) {
              _misc.sFrogUp = sprite;
            }
            
            else if (spriteName.equals("strike")) {
              _misc.sStrike = sprite;
            }
          }
        }
        // Moving to the next event before reading its type is what advances the loop.
        xrp.next();
        eventType = xrp.getEventType();
      }
      xrp.close();
    } catch (final Exception e) {
      Log.e(_TAG, "Frames.xml parsing error.", e);
    }
  }

  /**
   * Builds the win screen: a level label and number slide in from the sides, a complete label
   * drops from above and the tap row with menu and next buttons rises from below, while the
   * controls hide and the tint turns grey.
   */
  public void initLevelFinish() {
    _gameState = GAME_MENU;
    
    // Misc.level was already advanced, so the finished level is one less, with 0 meaning
    // LEVEL_MAX.
    int level = Misc.level - 1;
    if (level == 0) {
      level = Misc.LEVEL_MAX;
    }
    
    Frame frLevel = _frames.get(NUMBER_0 + 10);
    Frame frComplete = _frames.get(NUMBER_0 + 11);
    int yStep = (int) frLevel.getHeight();
    // Three rows of label height are centred: with a height of 50, rows start at y 112, 162 and
    // 262.
    int y = (GAME_HEIGHT - yStep * 3) / 2;
    // The move points and buttons are created on the first win only and reused later.
    if (winLevelMovePoint == null) {
      winLevelMovePoint = new MovePoint((int) -frLevel.getWidth(), y);
      winNumberMovePoint = new MovePoint(GAME_WIDTH, y);
      winCompleteMovePoint = new MovePoint((GAME_WIDTH - (int) frComplete.getWidth()) / 2, -yStep);
      winTapMovePoint = new MovePoint(0, GAME_HEIGHT);
      
      
      // Button rectangles are relative to the tap row, 90 units wide at x 111 and 423.
      buttonFinishToMenu = new Button(111, 0, 201, 90, Button.RECTANGLE);
      buttonFinishToNext = new Button(423, 0, 513, 90, Button.RECTANGLE);
    } 
    
    buttonFinishToNext.clearState();
    buttonFinishToMenu.clearState();
    
    // Label, a 20-unit gap and the number are centred as one block.
    int width = (int) frLevel.getWidth() + 20 + numberWidth(level, 1);
    int xl = (Game.GAME_WIDTH - width) / 2;
    int xn = (int) frLevel.getWidth() + xl + 20;
    winLevelMovePoint.moveTo(xl, y, 500);
    winNumberMovePoint.moveTo(xn, y, 500);
    winCompleteMovePoint.moveTo(winCompleteMovePoint.getX(), y + yStep, 500);
    winTapMovePoint.moveTo(winTapMovePoint.getX(), yStep * 3 + y , 500);
    
    dpadMovePoint.moveTo(-DPAD_RADIUS / 4, DPAD_CENTER_POSITION_Y + 200, 500);
    fireMovePoint.moveTo(GAME_WIDTH, GAME_HEIGHT, 500);
    
    gameBackgroundColor.colorTo(0x777777FF, 500);
    menuTimer = MENU_TIMER;
    menuState = MENU_STATE_WINNER;
    nextMenuState = MENU_STATE_UNKNOWN;
  }
  
  /**
   * Touches are shifted by the tap row's current y before testing the button rectangles.
   */
  public void updateLevelFinishButtons(final float diffX, final float diffY, final int eventAction) {
    float y = diffY - winTapMovePoint.getY();
    if (buttonFinishToNext.contains(diffX, y)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonFinishToNext.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonFinishToNext.released();
      }
    }
    else if (buttonFinishToMenu.contains(diffX, y)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonFinishToMenu.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonFinishToMenu.released();
      }
    }
  }

  /**
   * Either button animates the screen out; menu queues level select, while next leaves
   * nextMenuState at UNKNOWN so updateMenu() starts the next level through closeMenu().
   */
  public void updateLevelFinish(long time) {
    boolean finish = false;
    if (buttonFinishToMenu.isPressed() || buttonFinishToMenu.wasPressed()) {
      nextMenuState = MENU_STATE_LEVEL_SELECT;
      finish = true;
    }
    else if (buttonFinishToNext.isPressed() || buttonFinishToNext.wasPressed()) {
      finish = true;
    }
    if (finish) {
      // The exit animation length equals the menu timer, so the screen changes as the animations
      // end.
      menuTimer = -MENU_TIMER;
      winLevelMovePoint.back();
      winNumberMovePoint.back();
      winCompleteMovePoint.back();
      winTapMovePoint.back();
      dpadMovePoint.back();
      fireMovePoint.back();
      gameBackgroundColor.restore();
    }
  }

  public void drawLevelFinish(GL10 gl) {
    int level = Misc.level - 1;
    if (level == 0) {
      level = Misc.LEVEL_MAX;
    }
    Frame frLevel = _frames.get(NUMBER_0 + 10);
    Frame frComplete = _frames.get(NUMBER_0 + 11);
    frLevel.draw(gl, winLevelMovePoint.getX(), winLevelMovePoint.getY());
    drawNumber(gl, level, winNumberMovePoint.getX(), winNumberMovePoint.getY(), 1, 1);
    frComplete.draw(gl, winCompleteMovePoint.getX(), winCompleteMovePoint.getY());
    
    _frames.get(Sprite.BUTTON_MENU).draw(gl, (int) buttonFinishToMenu.getCX(), winTapMovePoint.getY() + (int) buttonFinishToMenu.getCY(), Frame.HCENTER | Frame.VCENTER);
    _frames.get(Sprite.BUTTON_TUTORIAL_NEXT).draw(gl, (int) buttonFinishToNext.getCX(), winTapMovePoint.getY() + (int) buttonFinishToNext.getCY(), Frame.HCENTER | Frame.VCENTER);
    
  }
  
  /**
   * Adds up the scaled widths of the decimal digits; 0 or a negative number adds nothing and gives
   * 0.
   */
  private int numberWidth(int number, float scale) {
    int width = 0;
    while (number > 0) {
      int n = number % 10;
      number /= 10;
      Frame num = _frames.get(NUMBER_0 + n);
      width += num.getWidth() * scale;
    }
    return width;
  }
  
  /**
   * Draws digits from right to left starting at x + total width. For 12, the 2 is drawn first at x
   * + width(1) and the 1 at x.
   */
  private void drawNumber(GL10 gl, int number, int x, int y, float scaleX, float scaleY) {
    int width = numberWidth(number, scaleX);
    int digitX = x + width;
    Frame num;
    while (number > 0) {
      int n = number % 10;
      number /= 10;
      num = _frames.get(NUMBER_0 + n);
      digitX -= num.getWidth() * scaleX;
      num.draw(gl, digitX, y, Frame.LEFT | Frame.TOP, scaleX, scaleY);
    }
  }
  
  /**
   * Frame indices derived from NUMBER_0: +10 the level label, +11 the complete label, +13 the time
   * bar and +14 onward the time bar thumb pieces.
   */
  private int NUMBER_0;
  private int FRAME_TIME_BAR;
  private int FRAME_TIME_BUTTON;
  private int TIME_BAR_Y;

  /**
   * Opens the history screen. Ok and cancel are created once, stacked at the right edge; the
   * cursor starts at the newest snapshot, the bar slides up from below the screen and the buttons
   * slide in from the right while the tint turns white.
   */
  private void initHistory() {
    FRAME_TIME_BAR = NUMBER_0 + 13;
    FRAME_TIME_BUTTON = NUMBER_0 + 14;
    // The bar sits at the bottom, one thumb frame high.
    TIME_BAR_Y = GAME_HEIGHT - (int) _frames.get(FRAME_TIME_BUTTON).getHeight();
    
    if (buttonHistoryOk == null) {
      Frame button = _frames.get(Sprite.BUTTON_OK);
      final int buttonWidth = (int) (button.getWidth() + 20 * 2);
      final int buttonHeight = buttonWidth;
      int buttonX = 0;
      int buttonY = 0;

      buttonHistoryOk = new Button(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, Button.RECTANGLE);

      buttonX = 0;
      // Cancel sits directly below ok.
      buttonY += buttonHeight;

      buttonHistoryCancel = new Button(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, Button.RECTANGLE);
      
      historyMovePoint.set(TIME_BAR_X, GAME_HEIGHT + 10);
      historyButtonMovePoint.set(GAME_WIDTH + 10, buttonY);
    }
    buttonHistoryOk.visible(true);
    buttonHistoryCancel.visible(true);

    // History and live objects are re-read from Misc each time because both are replaced per
    // level.
    history = _misc.history;
    historyObjects = _misc.objects;
    historyButtonPressed = false;
    historyButtonX = 0;
    maxHistoryState = history.size();
    // Starting at the newest entry shows the live level, not a saved copy.
    curHistoryState = maxHistoryState - 1;
    oldHistoryState = -1;

    // Touches from 30 units above the bar down to the bottom of the screen move the cursor.
    historyButton.set(0, TIME_BAR_Y - 30, GAME_WIDTH, GAME_HEIGHT);

    heroHistoryDirection = Misc.hero.direction;

    menuTimer = MENU_TIMER;
    menuState = MENU_STATE_HISTORY;
    nextMenuState = MENU_STATE_UNKNOWN;

    historyMovePoint.moveTo(TIME_BAR_X, TIME_BAR_Y, 500);
    historyButtonMovePoint.moveTo(GAME_WIDTH - (int) buttonHistoryOk.getWidth(), (int) buttonHistoryOk.getY(), 500);

    gameBackgroundColor.colorTo(0xFFFFFFFF, 500);
  }

  private void removeHistoryButtons() {
    buttonHistoryOk.visible(false);
    buttonHistoryCancel.visible(false);
  }

  /**
   * Ok and cancel are tested from the right edge; a DOWN elsewhere in the bar strip starts a drag,
   * a move updates its x, and an UP ends it.
   */
  private void updateHistoryButtons(final float touchX, final float touchY, final int eventAction) {
    final float diffX = GAME_WIDTH - touchX;

    if (buttonHistoryCancel.contains(diffX, touchY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonHistoryCancel.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonHistoryCancel.released();
      }
    } else if (buttonHistoryOk.contains(diffX, touchY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonHistoryOk.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonHistoryOk.released();
      }
    } else {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        if (historyButton.contains(touchX, touchY)) {
          historyButtonPressed = true;
          historyButtonX = touchX;
        }
      } else if (eventAction == MotionEvent.ACTION_UP) {
        // Lifting the finger anywhere also clears ok and cancel, dropping presses that slid off
        // them.
        historyButtonPressed = false;
        buttonHistoryOk.clearState();
        buttonHistoryCancel.clearState();
      } else if (eventAction == MotionEvent.ACTION_MOVE && historyButtonPressed) {
        historyButtonX = touchX;
      }
    }
  }

  /**
   * Cancel returns to the main menu, or to level select when the history was opened from the lose
   * screen. Ok restores the chosen snapshot unless it is the newest one. Otherwise a drag moves
   * the cursor and the view loads the snapshot under it.
   */
  private void updateHistory() {
    if (buttonHistoryCancel.isPressed() || buttonHistoryCancel.wasPressed()) {
      menuTimer = -MENU_TIMER;
      if (!buttonTime.isProcess()) {
        nextMenuState = MENU_STATE_MAIN;
      }
      else {
        nextMenuState = MENU_STATE_LEVEL_SELECT;
      }
      historyMovePoint.back();
      historyButtonMovePoint.back();
      gameBackgroundColor.restore();
    } else if (buttonHistoryOk.isPressed() || buttonHistoryOk.wasPressed()) {
      menuTimer = -MENU_TIMER;
      historyMovePoint.back();
      historyButtonMovePoint.back();

      boolean notLast = false;
      // Choosing the newest entry changes nothing in the level; only the view is moved back to the
      // hero.
      if (curHistoryState != maxHistoryState - 1) {
        // restore the selected state
        fromHistory(curHistoryState, HISTORY_GET);
        notLast = true;
      } else {
        updateScrollPosition(Misc.hero.x, Misc.hero.y);
        _mapSaveScrollPosition.set(_mapScrollPosition.x, _mapScrollPosition.y);
      }
      // Rewinding from the lose screen to an earlier snapshot turns the remembered state back into
      // play, so closing the menu resumes the game.
      if (_oldGameState == GAME_LOSE && notLast) {
        _oldGameState = GAME_PROCESS;
      }
      
      gameBackgroundColor.restore();
      buttonTime.clearState();
      // Controls slide back only when the menu will return to play.
      if (_oldGameState == GAME_PROCESS) {
        gameBackgroundColor.restore();
        dpadMovePoint.back();
        fireMovePoint.back();
      }
    } else {
      if (historyButtonX != 0) {
        // Each snapshot owns an equal slice of the bar. With 10 snapshots a slice is 56.4 units,
        // so a finger at x 200 gives (200 - 30) / 56.4 = 3, and the clamp to 563 caps the index at
        // 9.
        float stepX = (float) TIME_BAR_WIDTH / maxHistoryState;
        curHistoryState = (int) (Math.max(Math.min(historyButtonX - TIME_BAR_X, TIME_BAR_WIDTH - 1), 0) / stepX);
        // After the finger lifts, the last position is used once and then cleared.
        if (!historyButtonPressed)
          historyButtonX = 0;
      }
      // The snapshot is loaded only when the cursor changes, not on every frame.
      if (curHistoryState != oldHistoryState) {
        if (curHistoryState == maxHistoryState - 1) {
          historyObjects = _misc.objects;
          heroHistoryDirection = Misc.hero.direction;
          updateScrollPosition(Misc.hero.x, Misc.hero.y);
        } else {
          // Older snapshots are drawn from separate history sprites so the live ones keep the
          // current level.
          historyObjects = _misc.historyObjects;
          fromHistory(curHistoryState, HISTORY_VIEW);
        }
        oldHistoryState = curHistoryState;
      }
    }
  }

  /**
   * Appends one snapshot: portal state, score and ammo as bytes, the portal animation as a short
   * and its visibility, the hero direction as a byte, the index of Misc.inwater as a short or -1,
   * then each monster's own record. fromHistory() reads this layout byte for byte.
   */
  public void addHistory() {
    // save current level to history
    history = _misc.history;
    Monster[] mon = Misc.mon;
    int length = mon.length;
    
    try {
      // create data buffer
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // write the level state
      dos.writeByte(_portalState);
      dos.writeByte(_amountScore);
      dos.writeByte(_amountAmunition);

      dos.writeShort(Misc.sPortal.getAnimation());
      dos.writeBoolean(Misc.sPortal.getVisible());
      
      Monster h = Misc.hero;
      dos.writeByte(h.direction);
      
      int inwater = -1;
      if (Misc.inwater != null) {
        inwater = Misc.inwater.index;
      }
      dos.writeShort(inwater);
      
      for (int i = 0 ; i < length; i++) {
        mon[i].toHistory(dos);
      }

      byte[] buffer = baos.toByteArray();
      // Each snapshot is a separate byte array in the shared history vector.
      history.add(buffer);

      // close stream
      dos.close();
      baos.close();
    } catch (Exception ex) {
      Log.e(_TAG, "addHistory()", ex);
    }
  }

  /**
   * Reads one snapshot. VIEW mode only positions the history sprites and scrolls to the hero; GET
   * mode writes the fields back into the live level and cuts the history there.
   */
  public void fromHistory(final int state, final int mode) {
    Vector<byte[]> history = _misc.history;

    try {
      byte[] buffer = history.get(state);
      ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
      DataInputStream dis = new DataInputStream(bais);

      // read the saved level state
      if (mode == HISTORY_VIEW) {
        // The portal state and score bytes are skipped because the view only shows ammo.
        dis.skip(2);
        _amountHistoryAmunition = dis.readByte();
        
        // Slot 0 of the history sprites is the portal; monster i uses slot i + 1.
        Sprite spr = historyObjects[0];
        spr.setAnimation(dis.readShort());
        spr.setVisible(dis.readBoolean());
        
        heroHistoryDirection = dis.readByte();
        // Skips the inwater index, which only GET mode restores.
        dis.skip(2);


        int length = Misc.mon.length;
        for (int i = 0 ; i < length; i++) {
          // The first six bytes after the start of a monster record are cell, step x, step y,
          // animation and visibility; the following 12 bytes are skipped.
          int  cell = dis.readShort();
          int  stepX = dis.readByte();
          int  stepY = dis.readByte();
          int  animation = dis.readShort();
          boolean  visible = dis.readBoolean();
          dis.skip(12);
          
          spr = historyObjects[i + 1];
          // Pixel position comes from the cell in a LEVEL_WIDTH-wide grid plus 12 units per step.
          int x = cell % Misc.LEVEL_WIDTH * Misc.CELL_SIZE + stepX * 12;
          int y = cell / Misc.LEVEL_WIDTH * Misc.CELL_SIZE + stepY * 12;
          // KOLOBOK is the hero. Its animation is not copied, but the view is scrolled to it.
          if (Misc.mon[i].type != Misc.KOLOBOK) {
            spr.setAnimation(animation);
            spr.setVisible(visible);
          }
          else {
            updateScrollPosition(x, y);
          }
          spr.position(x, y);
          spr.setCell(cell);
        }
      } else if (mode == HISTORY_GET) {
        // The fields are read back in the same order addHistory() wrote them.
        _portalState = dis.readByte();
        _amountScore = dis.readByte(); 
        _amountAmunition = dis.readByte();
        Sprite spr = _misc.objects[0];
        spr.setAnimation(dis.readShort());
        spr.setVisible(dis.readBoolean());
        // Skips the hero direction byte of the header.
        dis.skip(1);
        int inwater = dis.readShort();
        Misc.inwater = (inwater != -1) ? Misc.mon[inwater] : null;
        
        int length = Misc.mon.length;
        for (int i = 0 ; i < length; i++) {
          Misc.mon[i].fromHistory(dis);
        }
        // Any shot in progress is dropped and the hero's animation stopped, so play resumes
        // standing.
        heroFiring = false;
        updateScrollPosition(Misc.hero.x, Misc.hero.y);
        _mapSaveScrollPosition.set(_mapScrollPosition.x, _mapScrollPosition.y);
        Misc.hero.getSprite().stopAnimation();

        // Keeps entries 0 through curHistoryState, so later snapshots are discarded and new moves
        // continue from here.
        history.setSize(curHistoryState + 1);
      }
    } catch (Exception ex) {
      Log.e(_TAG, "fromHistory()", ex);
    }
  }

  private void prepareBuffers() {
    if (buffer == null) {
      // Room for six 2D float vertices: 4 bytes times 2 coordinates times 6 = 48 bytes, the most
      // any helper uses.
      buffer = ByteBuffer.allocateDirect(4 * 2 * 6).order(ByteOrder.nativeOrder()).asFloatBuffer();
      // Six RGBA colours of 4 bytes each for the gradient fan.
      colorBuffer = ByteBuffer.allocateDirect(6 * 4);
    }
  }

  /**
   * Draws the bar, the cursor thumb over the current snapshot and the ok and cancel icons. The
   * thumb is one slice wide but at least 24 units; a wider thumb is built from pieces.
   */
  public void drawHistory(GL10 gl) {
    int barY = historyMovePoint.getY();
    _frames.get(FRAME_TIME_BAR).draw(gl, 13, barY);

    float stepX = (float) TIME_BAR_WIDTH / maxHistoryState;
    // With 10 snapshots the slice is 56.4 units, wider than 24, so the pieced thumb is used.
    float width = Math.max(stepX, TIME_BUTTON_WIDTH);
    float x = curHistoryState * stepX;

    // While dragging, the thumb is centred under the finger instead of snapped to a slice.
    if (historyButtonX != 0) {
      x = historyButtonX - TIME_BAR_X - width / 2;
    }
    
    if (x < 0) {
      x = 0;
    }
    // Keeps the thumb inside the bar's right end.
    if (x + width > TIME_BAR_WIDTH - 3) {
      x = TIME_BAR_WIDTH - (int) width;
    }

    if (width != TIME_BUTTON_WIDTH) {
      Frame left = _frames.get(FRAME_TIME_BUTTON + 1);
      Frame center = _frames.get(FRAME_TIME_BUTTON + 2);
      Frame right = _frames.get(FRAME_TIME_BUTTON + 4);
      Frame one = _frames.get(FRAME_TIME_BUTTON + 3);
      int xs = (int) x + TIME_BAR_X;
      int ys = barY + 2;
      int centerWidth = (int) center.getWidth();

      // whole center pieces first, then single columns for the rest
      int x1 = xs + 7;
      // Fills the thumb between its 7-unit end caps with whole center pieces: a width of 56 leaves
      // 42 units, so 8-wide pieces fit 5 times for 40 units.
      int end = x1 + ((int) width - 14) / centerWidth * centerWidth;
      for (; x1 < end; x1 += centerWidth) {
        center.draw(gl, x1, ys);
      }
      // The remaining columns, 2 in that example, are drawn one unit at a time.
      end = xs + 7 + ((int) width - 14);
      for (; x1 < end; x1++) {
        one.draw(gl, x1, ys);
      }
      left.draw(gl, xs + 7, ys, Frame.RIGHT);
      right.draw(gl, end, ys);      
    }
    else {
      _frames.get(FRAME_TIME_BUTTON).draw(gl, (int) x + TIME_BAR_X - 11, barY + 2);
    }

    int buttonX = historyButtonMovePoint.getX();
    // The cancel icon shows the menu icon when cancel leads to level select.
    if (buttonTime.isProcess()) {
      _frames.get(Sprite.BUTTON_MENU).draw(gl, (int) buttonHistoryCancel.getCX() + buttonX, (int) buttonHistoryCancel.getCY(), Frame.HCENTER | Frame.VCENTER);
    }
    else {
      _frames.get(Sprite.BUTTON_CANCEL).draw(gl, (int) buttonHistoryCancel.getCX() + buttonX, (int) buttonHistoryCancel.getCY(), Frame.HCENTER | Frame.VCENTER);
    }
    _frames.get(Sprite.BUTTON_OK).draw(gl, (int) buttonHistoryOk.getCX() + buttonX, (int) buttonHistoryOk.getCY(), Frame.HCENTER | Frame.VCENTER);
  }

  /**
   * Fills a rectangle as a four-vertex triangle strip, with corners scaled from game units to
   * screen pixels.
   */
  private void fillRect(GL10 gl, int x, int y, int width, int height) {
    float scaleX = Main.getRenderer().getScaleX();
    float scaleY = Main.getRenderer().getScaleY();
    
    buffer.position(0);
    buffer.put((x) * scaleX).put((y) * scaleY);
    buffer.put((x) * scaleX).put((y + height) * scaleY);
    buffer.put((x + width) * scaleX).put((y) * scaleY);
    buffer.put((x + width) * scaleX).put((y + height) * scaleY);
    buffer.position(0);

    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buffer);
    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
  }
  
  /**
   * Outlines a rectangle as a four-vertex line loop in scaled coordinates.
   */
  private void drawRect(GL10 gl, int x, int y, int width, int height) {
    float scaleX = Main.getRenderer().getScaleX();
    float scaleY = Main.getRenderer().getScaleY();
    
    buffer.position(0);
    buffer.put((x) * scaleX).put((y) * scaleY);
    buffer.put((x) * scaleX).put((y + height) * scaleY);
    buffer.put((x + width) * scaleX).put((y + height) * scaleY);
    buffer.put((x + width) * scaleX).put((y) * scaleY);
    buffer.position(0);

    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buffer);
    gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
  }
  
  private void drawLine(GL10 gl, int xb, int yb, int xe, int ye) {
    float scaleX = Main.getRenderer().getScaleX();
    float scaleY = Main.getRenderer().getScaleY();
    
    // Swaps endpoints so the line always runs left to right.
    if (xe < xb) {
      int tmp = xe;
      xe = xb;
      xb = tmp;
      tmp = ye;
      ye = yb;
      yb = tmp;
    }
    
    buffer.position(0);
    buffer.put((xb) * scaleX).put((yb) * scaleY);
    buffer.put((xe) * scaleX).put((ye) * scaleY);
    buffer.position(0);

    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buffer);
    gl.glDrawArrays(GL10.GL_LINES, 0, 2);
  }
  
  /**
   * Draws a rectangle as a triangle fan from its centre so the colour blends from centerColor in
   * the middle to mainColor at the edges.
   */
  private void drawCenterGradient(GL10 gl, int x, int y, int width, int height, int mainColor, int centerColor) {
    gl.glShadeModel(GL10.GL_SMOOTH);

    // ByteBuffer's default order is big-endian, so an int 0xRRGGBBAA lands as the bytes R, G, B, A
    // that glColorPointer reads.
    colorBuffer.position(0);
    colorBuffer.putInt(centerColor);
    colorBuffer.putInt(mainColor);
    colorBuffer.putInt(mainColor);
    colorBuffer.putInt(mainColor);
    colorBuffer.putInt(mainColor);
    colorBuffer.putInt(mainColor);

    // draw colorBuffer with glColorPointer
    colorBuffer.position(0);
    gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);

    float scaleX = Main.getRenderer().getScaleX();
    float scaleY = Main.getRenderer().getScaleY();
    
    // draw
    buffer.position(0);
    // The centre vertex comes first, then the four corners and the first corner again to close the
    // fan.
    buffer.put((width / 2 + x) * scaleX).put((height / 2 + y) * scaleY);
    buffer.put((x) * scaleX).put((y) * scaleY);
    buffer.put((x + width) * scaleX).put((y) * scaleY);
    buffer.put((x + width) * scaleX).put((y + height) * scaleY);
    buffer.put((x) * scaleX).put((y + height) * scaleY);
    buffer.put((x) * scaleX).put((y) * scaleY);
    buffer.position(0);

    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buffer);
    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 6);
    
    // disable colorBuffer
    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    // restore default shade
    gl.glShadeModel(GL10.GL_FLAT);
  }
  
  /**
   * Opens the tutorial screen. The cancel button is created once; the window starts one screen
   * above its place and the next and prev buttons below the screen, then all slide in while the
   * tint turns grey. The play controls also hide when the tutorial was started by the game.
   */
  public void initTutorial() {
    if (buttonTutorialCancel == null) {
      Frame button = _frames.get(Sprite.BUTTON_CANCEL);
      buttonTutorialCancel = new Button(0, 0, button.getHeight() + 20 * 2, 20 * 2 + button.getHeight(), Button.RECTANGLE);
      tutorialCancelMovePoint.set(GAME_WIDTH, 0);
      tutorialWindowMovePoint.set(_tutorial.getOffsetX(), _tutorial.getOffsetY() - GAME_HEIGHT);
      tutorialButtonsMovePoint.set((int) buttonTutorialNext.getX(), GAME_HEIGHT);
      
    }
    buttonTutorialCancel.visible(true);
    _tutorial.startLast();
    
    menuTimer = MENU_TIMER;
    menuState = MENU_STATE_TUTORIAL;
    nextMenuState = MENU_STATE_UNKNOWN;

    gameBackgroundColor.colorTo(0xAAAAAAFF, 500);
    
    tutorialCancelMovePoint.moveTo(534, 0, 500);
    tutorialWindowMovePoint.moveTo(_tutorial.getOffsetX(), _tutorial.getOffsetY(), 500);
    tutorialButtonsMovePoint.moveTo((int) buttonTutorialNext.getX(), (int) buttonTutorialNext.getY(), 500);
    // When opened from the main menu the controls are already hidden.
    if (tutorialActivatedFromGame) {
      dpadMovePoint.moveTo(-DPAD_RADIUS / 4, DPAD_CENTER_POSITION_Y + 200, 500);
      fireMovePoint.moveTo(GAME_WIDTH, GAME_HEIGHT, 500);
    }
  }
  
  private void removeTutorialButtons() {
    if (buttonTutorialCancel != null) {
      buttonTutorialCancel.visible(false);
      buttonTutorialNext.visible(false);
      buttonTutorialPrev.visible(false);
    }
  }
  
  /**
   * Cancel is tested from the right edge, next and prev in plain screen coordinates; an UP
   * elsewhere clears all three.
   */
  public void updateTutorialButtons(final float touchX, final float touchY, final int eventAction) {
    final float diffX = GAME_WIDTH - touchX;

    if (buttonTutorialCancel.contains(diffX, touchY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonTutorialCancel.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonTutorialCancel.released();
      }
    }

    else if (buttonTutorialNext.contains(touchX, touchY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonTutorialNext.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonTutorialNext.released();
      }
    }
    
    else if (buttonTutorialPrev.contains(touchX, touchY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonTutorialPrev.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonTutorialPrev.released();
      }
    }
    
    else if (eventAction == MotionEvent.ACTION_UP) {
      buttonTutorialCancel.clearState();
      buttonTutorialNext.clearState();
      buttonTutorialPrev.clearState();
    }
  }

  /**
   * Cancel animates the tutorial out, and updateMenu() finishes it when the timer reaches zero;
   * otherwise the tutorial runs its own update.
   */
  public void updateTutorial(long time) {
    if (buttonTutorialCancel.isPressed() || buttonTutorialCancel.wasPressed()) {
      menuTimer = -MENU_TIMER;
      tutorialCancelMovePoint.back();
      tutorialWindowMovePoint.back();
      tutorialButtonsMovePoint.back();
      gameBackgroundColor.restore();
      if (tutorialActivatedFromGame) {
        dpadMovePoint.back();
        fireMovePoint.back();
      }
    }
    else {
      _tutorial.update(time);
    }
  }

  /**
   * The next and prev icons follow tutorialButtonsMovePoint's y so they slide with it.
   */
  public void drawTutorial(GL10 gl) {
    _tutorial.draw(gl, tutorialWindowMovePoint.getX(), tutorialWindowMovePoint.getY());
    if (buttonTutorialNext.isVisible()) {
      _frames.get(Sprite.BUTTON_TUTORIAL_NEXT).draw(gl, (int) buttonTutorialNext.getCX(), tutorialButtonsMovePoint.getY() + (int) buttonTutorialNext.getHeight() / 2, Frame.HCENTER | Frame.VCENTER);
    }
    if (buttonTutorialPrev.isVisible()) {
      _frames.get(Sprite.BUTTON_TUTORIAL_PREV).draw(gl, (int) buttonTutorialPrev.getCX(), tutorialButtonsMovePoint.getY() + (int) buttonTutorialPrev.getHeight() / 2, Frame.HCENTER | Frame.VCENTER);
    }
    _frames.get(Sprite.BUTTON_CANCEL).draw(gl, tutorialCancelMovePoint.getX() + (int) buttonTutorialCancel.getCX(), tutorialCancelMovePoint.getY() + (int) buttonTutorialCancel.getCY(), Frame.HCENTER | Frame.VCENTER);    
  }
  
  /**
   * Lays out the main menu once, in panel-local coordinates. A time frame 40 wide gives buttons 80
   * by 60 at x 35, a gap of (373 - 100 - 240) / 5 = 6, and rows at y 89, 155, 221 and 287.
   */
  private void initMenu() { 
    if (buttonMenuTimeBack == null) {
      Frame button = _frames.get(Sprite.BUTTON_TIME);
      final int buttonWidth = (int) (button.getWidth() + 20 * 2);
      final int buttonHeight = buttonWidth - 20;
      int buttonX = (MENU_WIDTH - buttonWidth) >> 1;
      int space = (MENU_HEIGHT - MENU_HEADER_HEIGHT - buttonHeight * 4) / (MENU_BUTTON_COUNT);
      int buttonY = space + MENU_HEADER_HEIGHT - 17;

      buttonMenuTimeBack = new Button(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, Button.RECTANGLE);

      buttonY += buttonHeight + space;

      buttonMenuTutorial = new Button(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, Button.RECTANGLE);
      buttonY += buttonHeight + space;
      
      buttonMenuSoundToogle = new Button(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, Button.RECTANGLE);
      buttonY += buttonHeight + space;

      buttonMenuExitGame = new Button(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, Button.RECTANGLE);

      // Resume is centred on x 0, straddling the panel's left edge, and sits at y (373 - 60) / 2 =
      // 156 with 60-high buttons.
      buttonX = -(buttonWidth / 2);
      buttonY = (MENU_HEIGHT - buttonHeight) / 2;

      buttonMenuResumeGame = new Button(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, Button.RECTANGLE);
    }
    buttonMenuTimeBack.visible(true);
    buttonMenuSoundToogle.visible(true);
    buttonMenuTutorial.visible(true);
    buttonMenuResumeGame.visible(true);
    buttonMenuExitGame.visible(true);

    // A positive timer blocks menu input until the panel has slid in.
    menuTimer = MENU_TIMER;
    menuState = MENU_STATE_MAIN;
    nextMenuState = MENU_STATE_UNKNOWN;

    gameBackgroundColor.colorTo(0xAAAAAAFF, 500);
    // The panel starts at x 649, past the right edge, and slides to x 473.
    menuMovePoint.moveTo(MENU_X, 0, 500);
  }

  private void removeMenuButtons() {
    if (buttonMenuTimeBack != null) {
      buttonMenuTimeBack.visible(false);
      buttonMenuSoundToogle.visible(false);
      buttonMenuTutorial.visible(false);
      buttonMenuResumeGame.visible(false);
      buttonMenuExitGame.visible(false);
    }
  }

  /**
   * Menu buttons are tested in panel coordinates; an UP outside all of them clears every menu
   * button.
   */
  private void updateMenuButtons(final float touchX, final float touchY, final int eventAction) {
    final float diffX = touchX - MENU_X;
    final float diffY = touchY - MENU_Y;

    if (buttonMenuTimeBack.contains(diffX, diffY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonMenuTimeBack.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonMenuTimeBack.released();
      }
    }
    else if (buttonMenuSoundToogle.contains(diffX, diffY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonMenuSoundToogle.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonMenuSoundToogle.released();
      }
    }
    else if (buttonMenuTutorial.contains(diffX, diffY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonMenuTutorial.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonMenuTutorial.released();
      }
    }
    else if (buttonMenuResumeGame.contains(diffX, diffY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonMenuResumeGame.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonMenuResumeGame.released();
      }
    }

    else if (buttonMenuExitGame.contains(diffX, diffY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonMenuExitGame.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonMenuExitGame.released();
      }
    } 
    else if (eventAction == MotionEvent.ACTION_UP) {
      buttonMenuTimeBack.clearState();
      buttonMenuSoundToogle.clearState();
      buttonMenuTutorial.clearState();
      buttonMenuResumeGame.clearState();
      buttonMenuExitGame.clearState();
    }
  }

  /**
   * While the timer runs nothing but the countdown happens. A positive timer counts down to 0 and
   * enables input; a negative one counts up to 0, and then the current screen hands over to
   * nextMenuState.
   */
  private void updateMenu(long time) {
    if (menuTimer != 0) {
      if (menuTimer > 0) {
        menuTimer -= time;
        if (menuTimer < 0) {
          menuTimer = 0;
        }
      } else {
        menuTimer += time;
        if (menuTimer >= 0) {
          menuTimer = 0;
          // Leaving the main menu hides its buttons first, then opens the queued screen.
          if (menuState == MENU_STATE_MAIN) {
            removeMenuButtons();

            switch (nextMenuState) {
            case MENU_STATE_HISTORY:
              initHistory();
              break;
            case MENU_STATE_RESUME_GAME:
              closeMenu();
              break;
            case MENU_STATE_TUTORIAL:
              initTutorial();
              break;
            // The exit button's target is named LEVEL_SELECT, but it shows the exit dialog, posted
            // to the activity's thread.
            case MENU_STATE_LEVEL_SELECT:
              // the exit button shows the exit dialog
              Main.getActivity().showDialogSafe(Main.DIALOG_EXIT);
              break;
            default:
              break;
            }
          } 
          else if (menuState == MENU_STATE_HISTORY) {
            removeHistoryButtons();
            buttonTime.clearState();
            
            if (nextMenuState == Game.MENU_STATE_MAIN) {
              initMenu();
            }
            else if (nextMenuState == Game.MENU_STATE_LEVEL_SELECT) {
              initLevelSelectMenu();
            }
            else {
              closeMenu();
            }
          }
          else if (menuState == MENU_STATE_TUTORIAL) {
            // Tutorial returns to play or to the main menu, depending on where it was opened.
            removeTutorialButtons();
            _tutorial.finish();
            if (tutorialActivatedFromGame) {
              closeMenu();
              tutorialActivatedFromGame = false;
            }
            else {
              initMenu();
            }
          }
          else if (menuState == MENU_STATE_LEVEL_SELECT) {
            // Changing page applies newPage and rebuilds the grid; any other exit from level
            // select starts the chosen level.
            if (nextMenuState == MENU_STATE_LEVEL_SELECT) {
              currentPage = newPage;
              initLevelSelectMenu();
            }
            else {
              closeMenu();
            }
          }
          else if (menuState == MENU_STATE_WINNER) {
            // From the win screen, menu opens level select and next starts the next level.
            if (nextMenuState == MENU_STATE_LEVEL_SELECT) {
              initLevelSelectMenu();
            }
            else {
              // Setting level select first makes closeMenu() call initLevel() for the level
              // already advanced by the win.
              menuState = MENU_STATE_LEVEL_SELECT;
              closeMenu();
            }
          }
        }
      }
      // Button handling below only runs once the transition has finished.
      return;
    }
    
    // Each main menu button starts the exit animation and queues a screen; sound is toggled at
    // once without closing the menu.
    if (menuState == MENU_STATE_MAIN) {
      if (buttonMenuResumeGame.isPressed() || buttonMenuResumeGame.wasPressed()) {
        menuTimer = -MENU_TIMER;
        gameBackgroundColor.restore();
        nextMenuState = MENU_STATE_RESUME_GAME;
        menuMovePoint.back();
        // Controls return only when resuming into play, not into the lose or pause screens.
        if (_oldGameState != GAME_LOSE && _oldGameState != GAME_PAUSE) {
          dpadMovePoint.back();
          fireMovePoint.back();
        }
      } else if (buttonMenuTimeBack.isPressed() || buttonMenuTimeBack.wasPressed()) {
        menuTimer = -MENU_TIMER;
        gameBackgroundColor.restore();
        nextMenuState = MENU_STATE_HISTORY;
        menuMovePoint.back();
      }
      else if (buttonMenuTutorial.isPressed() || buttonMenuTutorial.wasPressed()) {
        menuTimer = -MENU_TIMER;
        gameBackgroundColor.restore();
        nextMenuState = MENU_STATE_TUTORIAL;
        menuMovePoint.back();
      } else if (buttonMenuExitGame.isPressed() || buttonMenuExitGame.wasPressed()) {
        menuTimer = -MENU_TIMER;
        gameBackgroundColor.restore();
        nextMenuState = MENU_STATE_LEVEL_SELECT;
        menuMovePoint.back();
      } else if (buttonMenuSoundToogle.isPressed() || buttonMenuSoundToogle.wasPressed()) {
        // Turning sound on plays a sample so the change is heard.
        SP.setEnable(!SP.isEnable());
        if (SP.isEnable()) {
          SP.playSound(SP.SND_SCORE_TAKE);
        }
        buttonMenuSoundToogle.clearState();
      }
    }
    else if (menuState == MENU_STATE_HISTORY) {
      updateHistory();
    }
    else if (menuState == MENU_STATE_TUTORIAL) {
      updateTutorial(time);
    }
    else if (menuState == MENU_STATE_LEVEL_SELECT) {
      updateLevelSelectMenu(time);
      
    }
    else if (menuState == MENU_STATE_WINNER) {
      updateLevelFinish(time);
    }
  }

  /**
   * The main panel is an untextured gradient with light top and left edges and dark right and
   * bottom edges, then the button icons and the current level number, scaled to 0.8 by 0.7.
   */
  private void drawMenu(GL10 gl) {
    if (menuState == MENU_STATE_MAIN) {
      int x = menuMovePoint.getX();
      int y = MENU_Y;
      
      // Texturing is turned off for the flat shapes and turned back on before the icons are drawn.
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glDisable(GL10.GL_TEXTURE_2D);
      drawCenterGradient(gl, x, y, MENU_WIDTH, MENU_HEIGHT, 0xBBBBBBEE, 0xFFFFFFFF);
      
      gl.glColor4f(1, 1, 1, 0.9f);
      
      drawLine(gl, x, y, x + MENU_WIDTH + 1, y);
      drawLine(gl, x, y, x, y + MENU_HEIGHT + 1);
      
      gl.glColor4f(0, 0, 0, 0.9f);
      drawLine(gl, x + MENU_WIDTH, y + 1, x + MENU_WIDTH, y + MENU_HEIGHT + 1);
      drawLine(gl, x + 1, y + MENU_HEIGHT, x + MENU_WIDTH + 1, y + MENU_HEIGHT);
      
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glColor4f(1, 1, 1, 1);
            
      _frames.get(Sprite.BUTTON_TIME).draw(gl, (int) buttonMenuTimeBack.getCX() + x, (int) buttonMenuTimeBack.getCY() + y, Frame.HCENTER | Frame.VCENTER);
      _frames.get(Sprite.BUTTON_TUTORIAL).draw(gl, (int) buttonMenuTutorial.getCX() + x, (int) buttonMenuTutorial.getCY() + y, Frame.HCENTER | Frame.VCENTER);
      _frames.get(Sprite.BUTTON_CANCEL).draw(gl, (int) buttonMenuResumeGame.getCX() + x, (int) buttonMenuResumeGame.getCY() + y, Frame.HCENTER | Frame.VCENTER);
      if (SP.isEnable() == false) {
        _frames.get(Sprite.BUTTON_SOUND_OFF).draw(gl, (int) buttonMenuSoundToogle.getCX() + x, (int) buttonMenuSoundToogle.getCY() + y, Frame.HCENTER | Frame.VCENTER);
      }
      else {
        _frames.get(Sprite.BUTTON_SOUND_ON).draw(gl, (int) buttonMenuSoundToogle.getCX() + x, (int) buttonMenuSoundToogle.getCY() + y, Frame.HCENTER | Frame.VCENTER);
      }
      _frames.get(Sprite.BUTTON_MENU).draw(gl, (int) buttonMenuExitGame.getCX() + x, (int) buttonMenuExitGame.getCY() + y, Frame.HCENTER | Frame.VCENTER);
      
      float scaleX = 0.8f;
      float scaleY = 0.7f;
      Frame level = _frames.get(NUMBER_0 + 10);
      level.draw(gl, x + MENU_WIDTH / 2, y, Frame.HCENTER, scaleX, scaleY);
      // The number is placed just below the scaled level label.
      y += (int) level.getHeight() * scaleY;
      
      int numberWidth = numberWidth(Misc.level, scaleX);
      drawNumber(gl, Misc.level, x + (MENU_WIDTH - numberWidth) / 2, y, scaleX, scaleY);
    }
    else if (menuState == MENU_STATE_HISTORY) { 
      drawHistory(gl);
    }
    else if (menuState == MENU_STATE_TUTORIAL) {
      drawTutorial(gl);
    }
    else if (menuState == MENU_STATE_LEVEL_SELECT) {
      drawLevelSelectMenu(gl);
    }
    else if (menuState == MENU_STATE_WINNER) {
      drawLevelFinish(gl);
    }
  }
  
  /**
   * Builds a level select page. The buttons and move points are created once; each of the 24
   * buttons flies in from a random point on a circle of radius 488 around the screen centre to its
   * grid slot, and the controls and tint are restored.
   */
  public void initLevelSelectMenu() {

    if (levelSelectMovePoints == null) {
      
      levelSelectMovePoints = new MovePoint[BUTTONS_ON_PAGE];
      
      buttonLevelSelectMenuExit = new Button(0, 0, 90, LEVEL_SELECT_BOTTOM_BORDER, Button.RECTANGLE);
      int x = GAME_WIDTH / 2 - 75;
      buttonLevelSelectPrev = new Button(x  - 90, 0, x, LEVEL_SELECT_BOTTOM_BORDER, Button.RECTANGLE);
      x += 150;
      buttonLevelSelectNext = new Button(x, 0, x + 90, LEVEL_SELECT_BOTTOM_BORDER, Button.RECTANGLE);
      
      buttonExitMovePoint = new MovePoint(GAME_WIDTH, GAME_HEIGHT);
      for (int i = 0, size = BUTTONS_ON_PAGE; i < size; i++) {
        levelSelectMovePoints[i] = new MovePoint();
      }
    }
    
    buttonLevelSelectMenuExit.clearState();
    buttonLevelSelectNext.clearState();
    buttonLevelSelectPrev.clearState();
    buttonLevelSelectNext.visible(false);
    buttonLevelSelectPrev.visible(false);   
    
    int stepX = 3;
    int stepY = 0;
    int startX = stepX + 5;
    int startY = stepY + 5;
    
    // generate random position
    int Radius = (int) Math.sqrt(238388.0d);
    // Grid slots start at (8, 5) and step 103 across and 75 down, so the last column spans x 523
    // to 623 and the last row y 230 to 305.
    for (int i = 0, button = 0; i < BUTTONS_IN_A_COLUMN; i++) {
      for (int j = 0; j < BUTTONS_IN_A_ROW; j++) {
        int angle = Misc.rnd.nextInt(360);
        final int x = (int) (Radius * Math.sin(angle)) + GAME_WIDTH / 2;
        final int y = (int) (Radius * Math.cos(angle)) + GAME_HEIGHT / 2;
        levelSelectMovePoints[button].set(x, y);
        levelSelectMovePoints[button].moveTo(startX + j * (LEVEL_BUTTON_WIDTH + stepX), startY + i * (LEVEL_BUTTON_HEIGHT + stepY), 500);
        button++;
      }
    }
    
    // The exit button slides to the bottom-right corner.
    buttonExitMovePoint.moveTo(GAME_WIDTH - 90, GAME_HEIGHT - LEVEL_SELECT_BOTTOM_BORDER, 500);
    
    newLevel = 0;
    _gameState = GAME_MENU;
    menuTimer = MENU_TIMER;
    menuState = MENU_STATE_LEVEL_SELECT;
    nextMenuState = MENU_STATE_UNKNOWN;

    gameBackgroundColor.restore();
    dpadMovePoint.back();
    fireMovePoint.back();
    
    // Pages 0 to 3 give four pages; prev shows from page 1 on and next up to page 2.
    int maxPage = 3;
    if (currentPage >  0) {
      buttonLevelSelectPrev.visible(true);
    }
    if (currentPage <  maxPage) {
      buttonLevelSelectNext.visible(true);
    }
  }

  public void updateLevelSelectButtons(final float touchX, final float touchY, final int eventAction) {
    // Touches are ignored while the page is animating.
    if (menuTimer != 0) {
      return;
    }
    // Exit is tested from the bottom-right corner, next and prev from the bottom-left using the
    // mirrored y.
    if (buttonLevelSelectMenuExit.contains(GAME_WIDTH - touchX, GAME_HEIGHT - touchY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonLevelSelectMenuExit.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonLevelSelectMenuExit.released();
      }
    }
    
    else if (buttonLevelSelectNext.isVisible() && buttonLevelSelectNext.contains(touchX, GAME_HEIGHT - touchY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonLevelSelectNext.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonLevelSelectNext.released();
      }
    }
    
    else if (buttonLevelSelectPrev.isVisible() && buttonLevelSelectPrev.contains(touchX, GAME_HEIGHT - touchY)) {
      if (eventAction == MotionEvent.ACTION_DOWN) {
        buttonLevelSelectPrev.pressed();
      } else if (eventAction == MotionEvent.ACTION_UP) {
        buttonLevelSelectPrev.released();
      }
    }
    
    else {
      // Level buttons are tested at their animated positions. On page 1 slot 2 picks level 27, if
      // 26 is below maxLevel.
      int maxLevel = cheats ? Misc.LEVEL_MAX : levelUnlock;
      for (int i = 0; i < BUTTONS_ON_PAGE; i++) {
        final int bX = levelSelectMovePoints[i].getX();
        final int bY = levelSelectMovePoints[i].getY();
        
        if (touchX > bX && touchX < bX + LEVEL_BUTTON_WIDTH
            && touchY > bY && touchY < bY + LEVEL_BUTTON_HEIGHT) {
          // Levels up to the unlocked maximum can be picked. Slots at index 24 or above show
          // the upgrade dialog instead. Locked slots below 24 do nothing.
          if (currentPage * BUTTONS_ON_PAGE + i < maxLevel) {
            newLevel = i + 1 + currentPage * BUTTONS_ON_PAGE;
            return;
          }
          if (currentPage * BUTTONS_ON_PAGE + i >= Misc.LEVEL_MAX) {
            Main.getActivity().showDialogSafe(Main.DIALOG_UPGRADE);
            return;
          }
        }
      }
    }
  }

  /**
   * Exit closes the activity. Next and prev animate the page out with the new page queued. A
   * picked level is stored in Misc.level and the page animates out, after which closeMenu() starts
   * it.
   */
  public void updateLevelSelectMenu(long time) {
    if (buttonLevelSelectMenuExit.isPressed() || buttonLevelSelectMenuExit.wasPressed()) {
      Main.getActivity().finish();
    } 
    else if (buttonLevelSelectNext.isPressed() || buttonLevelSelectNext.wasPressed()) {
      menuTimer = -MENU_TIMER;
      nextMenuState = MENU_STATE_LEVEL_SELECT;
      for (int i = 0, size = BUTTONS_ON_PAGE; i < size; i++) {
        levelSelectMovePoints[i].back();
      }
      buttonExitMovePoint.back();
      newPage = currentPage + 1;
    }
    else if (buttonLevelSelectPrev.isPressed() || buttonLevelSelectPrev.wasPressed()) {
      menuTimer = -MENU_TIMER;
      nextMenuState = MENU_STATE_LEVEL_SELECT;
      for (int i = 0, size = BUTTONS_ON_PAGE; i < size; i++) {
        levelSelectMovePoints[i].back();
      }
      buttonExitMovePoint.back();
      newPage = currentPage - 1;
    }
    else if (newLevel != 0) {
      Misc.level = newLevel;
      menuTimer = -MENU_TIMER;
      for (int i = 0, size = BUTTONS_ON_PAGE; i < size; i++) {
        levelSelectMovePoints[i].back();
      }
      buttonExitMovePoint.back();
    }
  }

   /**
    * Draws the background, all 24 buttons, the page bar and the exit and arrow icons. A button is
    * active when its level number is at most the unlocked level, or LEVEL_MAX with cheats.
    */
   public void drawLevelSelectMenu(GL10 gl) {
     _frames.get(LEVEL_SELECT_BACKGROUND).draw(gl, 0, 0);
     int maxLevel = cheats ? Misc.LEVEL_MAX : levelUnlock;
    for (int i = 0; i < BUTTONS_ON_PAGE; i++) {
      drawLevelSelectButton(gl, levelSelectMovePoints[i].getX(), levelSelectMovePoints[i].getY(), i + currentPage * BUTTONS_ON_PAGE, i + 1 + currentPage * BUTTONS_ON_PAGE <= maxLevel);
    }
    
    // The page bar starts at (624 - 130) / 2 = 247; the current page gets a larger marker with a
    // white outline.
    int x = (GAME_WIDTH - PAGE_BAR_WIDTH) / 2;
    int y = buttonExitMovePoint.getY() + 35 + 10;
    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glDisable(GL10.GL_TEXTURE_2D);
    gl.glColor4f(1, 1, 0, 1);
    for (int i = 0; i < 4; i++) { 
      if (i == currentPage) {
        fillRect(gl, x, y - 15, LARGE_BAR_WIDTH, LARGE_BAR_HEIGHT);
        gl.glColor4f(1, 1, 1, 1);
        drawRect(gl, x - 3, y - 15 - 3, LARGE_BAR_WIDTH + 5, LARGE_BAR_HEIGHT + 5);
        gl.glColor4f(1, 1, 0, 1);
        x += LARGE_BAR_WIDTH; 
      }
      else {
        fillRect(gl, x, y - SMALL_BAR_HEIGHT, SMALL_BAR_WIDTH, SMALL_BAR_HEIGHT);
        x += SMALL_BAR_WIDTH; 
      }
      x += 10;
    }
    gl.glColor4f(1, 1, 1, 1);
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glEnable(GL10.GL_TEXTURE_2D);
    
    // Digits use LEVEL_SELECT_NUMBERS + 0..9; +10 is the exit icon, +11 prev and +12 next.
    _frames.get(LEVEL_SELECT_NUMBERS + 10).draw(gl, buttonExitMovePoint.getX() + (int) buttonLevelSelectMenuExit.getCX(), buttonExitMovePoint.getY() + (int) buttonLevelSelectMenuExit.getCY(), Frame.HCENTER | Frame.VCENTER);
    if (buttonLevelSelectNext.isVisible()) {
      _frames.get(LEVEL_SELECT_NUMBERS + 12).draw(gl, (int) buttonLevelSelectNext.getCX(), buttonExitMovePoint.getY() + (int) buttonLevelSelectMenuExit.getCY(), Frame.HCENTER | Frame.VCENTER);
    }
    if (buttonLevelSelectPrev.isVisible()) {
      _frames.get(LEVEL_SELECT_NUMBERS + 11).draw(gl, (int) buttonLevelSelectPrev.getCX(), buttonExitMovePoint.getY() + (int) buttonLevelSelectMenuExit.getCY(), Frame.HCENTER | Frame.VCENTER);
    }
  }
  
  /**
   * Images repeat every page through number % 24. Level 31 (number 30) uses image frame BUTTON +
   * 7, with its tens digit 3 at x + 5 and its ones digit 1 at x + 19; levels below 10 draw one
   * digit at x + 12.
   */
  public void drawLevelSelectButton(GL10 gl, int x, int y, int number, boolean mode) {
    Frame button = _frames.get(LEVEL_SELECT_BUTTON + (mode ? 0 : LEVEL_SELECT_INACTIVE));
    Frame image = _frames.get(LEVEL_SELECT_BUTTON + number % BUTTONS_ON_PAGE + 1 + (mode ? 0 : LEVEL_SELECT_INACTIVE));

    int levelNumber = number + 1;
    button.draw(gl, x, y);
    image.draw(gl, x + 37, y + 9);
    
    if (levelNumber < 10) {
      _frames.get(LEVEL_SELECT_NUMBERS + levelNumber).draw(gl, x + 12, y + 20);
    } else {
      int n = levelNumber % 10;
      int tens = levelNumber / 10;
      _frames.get(LEVEL_SELECT_NUMBERS + n).draw(gl, x + 19, y + 20);
      _frames.get(LEVEL_SELECT_NUMBERS + tens).draw(gl, x + 5, y + 20);
    }
  }
    
  public int getMenuState() {
    return menuState;
  }
  
  /**
   * Start positions: the pad at (50, 224), which is its centre less 50, and the menu panel
   * off-screen at x 649; the others are set later by setTouch() and the screen init methods.
   */
  public void initSpecial() {
    gameBackgroundColor = new Color(0xFFFFFFFF);
    dpadMovePoint = new MovePoint(50, 224);
    menuMovePoint = new MovePoint(649, 0);
    fireMovePoint = new MovePoint();
    
    historyMovePoint = new MovePoint();
    historyButtonMovePoint = new MovePoint();
    
    timeMovePoint = new MovePoint();
    pauseMovePoint = new MovePoint();

    tutorialWindowMovePoint = new MovePoint();
    tutorialCancelMovePoint = new MovePoint();
    tutorialButtonsMovePoint = new MovePoint();
  }
  
  /**
   * Advances every tint and move-point animation by the elapsed time on every update, in menus as
   * well as in play. The win points only advance once the first win has created them, and the
   * level buttons only while level select is shown.
   */
  public void updateSpecial(long time) {
    gameBackgroundColor.update(time);
    dpadMovePoint.update(time);
    menuMovePoint.update(time);
    fireMovePoint.update(time);

    historyMovePoint.update(time);
    historyButtonMovePoint.update(time);
    
    timeMovePoint.update(time);
    pauseMovePoint.update(time);
    
    tutorialButtonsMovePoint.update(time);
    tutorialCancelMovePoint.update(time);
    tutorialWindowMovePoint.update(time);
    
    if (winLevelMovePoint != null) {
      winLevelMovePoint.update(time);
      winNumberMovePoint.update(time);
      winCompleteMovePoint.update(time);
      winTapMovePoint.update(time);
    }
    if (menuState == MENU_STATE_LEVEL_SELECT) {
      for (int i = 0, size = BUTTONS_ON_PAGE; i < size; i++) {
        levelSelectMovePoints[i].update(time);
      }
      buttonExitMovePoint.update(time);
    }

  }

}

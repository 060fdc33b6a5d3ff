/*
 * Android activity that hosts the game. onCreate makes the window full-screen without a title,
 * builds a Game, a GameView and an SP, and shows the view. Static getters give the rest of the
 * program access to these objects; the activity and view references are cleared in onDestroy,
 * while the game is kept. Lifecycle calls and key, trackball and touch input are passed on to the
 * game and the view. The game asks for the exit, restart and upgrade dialogs through
 * showDialogSafe, which hands the request to the UI thread.
 */
package com.bellefen.kolobok.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.bellefen.kolobok.R;
import com.bellefen.kolobok.game.Game;
import com.bellefen.kolobok.game.SP;
import com.flurry.android.FlurryAgent;

public class Main extends Activity {
	public static final boolean LOG = false;
	/**
	 * Set in onCreate and cleared in onDestroy, so getActivity returns null outside that span.
	 */
	private static Main _instance = null;
	/**
	 * Static so any class can reach the view and game through the getters; _view is nulled in
	 * onDestroy, _game keeps the last instance.
	 */
	private static GameView _view;
	private static Game _game;
	private static final String _TAG = "Main";
	private SP _sp;
	
	/**
	 * Dialog ids passed to showDialog or showDialogSafe and switched on in onCreateDialog.
	 */
	public final static int DIALOG_EXIT = 0;
	public final static int DIALOG_RESTART = 1;
	public final static int DIALOG_UPGRADE = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_instance = this;
		
		// Making full-screen without title
		Window w = getWindow(); 
		// Window flags and requestFeature have to come before setContentView, because the platform
		// rejects requestFeature once content has been added.
		w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    w.requestFeature(Window.FEATURE_NO_TITLE);
	    
		// Created fresh on every onCreate, replacing any objects left in the static fields by an
		// earlier activity instance.
		_game = new Game();
		_view = new GameView();
		_sp = new SP(this);
		setContentView(_view);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session covers the visible span: it starts here and ends in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); 
	}

	@Override
	protected void onStop() {
	    FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Null checks let pause and resume run even after onDestroy has cleared _view.
		if (_view != null) {
			_view.onPause();
		}
		if (_game != null) {
			_game.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_view != null) {
			_view.onResume();
		}
		if (_game != null) {
			_game.onResume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The view is stopped and SP destroyed before their references are dropped; _game is left
		// in place.
		if (_view != null) {
			_view.onStop();
		}
		if (_sp != null) {
			_sp.destroy();
		}
		_view = null;
		
		_instance = null;
		_sp = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		_game.keyDown(event);
		return false; 
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back opens the in-game menu, and super is not called, so the base class's own back
		// handling does not run here; the release is still forwarded to the game.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_game != null) {
				_game.openMenu(true);
			}
		}
		_game.keyUp(event);
		return false; 
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// The trackball event is consumed after the game has seen it.
		_game.trackball(event);
		return true; 
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Each touch event goes to the game, and then the UI thread sleeps for 50 ms. Any
	    // exception from either step is caught and ignored. Returning true without calling super
	    // means no view gets its own touch handling.
	    try {
	    	_game.touch(ev);
	    	Thread.sleep(50);
	    } catch (Exception e) {
	    }
	    return true;
	}
	
	public static Main getActivity() {
		return _instance;
	}
	
	/**
	 * Dereferences _view, so it can only be called between onCreate and onDestroy.
	 */
	public static GameRenderer getRenderer() {
		return _view.getRenderer();
	}
	
	public static GameView getView() {
		return _view;
	}
	
	public static Game getGame() {
		return _game;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true; 
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs whenever the options menu would be shown; it opens the game's own menu instead, and
		// returning false keeps the system menu from appearing.
		if (_game != null) {
			_game.openMenu(true);
		}
	    return false; 
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // The platform calls this once per id on the first showDialog and reuses the dialog after
        // that; an unknown id yields null.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_EXIT:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.exit_dialog_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
        				// Yes goes to level selection; No reopens the menu with false, whereas the
        				// back key path passes true.
        				Main.getGame().initLevelSelectMenu();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
        				Main.getGame().openMenu(false);
                    }
                })
               .create();
            break;
        case DIALOG_RESTART:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.restart_dialog_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
        				Main.getGame().restartLevel();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
               .create();
            break;
        case DIALOG_UPGRADE:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.upgrade_dialog_text)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Opens the store page for that package through the market: scheme;
                    	// NEW_TASK starts it in a task of its own.
                    	Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(
                    			Uri.parse("market://details?id=com.bellefen.kolobokfull"));
                    	goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	startActivity(goToMarket);
                    }
                })
                .setNegativeButton(R.string.nothanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
               .create();
            break;
        }
        return dialog;
    }
	
	/**
	 * The field initialiser runs on the thread that constructs the activity, the main thread, so
	 * this Handler posts to the UI looper.
	 */
	private Handler mHandler = new Handler();
	Object lock = new Object();
	
	/**
	 * Lets code on any thread request a dialog: showDialog is deferred until the main looper runs
	 * the posted task.
	 */
	public void showDialogSafe(final int id) {
		mHandler.post(new Runnable() {
			public void run() {
				showDialog(id);
			}
		});
	}
	
}

/*
 * Hosts the GL surface and runs a separate update thread at about 30 updates per second. The
 * renderer calls onStart() once the surface is sized; it starts the thread once, in on-demand
 * render mode. Each loop sleeps out the rest of the frame interval, updates the game with the
 * elapsed time, requests a render and polls until the renderer clears _rendering. onPause() clears
 * _started so the loop idles, and onStop() ends it.
 */
package com.bellefen.kolobok.engine;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.bellefen.kolobok.util.DeviceProperty;

public class GameView extends GLSurfaceView implements Runnable {
	private static final String _TAG					= "GameView";
	private static final int FPS 	                    = 30;
	private static final int msPerFrame                 = 1000 / FPS;

	/**
	 * Set by the update thread before it requests a render and cleared by GameRenderer when the
	 * frame ends; it is read across threads, hence volatile.
	 */
	public static volatile boolean _rendering = false;

	private GameRenderer _renderer;
	private volatile boolean _running;
	private boolean _pause;
	private long _startTime;
	private int _sleepTime;
	private volatile boolean _started;
	

	public GameView() {
		super(Main.getActivity());
		_renderer = new GameRenderer();
		setRenderer(_renderer);
		setKeepScreenOn(true);
	}

    public GameRenderer getRenderer() {
        return _renderer;
    }

	public void onPause() {
		if(_renderer != null && DeviceProperty.SDK_INT < 6) {
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			SystemClock.sleep(60);
		}
		super.onPause();
		_started = false;
	}

	public void onResume() {
		super.onResume();
		if(_renderer != null && DeviceProperty.SDK_INT < 6)
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		requestRender();
	}
	
	public void onStart() {
		_startTime = 0;
		_started = true;
		if(!_running) {
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			_running = true;
			new Thread(this).start();
		}
	}
	
	public void onStop() {
		_running = false;
	}

	@Override
	public void run() {
		long time;
		long deltaTime;
		while(_running) {
		    time = SystemClock.uptimeMillis();
		    // onStart() sets _startTime to 0, so the first pass after a start measures a delta of
		    // 0.
		    if (_startTime == 0) {
			_startTime = time;
		    }
		    deltaTime = time - _startTime;
		    _startTime = time;
		    
		    _sleepTime = 0;
		    if (deltaTime < msPerFrame) {
				_sleepTime = (int)(msPerFrame - deltaTime);
		    }
		    
		    if (_sleepTime > 0) {
		    	SystemClock.sleep(_sleepTime);
		    }

		    if(_started) {
		    	// The update step is never below msPerFrame (33 ms); a 50 ms gap passes 50.
		    	Main.getGame().update(deltaTime < msPerFrame ? msPerFrame : deltaTime);
		    	_rendering = true;
		    	// The thread then waits in 5 ms steps until the frame is drawn, so the next update
		    	// does not start while a requested frame is still drawing.
		    	requestRender();
		    	while(_rendering && _running) SystemClock.sleep(5);
		    } else SystemClock.sleep(100);
		}
	}

}

/*
 * Implements the GLSurfaceView renderer callbacks that set GL state, map game coordinates to the
 * surface and hand each frame to the game. onSurfaceCreated() sets fixed state and arms a flag, so
 * only the first onSurfaceChanged() after it configures the surface. That call computes the scale
 * as surface size over game bounds, sets an orthographic projection with y pointing down, and
 * calls the view's onStart(). onDrawFrame() prepares client state, resets the Frame bind cache and
 * lets the game draw. It then clears GameView._rendering so the waiting update thread can go on.
 */
package com.bellefen.kolobok.engine;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;
import android.util.Log;

import com.bellefen.kolobok.util.Debug;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

	private static final String _TAG						= "GameRenderer";

	/**
	 * Set on surface creation so that only the first onSurfaceChanged() after it reconfigures.
	 */
	private boolean _waitSurfaceChangedEvent;
	
	protected int 	_width;
	protected int 	_height;
	
	private GL10 _gl;
	private int _gameWidth;
	private int _gameHeight;
	
	//Frame time counters
	private long _frameOutputTime;
	/**
	 * Time of the previous onDrawFrame(); the gap is reported to Debug from the second frame on.
	 */
	private long _frameTime;

	private boolean _clear;
	
    private Vector<Texture> texArray;
    private Vector<Frame> frameArray;	
    private float _scaleX, _scaleY;
    
	public GameRenderer() { init(); }

	public void init()
	{
        texArray = new Vector<Texture>();
        frameArray = new Vector<Frame>();
		// The game's init() gets this renderer and both new lists before any GL callback runs.
		Main.getGame().init(this, texArray, frameArray);
	}
	
	public void setClear(boolean clear) {
		_clear = clear;
	}

	public void onDrawFrame(GL10 gl) {
        if (_frameTime != 0) Debug.registerFrame(SystemClock.elapsedRealtime() - _frameTime, 0);
		_frameTime = SystemClock.elapsedRealtime();
        if (_frameTime - _frameOutputTime > 5000) {
            _frameOutputTime = _frameTime;
        }

		
		try {
			
			// Clear 
			if(_clear) {
				gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			}

			// Set modelview matrix
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			// Resets the shared bound-texture id so the first Frame.draw() of this frame binds its
			// texture.
			Frame.startFrame();

			Main.getGame().onDraw(gl);

			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

			int error;
			if( (error = gl.glGetError()) != GL10.GL_NO_ERROR)
				Log.e(_TAG, "onDrawFrame: " + error);

		} catch (Exception e) {
			Log.e(_TAG,"onDrawFrame()", e);
		}
		// Cleared even when drawing threw, because the update thread in GameView waits on it.
		GameView._rendering = false;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		if(_waitSurfaceChangedEvent) {
			_waitSurfaceChangedEvent = false;
			_width = width;
			_height = height;

			//set screen bounds, if need
			if(_gameWidth == 0) _gameWidth = _width;
			if(_gameHeight == 0) _gameHeight = _height;

			_scaleX = (float)_width/_gameWidth;
			_scaleY = (float)_height/_gameHeight;
			Log.d(_TAG, "_scaleX="+_scaleX+" _scaleY="+_scaleY);

			Grid.setScale(_scaleX, _scaleY );
			gl.glViewport(0, 0, _width, _height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			// Bottom and top are swapped so y grows downward from the top-left corner, in surface
			// pixels.
			GLU.gluOrtho2D(gl, 0, width, height, 0);

			// Starts the GameView update loop only once the scale is known.
			Main.getView().onStart();

		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		_gl = gl;
		_waitSurfaceChangedEvent = true;
	    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	    gl.glShadeModel(GL10.GL_FLAT);
	    gl.glEnable(GL10.GL_TEXTURE_2D);
	    gl.glDisable(GL10.GL_DEPTH_TEST);
	    gl.glDisable(GL10.GL_DITHER);
	    gl.glDisable(GL10.GL_LIGHTING);
	    gl.glEnable(GL10.GL_BLEND);
	    // Source factor ONE suits colors already multiplied by their alpha.
	    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    gl.glClearColor(0,0,0,1);
	    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	  	    
	}

	public void onSurfaceDestroyed(GL10 gl) 
	{
	}
	
	public void setGameBounds(int width, int height) {
		_gameWidth = width;
		_gameHeight = height;
	}
	
	public float getScaleX() {
		return _scaleX;
	}
	
	public float getScaleY() {
		return _scaleY;
	}
	
	public boolean isScaled() {
		// True once either scale has been set to a non-zero value.
		return (_scaleX != 0 || _scaleY != 0);
	}

}

/*
 * Draws a rectangular piece of a texture as a quad at a screen position. update() turns the source
 * rectangle, given in texture pixels, into normalized texture coordinates for the four corners of
 * a 2x2 grid sized by _size. When the size or rectangle is unset, it falls back to the full
 * texture. draw() binds the texture only when it differs from the last one bound, using a static
 * cache that startFrame() resets each frame. It then translates by the position scaled by the Grid
 * scale and draws the grid; the anchor overloads shift the position by the frame size first.
 */
package com.bellefen.kolobok.engine;

import android.graphics.PointF;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

public class Frame {
	String 			_TAG 		= "Frame";
	private Grid	_grid		= new Grid(2, 2);

	private PointF 	_size		= new PointF();
	private RectF	_textureRect= new RectF();

	private Texture _texture;


	public final static int LEFT    = 0;
	public final static int HCENTER = 0x1;
    public final static int RIGHT   = 0x2;
    public final static int VCENTER = 0x4;
    public final static int TOP     = 0;
    public final static int BOTTOM  = 0x8;

	/**
	 * Texture id bound by the last draw of any frame; -1 forces the next draw to bind.
	 */
	static private int _bindedTexture	= -1;

	public Frame() {}
	public Frame(int width, int height) {
		this();
		_size.set(width, height);
	}
	public Frame(int x, int y, int width, int height) {
		this(width, height);
		_textureRect.set(x, y, x+width, y+height);
	}
	/**
	 * Draws at width x height while sampling a srcWidth x srcHeight region, so the source is
	 * stretched to the frame size.
	 */
	public Frame(int width, int height, int x, int y, int srcWidth, int srcHeight) {
		this(width, height);
		_textureRect.set(x, y, x+srcWidth, y+srcHeight);
	}
	public Frame(int x, int y, int width, int height, Texture texture) {
		this(width, height);
		_textureRect.set(x, y, x+width, y+height);
		setTexture(texture);

	}

	/**
	 * A null texture makes update() throw IllegalArgumentException.
	 */
	public void setTexture(Texture texture) {
		_texture = texture;
		update();
	}

	public void update() {

		if(_texture == null) throw new IllegalArgumentException("Frame texture don't set!");
		// While the texture is not loaded, the grid stays unset until update() runs again after
		// loading.
		if(_texture.isLoaded()) {

			final float textureWidth = _texture.getWidth();
			final float textureHeight = _texture.getHeight();
			// A zero or negative size takes the texture's full size.
			if( _size.x <= 0 || _size.y <= 0) 						
				_size.set(textureWidth, textureHeight);

			if(_textureRect.left < 0 || _textureRect.top < 0 || _textureRect.right <= 0 || _textureRect.bottom <= 0)
				_textureRect.set(0, 0, textureWidth, textureHeight);

			// Example: a 64x32 rect at (32,0) in a 128x128 texture gives u from 0.25 to 0.75 and v
			// from 0 to 0.25.
			_grid.set(0, 0, 0, 0, 0, _textureRect.left/textureWidth, _textureRect.top/textureHeight);
			_grid.set(1, 0, _size.x, 0, 0, _textureRect.right/textureWidth, _textureRect.top/textureHeight);
			_grid.set(0, 1, 0, _size.y, 0, _textureRect.left/textureWidth, _textureRect.bottom/textureHeight);
			_grid.set(1, 1, _size.x, _size.y, 0, _textureRect.right/textureWidth, _textureRect.bottom/textureHeight);
		}
	}

	public static void startFrame() {
		// Called before drawing each frame, so the first draw rebinds its texture.
		_bindedTexture	= -1;
	}

	public static void endFrame() {
	}


	public void draw(GL10 gl, int x, int y) {
		// Nothing is drawn while no texture is set.
		if(_texture != null) {
			if(_bindedTexture != _texture.getID()) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, _texture.getID());
				_bindedTexture	= _texture.getID();
			}
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// The position is multiplied by the Grid scale, so x and y are in game coordinates; a
			// scale of 1 skips the multiply.
			if( Grid.getScaleX() == 1.0f && Grid.getScaleY() == 1.0f)
				gl.glTranslatef(x, y, 0);
			else gl.glTranslatef(x*Grid.getScaleX(), y*Grid.getScaleY(), 0);
			_grid.draw(gl, true);
			gl.glPopMatrix();
		}
	}

    /**
     * Draw a frame aligned by the anchor.
     * @param gl      GL context
     * @param x       x position of the fragment
     * @param y       y position of the fragment
     * @param anchor  combination of Frame.HCENTER, Frame.RIGHT same for VCENTER, ...
     */
	public void draw(GL10 gl, int x, int y, int anchor) {
		// align
		if ((anchor & HCENTER) != 0) { x -= (int)(_size.x/2); }
		else if ((anchor & RIGHT) != 0)  { x -= (int)_size.x; }
		// HCENTER is checked before RIGHT and VCENTER before BOTTOM, so when both bits are set,
		// centering wins; a 40-wide frame at x 100 with HCENTER draws from x 80.
		if ((anchor & VCENTER) != 0) { y -= (int)(_size.y/2); }
		else if ((anchor & BOTTOM) != 0) { y -= (int)_size.y; }
		draw(gl, x, y);
	}

	public void draw(GL10 gl, int x, int y, int anchor, float scaleX, float scaleY) {
		// Sets a special scale on Grid that the next grid draw uses once.
		Grid.specialScaleX = scaleX;
		Grid.specialScaleY = scaleY;
    // align
		if ((anchor & HCENTER) != 0) { x -= (int)((_size.x * scaleX)/2); }
		else if ((anchor & RIGHT) != 0)  { x -= (int)(_size.x * scaleX); }

		// Offsets use the scaled size: a 40-high frame at scale 0.5 with BOTTOM moves up by 20.
		if ((anchor & VCENTER) != 0) { y -= (int)((_size.y*scaleY)/2); }
		else if ((anchor & BOTTOM) != 0) { y -= (int)(_size.y * scaleY); }
		draw(gl, x, y);
	}

	public float getWidth() { return _size.x; }
	public float getHeight() { return _size.y; }
}

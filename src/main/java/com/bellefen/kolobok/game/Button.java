/*
 * Models a touch control as a rectangle or as a circle whose radius is half its width, with hit
 * testing, direction sectors and a press state machine. Callers hit-test with contains, then drive
 * _state through pressed, process and released. _oldState keeps the state left on the last press
 * or release. sector reads the offset stored by the last circular contains call.
 */
package com.bellefen.kolobok.game;

import android.graphics.PointF;
import android.graphics.RectF;

public class Button {
	/**
	 * UNKNOWN is also the default _type, which makes contains false and sector SECTOR_NONE.
	 */
	private static final int UNKNOWN = 0;
	private static final int DOWN = 2;
	private static final int UP = 1;
	private static final int PROCESS = 3;
	
	public static final int SECTOR_NONE = 0;
	public static final int SECTOR_TOP = 1;
	public static final int SECTOR_BOTTOM = 2;
	public static final int SECTOR_LEFT = 3;
	public static final int SECTOR_RIGHT = 4;		
	
	public static final int RECTANGLE = 1;
	public static final int CIRCLE = 2;
	
	public int _state;
	private int _oldState;
	private int _type;
	private PointF _point;
	private RectF _position;
	private float _centerX;
	private float _centerY;
	private float _radius;
	private boolean _visible;
	
	public Button(){
		_state = UNKNOWN;
		_oldState = UNKNOWN;
		_type = UNKNOWN;
		_point = new PointF();
		_position = new RectF();
		_visible = true;
	}	
	
	public Button(int type) {
		this();
		_type = type;
	}	
	
	public Button(float startX, float startY, float endX, float endY, int type) {
		this();
		_type = type;		
		_position.set(startX, startY, endX, endY);
		_centerX = _position.centerX();
		_centerY = _position.centerY();		
		// The radius comes from the width alone, so the height does not affect circle hit tests.
		_radius = _position.width()/2f;
	}	

	public void setBounds(float startX, float startY, float endX, float endY){
		_position.set(startX, startY, endX, endY);
		_centerX = _position.centerX();
		_centerY = _position.centerY();		
		_radius = _position.width()/2f;		
	}
	
	public boolean contains(float x, float y){
		boolean ret = false;
		if(_type == RECTANGLE)
			ret = _position.contains(x, y);
		else if(_type == CIRCLE){
			// The offset is kept for sector. Example: bounds 0,0,100,100 give centre (50,50) and
			// radius 50; a touch at (80,60) gives offset (30,10), and 1000 < 2500, so it hits.
			_point.set(x-_centerX, y-_centerY);
			ret = (_point.x*_point.x + _point.y*_point.y)<(_radius*_radius)?true:false;
		}
		
		return ret;
	}
	
	/*
	 * findout sector
	 */
	public int sector(){
		int ret = SECTOR_NONE;
		if(_type == CIRCLE){
			// Horizontal wins only when |x| exceeds |y|, so diagonal ties go to the vertical
			// branch, where positive y maps to BOTTOM.
			if(Math.abs(_point.y) < Math.abs(_point.x)) {
				if(_point.x > 0f &&
				   _point.x < _radius)
					ret = SECTOR_RIGHT;
				else
					ret = SECTOR_LEFT;
			}else {
				if(_point.y > 0f &&
				   _point.y < _radius)
					ret = SECTOR_BOTTOM;
				else
					ret = SECTOR_TOP;
			}
		}
				
		return ret;
	}
	
	/*
	 * findout sector
	 */
	public int sectorWithoutRadius(float x, float y){
		int ret = SECTOR_NONE;
		if(_type == CIRCLE){
			// Uses the given point, not the stored offset, and ignores the radius; at the exact
			// centre the vertical branch gives SECTOR_TOP.
			float px = x-_centerX;
			float py = y-_centerY;
			if(Math.abs(py) < Math.abs(px)) {
				if(px > 0f)
					ret = SECTOR_RIGHT;
				else
					ret = SECTOR_LEFT;
			}else {
				if(py > 0f)
					ret = SECTOR_BOTTOM;
				else
					ret = SECTOR_TOP;
			}
		}
				
		return ret;
	}	
	
	public void pressed(){
		if(_state==UP || _state==UNKNOWN){
			_oldState = _state;
			_state = DOWN;
		}
	}
	
	public void process(){
		// Leaves _oldState unchanged, so after press, process and release _oldState is PROCESS and
		// wasPressed is false; a release straight from DOWN makes it true.
		if(_state==DOWN)
			_state = PROCESS;
	}
	
	public void released(){
		if(_state==DOWN ||
		   _state==PROCESS){
			_oldState = _state;
			_state = UP;
		}
	}	
	
	public boolean isProcess(){
		return _state==PROCESS;
	}	
	
	public boolean isPressed(){
		return _state==DOWN;
	}
	
	public boolean isReleased(){
		return _state==UP;
	}	
	
	public boolean isUnknown(){
		return _state==UNKNOWN;
	}
	
	public boolean wasPressed(){
		return _oldState==DOWN;
	}
	
	public boolean wasReleased(){
		return _oldState==UP;
	}
	
	public void visible(boolean visible){
		_visible = visible;
		clearState();
	}
	
	public void clearState(){
		_state = UNKNOWN;
		_oldState = UNKNOWN;		
	}
	
	public boolean isVisible(){
		return _visible;
	}
	
	public float getX(){
		return _position.left;
	}
	
	public float getY(){
		return _position.top;
	}
	
	public float getWidth(){
		return _position.width();
	}
	
	public float getHeight(){
		return _position.height();
	}
	
	public float getCX(){
		return _centerX;
	}
	
	public float getCY(){
		return _centerY;
	}	
}

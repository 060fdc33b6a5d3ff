/*
 * One scripted step of a tutorial object, filled from an action tag. It holds a type code, a
 * target in pixels, a direction code and a duration, which TutorialObject reads while the step
 * runs.
 */
package com.bellefen.kolobok.game;

public class TutorialAction{
	public static final int UNKNOWN = -1;
	
	public static final int MOVE = 1;
	public static final int WAIT = 0;
	
	public static final int HIDE = 2;
	public static final int SHOW = 3;
	
	public static final int OPEN = 4;
	public static final int ATTACK = 5;
	public static final int PARALIZE = 6;
	public static final int DEATH = 7;
	public static final int FLOAT = 8;
	
	public static final int DOWN = 0;
	public static final int LEFT = 1;
	public static final int UP = 2;
	public static final int RIGHT = 3;
	
	public int _type;
	public int _x;
	public int _y;
	public int _direction;
	public int _time;
	
	public boolean _finish;
}

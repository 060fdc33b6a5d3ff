/*
 * Moves an integer point in a straight line from where it is to a target over a given time, and
 * can send it back to where the move began. update(delta) advances the motion, and set(x, y) jumps
 * to a position and clears the move flags.
 */
package com.bellefen.kolobok.engine;

public class MovePoint {
	private int pointX;
	private int pointY;
	/**
	 * Elapsed time of the running interpolation, where 0 means idle; that is why a move starts the
	 * clock at 1 rather than 0.
	 */
	private float currentTime;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	private int moveTime;
	/**
	 * Stays true after the forward leg ends, so a second moveTo is ignored until back() completes
	 * or set() is called.
	 */
	private boolean move;
	private boolean back;
	
	public MovePoint (int x, int y) {
		pointX = x;
		pointY = y;
	}
	
	public MovePoint () {
		this(0, 0);
	}
	
	public void set (int x, int y) {
		pointX = x;
		pointY = y;
		move = false;
		back = false;
	}

	public int getX () {
		return pointX;
	}
	
	public int getY () {
		return pointY;
	}
	
	public void moveTo (int x, int y, int time) {
		if (!move) {
			fromX = pointX;
			fromY = pointY;
			toX = x;
			toY = y;
			moveTime = time;
			currentTime = 1;
			move = true;
		}
	}
	
	public void back () {
		// Reverses from wherever the point is now toward the stored start and restarts the clock;
		// it does nothing if no move has begun.
		if (move) {
			toX = fromX;
			toY = fromY;
			fromX = pointX;
			fromY = pointY;
			currentTime = 1f;
			back = true;
		}
	}
	
	public boolean isMove() {
		return move || back;
	}
	
	public void update (long delta) {
		if (currentTime != 0) {
			currentTime += delta;
			// Example: moving x from 0 to 100 with moveTime 200, the clock starts at 1 and a delta
			// of 99 makes it 100, so x = 0 + 100 * 100 / 200 = 50. At 200 or more the point snaps
			// to the target. A moveTime of 0 or less snaps on the first update.
			if (currentTime >= moveTime) {
				currentTime = 0;
				pointX = toX;
				pointY = toY;
				if (back) {
					move = false;
					back = false;
				}		
			} else {
				pointX = (int) (fromX + (((float)toX - fromX) * currentTime / (float)moveTime));
				pointY = (int) (fromY + (((float)toY - fromY) * currentTime / (float)moveTime));
			}
		}
	}
	
}

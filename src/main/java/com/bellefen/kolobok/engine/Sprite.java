/*
 * Holds one drawable game object: a position, size, map cell and type, a frame list shared with
 * its copies, and a list of animations of which one is current. update(delta) first runs per-type
 * idle logic that switches animations on random timers, then advances the current animation. The
 * plain draw renders that animation's frame at the sprite's position. The offset draw also culls
 * off-screen sprites, works out the hero's pose from its direction and step position, and for
 * water tiles paints stone edges from neighbouring map cells. The comparator orders sprites by y
 * for drawing.
 */
package com.bellefen.kolobok.engine;

import com.bellefen.kolobok.game.Game;
import com.bellefen.kolobok.game.Misc;
import com.bellefen.kolobok.game.Monster;
import com.bellefen.kolobok.game.Tutorial;
import com.bellefen.kolobok.game.TutorialObject;

import java.util.Comparator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Sprite implements Comparator<Sprite> {
	String _TAG = "Sprite";
	
	/**
	 * Indices into _frames of the stone pieces that the water branch of the offset draw paints
	 * along sides and corners that border non-water cells.
	 */
	public static int L_BANK;
	public static int R_BANK;
	public static int T_BANK;
	public static int B_BANK;
	public static int TL_BANK;
	public static int TR_BANK;
	public static int BR_BANK;
	public static int BL_BANK;
	public static int ITR_BANK;
	public static int ITL_BANK;
	public static int IBL_BANK;
	public static int IBR_BANK;
	public static int LR_BANK;
	public static int TB_BANK;

	/**
	 * Offset added to the hero's pose number (0 to 26 in the offset draw) to find its frame in
	 * _frames.
	 */
	public static int KOLOBOK_START_FRAME = 100;
	public static int KOLOBOK_STRIKE_FRAME = 100;
	
	public static int BUTTON_DPAD = 100;
	public static int BUTTON_PAUSE = 100;
	public static int BUTTON_RESUME = 100;
	public static int BUTTON_FIRE = 100;
	public static int BUTTON_TUTORIAL = 100;
	public static int BUTTON_TUTORIAL_NEXT = 100;
	public static int BUTTON_TUTORIAL_PREV = 100;
	public static int BUTTON_TIME = 100;
	public static int BUTTON_OK = 100;
	public static int BUTTON_CANCEL = 100;
	public static int BUTTON_MENU = 100;
	public static int BUTTON_SOUND_ON = 100;
	public static int BUTTON_SOUND_OFF = 100;
	
	/**
	 * Held by reference; getNew hands the same list to each copy, so all clones share it.
	 */
	private Vector<Frame> _frames;
	private Vector<Animation> _animations;
	private Animation _currentAnimation;
	private int _currentAnimationIndex;
	private int _x;
	private int _y;
	private int _width;
	private int _height;
	private int _cell;
	private int _type;
	private boolean _visible;
	
	/**
	 * Countdown to the next occasional animation. It starts at 0, so on a fresh sprite the first
	 * idle update fires at once for any non-negative delta.
	 */
	private long startNextAnimation; 
	
	public Sprite(Vector<Frame> frames) {
		_frames = frames;
		_animations = new Vector<Animation>();
		_type = 0;
		_visible = true;
	}
	
	public void setType(int type) {
		_type = type;
	}
	
	public void position(int x, int y) {
		_x = x;
		_y = y;
	}

	public void size(int width, int height) {
		_width = width;
		_height = height;
	}

	public void move(int dx, int dy) {
		_x += dx;
		_y += dy;
	}

	public int getX() {
		return _x;
	}

	public int getY() {
		return _y;
	}

	public void setCell(int cell) {
		_cell = cell;
	}

	public int addAnimation(Animation animation) {
		// Returns the new size, which is the added animation's index plus one, not the zero-based
		// index that setAnimation expects.
		_animations.add(animation);
		return _animations.size();
	}
	
	public void setAnimation(int animation) {
		// Stops the previous animation and starts the chosen one; Vector.get throws for an index
		// outside the list.
		if (_currentAnimation != null) {
			_currentAnimation.stop();
		}
		_currentAnimationIndex = animation;
		_currentAnimation = _animations.get(animation);
		_currentAnimation.start();
	}
	
	public int getAnimation() {
		return _currentAnimationIndex;
	}
	
	public Animation getAnimation(int index) {
		return (index >= 0 && index < _animations.size()) ? _animations.get(index) : null;
	}
	
	public int getNumberOfAnimations() {
		return _animations.size();
	}
	
	public void stopAnimation() {
		if (_currentAnimation != null) {
			_currentAnimation.stop();
		}
	}

	public int getAnimationState() {
		return _currentAnimation != null ? _currentAnimation.getState() : Animation.UNKNOWN;
	}
	
	public void update(long delta) {
		// Some types alternate between an idle animation and an occasional one. When the
		// occasional animation finishes, the sprite returns to idle and draws a random wait; once
		// delta has counted that wait down, the occasional one plays again.
		switch (_type) {
			case Misc.SMALL_TREE:
				// Indices 0 and 1 are idle, 2 and 3 are their occasional variants; the wait spans
				// 3000 to 12999 delta units.
				if (_currentAnimationIndex > 1) {
					if (_currentAnimation.getState() == Animation.FINISHED) {
						setAnimation(_currentAnimationIndex - 2);
						startNextAnimation = (Math.abs(Misc.rnd.nextInt(10000)) + 3000);
					}
				} else {
					startNextAnimation -= delta;
					if (startNextAnimation <= 0) {
						setAnimation(_currentAnimationIndex + 2);
					}
				}
				break;
				
			case Misc.OBJOFFS + Misc.SCORE_1:
				// Index 0 is idle and 1 is occasional, with a wait of 2000 to 4999.
				if (_currentAnimationIndex > 0) {
					if (_currentAnimation.getState() == Animation.FINISHED) {
						setAnimation(0);
						startNextAnimation = (Math.abs(Misc.rnd.nextInt(3000)) + 2000);
					}
				} else {
					startNextAnimation -= delta;
					if (startNextAnimation <= 0) {
						setAnimation(1);
					}
				}
				break;

			case Misc.OBJOFFS + Misc.ARAHN:
				// Idle indices 2 to 5 map to occasional 6 to 9 by adding 4; indices 0 and 1 are
				// left alone; the wait is 3000 to 7999.
				if (_currentAnimationIndex >= 6 && _currentAnimationIndex <= 9) {
					if (_currentAnimation.getState() == Animation.FINISHED) {
						setAnimation(_currentAnimationIndex - 4);
						startNextAnimation = (Math.abs(Misc.rnd.nextInt(5000)) + 3000);
					}
				} else if (_currentAnimationIndex >= 2 && _currentAnimationIndex <= 5) {
						startNextAnimation -= delta;
						if (startNextAnimation <= 0) {
							setAnimation(_currentAnimationIndex + 4);
						}
				}
				break;

			case Misc.OBJOFFS + Misc.SNAIL:
				// Index 2 is idle and 3 is occasional, with a wait of 3000 to 7999.
				if (_currentAnimationIndex == 3) {
					if (_currentAnimation.getState() == Animation.FINISHED) {
						setAnimation(2);
						startNextAnimation = (Math.abs(Misc.rnd.nextInt(5000)) + 3000);
					}
				} else if (_currentAnimationIndex == 2) {
					startNextAnimation -= delta;
					if (startNextAnimation <= 0) {
						setAnimation(3);
					}
				}
				break;

			case Misc.OBJOFFS + Misc.FROG_RIGHT: 
			case Misc.OBJOFFS + Misc.FROG_DOWN: 
			case Misc.OBJOFFS + Misc.FROG_LEFT: 
			case Misc.OBJOFFS + Misc.FROG_UP:
				// Index 4 is idle and plays 5; when either 5 or 6 finishes the sprite returns to
				// 4, with a wait of 2000 to 6999.
				if (_currentAnimationIndex == 5 || _currentAnimationIndex == 6) {
					if (_currentAnimation.getState() == Animation.FINISHED) {
						setAnimation(4);
						startNextAnimation = (Math.abs(Misc.rnd.nextInt(5000)) + 2000);
					}
				} else if (_currentAnimationIndex == 4) {
					startNextAnimation -= delta;
					if (startNextAnimation <= 0) {
						setAnimation(5);
					}
				}
				break;
		}
		// Runs after the switch, so an animation started just now is also advanced by this delta.
		if (_currentAnimation != null) {
			_currentAnimation.update(delta);
		}
	}
	
	public void draw(GL10 gl) {
		// No offset and no culling; the frame is drawn at the sprite's own position.
		if (_visible && _currentAnimation != null && _currentAnimation.getState() != Animation.NONE) {
			int frame = _currentAnimation.getFrame();
			if (_frames != null && frame < _frames.size()) {
				_frames.get(frame).draw(gl, _x, _y);
			}
		}
	}

	public void setVisible(boolean visible) {
		_visible = visible;
	}

	public boolean getVisible() {
		return _visible;
	}

	public void draw(GL10 gl, int dx, int dy) {
		if (_visible) {
			int x = dx + _x;
			int y = dy + _y;
			int minX = -_width;
			int minY = -_height;
			int maxX = Game.GAME_WIDTH;
			int maxY = Game.GAME_HEIGHT;
			// Culled unless the top-left corner lies at most one sprite size left of or above the
			// game area and no further than its right or bottom edge; with width 32, x may range
			// from -32 to GAME_WIDTH.
			if (x >= minX && y >= minY && x <= maxX && y <= maxY) {
				int frame;
				if (_type == Misc.OBJOFFS + Misc.KOLOBOK) {
					boolean menu;
					Monster hero = Misc.hero;
					// In the history menu a stored direction replaces the hero's, and the still
					// pose is always used; otherwise the pose is chosen only when no animation is
					// running.
					menu = Main.getGame().getMenuState() == Game.MENU_STATE_HISTORY;
					int dir = menu ? Game.heroHistoryDirection : hero.direction; 
					if (menu || (_currentAnimation == null || _currentAnimation.getState() == Animation.NONE)) {
						// Standing frame for each direction: right 13, down 1, left 9, up 5, and 0
						// for anything else.
						switch (dir) {
						case Misc.DIRECTION_RIGHT:
							frame = 13;
							break;
						case Misc.DIRECTION_DOWN:
							frame = 1;
							break;
						case Misc.DIRECTION_LEFT:
							frame = 9;
							break;
						case Misc.DIRECTION_UP:
							frame = 5;
							break;
						default:
							frame = 0;
							break;
						}
						if (!menu) {
							// The death pose overrides direction; step frames apply only on cells
							// outside the water range, meaning below WATER or from BRIDGE up.
							if (hero.action == Misc.ACTION_DEAD) {
								frame = 26;
							} else if (Misc.map[hero.cell] < Misc.WATER || Misc.map[hero.cell] >= Misc.BRIDGE) {
								// Step animation by the hero's position
								if (dir == Misc.DIRECTION_DOWN) {
									// The step coordinate mod 4 picks a foot: 1 and 3 give the two
									// neighbouring frames, while 0 and 2 keep the standing one.
									// Math.abs covers Java's negative remainder: stepY = -3 gives
									// -3 % 4 = -3, so frame 2.
									if (Math.abs(hero.stepY % 4) == 1) {
										frame = 0;
									} else if (Math.abs(hero.stepY % 4) == 3) {
										frame = 2;
									}
								} else if (dir == Misc.DIRECTION_RIGHT) {
									if (Math.abs(hero.stepX % 4) == 1) {
										frame = 14;
									} else if (Math.abs(hero.stepX % 4) == 3) {
										frame = 12;
									}
								} else if (dir == Misc.DIRECTION_LEFT) {
									if (Math.abs(hero.stepX % 4) == 1) {
										frame = 8;
									} else if (Math.abs(hero.stepX % 4) == 3) {
										frame = 10;
									}
								} else {
									if (Math.abs(hero.stepY % 4) == 1) {
										frame = 4;
									} else if (Math.abs(hero.stepY % 4) == 3) {
										frame = 6;
									}
								}
							}
						}
						// Adds the hero's base offset, draws, and returns, so the generic
						// animation and the water edges below are skipped.
						frame += KOLOBOK_START_FRAME;
						if (_frames != null && frame < _frames.size()) {
							_frames.get(frame).draw(gl, x, y);
						}
						return;
					}
				}

				// Reached by every non-hero sprite, and by the hero while its animation runs
				// outside the history menu.
				if (_currentAnimation != null && _currentAnimation.getState() != Animation.NONE) {
					frame = _currentAnimation.getFrame();
					if (_frames != null && frame < _frames.size()) {
						_frames.get(frame).draw(gl, x, y);
					}
				}
				
				// Types 5 to 9 are water tiles on the game map, 13 cells wide; the tutorial's water
				// uses the tutorial map, 9 wide.
				if (_type >= Misc.WATER && _type < Misc.BRIDGE || _type == TutorialObject.WATER) {
					boolean top, bottom, left, right, empty;
					int tmpCell;
					int wall;
					// Each water tile paints its own edges by checking its four orthogonal
					// neighbours in the relevant map; a neighbour counts as a wall when its value
					// is below WATER or above 11.
					int[] tmpMap = Misc.map; 
					if (_type == TutorialObject.WATER) {
						wall = 9;
						tmpMap = Tutorial.map;
					} else {
						wall = Misc.LEVEL_WIDTH;
					}

					// Set flags for draw stone by walls 
					tmpCell = _cell - wall;
					// A neighbour index outside the map counts as open on that side, so no stone
					// is drawn there.
					if (tmpCell < 0) {
						top = false;
					} else {
						top = tmpMap[tmpCell] < Misc.WATER || tmpMap[tmpCell] > 11;
					} 
					
					tmpCell = _cell + wall;
					if (tmpCell >= tmpMap.length) {
						bottom = false;
					} else {
						bottom = tmpMap[tmpCell] < Misc.WATER || tmpMap[tmpCell] > 11;
					} 
					
					tmpCell = _cell - 1;
					if (tmpCell < 0) {
						left = false;
					} else {
						left = tmpMap[tmpCell] < Misc.WATER || tmpMap[tmpCell] > 11;
					} 
					
					tmpCell = _cell + 1;
					if (tmpCell >= tmpMap.length) {
						right = false;
					} else {
						right = tmpMap[tmpCell] < Misc.WATER || tmpMap[tmpCell] > 11;
					} 
					
					// Draw stone by walls
					if (top || bottom || left || right) {
						// Each one- or two-sided case draws its matching piece. Three walls draw
						// the two corner pieces that span them, and four walls draw every corner.
						if (top && !bottom && !left && !right) {
							// Wall from top side
							_frames.get(T_BANK).draw(gl, x, y);
						} else 	if (!top && bottom && !left && !right) {
							// Wall from bottom side
							Frame b = _frames.get(B_BANK);
							// Aligned to the tile's bottom edge: with _height 40 and a piece 8
							// high, it is drawn at y + 32.
							b.draw(gl, x, y + _height - (int)b.getHeight());
						} else 	if (top && bottom && !left && !right) {
							// Wall from top and bottom sides
							_frames.get(TB_BANK).draw(gl, x, y);
							
						} else 	if (!top && !bottom && left && !right) {
							// Wall from left side
							_frames.get(L_BANK).draw(gl, x, y);
						} else 	if (!top && !bottom && !left && right) {
							// Wall from right side
							Frame b = _frames.get(R_BANK);
							// Aligned to the tile's right edge, by subtracting the piece width
							// from _width.
							b.draw(gl, x + _width - (int)b.getWidth(), y);
						} else 	if (!top && !bottom && left && right) {
							// Wall from left and right sides
							_frames.get(LR_BANK).draw(gl, x, y);
							
						} else 	if (top && !bottom && left && !right) {
							// Wall from top and left sides
							_frames.get(TL_BANK).draw(gl, x, y);
						} else 	if (top && !bottom && !left && right) {
							// Wall from top and right sides
							_frames.get(TR_BANK).draw(gl, x, y);
						} else 	if (!top && bottom && left && !right) {
							// Wall from bottom and left side
							_frames.get(BL_BANK).draw(gl, x, y);
						} else 	if (!top && bottom && !left && right) {
							// Wall from bottom and right sides
							_frames.get(BR_BANK).draw(gl, x, y);
							
						} else 	if (top && bottom && left && !right) {
							// Wall from top, bottom and left sides
							_frames.get(TL_BANK).draw(gl, x, y);
							_frames.get(BL_BANK).draw(gl, x, y);
						} else 	if (top && bottom && !left && right) {
							// Wall from top, bottom and right sides
							_frames.get(TR_BANK).draw(gl, x, y);
							_frames.get(BR_BANK).draw(gl, x, y);
						} else 	if (top && !bottom && left && right) {
							// Wall from top, left and right sides
							_frames.get(TL_BANK).draw(gl, x, y);
							_frames.get(TR_BANK).draw(gl, x, y);
						} else 	if (!top && bottom && left && right) {
							// Wall from bottom, left and right sides
							_frames.get(BL_BANK).draw(gl, x, y);
							_frames.get(BR_BANK).draw(gl, x, y);
						} else {
							// Walls from all four sides
							_frames.get(TL_BANK).draw(gl, x, y);
							_frames.get(TR_BANK).draw(gl, x, y);
							_frames.get(BL_BANK).draw(gl, x, y);
							_frames.get(BR_BANK).draw(gl, x, y);
						}
					}
					
					// Draw stone inner angles
					if (!top && !left) {
						// Inner corners: when both sides touching a corner are open but the
						// diagonal cell is a wall, a small piece fills that corner. The upper
						// diagonals need an index above 0, and the lower ones an index below the
						// map length.
						tmpCell = _cell - wall -1;
						if (tmpCell > 0) {
							empty = tmpMap[tmpCell] < Misc.WATER || tmpMap[tmpCell] > 11;
							if (empty) {
								_frames.get(IBR_BANK).draw(gl, x, y);
							}
						}
					} 
					if (!top && !right) {
						tmpCell = _cell - wall + 1;
						if (tmpCell > 0) {
							empty = tmpMap[tmpCell] < Misc.WATER || tmpMap[tmpCell] > 11;
							if (empty) {
								Frame b = _frames.get(IBL_BANK);
								// Right-hand corner pieces are pushed to the tile's right edge and
								// lower ones to its bottom edge, by subtracting the piece size
								// from the tile size.
								b.draw(gl, x + _width - (int)b.getWidth(), y);
							}
						}
					} 
					
					if (!bottom && !right) {
						tmpCell = _cell + wall + 1;
						if (tmpCell < tmpMap.length) {
							empty = tmpMap[tmpCell] < Misc.WATER || tmpMap[tmpCell] > 11;
							if (empty) {
								Frame b = _frames.get(ITR_BANK);
								b.draw(gl, x + _width - (int)b.getWidth(), y + _height - (int)b.getHeight());
							}
						}
					} 
					if (!bottom && !left) {
						tmpCell = _cell + wall - 1;
						if (tmpCell < tmpMap.length) {
							empty = tmpMap[tmpCell] < Misc.WATER || tmpMap[tmpCell] > 11;
							if (empty) {
								Frame b = _frames.get(ITL_BANK);
								b.draw(gl, x , y + _height - (int)b.getHeight());
							}
						}
					}
				}
			}
		}
	}

	public Sprite getNew() {
		// The copy shares the frame list but gets fresh animation copies. Position, size, cell and
		// type carry over, while visibility and the idle countdown start at their defaults:
		// visible and 0.
		Sprite tmp = new Sprite(_frames);
		for (int i = 0; i <_animations.size(); i++) {
			tmp.addAnimation(_animations.get(i).getNew());
		}
		tmp.position(_x, _y);
		tmp.size(_width, _height);
		tmp.setCell(_cell);
		tmp.setType(_type);
		if (_currentAnimation != null) {
			// Restarts the same animation index on the copy instead of copying its progress.
			tmp.setAnimation(_currentAnimationIndex);
		}
		return tmp;
	}

	public int compare(Sprite object1, Sprite object2) {
		// Nulls sort first; otherwise lower y comes first, and on equal y the hero sorts after the
		// other sprite. Drawing a list sorted this way puts lower sprites over higher ones and the
		// hero over any sprite on its row. Two non-hero sprites with equal y compare as 0.
		int result = 0;

		if (!(object1 == null && object2 == null)) {
			if (object1 == null && object2 != null) {
				result = -1;
			} else if (object1 != null && object2 == null) {
				result = 1;
			} else if (object1._y > object2._y) {
				result = 1;
			} else if (object1._y == object2._y) {
				if (object1._type == Misc.OBJOFFS + Misc.KOLOBOK) {
					result = 1;
				} else if (object2._type == Misc.OBJOFFS + Misc.KOLOBOK) {
					result = -1;
				}
			} else {
				result = -1;
			}
		}
		return result;
	}
}

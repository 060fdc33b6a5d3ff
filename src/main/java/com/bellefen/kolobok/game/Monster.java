package com.bellefen.kolobok.game;

import android.os.SystemClock;

import com.bellefen.kolobok.engine.Sprite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Grid-based actor covering the hero, monsters, pushable objects and projectiles; type selects
 * behaviour, action holds the current state. The board is 13 cells wide, a cell is 48 px and one
 * movement step is 12 px, so four steps cross a cell.
 */
public class Monster {

	public static final String _TAG = "Monster";
	
	public static final int ANI_PARALIZE = 0;
	public static final int ANI_DEATH = 1;
	public static final int ANI_MUSHROOM = 2;
	/**
	 * Animation ids are per sprite sheet, so values repeat between creatures; pick the constant
	 * group matching the type.
	 */
	public static final int ANI_SNAIL_SLEEP = 2;
	public static final int ANI_SNAIL_SLEEP_1 = 3;
	public static final int ANI_SNAIL_AWAKE = 4;
	public static final int ANI_SNAIL_MOVE_DOWN = 5;
	public static final int ANI_SNAIL_MOVE_UP = 6;
	public static final int ANI_SNAIL_MOVE_RIGHT = 7;
	public static final int ANI_SNAIL_MOVE_LEFT = 8;
	public static final int ANI_SNAIL_CATCH_DOWN = 9;
	public static final int ANI_SNAIL_CATCH_UP = 10;
	public static final int ANI_SNAIL_CATCH_RIGHT = 11;
	public static final int ANI_SNAIL_CATCH_LEFT = 12;
	public static final int ANI_STRIKE_KOLOBOK_RIGHT = 0;
	public static final int ANI_STRIKE_KOLOBOK_UP = 1;
	public static final int ANI_STRIKE_KOLOBOK_LEFT = 2;
	public static final int ANI_STRIKE_KOLOBOK_DOWN = 3;
	public static final int ANI_SPIDER_DOWN = 2;
	public static final int ANI_SPIDER_UP = 3;
	public static final int ANI_SPIDER_LEFT = 4;
	public static final int ANI_SPIDER_RIGHT = 5;
	public static final int ANI_SPIDER_DOWN_1 = 6;
	public static final int ANI_SPIDER_UP_1 = 7;
	public static final int ANI_SPIDER_LEFT_1 = 8;
	public static final int ANI_SPIDER_RIGHT_1 = 9;
	public static final int ANI_STRIKE_SPIDER = 8;
	public static final int ANI_SPIDER_ATTACK_DOWN = 10;
	public static final int ANI_SPIDER_ATTACK_UP = 11;
	public static final int ANI_SPIDER_ATTACK_LEFT = 12;
	public static final int ANI_SPIDER_ATTACK_RIGHT = 13;
	public static final int ANI_STRIKE_FROG_RIGHT = 4;
	public static final int ANI_STRIKE_FROG_UP = 5;
	public static final int ANI_STRIKE_FROG_LEFT = 6;
	public static final int ANI_STRIKE_FROG_DOWN = 7;
	public static final int ANI_FROG_SLEEP = 2;
	public static final int ANI_FROG_AWAKE = 3;
	public static final int ANI_FROG_WAIT = 4;
	public static final int ANI_FROG_WAIT_1 = 5;
	public static final int ANI_FROG_ATTACK = 6;
	public static final int ANI_HEDGEHOG_DOWN = 2;
	public static final int ANI_HEDGEHOG_UP = 3;
	public static final int ANI_HEDGEHOG_LEFT = 4;
	public static final int ANI_HEDGEHOG_RIGHT = 5;
	public static final int ANI_HEDGEHOG_MOVE_DOWN = 6;
	public static final int ANI_HEDGEHOG_MOVE_UP = 7;
	public static final int ANI_HEDGEHOG_MOVE_LEFT = 8;
	public static final int ANI_HEDGEHOG_MOVE_RIGHT = 9;
	public static final int ANI_HEDGEHOG_ATTACK_DOWN = 10;
	public static final int ANI_HEDGEHOG_ATTACK_UP = 11;
	public static final int ANI_HEDGEHOG_ATTACK_LEFT = 12;
	public static final int ANI_HEDGEHOG_ATTACK_RIGHT = 13;
	public static final int ANI_KOLOBOK_PARALIZE_DOWN = 0;
	public static final int ANI_KOLOBOK_DEATH_DOWN = 1;
	public static final int ANI_KOLOBOK_ATTACK_DOWN = 2;
	public static final int ANI_KOLOBOK_ATTACK_UP = 3;
	public static final int ANI_KOLOBOK_ATTACK_LEFT = 4;
	public static final int ANI_KOLOBOK_ATTACK_RIGHT = 5;
	public static final int ANI_KOLOBOK_DEATH_UP = 6;
	public static final int ANI_KOLOBOK_DEATH_RIGHT = 7;
	public static final int ANI_KOLOBOK_DEATH_LEFT = 8;
	public static final int ANI_KOLOBOK_PARALIZE_UP = 9;
	public static final int ANI_KOLOBOK_PARALIZE_RIGHT = 10;
	public static final int ANI_KOLOBOK_PARALIZE_LEFT = 11;
	public static final int ANI_KOLOBOK_WAIT_DOWN = 12;
	public static final int ANI_KOLOBOK_WAIT_UP = 13;
	public static final int ANI_KOLOBOK_WAIT_LEFT = 14;
	public static final int ANI_KOLOBOK_WAIT_RIGHT = 15;
	public static final int ANI_KOLOBOK_MOVE_DOWN = 16;
	public static final int ANI_KOLOBOK_MOVE_UP = 17;
	public static final int ANI_KOLOBOK_MOVE_LEFT = 18;
	public static final int ANI_KOLOBOK_MOVE_RIGHT = 19;
	
	public int x;
	public int y;
	public int cell;
	public int stepX;
	public int stepY;
	public int type;
	/**
	 * Directions: 0 right, 1 down, 2 left, 3 up. Horizontal delta is 1 - direction and vertical
	 * delta is 2 - direction, e.g. 2 gives dx = -1 and 3 gives dy = -1.
	 */
	public int direction = 1;
	public int oldDirection = 1;
	/**
	 * Frames to wait before execAction does anything else; each state reuses it for its own
	 * countdown.
	 */
	public int timer = 0;
	public boolean fire = false;
	public int savecell;
	/**
	 * Position in Misc.mon. fireinit uses the next entry and type 12 uses the previous one, so
	 * that array order must keep each shooter next to its projectile.
	 */
	public int index;
	public boolean active;
	public int from;
	public int to;
	public static Random rnd = new Random();
	/**
	 * Set while a spider probes its web toward the hero, so a web reaching the hero still reports
	 * a free move.
	 */
	public static boolean arahn;
	/**
	 * Counter compared in findKolobok: with clin above 2 the actor wanders at random instead of
	 * chasing. move() resets it after every successful step.
	 */
	public int clin;
	public int action;
	
	/**
	 * Delay in tens of milliseconds before a pushed object may take its next step.
	 */
	private int moveObjectDelay;
	private long moveObjectStart;
	private Sprite _sprite;
	/**
	 * Uptime of the last push check; a gap over 2000 ms restarts the slow start.
	 */
	private long timePreviousMove;
	
	private final static int MOVE_OBJECT_INITIAL_DELAY = 10;
	private final static int MOVE_OBJECT_STEP = 100;
	
	public Monster(int type, int referenceCell, int index) {
		this.type = type;
		from = referenceCell;
		savecell = referenceCell;
		cell = referenceCell;
		this.index = index;
		action = 0;
		active = true;
		// Types 5 and 8..11 start asleep; frogs 8..11 face the direction type - 8.
		if(this.type == 5) {
			active= false;
		} else if(this.type >= 8 && this.type <= 11) {
			active = false;
			direction = this.type - 8;
		} else if(this.type == 12) {
			action = -1;
		}
		// Cell to pixel: cell 27 gives column 1, row 2, so x = 48 and y = 96.
		x = cell % 13 * 48;
		y = cell / 13 * 48;
	}
	
	/**
	 * Advances one frame of the state machine. Action -1 never runs. Inactive actors run only in
	 * states 2..5, which death, paralize, the respawn countdown and water flow set.
	 */
	public void execAction() {
		boolean fff = true;
		if(action == -1 || (!active && action != 5 && action != 3 && action != 2 && action != 4)) {
			fff = false;
		}
		if(fff) {
			if(timer > 0) {
				timer--;
			}
			else {
				if(action == 0 && type != 6) {
					if(type != 7) clin++;
					// An idle projectile clears its shooter's fire flag so the shooter can fire
					// again, then hides.
					if(type == 12) {
						Monster shooter = Misc.mon[index - 1];
						shooter.fire = false;
						action = -1;
						_sprite.setVisible(false);
					}
					else if(type >= 8 && type <= 11) {
						// A frog fires only when the hero overlaps its row or column on the side
						// it faces.
						if(type == 9 && !fire && Misc.hero.x + 48 > x && Misc.hero.x < x + 48 && Misc.hero.y > y || 
								type == 11 && !fire && Misc.hero.x + 48 > x && Misc.hero.x < x + 48 && Misc.hero.y < y || 
								type == 8 && !fire && Misc.hero.y + 48 > y && Misc.hero.y < y + 48 && Misc.hero.x > x ||
								type == 10 && !fire && Misc.hero.y + 48 > y && Misc.hero.y < y + 48 && Misc.hero.x < x) {
							fireinit();
							_sprite.setAnimation(ANI_FROG_ATTACK);
						}
					}
					else if(type == 4 && !fire) {
						// The spider's web is the next Misc.mon entry.
						Monster arah = Misc.mon[index + 1];
						int od = direction;
						if(Misc.hero.x + 48 > x && Misc.hero.x < x + 48 && Misc.hero.y > y) {
							direction = 1;
						}
						else if(Misc.hero.x + 48 > x && Misc.hero.x < x + 48 && Misc.hero.y < y) {
							direction = 3;
						}
						else if(Misc.hero.y + 48 > y && Misc.hero.y < y + 48 && Misc.hero.x > x) {
							direction = 0;
						}
						else if(Misc.hero.y + 48 > y && Misc.hero.y < y + 48 && Misc.hero.x < x) {
							direction = 2;
						}
						if(od != direction) {
							switch(direction) {
							case 1: 
								_sprite.setAnimation(ANI_SPIDER_DOWN_1); 
								break;
							case 3: 
								_sprite.setAnimation(ANI_SPIDER_UP_1); 
								break;
							case 2: 
								_sprite.setAnimation(ANI_SPIDER_LEFT_1); 
								break;
							case 0: 
								_sprite.setAnimation(ANI_SPIDER_RIGHT_1); 
								break;
							}
						}
						// The web is cast only when the hero is exactly aligned on x or y.
						if(Misc.hero.x == x || Misc.hero.y == y) {
							arah.direction = direction;
							arah.cell = cell;
							arah.stepX = 0;
							arah.stepY = 0;
							arah.x = x;
							arah.y = y;
							arahn = true;
							// Type 12 moves 24 px per step, so d / 24 - 1 steps stop it one step
							// short of the hero. With d = 96 that is 3 steps, or 72 px. If the web
							// is blocked on the way, it is dropped and no paralysis happens.
							int d = direction % 2 == 0 ? (Misc.hero.x - x) : (Misc.hero.y - y);
							d = Math.abs(d);
							for(int i = 0; i < d / 24 - 1; i++) {
								boolean res = arah.move();
								if(!res) {
									arah.action = -1;
									arahn = false;
									return;
								}
							}
							arahn = false;
							Misc.hero.paralize();
							fireinit();
							switch(direction) {
							case 0: 
								_sprite.setAnimation(ANI_SPIDER_ATTACK_RIGHT); 
								break;
							case 1: 
								_sprite.setAnimation(ANI_SPIDER_ATTACK_DOWN); 
								break;
							case 3: 
								_sprite.setAnimation(ANI_SPIDER_ATTACK_UP); 
								break;
							case 2: 
								_sprite.setAnimation(ANI_SPIDER_ATTACK_LEFT); 
								break;
							}
						}
					}
					else if(type == 7) {
						// A hedgehog waits until its turn animation reaches state 0 or 2 before
						// pathing again.
						if(_sprite.getAnimation() >= ANI_HEDGEHOG_DOWN && _sprite.getAnimation() <= ANI_HEDGEHOG_RIGHT &&
											_sprite.getAnimationState() != 2 && _sprite.getAnimationState() != 0) {
							return;
						}
						clin++;
						findKolobok();
						action = 1;
					}
					else if(type == 5) {
						findKolobok();
						action = 1;
					}
				}
				else if(action == 1) {
					move();
					// When a hedgehog stops, its move animation id minus 4 gives the matching
					// standing animation.
					if(type == 7 && action == 0 && _sprite.getAnimation() >= ANI_HEDGEHOG_MOVE_DOWN && _sprite.getAnimation() <= ANI_HEDGEHOG_MOVE_RIGHT)
								_sprite.setAnimation(_sprite.getAnimation() - 4);
				}
				else if(action == 3) {
					// Paralysis ends. The old direction comes back, and each type gets its resting
					// animation.
					direction = oldDirection;
					action = 0;
					switch(type) {
					case 5: 
						oldDirection = 1; 
						direction = 1;
						if(active) 
							_sprite.setAnimation(ANI_SNAIL_AWAKE);
						else 
							_sprite.setAnimation(ANI_SNAIL_SLEEP);
						break;
					case 6: 
						_sprite.setAnimation(ANI_FROG_SLEEP); 
						break;
					case 7: 
						if(direction == 1) _sprite.setAnimation(ANI_HEDGEHOG_DOWN);
						else if(direction == 3) _sprite.setAnimation(ANI_HEDGEHOG_UP);
						else if(direction == 2) _sprite.setAnimation(ANI_HEDGEHOG_LEFT);
						else if(direction == 0) _sprite.setAnimation(ANI_HEDGEHOG_RIGHT);
						break;
					case 8: case 9: case 10: case 11:
						if(active) _sprite.setAnimation(ANI_FROG_AWAKE);
						else _sprite.setAnimation(ANI_FROG_SLEEP);
						break;
					}
				}
				else if(action == 2) {
					// After death the actor enters respawn (action 4) for 220 frames. If it died
					// on a water tile (map 5..9), it returns to savecell. A hero floating on it in
					// the same cell dies.
					action = 4;
					timer = 220;
					if(type >= 8 && type <= 11) direction = type - 8;
					else direction = 1;
					if(Misc.map[cell] >= 5 && Misc.map[cell] < 10) {
						if(Misc.hero.cell == cell &&Misc.inwater == this) Misc.hero.death();
						cell = savecell;
						if(Misc.inwater == this) Misc.inwater = null;
						x = (cell % 13) * 48;
						y = (cell / 13) * 48;
						_sprite.position(x, y);
					}
			    }
				else if(action == 4) {
					boolean retrive = false;
					for(int i = 0; i < Misc.mon.length; i++) {
						Monster mon = Misc.mon[i];
						// Overlap test of two 48 px boxes: the respawn waits while anything alive
						// covers the spawn cell.
						if(mon != this && mon.action != -1 && (((x >= mon.x && x < mon.x + 48) || (x <= mon.x && x + 48 > mon.x))
									&& (y >= mon.y && y < mon.y + 48) || ((x >= mon.x && x < mon.x + 48) || (x < mon.x && x + 48 > mon.x))
									&& (y < mon.y && y + 48 > mon.y)) ) {
							// The hero standing on the spawn point dies, and the monster comes
							// back at once.
							if(mon.type == 0) {
								Misc.hero.death();	
								action = 0;
							}
							else if(mon.type != 7 && mon.type != 5 && mon.type != 12) action = -1;
							if(mon.type != 12 || mon.action != 2 || mon.action != 4) retrive = true; 
						}
					}
					// The spawn point is still occupied, so the check runs again in 100 frames.
					if(retrive) timer = 100;
					else {
						action = 0;
						switch(type) {
						case 5: 
							if(active) _sprite.setAnimation(ANI_SNAIL_AWAKE);
							else _sprite.setAnimation(ANI_SNAIL_SLEEP);
							break;
						case 6: 
							_sprite.setAnimation(ANI_FROG_SLEEP); 
							break;
						case 7: 
							_sprite.setAnimation(ANI_HEDGEHOG_DOWN); 
							break;
						case 8: case 9: case 10: case 11:
							if(active) _sprite.setAnimation(ANI_FROG_AWAKE);
							else _sprite.setAnimation(ANI_FROG_SLEEP);
							break;
						}
						_sprite.setVisible(true);
					}
				}
				else if(action == 5) {
					timer = 2;
					// Map 5 ends the float, and the object dies there. Tiles 6..9 carry it in
					// direction map - 6, one 12 px step every 2 frames.
					if(Misc.map[cell] == 5) {
						action = 2;
						timer = 30;
					}
					else {
						boolean kolswim = false;
						if(Misc.hero.cell == cell) kolswim = true;
						direction = Misc.map[cell] - 6;
						int dx = 0;
						int dy = 0;
						if(direction % 2 == 0) { 
							stepX += (1 - direction); 
							dx = (1 - direction) * 12;
							if(stepX == 4 || stepX == -4) {
								// stepX is +4 or -4 here, and the arithmetic shift gives +1 or -1
								// cell.
								cell += stepX >> 2;
								stepX = 0;
							}
						}
						else  {  
							stepY += (2 - direction); 
							dy = (2 - direction) * 12;
							if(stepY == 4 || stepY == -4) {
								cell += (stepY >> 2) * 13;
								stepY = 0;
							}
						}
						x += dx;
						y += dy;
						_sprite.move(dx, dy);
						// A hero on the same cell rides along and is repositioned with the object.
						if(kolswim) {
							Misc.hero.cell = cell;
							Misc.hero.stepX = stepX;
							Misc.hero.stepY = stepY;
							Misc.hero.x = x;
							Misc.hero.y = y;
							Misc.hero._sprite.position(x, y);
						}
					}
				}
				if(action == 2) {
					if(Misc.inwater != this) {
						if(_sprite.getAnimation() == 1) {
							if(_sprite.getAnimationState() == 2 || _sprite.getAnimationState() == 0) {
								_sprite.setVisible(false);
								timer = 0;
							}
							else timer = 1;
						}
					}
					else {
						// While this object is Misc.inwater, its death animation starts at timer
						// 2. It is hidden once the animation reaches state 2.
						if(timer == 2) {
							_sprite.setAnimation(1);
						}
						else if(timer == 0) {
							if(_sprite.getAnimationState() != 2) timer = 1;
							else 
								_sprite.setVisible(false);
						}
					}
				}
				else if(action == 4) {
					// Respawn blink: hidden for the first 110 frames of the countdown, then hidden
					// whenever timer % 10 is 0..4, so it flashes every 5 frames.
					if(timer > 110 || (timer % 10 >= 0 && timer % 10 < 5)) {
						_sprite.setVisible(false);
					}
					else {
						switch(type) {
						case 5: 
							_sprite.setAnimation(ANI_SNAIL_SLEEP); 
							break;
						case 6: 
							_sprite.setAnimation(ANI_FROG_SLEEP); 
							break;
						case 7: 
							_sprite.setAnimation(ANI_HEDGEHOG_DOWN); 
							break;
						case 8: case 9: case 10: case 11:
							_sprite.setAnimation(ANI_SPIDER_DOWN); 
							break;
						}
						_sprite.setVisible(true);
					}
				}
				else if(type == 5 && _sprite.getAnimation() == ANI_SNAIL_AWAKE){
					if(_sprite.getAnimationState() == 2) {
						_sprite.setAnimation(ANI_SNAIL_MOVE_DOWN);
					}
					else timer = 1;
				}
				else if(type >= 8 && type <= 11) {
					if((_sprite.getAnimation() == ANI_FROG_AWAKE || _sprite.getAnimation() == ANI_FROG_ATTACK) && _sprite.getAnimationState() == 2) _sprite.setAnimation(ANI_FROG_WAIT);
				}
			}
		}
	}

	/**
	 * Advances one 12 px step in direction, or 24 px for types 1 and 12 and for paralysed actors.
	 * It returns false when the step is refused, and in the water cases that reposition directly.
	 */
	public boolean move() {
		if((type == 5 || type == 7) && action != 3) {
			if(type == 5) {
				timer = 1;
			}
			// A chaser stops once it reaches its path target cell.
			if(cell == to) {
				action = 0;
				return false;
			}
		}
		else if(type == 0 && Misc.inwater != null) {
			if(Misc.map[cell] > 4 && Misc.map[cell] < 10) {
				if(timer > 0) timer--;
				else {
					if(stepX == 0 && stepY == 0) {
						boolean ret = checkMove();
						if(ret) {
							int dx = 0;
							int dy = 0;
							if(direction % 2 == 0) { 
								cell += (1 - direction); 
								dx = (1 - direction) * 48; 
							}
							else  {
								cell += (2 - direction) * 13; 
								dy = (2 - direction) * 48; 
							}
							x += dx;
							y += dy;
							_sprite.move(dx, dy);
							SP.playSound(8);
						}
					}
				}
				return false;
			}
			else {
				// A hero standing next to the floating object and facing it jumps onto it and
				// takes its cell and offsets.
				if(direction % 2 == 1 && x == Misc.inwater.x && y == Misc.inwater.y + (direction - 2) * 48 || 
					direction % 2 == 0 && y == Misc.inwater.y && x == Misc.inwater.x + (direction - 1) * 48) {
					cell = Misc.inwater.cell;
					stepX = Misc.inwater.stepX;
					stepY = Misc.inwater.stepY;
					x = Misc.inwater.x;
					y = Misc.inwater.y;
					timer = 6;
					_sprite.position(x,y);
					SP.playSound(7);
					return false;
				}
			}
		}
		if(direction % 2 == 0) {
			// An odd step count means the actor is mid-cell. The move then continues without
			// checking, so it always reaches an even offset.
			if(stepX % 2 != 0 || checkMove()) {
				int dx = 1 - direction;
				stepX += dx;
				x += dx * 12;
				if(_sprite != null) _sprite.move(dx * 12, 0);
				if(type == 1 || type == 12 || action == 3) {
					stepX += dx; 
					x += dx * 12;
					if(_sprite != null) _sprite.move(dx * 12, 0);
				}
				// dx << 2 is +4 or -4, which means a whole cell has been crossed.
				if(stepX == dx << 2) {
					stepX = 0;
					cell += dx;
				}
			} else {
				if(action != 3 && action != 5) {
					action = 0;
				}
				return false;
			}
		}
		else {
			if(stepY % 2 != 0 || checkMove()) {
				int dy = 2 - direction;
				stepY += dy;
				y += dy * 12;
				if(_sprite != null) _sprite.move(0, dy * 12);
				if(type == 1 || type == 12 || action == 3) {
					stepY += dy; 
					y += dy * 12;
					if(_sprite != null) _sprite.move(0, dy * 12);
				}
				if(stepY == dy << 2) {
					stepY = 0;
					cell += dy * 13;
				}
			} else {
				if(action != 3 && action != 5) {
					action = 0;
				}
				return false;
			}
		}
		if(type == 1 || action == 3) {
			// The portal sprite is hidden while a pushed object sits exactly on it.
			if(_sprite.getX() == Misc.sPortal.getX() && _sprite.getY() == Misc.sPortal.getY()) {
				Misc.sPortal.setVisible(false);
			} else {
				Misc.sPortal.setVisible(true);
			}
		}
		if(to == -1 && (type == 5 || type == 7) && stepX % 2 == 0 && stepY % 2 == 0) {
			// A wanderer (to == -1) on an even offset stops with chance 1 in 15, so it picks a new
			// route.
			if((rnd.nextInt() % 15) == 0) action = 0;
		} 
		
		clin = 0;
		return true;
	}
	
	/**
	 * Decides whether the next step is allowed and applies the side effects of contact: pushing,
	 * drowning, paralysis, kills and catches.
	 */
	private boolean checkMove() {
		if(type == 1 || action == 3) {
			// pushed objects start slowly and speed up while the push continues
			long curTime = SystemClock.uptimeMillis();				
			if(timePreviousMove == 0 || curTime - timePreviousMove > 2000) {
				moveObjectDelay = MOVE_OBJECT_INITIAL_DELAY; 				
			}				
			timePreviousMove = curTime;
			
			if(moveObjectDelay != 0) {
				if(moveObjectStart == 0) {
					// Delay 10 gives a 100 ms wait, then 90 ms and so on while pushing continues.
					// At 0 the object moves every call.
					moveObjectStart = (long)(curTime + moveObjectDelay * 10); 
					moveObjectDelay--;
					return false;
				} else {
					if(curTime - moveObjectStart < 0) {
						return false;
					}
					moveObjectStart = 0;
				}
			}			
		}			
		
		boolean ret = true;
		boolean d = true;
		if(direction % 2 == 1) d = false;
		// Tiles are checked only at a cell boundary on the moving axis. c1 is the cell ahead. c2
		// is the next cell across when the actor straddles two rows or columns.
		if((d && stepX == 0) || (!d && stepY == 0)) {
			int c1, c2;
			c2 = c1 = cell + (d ? (1 - direction) : (2 - direction) * 13);
			if(d && stepY != 0) c2 += (stepY >> 1) * 13;
			else if(stepX != 0) c2 += stepX >> 1;
			// Tiles above 98 block everything. Water 5..9 blocks everything except projectiles.
			if(Misc.map[c1] > 98 || (type != 12 && Misc.map[c1] > 4 && Misc.map[c1] < 10)) 
				ret = false;
			
			if(ret && c2 != c1 && (Misc.map[c2] > 98 || (type != 12 && Misc.map[c2] > 4 && Misc.map[c2] < 10))) 
				ret = false;
			
			// The hero is refused tiles with value ((direction + 2) % 4) + 1; moving right (0) is
			// refused tile 3.
			if(type == 0 && ret && (Misc.map[c2] == ((direction + 2) % 4) + 1 || Misc.map[c1] == ((direction + 2) % 4) + 1) ) 
				ret = false;
			else if(action == 3 && (Misc.map[c1] > 4 && Misc.map[c1] < 10) && (Misc.map[c2] > 4 && Misc.map[c2] < 10)) {
				if(Misc.inwater != null) {
					Misc.inwater.death();
					Misc.inwater.timer = 2;
				}
				Misc.inwater = this;
				action = 5;
				timer = 10;
				int dx = 0;
				int dy = 0;
				if(direction % 2 == 0) { 
					dx = (1 - direction) * 48; 
					cell += (1 - direction); 
				}
				else { 
					dy = (2 - direction) * 48; 
					cell += (2 - direction) * 13; 
				}
				x += dx;
				y += dy;
				_sprite.move(dx, dy);
				return false;
			}
		}
		monster:
		if(ret) {
		    // The extra iteration i == Misc.mon.length checks the hero. Entries of type 0 in the
		    // array are skipped, so the hero is not tested twice.
		    for(int i = 0; i < Misc.mon.length + 1; i++) {
		        Monster mon;
		        if(i == Misc.mon.length) mon = Misc.hero;
		        else {
		                if(Misc.mon[i].type == 0) continue;
		                mon = Misc.mon[i];
		        }
		        if(mon != this && mon.action != -1 && mon.action != 4 && (mon.type != 12 || mon.action != 0)) {
		                // Two walkers heading at each other within 75 px on the same line are
		                // stopped before they overlap.
		                if(type != 12 && mon.type != 12 && mon.action == 1 && (direction == ((mon.direction + 2) % 4))) {
		                        if(Math.abs(d ? x - mon.x : y - mon.y) < 75) {
		                                if((d ? y >= mon.y : x >= mon.x) && (d ? y : x) < (d ? mon.y : mon.x) + 48) {
		                                        ret = false;
		                                        break monster;
		                                }
		                                else if((d ? y : x) + 48> (d ? mon.y : mon.x) && (d ? y : x) + 48 < (d ? mon.y : mon.x) + 48) {
		                                        ret = false;
		                                        break monster;
		                                }
		                        }
		                }
				// Contact test: this actor's leading edge touches or enters mon while the boxes
				// overlap on the other axis.
				if(
		                		(
		                				(direction == 0 && (x + 48 >= mon.x && x < mon.x) && ((y >= mon.y && y < mon.y + 48) || (y + 48 > mon.y && y < mon.y))) ||
		                				(direction == 2 && (x <= mon.x + 48 && x > mon.x) && ((y >= mon.y && y < mon.y + 48) || (y + 48 > mon.y && y < mon.y))) ||
		                				(direction == 1 && (y + 48 >= mon.y && y < mon.y) && ((x >= mon.x && x < mon.x + 48) || (x + 48 > mon.x && x < mon.x))) ||
		                				(direction == 3 && (y <= mon.y + 48 && y > mon.y) && ((x >= mon.x && x < mon.x + 48) || (x + 48 > mon.x && x < mon.x)))
		                		)
		                ) {
		                        if(type == 0) {
		                                // The hero pushes a pushable object that is aligned with
		                                // it, unless the hero stands in water. The push succeeds
		                                // only if the object itself can move.
		                                if((mon.type == 1 || mon.action == 3) && ((d && y == mon.y) || (!d && x == mon.x)) && !(Misc.map[cell] >= 5 && Misc.map[cell] <= 9)) {
		                                        mon.direction = direction;
		                                        ret = mon.move();
		                                        if(ret) SP.playSound(4);
		                                }
		                                else if(mon.type == 2 || mon.type == 3 || mon.type == 12) continue;
		                                else ret = false;
		                        } 
		                        else if(type == 12) {
		                                if(((mon.type == 12) || (mon.action == 5))) continue;
		                                else if(Misc.mon[index - 1].type == 0) {
		                            		if(mon.type == 0) continue;
		                                	if(mon.action == 2 || mon.type == 1 || mon.type == 3 || mon.type == 2 || !((d && y == mon.y) || (!d  && x == mon.x))) ret = false;
				                            else {
				                                action = 0;
				                                mon.oldDirection = mon.direction;
				                                if(mon.action == 3) mon.death();
				                                else {
				                                        if(!(mon.stepX % 2 == 0 && mon.stepY % 2 == 0)) mon.move();
				                                        mon.paralize();
				                                        mon.timer = 150;
				                                }
				                                _sprite.setVisible(false);
				                            }
		                                }
		                                else {
		                            		// An enemy projectile kills the hero. It still returns
		                            		// true while a web is being probed, so the web loop in
		                            		// execAction completes.
		                            		if(mon.type == 0) {
		                            			action = -1;
		                            			mon.death();
		                            			x = mon.x;
		                            			y = mon.y;
		                            			ret = arahn ?  true : false;
		                            			_sprite.setVisible(false);
			                        	}
			                        	else ret = false;
		                                }
		                        }
		                        else if(type == 5 || type == 7) {
		                                // Snails and hedgehogs kill the hero on contact and play
		                                // their catch animation.
		                                if(mon.type == 0) {
		                            		action = 0;
		                            		if(type == 5) {
							        			switch(direction) {
								        			case 0: _sprite.setAnimation(ANI_SNAIL_CATCH_RIGHT); break;
								        			case 1: _sprite.setAnimation(ANI_SNAIL_CATCH_DOWN); break;
								        			case 2: _sprite.setAnimation(ANI_SNAIL_CATCH_LEFT); break;
								        			case 3: _sprite.setAnimation(ANI_SNAIL_CATCH_UP); break;
							        			}
							        		}
							        		else if(type == 7) {
							        			switch(direction) {
								        			case 0: _sprite.setAnimation(ANI_HEDGEHOG_ATTACK_RIGHT); break;
								        			case 1: _sprite.setAnimation(ANI_HEDGEHOG_ATTACK_DOWN); break;
								        			case 2: _sprite.setAnimation(ANI_HEDGEHOG_ATTACK_LEFT); break;
								        			case 3: _sprite.setAnimation(ANI_HEDGEHOG_ATTACK_UP); break;
							        			}
							        		}
		                            		mon.death();
		                                }
		                                else if(mon.type == 12) {
		                                    continue;
		                                }
		                                else {
		                            		ret = false;
		                                }
		                        }
		                        else ret = false;
		                }
		        }
		        if (!ret) break monster;
		    }
		}
		if (!ret) {
		        // A blocked enemy projectile hides and waits 15 frames.
		        if(type == 12 && Misc.mon[index - 1].type != 0){
		                _sprite.setVisible(false);
		                timer = 15;
		        }
		}
		return ret;
	}

	/**
	 * Launches the projectile stored at index + 1 from this actor's exact position and direction.
	 */
	public void fireinit() {
		Monster fire = Misc.mon[index + 1];
		this.fire = true;
		fire.timer = 0;
		fire.direction = direction;
		fire.cell = cell;
		fire.stepX = stepX;
		fire.stepY = stepY;
		fire.x = x;
		fire.y = y;
		fire.action = 1;
		if(type == 0) {
			switch(direction) {
				case 0: fire._sprite.setAnimation(ANI_STRIKE_KOLOBOK_RIGHT); break;
				case 1: fire._sprite.setAnimation(ANI_STRIKE_KOLOBOK_DOWN); break;
				case 2: fire._sprite.setAnimation(ANI_STRIKE_KOLOBOK_LEFT); break;
				case 3: fire._sprite.setAnimation(ANI_STRIKE_KOLOBOK_UP); break;
			}
		}
		fire._sprite.position(x, y);
		fire._sprite.setVisible(true);
		SP.playSound(1);
	}
	
	/**
	 * Breadth-first search to the hero over Misc.evalmap, a 13 by 17 (221) board. In it, 200 is a
	 * free cell, 201 is another living monster, 202 is the hero and smaller numbers are distances.
	 * The four neighbours are the pairs with |i| != |j|.
	 */
	public void findKolobok()
	{
		int od = direction;
		// The work arrays are static, so they are shared by every instance and overwritten on each
		// call.
		if(map == null) {
			map = new int[221];
			path = new int[100];
			tpath = new int[100];
		}
		Arrays.fill(path, 0);
		Arrays.fill(tpath, 0);
		System.arraycopy(Misc.evalmap, 0, map, 0, 221);
		for(int i = 0; i < Misc.mon.length; i++) 
			if(Misc.mon[i] != this && Misc.mon[i].action != -1 && Misc.mon[i].action != 4 && Misc.mon[i].type != 12) map[Misc.mon[i].cell] = 201;
		map[cell] = (short)0;
		map[Misc.hero.cell] = (short)202;
		boolean quit = false;
		boolean find = false;
		int step = 1;
		int len = 1;
		int tlen = 0;
		path[0] = cell;
		int w = 13;
		while(!quit && !find) {
			for(int p = 0; p < len; p++) {
				for(int i = -1; i < 2; i++) {
					for(int j = -1; j < 2; j++) {
						if(Math.abs(i) == Math.abs(j)) continue;
						int c = path[p] + j * w + i;
						if(map[c] == 200) {
							map[c] = (short)step;
							tpath[tlen++] = (short)c;
						}
						else if(map[c] == 202) find = true;
						if(find) break;
					}
					if(find) break;
			    }
				if(find) break;
		    }
			// The next ring becomes the frontier. The search stops when the hero is found or no
			// new cell was reached.
			if(tlen > 0 && !find) {
				for(int i = 0; i < tlen; i++) {
					path[i] = tpath[i];
				}
				len = tlen;
				tlen = 0;
				step++;
			}
			else quit = true;
		}
		// This walks back from the hero through decreasing distances. direction is reset to the
		// step toward the later cell, so it ends as the first move from this actor. to is the end
		// cell of the first straight segment, and num counts the segments.
		if(find && clin <= 2) {
			step--;
			int m = Misc.hero.cell; 
			to = m;
			int num = 0;
			int olddir = -1;
			while(step > -1) {
				for(int i = -1; i < 2; i++) {
					boolean next = false;
					for(int j = -1; j < 2; j++) {
						if(Math.abs(i) == Math.abs(j)) continue;
						if(map[j * w + m + i] == step) {
							short c = (short)(j * w + m + i);
							if(c + 1 == m) direction = 0; //right
							else if(c - 1 == m) direction = 2; //left
							else if(c + w == m) direction = 1; //down
							else if(c - w == m) direction = 3; //up
							
							if(direction != olddir) {
								olddir = direction;
								to = m;
								num++;
							}
							m = c;
							next = true;
							break;
						}
					}
					if(next) break;
			    }
				step--;
		    }
			// A hedgehog in a straight line with the hero gets to = -2, which never equals a cell,
			// so it charges until blocked.
			if(type == 7 && num == 1) to = -2;
		}
		else {
			// With no path, or after more than 2 failed tries, a random new direction different
			// from the current one is picked.
			int olddir = direction;
			while(direction == olddir) {
				direction = Math.abs(rnd.nextInt() % 4);
			}
			from = cell;
			to = -1;
		}
		if(od != direction || find) {
			if(type == 5) {
				switch(direction) {
					case 0: _sprite.setAnimation(ANI_SNAIL_MOVE_RIGHT); break;
					case 1: _sprite.setAnimation(ANI_SNAIL_MOVE_DOWN); break;
					case 2: _sprite.setAnimation(ANI_SNAIL_MOVE_LEFT); break;
					case 3: _sprite.setAnimation(ANI_SNAIL_MOVE_UP); break;
				}
			}
			else if(type == 7) {
				switch(direction) {
					case 0: _sprite.setAnimation(ANI_HEDGEHOG_MOVE_RIGHT); break;
					case 1: _sprite.setAnimation(ANI_HEDGEHOG_MOVE_DOWN); break;
					case 2: _sprite.setAnimation(ANI_HEDGEHOG_MOVE_LEFT); break;
					case 3: _sprite.setAnimation(ANI_HEDGEHOG_MOVE_UP); break;
				}
			}
		}
	}
	
	private static int[] map;
	private static int[] path;
	private static int[] tpath;
	
	/**
	 * Sets action 3. execAction restores oldDirection when it ends; callers set that and timer.
	 */
	public void paralize() {
		action = 3;
		if(type == 0) {
			switch(direction) {
			case 0: _sprite.setAnimation(ANI_KOLOBOK_PARALIZE_RIGHT); break;
			case 1: _sprite.setAnimation(ANI_KOLOBOK_PARALIZE_DOWN); break;
			case 2: _sprite.setAnimation(ANI_KOLOBOK_PARALIZE_LEFT); break;
			case 3: _sprite.setAnimation(ANI_KOLOBOK_PARALIZE_UP); break;
			}
		} else {
			_sprite.setAnimation(ANI_PARALIZE);
		}
	}
	
	/**
	 * Sets action 2. The respawn flow in execAction takes over from there.
	 */
	public void death() {
		action = 2;
		if(type == 0) {
			switch(direction) {
			case 0: _sprite.setAnimation(ANI_KOLOBOK_DEATH_RIGHT); break;
			case 1: _sprite.setAnimation(ANI_KOLOBOK_DEATH_DOWN); break;
			case 2: _sprite.setAnimation(ANI_KOLOBOK_DEATH_LEFT); break;
			case 3: _sprite.setAnimation(ANI_KOLOBOK_DEATH_UP); break;
			}
			SP.playSound(5);
		} else {
			_sprite.setAnimation(ANI_DEATH);
			SP.playSound(0);
		}
	}

	public void setSprite(Sprite sprite) {
		this._sprite = sprite;
	}
	
	public Sprite getSprite() {
		return _sprite;
	}
	
	/**
	 * Record layout read back by fromHistory. The field order and widths must match exactly.
	 */
	public void toHistory(DataOutputStream os) throws Exception {
		os.writeShort(cell);
		os.writeByte(stepX);
		os.writeByte(stepY);
		os.writeShort(_sprite.getAnimation());
		os.writeBoolean(_sprite.getVisible());
		os.writeByte(direction);
		os.writeByte(oldDirection);
		os.writeByte(action);
		os.writeShort(timer);
		os.writeBoolean(active);
		os.writeBoolean(fire);
		os.writeShort(from);
		os.writeShort(to);
		os.writeByte(clin);
	}
	
	public void fromHistory(DataInputStream is) throws Exception {
		cell = is.readShort();
		stepX = is.readByte();
		stepY = is.readByte();
		// The hero's animation short and visible flag (3 bytes) are skipped, so its sprite keeps
		// its current look.
		if(type != 0) {
			_sprite.setAnimation(is.readShort());
			_sprite.setVisible(is.readBoolean());
		} else is.skip(3);
		direction = is.readByte();
		oldDirection = is.readByte();
		action = is.readByte();
		timer = is.readShort();
		active = is.readBoolean();
		fire = is.readBoolean();
		from = is.readShort();
		to = is.readShort();
		clin = is.readByte();
		
		// Pixels are rebuilt from the cell plus the 12 px step offsets, e.g. cell 14 with stepX 2
		// gives x = 48 + 24 = 72.
		x = (cell % 13) * 48 + stepX * 12;
		y = (cell / 13) * 48 + stepY * 12;
		_sprite.position(x, y);
		_sprite.setCell(cell);
	}
	
}

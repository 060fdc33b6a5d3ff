/*
 * Models each object on a level as a grid cell plus a sub-cell step offset and drives it through a
 * tick-based state machine; KOLOBOK-type objects are handled as the hero, Misc.hero. execAction is
 * the per-tick entry point: it counts timer down and, at zero, acts on action (WAIT, MOVE,
 * PARALIZE, DEAD, NEWLIFE, SWIM), calling move, which asks checkMove whether the next step is free
 * and resolves pushes, shots and catches against the other objects. findKolobok plans a chase by
 * flood-filling a copy of Misc.evalmap. All objects share state through Misc: the mon array, the
 * hero, the tile map and the single object held in Misc.inwater, which carries the hero along
 * while it swims. A shooter's projectile must be the next entry in Misc.mon, because fireinit and
 * the projectile find each other at index + 1 and index - 1.
 */
package com.bellefen.kolobok.game;

import android.os.SystemClock;

import com.bellefen.kolobok.engine.Animation;
import com.bellefen.kolobok.engine.Sprite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Random;

public class Monster {

	public static final String _TAG = "Monster";
	
	/**
	 * Animation indexes are per sprite sheet, so values repeat across object kinds; paralize and
	 * death use indexes 0 and 1 for every non-KOLOBOK sprite, while the KOLOBOK set has its own
	 * per-direction paralyse and death indexes.
	 */
	public static final int ANI_PARALIZE = 0;
	public static final int ANI_DEATH = 1;
	public static final int ANI_MUSHROOM = 2;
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
	
	/**
	 * Pixel position of the top-left corner; it equals the cell's column and row times CELL_SIZE
	 * plus 12 pixels per sub-cell step.
	 */
	public int x;
	public int y;
	/**
	 * Grid index with column cell % LEVEL_WIDTH and row cell / LEVEL_WIDTH, so one cell right is
	 * +1 and one cell down is +LEVEL_WIDTH.
	 */
	public int cell;
	/**
	 * Sub-cell offsets in 12-pixel steps; a move is committed to cell when the offset reaches 4 or
	 * -4 in the travel direction, and the offset then returns to 0.
	 */
	public int stepX;
	public int stepY;
	public int type;
	public int direction = Misc.DIRECTION_DOWN;
	public int oldDirection = Misc.DIRECTION_DOWN;
	/**
	 * Ticks to skip before execAction acts again; every state uses it as its delay, and several
	 * branches set it to 1 to re-check an animation on the next tick.
	 */
	public int timer = 0;
	/**
	 * Set by fireinit while this object's projectile is out; the projectile clears it on its
	 * shooter when it goes to ACTION_NONE, and frogs and ARAHN do not fire again while it is set.
	 */
	public boolean fire = false;
	/**
	 * Spawn cell from the constructor; an object that dies on a tile in the WATER..BRIDGE range is
	 * put back here before it respawns.
	 */
	public int savecell;
	public int index;
	/**
	 * Inactive objects skip execAction except while swimming, paralysed, dead or respawning; SNAIL
	 * and frog types start inactive.
	 */
	public boolean active;
	public int from;
	/**
	 * End cell of the current chase leg from findKolobok, where move() stops SNAIL and HEDGEHOG;
	 * -1 marks random wandering and -2 matches no cell, so a HEDGEHOG with that value keeps going
	 * until blocked.
	 */
	public int to;
	public static Random rnd = new Random();
	/**
	 * True only while ARAHN dry-runs its projectile toward the hero; checkMove then returns this
	 * value after the projectile hits the hero, so the run continues.
	 */
	public static boolean arahn;
	/**
	 * Counts waits without a successful move; move() resets it, and findKolobok only chases while
	 * it is 2 or less, so an object that waits three times without moving wanders randomly
	 * instead.
	 */
	public int clin;
	public int action;
	
	/**
	 * Push acceleration state for checkMove: moveObjectDelay is the next wait in units of 10 ms,
	 * moveObjectStart the uptime at which a delayed push may proceed (0 when none is pending), and
	 * timePreviousMove the uptime of the last push attempt.
	 */
	private int moveObjectDelay;
	private long moveObjectStart;
	private Sprite _sprite;
	private long timePreviousMove;
	
	private final static int MOVE_OBJECT_INITIAL_DELAY = 10;
	private final static int MOVE_OBJECT_STEP = 100;
	
	/**
	 * Places the object at referenceCell with zero offsets and records that cell as from and
	 * savecell. Frog types take their facing from their offset from FROG_RIGHT, so the four frog
	 * type constants must stay consecutive in direction order.
	 */
	public Monster(int type, int referenceCell, int index) {
		this.type = type;
		from = referenceCell;
		savecell = referenceCell;
		cell = referenceCell;
		this.index = index;
		action = Misc.ACTION_WAIT;
		active = true;
		if(this.type == Misc.SNAIL) {
			active= false;
		} else if(this.type >= Misc.FROG_RIGHT && this.type <= Misc.FROG_UP) {
			active = false;
			direction = this.type - Misc.FROG_RIGHT;
		} else if(this.type == Misc.AMUNITION) {
			action = Misc.ACTION_NONE;
		}
		// Example: cell 2 * LEVEL_WIDTH + 3 is column 3, row 2, giving x = 3 * CELL_SIZE and y = 2
		// * CELL_SIZE.
		x = cell % Misc.LEVEL_WIDTH * Misc.CELL_SIZE;
		y = cell / Misc.LEVEL_WIDTH * Misc.CELL_SIZE;
	}
	
	/**
	 * Advances this object by one tick. The timer is consumed first; only at zero does the action
	 * branch run, followed by a second pass that handles visibility and animation for the
	 * resulting action, so a state change made in the first pass takes effect in the same tick.
	 */
	public void execAction() {
		boolean running = true;
		if(action == Misc.ACTION_NONE || (!active && action != Misc.ACTION_SWIM && action != Misc.ACTION_PARALIZE && action != Misc.ACTION_DEAD && action != Misc.ACTION_NEWLIFE)) {
			running = false;
		}
		if(running) {
			if(timer > 0) {
				timer--;
			}
			else {
				// MUSHROOM never acts while waiting; every other waiting type except HEDGEHOG
				// counts the wait in clin here.
				if(action == Misc.ACTION_WAIT && type != Misc.MUSHROOM) {
					if(type != Misc.HEDGEHOG) clin++;
					if(type == Misc.AMUNITION) {
						// A projectile reaching WAIT has hit or been stopped. Its shooter, the
						// previous Misc.mon entry, is allowed to fire again, while the projectile
						// goes to ACTION_NONE and is hidden; a blocked enemy shot first sits out
						// the 15-tick timer that checkMove gave it.
						Monster shooter = Misc.mon[index - 1];
						shooter.fire = false;
						action = Misc.ACTION_NONE;
						_sprite.setVisible(false);
					}
					else if(type >= Misc.FROG_RIGHT && type <= Misc.FROG_UP) {
						// Fires only when the hero overlaps the frog's column or row on the side
						// the frog faces, e.g. FROG_DOWN needs the hero's x range to overlap the
						// frog's and hero.y > y.
						if(type == Misc.FROG_DOWN && !fire && Misc.hero.x + Misc.CELL_SIZE > x && Misc.hero.x < x + Misc.CELL_SIZE && Misc.hero.y > y || 
								type == Misc.FROG_UP && !fire && Misc.hero.x + Misc.CELL_SIZE > x && Misc.hero.x < x + Misc.CELL_SIZE && Misc.hero.y < y || 
								type == Misc.FROG_RIGHT && !fire && Misc.hero.y + Misc.CELL_SIZE > y && Misc.hero.y < y + Misc.CELL_SIZE && Misc.hero.x > x ||
								type == Misc.FROG_LEFT && !fire && Misc.hero.y + Misc.CELL_SIZE > y && Misc.hero.y < y + Misc.CELL_SIZE && Misc.hero.x < x) {
							fireinit();
							_sprite.setAnimation(ANI_FROG_ATTACK);
						}
					}
					else if(type == Misc.ARAHN && !fire) {
						// The web is the next Misc.mon entry. The spider turns toward the hero
						// whenever their rows or columns overlap and switches its facing animation
						// only when the direction changes.
						Monster arah = Misc.mon[index + 1];
						int od = direction;
						if(Misc.hero.x + Misc.CELL_SIZE > x && Misc.hero.x < x + Misc.CELL_SIZE && Misc.hero.y > y) {
							direction = Misc.DIRECTION_DOWN;
						}
						else if(Misc.hero.x + Misc.CELL_SIZE > x && Misc.hero.x < x + Misc.CELL_SIZE && Misc.hero.y < y) {
							direction = Misc.DIRECTION_UP;
						}
						else if(Misc.hero.y + Misc.CELL_SIZE > y && Misc.hero.y < y + Misc.CELL_SIZE && Misc.hero.x > x) {
							direction = Misc.DIRECTION_RIGHT;
						}
						else if(Misc.hero.y + Misc.CELL_SIZE > y && Misc.hero.y < y + Misc.CELL_SIZE && Misc.hero.x < x) {
							direction = Misc.DIRECTION_LEFT;
						}
						if(od != direction) {
							switch(direction) {
							case Misc.DIRECTION_DOWN: 
								_sprite.setAnimation(ANI_SPIDER_DOWN_1); 
								break;
							case Misc.DIRECTION_UP: 
								_sprite.setAnimation(ANI_SPIDER_UP_1); 
								break;
							case Misc.DIRECTION_LEFT: 
								_sprite.setAnimation(ANI_SPIDER_LEFT_1); 
								break;
							case Misc.DIRECTION_RIGHT: 
								_sprite.setAnimation(ANI_SPIDER_RIGHT_1); 
								break;
							}
						}
						// Attacks only when exactly aligned with the hero on one axis. The web is
						// placed on the spider and dry-run toward the hero; any blocked step
						// cancels the attack and leaves the web at ACTION_NONE.
						if(Misc.hero.x == x || Misc.hero.y == y) {
							arah.direction = direction;
							arah.cell = cell;
							arah.stepX = 0;
							arah.stepY = 0;
							arah.x = x;
							arah.y = y;
							arahn = true;
							// Distance along the facing axis, since even directions are
							// horizontal. AMUNITION moves 24 pixels per move() call, so d / 24 - 1
							// calls stop one call short of the hero; at 96 pixels that is 3 calls.
							int d = direction % 2 == 0 ? (Misc.hero.x - x) : (Misc.hero.y - y);
							d = Math.abs(d);
							for(int i = 0; i < d / 24 - 1; i++) {
								boolean res = arah.move();
								if(!res) {
									arah.action = Misc.ACTION_NONE;
									arahn = false;
									return;
								}
							}
							arahn = false;
							// After a clear dry run the hero is paralysed and fireinit launches
							// the web from the spider, overwriting the dry-run position.
							Misc.hero.paralize();
							fireinit();
							switch(direction) {
							case Misc.DIRECTION_RIGHT: 
								_sprite.setAnimation(ANI_SPIDER_ATTACK_RIGHT); 
								break;
							case Misc.DIRECTION_DOWN: 
								_sprite.setAnimation(ANI_SPIDER_ATTACK_DOWN); 
								break;
							case Misc.DIRECTION_UP: 
								_sprite.setAnimation(ANI_SPIDER_ATTACK_UP); 
								break;
							case Misc.DIRECTION_LEFT: 
								_sprite.setAnimation(ANI_SPIDER_ATTACK_LEFT); 
								break;
							}
						}
					}
					else if(type == Misc.HEDGEHOG) {
						// HEDGEHOG waits for its idle facing animation to finish before planning,
						// then counts the wait itself.
						if(_sprite.getAnimation() >= ANI_HEDGEHOG_DOWN && _sprite.getAnimation() <= ANI_HEDGEHOG_RIGHT &&
											_sprite.getAnimationState() != Animation.FINISHED && _sprite.getAnimationState() != Animation.NONE) {
							return;
						}
						clin++;
						findKolobok();
						action = Misc.ACTION_MOVE;
					}
					else if(type == Misc.SNAIL) {
						findKolobok();
						action = Misc.ACTION_MOVE;
					}
				}
				else if(action == Misc.ACTION_MOVE) {
					move();
					// When move() stops a HEDGEHOG, its moving animation (6..9) becomes the
					// matching idle facing animation (2..5) by subtracting 4.
					if(type == Misc.HEDGEHOG && action == Misc.ACTION_WAIT && _sprite.getAnimation() >= ANI_HEDGEHOG_MOVE_DOWN && _sprite.getAnimation() <= ANI_HEDGEHOG_MOVE_RIGHT)
								_sprite.setAnimation(_sprite.getAnimation() - 4);
				}
				else if(action == Misc.ACTION_PARALIZE) {
					// Paralysis has run out: the facing saved in oldDirection is restored (SNAIL
					// is reset to down) and the type's idle animation is chosen; MUSHROOM reuses
					// index 2 through ANI_FROG_SLEEP.
					direction = oldDirection;
					action = Misc.ACTION_WAIT;
					switch(type) {
					case Misc.SNAIL: 
						oldDirection = Misc.DIRECTION_DOWN; 
						direction = Misc.DIRECTION_DOWN;
						if(active) 
							_sprite.setAnimation(ANI_SNAIL_AWAKE);
						else 
							_sprite.setAnimation(ANI_SNAIL_SLEEP);
						break;
					case Misc.MUSHROOM: 
						_sprite.setAnimation(ANI_FROG_SLEEP); 
						break;
					case Misc.HEDGEHOG: 
						if(direction == Misc.DIRECTION_DOWN) _sprite.setAnimation(ANI_HEDGEHOG_DOWN);
						else if(direction == Misc.DIRECTION_UP) _sprite.setAnimation(ANI_HEDGEHOG_UP);
						else if(direction == Misc.DIRECTION_LEFT) _sprite.setAnimation(ANI_HEDGEHOG_LEFT);
						else if(direction == Misc.DIRECTION_RIGHT) _sprite.setAnimation(ANI_HEDGEHOG_RIGHT);
						break;
					case Misc.FROG_RIGHT: case Misc.FROG_DOWN: case Misc.FROG_LEFT: case Misc.FROG_UP:
						if(active) _sprite.setAnimation(ANI_FROG_AWAKE);
						else _sprite.setAnimation(ANI_FROG_SLEEP);
						break;
					}
				}
				else if(action == Misc.ACTION_DEAD) {
					// The death delay is over: the object enters NEWLIFE for NEW_LIFE_TIMER ticks
					// with its starting facing. One that died on a tile in the WATER..BRIDGE range
					// goes back to savecell, and if it was Misc.inwater with the hero in the same
					// cell, the hero dies as well.
					action = Misc.ACTION_NEWLIFE;
					timer = Misc.NEW_LIFE_TIMER;
					if(type >= Misc.FROG_RIGHT && type <= Misc.FROG_UP) direction = type - Misc.FROG_RIGHT;
					else direction = Misc.DIRECTION_DOWN;
					if(Misc.map[cell] >= Misc.WATER && Misc.map[cell] < Misc.BRIDGE) {
						if(Misc.hero.cell == cell &&Misc.inwater == this) Misc.hero.death();
						cell = savecell;
						if(Misc.inwater == this) Misc.inwater = null;
						x = (cell % Misc.LEVEL_WIDTH) * Misc.CELL_SIZE;
						y = (cell / Misc.LEVEL_WIDTH) * Misc.CELL_SIZE;
						_sprite.position(x, y);
					}
			    }
				else if(action == Misc.ACTION_NEWLIFE) {
					// Respawn waits while the spawn square overlaps another live object:
					// overlapping the hero kills it and turns this object to WAIT, and overlapping
					// a type other than HEDGEHOG, SNAIL or AMUNITION removes this object. With no
					// overlap it returns to WAIT with its idle animation and becomes visible.
					boolean retrive = false;
					for(int i = 0; i < Misc.mon.length; i++) {
						Monster mon = Misc.mon[i];
						if(mon != this && mon.action != Misc.ACTION_NONE && (((x >= mon.x && x < mon.x + Misc.CELL_SIZE) || (x <= mon.x && x + Misc.CELL_SIZE > mon.x))
									&& (y >= mon.y && y < mon.y + Misc.CELL_SIZE) || ((x >= mon.x && x < mon.x + Misc.CELL_SIZE) || (x < mon.x && x + Misc.CELL_SIZE > mon.x))
									&& (y < mon.y && y + Misc.CELL_SIZE > mon.y)) ) {
							if(mon.type == Misc.KOLOBOK) {
								Misc.hero.death();	
								action = Misc.ACTION_WAIT;
							}
							else if(mon.type != Misc.HEDGEHOG && mon.type != Misc.SNAIL && mon.type != Misc.AMUNITION) action = Misc.ACTION_NONE;
							if(mon.type != Misc.AMUNITION || mon.action != Misc.ACTION_DEAD || mon.action != Misc.ACTION_NEWLIFE) retrive = true; 
						}
					}
					if(retrive) timer = Misc.NEW_LIFE_REPEAT_TIMER;
					else {
						action = Misc.ACTION_WAIT;
						switch(type) {
						case Misc.SNAIL: 
							if(active) _sprite.setAnimation(ANI_SNAIL_AWAKE);
							else _sprite.setAnimation(ANI_SNAIL_SLEEP);
							break;
						case Misc.MUSHROOM: 
							_sprite.setAnimation(ANI_FROG_SLEEP); 
							break;
						case Misc.HEDGEHOG: 
							_sprite.setAnimation(ANI_HEDGEHOG_DOWN); 
							break;
						case Misc.FROG_RIGHT: case Misc.FROG_DOWN: case Misc.FROG_LEFT: case Misc.FROG_UP:
							if(active) _sprite.setAnimation(ANI_FROG_AWAKE);
							else _sprite.setAnimation(ANI_FROG_SLEEP);
							break;
						}
						_sprite.setVisible(true);
					}
				}
				else if(action == Misc.ACTION_SWIM) {
					// Each SWIM tick restarts the delay with SWIMMING_TIMER; on a tile equal to
					// WATER the object sinks and turns DEAD for SWIMMING_DEATH_TIMER ticks.
					timer = Misc.SWIMMING_TIMER;
					if(Misc.map[cell] == Misc.WATER) {
						action = Misc.ACTION_DEAD;
						timer = Misc.SWIMMING_DEATH_TIMER;
					}
					else {
						boolean kolswim = false;
						if(Misc.hero.cell == cell) kolswim = true;
						// The tile value gives the drift direction as tile - 6, so tile 6 drifts
						// in direction 0 (x increasing). The object moves 12 pixels per tick and
						// commits to the next cell after four ticks, and a hero in the same cell
						// is moved along by copying cell, offsets and pixels.
						direction = Misc.map[cell] - 6;
						int dx = 0;
						int dy = 0;
						if(direction % 2 == 0) { 
							stepX += (1 - direction); 
							dx = (1 - direction) * 12;
							if(stepX == 4 || stepX == -4) {
								cell += stepX >> 2;
								stepX = 0;
							}
						}
						else  {  
							stepY += (2 - direction); 
							dy = (2 - direction) * 12;
							if(stepY == 4 || stepY == -4) {
								cell += (stepY >> 2) * Misc.LEVEL_WIDTH;
								stepY = 0;
							}
						}
						x += dx;
						y += dy;
						_sprite.move(dx, dy);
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
				// Second pass for the state reached this tick. A dead object hides once its death
				// animation has finished, polling every tick through timer 1; the Misc.inwater
				// object starts that animation when its timer is 2.
				if(action == Misc.ACTION_DEAD) {
					if(Misc.inwater != this) {
						if(_sprite.getAnimation() == ANI_DEATH) {
							if(_sprite.getAnimationState() == Animation.FINISHED || _sprite.getAnimationState() == Animation.NONE) {
								_sprite.setVisible(false);
								timer = 0;
							}
							else timer = 1;
						}
					}
					else {
						if(timer == 2) {
							_sprite.setAnimation(ANI_DEATH);
						}
						else if(timer == 0) {
							if(_sprite.getAnimationState() != Animation.FINISHED) timer = 1;
							else 
								_sprite.setVisible(false);
						}
					}
				}
				else if(action == Misc.ACTION_NEWLIFE) {
					// Blinks while respawning: hidden while timer exceeds 110 or timer % 10 is
					// 0..4, and shown otherwise, e.g. timer 57 is shown and 53 is hidden.
					if(timer > 110 || (timer % 10 >= 0 && timer % 10 < 5)) {
						_sprite.setVisible(false);
					}
					else {
						switch(type) {
						case Misc.SNAIL: 
							_sprite.setAnimation(ANI_SNAIL_SLEEP); 
							break;
						case Misc.MUSHROOM: 
							_sprite.setAnimation(ANI_FROG_SLEEP); 
							break;
						case Misc.HEDGEHOG: 
							_sprite.setAnimation(ANI_HEDGEHOG_DOWN); 
							break;
						case Misc.FROG_RIGHT: case Misc.FROG_DOWN: case Misc.FROG_LEFT: case Misc.FROG_UP:
							_sprite.setAnimation(ANI_SPIDER_DOWN); 
							break;
						}
						_sprite.setVisible(true);
					}
				}
				else if(type == Misc.SNAIL && _sprite.getAnimation() == ANI_SNAIL_AWAKE){
					if(_sprite.getAnimationState() == Animation.FINISHED) {
						_sprite.setAnimation(ANI_SNAIL_MOVE_DOWN);
					}
					else timer = 1;
				}
				else if(type >= Misc.FROG_RIGHT && type <= Misc.FROG_UP) {
					// Frogs return to their wait animation once the wake or attack animation has
					// finished.
					if((_sprite.getAnimation() == ANI_FROG_AWAKE || _sprite.getAnimation() == ANI_FROG_ATTACK) && _sprite.getAnimationState() == Animation.FINISHED) _sprite.setAnimation(ANI_FROG_WAIT);
				}
			}
		}
	}

	/**
	 * Advances one 12-pixel step (two for STONE, AMUNITION and paralysed objects) and returns
	 * true, or returns false when blocked, usually switching to WAIT. checkMove runs only at even
	 * offsets, so a step begun at an even offset is finished on the next call. Even directions are
	 * horizontal with dx = 1 - direction and odd ones vertical with dy = 2 - direction, so 0 is
	 * +x, 2 is -x, 1 is +y and 3 is -y.
	 */
	public boolean move() {
		// Setting timer to 1 makes execAction skip every other tick, so a SNAIL moves at half
		// speed; SNAIL and HEDGEHOG stop and wait on reaching the planned cell to.
		if((type == Misc.SNAIL || type == Misc.HEDGEHOG) && action != Misc.ACTION_PARALIZE) {
			if(type == Misc.SNAIL) {
				timer = 1;
			}
			if(cell == to) {
				action = Misc.ACTION_WAIT;
				return false;
			}
		}
		else if(type == Misc.KOLOBOK && Misc.inwater != null) {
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
								dx = (1 - direction) * Misc.CELL_SIZE; 
							}
							else  {
								cell += (2 - direction) * Misc.LEVEL_WIDTH; 
								dy = (2 - direction) * Misc.CELL_SIZE; 
							}
							x += dx;
							y += dy;
							_sprite.move(dx, dy);
							SP.playSound(SP.SND_HERO_WATER_OUT);
						}
					}
				}
				return false;
			}
			else {
				// The hero can board the Misc.inwater object only from the neighbouring cell it
				// faces and only when exactly aligned, e.g. facing 1 it must be at the same x and
				// one CELL_SIZE above. It then takes the object's position and waits
				// JUMP_TO_SWINNING_TIMER ticks.
				if(direction % 2 == 1 && x == Misc.inwater.x && y == Misc.inwater.y + (direction - 2) * Misc.CELL_SIZE || 
					direction % 2 == 0 && y == Misc.inwater.y && x == Misc.inwater.x + (direction - 1) * Misc.CELL_SIZE) {
					cell = Misc.inwater.cell;
					stepX = Misc.inwater.stepX;
					stepY = Misc.inwater.stepY;
					x = Misc.inwater.x;
					y = Misc.inwater.y;
					timer = Misc.JUMP_TO_SWINNING_TIMER;
					_sprite.position(x,y);
					SP.playSound(SP.SND_HERO_WATER_IN);
					return false;
				}
			}
		}
		if(direction % 2 == 0) {
			if(stepX % 2 != 0 || checkMove()) {
				int dx = 1 - direction;
				stepX += dx;
				x += dx * 12;
				if(_sprite != null) _sprite.move(dx * 12, 0);
				if(type == Misc.STONE || type == Misc.AMUNITION || action == Misc.ACTION_PARALIZE) {
					stepX += dx; 
					x += dx * 12;
					if(_sprite != null) _sprite.move(dx * 12, 0);
				}
				// dx << 2 is 4 or -4, so the fourth step in the travel direction commits the move
				// to the next cell.
				if(stepX == dx << 2) {
					stepX = 0;
					cell += dx;
				}
			} else {
				if(action != Misc.ACTION_PARALIZE && action != Misc.ACTION_SWIM) {
					action = Misc.ACTION_WAIT;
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
				if(type == Misc.STONE || type == Misc.AMUNITION || action == Misc.ACTION_PARALIZE) {
					stepY += dy; 
					y += dy * 12;
					if(_sprite != null) _sprite.move(0, dy * 12);
				}
				if(stepY == dy << 2) {
					stepY = 0;
					cell += dy * Misc.LEVEL_WIDTH;
				}
			} else {
				if(action != Misc.ACTION_PARALIZE && action != Misc.ACTION_SWIM) {
					action = Misc.ACTION_WAIT;
				}
				return false;
			}
		}
		// Misc.sPortal is hidden while a pushed object sits exactly on it and shown again once it
		// moves off.
		if(type == Misc.STONE || action == Misc.ACTION_PARALIZE) {
			if(_sprite.getX() == Misc.sPortal.getX() && _sprite.getY() == Misc.sPortal.getY()) {
				Misc.sPortal.setVisible(false);
			} else {
				Misc.sPortal.setVisible(true);
			}
		}
		// While wandering (to == -1), a chaser stops at an even offset whenever the random value
		// is a multiple of 15, which makes it replan from time to time.
		if(to == -1 && (type == Misc.SNAIL || type == Misc.HEDGEHOG) && stepX % 2 == 0 && stepY % 2 == 0) {
			if((rnd.nextInt() % 15) == 0) action = Misc.ACTION_WAIT;
		} 
		
		// A successful step clears the wait counter that findKolobok uses to choose between
		// chasing and wandering.
		clin = 0;
		return true;
	}
	
	/**
	 * Decides whether the next step is free, with side effects: it can delay pushed objects, turn
	 * a paralysed object pushed onto tiles valued 5..9 into the Misc.inwater object, push an
	 * object ahead of the hero, and apply projectile and chaser hits to the object in the way.
	 */
	private boolean checkMove() {
		if(type == Misc.STONE || action == Misc.ACTION_PARALIZE) {
			// pushed objects start slowly and speed up while the push continues
			long curTime = SystemClock.uptimeMillis();				
			// The delay resets to 10 on the first try or after a pause of more than 2 seconds.
			// Each delayed step is first refused and waits moveObjectDelay * 10 ms, then allowed,
			// so successive steps wait 100, 90, ... 10 ms and none after that while the push
			// continues.
			if(timePreviousMove == 0 || curTime - timePreviousMove > 2000) {
				moveObjectDelay = MOVE_OBJECT_INITIAL_DELAY; 				
			}				
			timePreviousMove = curTime;
			
			if(moveObjectDelay != 0) {
				if(moveObjectStart == 0) {
					moveObjectStart = curTime + moveObjectDelay * 10; 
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
		// Tiles are checked only when aligned on the travel axis. c1 is the cell ahead and c2 the
		// cell ahead in the other row or column being straddled: moving horizontally with stepY =
		// 2 adds one row because 2 >> 1 = 1, and -2 >> 1 = -1 subtracts one.
		if((d && stepX == 0) || (!d && stepY == 0)) {
			int c1, c2;
			c2 = c1 = cell + (d ? (1 - direction) : (2 - direction) * Misc.LEVEL_WIDTH);
			if(d && stepY != 0) c2 += (stepY >> 1) * Misc.LEVEL_WIDTH;
			else if(stepX != 0) c2 += stepX >> 1;
			// Tile values above 98 block every object; values 5..9 block all but AMUNITION.
			if(Misc.map[c1] > 98 || (type != Misc.AMUNITION && Misc.map[c1] > 4 && Misc.map[c1] < 10)) 
				ret = false;
			
			if(ret && c2 != c1 && (Misc.map[c2] > 98 || (type != Misc.AMUNITION && Misc.map[c2] > 4 && Misc.map[c2] < 10))) 
				ret = false;
			
			// The hero is also refused by a tile equal to ((direction + 2) % 4) + 1, e.g. moving
			// in direction 0 it cannot enter tile 3.
			if(type == Misc.KOLOBOK && ret && (Misc.map[c2] == ((direction + 2) % 4) + 1 || Misc.map[c1] == ((direction + 2) % 4) + 1) ) 
				ret = false;
			else if(action == Misc.ACTION_PARALIZE && (Misc.map[c1] > 4 && Misc.map[c1] < 10) && (Misc.map[c2] > 4 && Misc.map[c2] < 10)) {
				if(Misc.inwater != null) {
					Misc.inwater.death();
					Misc.inwater.timer = 2;
				}
				Misc.inwater = this;
				action = Misc.ACTION_SWIM;
				timer = Misc.WAIT_BEFORE_SWIM;
				int dx = 0;
				int dy = 0;
				if(direction % 2 == 0) { 
					dx = (1 - direction) * Misc.CELL_SIZE; 
					cell += (1 - direction); 
				}
				else { 
					dy = (2 - direction) * Misc.CELL_SIZE; 
					cell += (2 - direction) * Misc.LEVEL_WIDTH; 
				}
				x += dx;
				y += dy;
				_sprite.move(dx, dy);
				return false;
			}
		}
		monster:
		if(ret) {
		    // Scans every Misc.mon entry plus Misc.hero as a final extra entry, skipping KOLOBOK
		    // entries in the array so the hero is seen once; removed, respawning and waiting
		    // projectiles are ignored.
		    for(int i = 0; i < Misc.mon.length + 1; i++) {
		        Monster mon;
		        if(i == Misc.mon.length) mon = Misc.hero;
		        else {
		                if(Misc.mon[i].type == Misc.KOLOBOK) continue;
		                mon = Misc.mon[i];
		        }
		        if(mon != this && mon.action != Misc.ACTION_NONE && mon.action != Misc.ACTION_NEWLIFE && (mon.type != Misc.AMUNITION || mon.action != Misc.ACTION_WAIT)) {
		                // Two moving non-projectiles heading in opposite directions block each
		                // other while within 75 pixels along the axis and overlapping across it.
		                if(type != Misc.AMUNITION && mon.type != Misc.AMUNITION && mon.action == Misc.ACTION_MOVE && (direction == ((mon.direction + 2) % 4))) {
		                        if(Math.abs(d ? x - mon.x : y - mon.y) < 75) {
		                                if((d ? y >= mon.y : x >= mon.x) && (d ? y : x) < (d ? mon.y : mon.x) + Misc.CELL_SIZE) {
		                                        ret = false;
		                                        break monster;
		                                }
		                                else if((d ? y : x) + Misc.CELL_SIZE> (d ? mon.y : mon.x) && (d ? y : x) + Misc.CELL_SIZE < (d ? mon.y : mon.x) + Misc.CELL_SIZE) {
		                                        ret = false;
		                                        break monster;
		                                }
		                        }
		                }
				// Contact test: mon lies within CELL_SIZE ahead in the travel direction and
				// overlaps this object across the travel axis.
				if(
		                		(
		                				(direction == Misc.DIRECTION_RIGHT && (x + Misc.CELL_SIZE >= mon.x && x < mon.x) && ((y >= mon.y && y < mon.y + Misc.CELL_SIZE) || (y + Misc.CELL_SIZE > mon.y && y < mon.y))) ||
		                				(direction == Misc.DIRECTION_LEFT && (x <= mon.x + Misc.CELL_SIZE && x > mon.x) && ((y >= mon.y && y < mon.y + Misc.CELL_SIZE) || (y + Misc.CELL_SIZE > mon.y && y < mon.y))) ||
		                				(direction == Misc.DIRECTION_DOWN && (y + Misc.CELL_SIZE >= mon.y && y < mon.y) && ((x >= mon.x && x < mon.x + Misc.CELL_SIZE) || (x + Misc.CELL_SIZE > mon.x && x < mon.x))) ||
		                				(direction == Misc.DIRECTION_UP && (y <= mon.y + Misc.CELL_SIZE && y > mon.y) && ((x >= mon.x && x < mon.x + Misc.CELL_SIZE) || (x + Misc.CELL_SIZE > mon.x && x < mon.x)))
		                		)
		                ) {
		                        if(type == Misc.KOLOBOK) {
		                                // The hero pushes a STONE or paralysed object that is
		                                // exactly in line, unless the hero stands on a tile valued
		                                // 5..9, and only succeeds if the pushed object's own
		                                // move() does. Score items and projectiles never block the
		                                // hero.
		                                if((mon.type == Misc.STONE || mon.action == Misc.ACTION_PARALIZE) && ((d && y == mon.y) || (!d && x == mon.x)) && !(Misc.map[cell] >= 5 && Misc.map[cell] <= 9)) {
		                                        mon.direction = direction;
		                                        ret = mon.move();
		                                        if(ret) SP.playSound(SP.SND_HERO_MOVE_STOWN);
		                                }
		                                else if(mon.type == Misc.SCORE_0 || mon.type == Misc.SCORE_1 || mon.type == Misc.AMUNITION) continue;
		                                else ret = false;
		                        } 
		                        else if(type == Misc.AMUNITION) {
		                                // Projectiles pass through other projectiles and swimming
		                                // objects; the shooter is the previous Misc.mon entry.
		                                if(((mon.type == Misc.AMUNITION) || (mon.action == Misc.ACTION_SWIM))) continue;
		                                else if(Misc.mon[index - 1].type == Misc.KOLOBOK) {
		                            		if(mon.type == Misc.KOLOBOK) continue;
		                                	if(mon.action == Misc.ACTION_DEAD || mon.type == Misc.STONE || mon.type == Misc.SCORE_1 || mon.type == Misc.SCORE_0 || !((d && y == mon.y) || (!d  && x == mon.x))) ret = false;
				                            else {
				                                action = Misc.ACTION_WAIT;
				                                mon.oldDirection = mon.direction;
				                                if(mon.action == Misc.ACTION_PARALIZE) mon.death();
				                                else {
				                                        if(!(mon.stepX % 2 == 0 && mon.stepY % 2 == 0)) mon.move();
				                                        mon.paralize();
				                                        mon.timer = Misc.PARALIZE_TIMER;
				                                }
				                                _sprite.setVisible(false);
				                            }
		                                }
		                                else {
		                            		// An enemy shot kills the hero and snaps to its
		                            		// position, and any other object stops it; ret takes
		                            		// arahn so the ARAHN dry run is not cut short by the
		                            		// hit.
		                            		if(mon.type == Misc.KOLOBOK) {
		                            			action = Misc.ACTION_NONE;
		                            			mon.death();
		                            			x = mon.x;
		                            			y = mon.y;
		                            			ret = arahn;
		                            			_sprite.setVisible(false);
			                        	}
			                        	else ret = false;
		                                }
		                        }
		                        else if(type == Misc.SNAIL || type == Misc.HEDGEHOG) {
		                                // A SNAIL or HEDGEHOG that touches the hero kills it,
		                                // plays its catch or attack animation for the current
		                                // direction and waits; projectiles do not block it.
		                                if(mon.type == Misc.KOLOBOK) {
		                            		action = Misc.ACTION_WAIT;
		                            		if(type == Misc.SNAIL) {
							        			switch(direction) {
								        			case Misc.DIRECTION_RIGHT: _sprite.setAnimation(ANI_SNAIL_CATCH_RIGHT); break;
								        			case Misc.DIRECTION_DOWN: _sprite.setAnimation(ANI_SNAIL_CATCH_DOWN); break;
								        			case Misc.DIRECTION_LEFT: _sprite.setAnimation(ANI_SNAIL_CATCH_LEFT); break;
								        			case Misc.DIRECTION_UP: _sprite.setAnimation(ANI_SNAIL_CATCH_UP); break;
							        			}
							        		}
							        		else if(type == Misc.HEDGEHOG) {
							        			switch(direction) {
								        			case Misc.DIRECTION_RIGHT: _sprite.setAnimation(ANI_HEDGEHOG_ATTACK_RIGHT); break;
								        			case Misc.DIRECTION_DOWN: _sprite.setAnimation(ANI_HEDGEHOG_ATTACK_DOWN); break;
								        			case Misc.DIRECTION_LEFT: _sprite.setAnimation(ANI_HEDGEHOG_ATTACK_LEFT); break;
								        			case Misc.DIRECTION_UP: _sprite.setAnimation(ANI_HEDGEHOG_ATTACK_UP); break;
							        			}
							        		}
		                            		mon.death();
		                                }
		                                else if(mon.type == Misc.AMUNITION) {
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
		        // A blocked enemy shot is hidden for 15 ticks before its WAIT branch frees the
		        // shooter; a hero's shot gets no such delay.
		        if(type == Misc.AMUNITION && Misc.mon[index - 1].type != Misc.KOLOBOK){
		                _sprite.setVisible(false);
		                timer = 15;
		        }
		}
		return ret;
	}

	/**
	 * Launches the projectile at index + 1 from this object's exact cell, offsets, pixels and
	 * direction, marks this object as firing and shows the shot; only the hero's shot gets a
	 * direction-specific animation here.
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
		fire.action = Misc.ACTION_MOVE;
		if(type == Misc.KOLOBOK) {
			switch(direction) {
				case Misc.DIRECTION_RIGHT: fire._sprite.setAnimation(ANI_STRIKE_KOLOBOK_RIGHT); break;
				case Misc.DIRECTION_DOWN: fire._sprite.setAnimation(ANI_STRIKE_KOLOBOK_DOWN); break;
				case Misc.DIRECTION_LEFT: fire._sprite.setAnimation(ANI_STRIKE_KOLOBOK_LEFT); break;
				case Misc.DIRECTION_UP: fire._sprite.setAnimation(ANI_STRIKE_KOLOBOK_UP); break;
			}
		}
		fire._sprite.position(x, y);
		fire._sprite.setVisible(true);
		SP.playSound(SP.SND_SHORT);
	}
	
	/**
	 * Chooses direction and the target cell to. It flood-fills a copy of Misc.evalmap
	 * breadth-first from the current cell, labelling each MAY_MOVE cell with its distance and
	 * treating other live non-projectile objects as DONT_MOVE, until a cell being expanded touches
	 * the hero's cell or no new cell is reached.
	 */
	public void findKolobok()
	{
		int od = direction;
		// The buffers are allocated on first use; path and tpath each hold one frontier, so a
		// frontier cannot exceed 100 cells.
		if(map == null) {
			map = new int[Misc.LEVEL_SIZE];
			path = new int[100];
			tpath = new int[100];
		}
		Arrays.fill(path, 0);
		Arrays.fill(tpath, 0);
		System.arraycopy(Misc.evalmap, 0, map, 0, Misc.LEVEL_SIZE);
		for(int i = 0; i < Misc.mon.length; i++) 
			if(Misc.mon[i] != this && Misc.mon[i].action != Misc.ACTION_NONE && Misc.mon[i].action != Misc.ACTION_NEWLIFE && Misc.mon[i].type != Misc.AMUNITION) map[Misc.mon[i].cell] = Misc.DONT_MOVE;
		// The start cell is labelled 0, so the backtrack's final match at step 0 is this object's
		// own cell.
		map[cell] = 0;
		map[Misc.hero.cell] = Misc.HERO_STAY;
		boolean quit = false;
		boolean find = false;
		int step = 1;
		int len = 1;
		int tlen = 0;
		path[0] = cell;
		int w = Misc.LEVEL_WIDTH;
		while(!quit && !find) {
			for(int p = 0; p < len; p++) {
				for(int i = -1; i < 2; i++) {
					for(int j = -1; j < 2; j++) {
						if(Math.abs(i) == Math.abs(j)) continue;
						// Only the four orthogonal neighbours are visited, because pairs with |i|
						// == |j| are skipped.
						int c = path[p] + j * w + i;
						if(map[c] == Misc.MAY_MOVE) {
							map[c] = step;
							tpath[tlen++] = c;
						}
						else if(map[c] == Misc.HERO_STAY) find = true;
						if(find) break;
					}
					if(find) break;
			    }
				if(find) break;
		    }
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
		// Backtracks from the hero's cell through decreasing labels. Each move back sets direction
		// from c toward m, so the last value set is the first move from this cell, and to is reset
		// to m at every turn, ending at the end of the first straight run. Example: a path of
		// three cells right then two down leaves direction right and to at the corner cell.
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
							if(c + 1 == m) direction = Misc.DIRECTION_RIGHT; //right
							else if(c - 1 == m) direction = Misc.DIRECTION_LEFT; //left
							else if(c + w == m) direction = Misc.DIRECTION_DOWN; //down
							else if(c - w == m) direction = Misc.DIRECTION_UP; //up
							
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
			// num counts straight runs, so a HEDGEHOG with the hero in one straight line gets to =
			// -2 and keeps charging until blocked.
			if(type == Misc.HEDGEHOG && num == 1) to = -2;
		}
		else {
			// With no path, or after more than two waits without moving, a random direction
			// different from the current one is chosen and to = -1 marks wandering.
			int olddir = direction;
			while(direction == olddir) {
				direction = Math.abs(rnd.nextInt() % 4);
			}
			from = cell;
			to = -1;
		}
		// The move animation is refreshed after a turn or whenever a path was found.
		if(od != direction || find) {
			if(type == Misc.SNAIL) {
				switch(direction) {
					case Misc.DIRECTION_RIGHT: _sprite.setAnimation(ANI_SNAIL_MOVE_RIGHT); break;
					case Misc.DIRECTION_DOWN: _sprite.setAnimation(ANI_SNAIL_MOVE_DOWN); break;
					case Misc.DIRECTION_LEFT: _sprite.setAnimation(ANI_SNAIL_MOVE_LEFT); break;
					case Misc.DIRECTION_UP: _sprite.setAnimation(ANI_SNAIL_MOVE_UP); break;
				}
			}
			else if(type == Misc.HEDGEHOG) {
				switch(direction) {
					case Misc.DIRECTION_RIGHT: _sprite.setAnimation(ANI_HEDGEHOG_MOVE_RIGHT); break;
					case Misc.DIRECTION_DOWN: _sprite.setAnimation(ANI_HEDGEHOG_MOVE_DOWN); break;
					case Misc.DIRECTION_LEFT: _sprite.setAnimation(ANI_HEDGEHOG_MOVE_LEFT); break;
					case Misc.DIRECTION_UP: _sprite.setAnimation(ANI_HEDGEHOG_MOVE_UP); break;
				}
			}
		}
	}
	
	/**
	 * Flood-fill buffers shared by every instance, so only one plan is computed at a time.
	 */
	private static int[] map;
	private static int[] path;
	private static int[] tpath;
	
	/**
	 * Sets only the state and animation; callers set timer, as the hero's shot does with
	 * PARALIZE_TIMER, and oldDirection, which execAction restores when the paralysis ends.
	 */
	public void paralize() {
		action = Misc.ACTION_PARALIZE;
		if(type == Misc.KOLOBOK) {
			switch(direction) {
			case Misc.DIRECTION_RIGHT: _sprite.setAnimation(ANI_KOLOBOK_PARALIZE_RIGHT); break;
			case Misc.DIRECTION_DOWN: _sprite.setAnimation(ANI_KOLOBOK_PARALIZE_DOWN); break;
			case Misc.DIRECTION_LEFT: _sprite.setAnimation(ANI_KOLOBOK_PARALIZE_LEFT); break;
			case Misc.DIRECTION_UP: _sprite.setAnimation(ANI_KOLOBOK_PARALIZE_UP); break;
			}
		} else {
			_sprite.setAnimation(ANI_PARALIZE);
		}
	}
	
	/**
	 * Sets DEAD and the death animation; execAction later hides the sprite and starts the respawn
	 * once timer runs out. The hero's animation follows its facing.
	 */
	public void death() {
		action = Misc.ACTION_DEAD;
		if(type == Misc.KOLOBOK) {
			switch(direction) {
			case Misc.DIRECTION_RIGHT: _sprite.setAnimation(ANI_KOLOBOK_DEATH_RIGHT); break;
			case Misc.DIRECTION_DOWN: _sprite.setAnimation(ANI_KOLOBOK_DEATH_DOWN); break;
			case Misc.DIRECTION_LEFT: _sprite.setAnimation(ANI_KOLOBOK_DEATH_LEFT); break;
			case Misc.DIRECTION_UP: _sprite.setAnimation(ANI_KOLOBOK_DEATH_UP); break;
			}
			SP.playSound(SP.SND_HERO_DIE);
		} else {
			_sprite.setAnimation(ANI_DEATH);
			SP.playSound(SP.SND_MONSTER_DIE);
		}
	}

	public void setSprite(Sprite sprite) {
		this._sprite = sprite;
	}
	
	public Sprite getSprite() {
		return _sprite;
	}
	
	/**
	 * Writes a fixed binary record that fromHistory reads back field by field in the same order
	 * and widths, so both must change together; cell, timer, from and to are narrowed to 16 bits
	 * and stepX, stepY, direction, oldDirection, action and clin to 8.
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
		// The hero's sprite animation and visibility are not restored; their 3 bytes (a short and
		// a boolean) are skipped.
		if(type != Misc.KOLOBOK) {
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
		
		// The pixel position is not stored but rebuilt from cell and offsets at 12 pixels per
		// step, and the sprite is moved to match.
		x = (cell % Misc.LEVEL_WIDTH) * Misc.CELL_SIZE + stepX * 12;
		y = (cell / Misc.LEVEL_WIDTH) * Misc.CELL_SIZE + stepY * 12;
		_sprite.position(x, y);
		_sprite.setCell(cell);
	}
	
}

/*
 * Holds the shared game state for one level: the level grid, its movement map, the monster and
 * sprite arrays, and the tile sprites. loadLevels must run once after the sprite fields are
 * assigned, and before any initLevel call. initLevel then copies the level selected by level into
 * map and copymap. It fills evalmap, builds a Monster and sprite for each object cell, and puts a
 * tile sprite under each ground cell. sort later orders the live or history objects for drawing,
 * using sKolobok as the Comparator.
 */
package com.bellefen.kolobok.game;

import android.util.Log;

import com.bellefen.kolobok.engine.Animation;
import com.bellefen.kolobok.engine.Main;
import com.bellefen.kolobok.engine.Sprite;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

public class Misc {
	
	public static final String _TAG = "Misc";
	
	public static final boolean FULL_VERSION = false;

	/**
	 * Last constructed instance, set by the constructor.
	 */
	public static Misc misc;

	/**
	 * Shared random source used in initLevel for tree variants, ground tiles and the start frames
	 * of animations.
	 */
	public static Random rnd;

	/**
	 * One LEVEL_SIZE byte grid per level, indexed as row * LEVEL_WIDTH + column; level N is at
	 * index N - 1.
	 */
	public byte[][] levels;
	
	public static boolean water;
	
	/**
	 * Working copy of the current level; initLevel clears object cells to EARTH and renumbers
	 * trees into the NEW_ range.
	 */
	public static int[] map;

	public static final int DIRECTION_LEFT		= 2;
	public static final int DIRECTION_RIGHT		= 0;
	public static final int DIRECTION_DOWN		= 1;
	public static final int DIRECTION_UP		= 3;
	
	public static final int MONSTER = 29;
	
	/**
	 * Grid values above MONSTER are objects, stored as object type + OBJOFFS; for example 31 is a
	 * STONE object and 30 is KOLOBOK.
	 */
	public static final int OBJOFFS = MONSTER + 1;
	
// object typies
	public static final int UNKNOWN		= -1;

	public static final int EARTH			= 0;
	public static final int STONE			= 1;
	public static final int WATER			= 5;

	public static final int BRIDGE			= 10;
	
	public static final int FROG_RIGHT		= 8;
	public static final int FROG_DOWN		= 9;
	public static final int FROG_LEFT		= 10;
	public static final int FROG_UP			= 11;
	
	public static final int HEDGEHOG		= 7;
	
	public static final int AMUNITION		= 12;
	public static final int VERTEX_TREE	= 12;
	public static final int TREE			= 13;
	public static final int SMALL_TREE		= 14;
	public static final int PORTAL			= SMALL_TREE + 1;
	
	
	public static final int ARAHN			= 4;
	public static final int SCORE_0		= 2;
	public static final int SCORE_1		= 3;
	// characters
	public static final int KOLOBOK			= 0;
	public static final int MUSHROOM		= 6;
	public static final int SNAIL			= 5;
	
	
	public static final int SCORE			= 16;
// tree values	
	
	public static final int NEW_VERTEX_TREE	= 99;
	public static final int NEW_TREE		= NEW_VERTEX_TREE + 1;
	public static final int NEW_SMALL_TREE	= NEW_TREE + 4;
	
	
	public static final int LEVEL_HEIGHT = 17;
	public static final int LEVEL_WIDTH = 13;
	public static final int LEVEL_SIZE = LEVEL_HEIGHT * LEVEL_WIDTH;

	
	/**
	 * Per cell, either MAY_MOVE or DONT_MOVE, rebuilt by initLevel.
	 */
	public static int[] evalmap;

	public static final int NUMBER_OF_SKINS = 5;
	public static final int SKIN_WOOD_LAND = 0;
	public static final int SKIN_DESERT_LAND = 1; 
	public static final int SKIN_FROSEN_LAND = 2;
	public static final int SKIN_DEATH_LAND = 3;
	public static final int SKIN_TEHNICS_LAND = 4;

	/**
	 * Current level number, starting at 1.
	 */
	public static int level = 1;
	public static int skin = 0;
	

	public static float[] backColor = 
	{
		0x55/255f,0x99/255f,0x1D/255f,1f,//wood land
		0xD0/255f,0x67/255f,0xA7/255f,0xE9/255f,//desert land
		0xff/255f,0xB2/255f,0xA2/255f,0xAF/255f,//frosen land
		0xA7/255f,0xA8/255f,0xA6/255f//death land
	};
	
	/**
	 * Registers this instance as misc and creates the shared Random.
	 */
	public Misc() {
		misc = this;
		rnd = new Random();
	}
	
	/**
	 * Allocates the grids and reads LEVEL_MAX records from the levels.dat asset; any exception is
	 * logged and leaves the defaults in place.
	 */
	public void loadLevels(){
		map = new int[LEVEL_SIZE];
		copymap = new int[LEVEL_SIZE];
		evalmap = new int[LEVEL_SIZE];
		levels = new byte[LEVEL_MAX][LEVEL_SIZE];
		for (int i = 0; i < LEVEL_MAX; i++){
			// The first 182 cells, which are rows 0 to 13, default to TREE, so the cells around
			// the loaded area form a tree border; rows 14 to 16 stay 0, which is EARTH.
			Arrays.fill(levels[i], 0, 182, (byte)TREE);
		}
		try{
			InputStream  in = Main.getActivity().getAssets().open("graphics/levels.dat");
			
			// Each level record is 132 bytes, that is 12 rows of 11 cells.
			byte[] buf = new byte[132];
			
			for (int idx = 0; idx < LEVEL_MAX; idx++){
				in.read(buf);
				// Offset 14 is row 1, column 1; adding LEVEL_WIDTH per 11 byte row leaves columns
				// 0 and 12 as the border trees.
				int offset = 14;
				for(int i = 0; i < buf.length-1; i += 11){
					System.arraycopy(buf, i, levels[idx], offset, 11);
					offset += LEVEL_WIDTH;
				}
			}
			in.close();
		} catch (Exception e){
			Log.e(_TAG, "Error loading levels", e);
		}
	}
	
	/**
	 * Runs two passes over the level. The first pass counts objects so the arrays can be sized;
	 * the second creates Monsters and sprites in the same cell order.
	 */
	public void initLevel(){
		int mais = 0;
		int stowns = 0;
		int amunition = 0;
		int scores = 0;
		int the_rest = 0;
		int type;

//		fill evalmap for firs time
		Arrays.fill(evalmap, 0);
		
		for (int idx = 0; idx < LEVEL_SIZE; idx++){
			// The mask reads bytes 128 to 255 as positive values, so object codes above 127 stay
			// distinct.
			map[idx] = levels[level - 1][idx] & 0xFF; 
		}
		System.arraycopy(map, 0, copymap, 0, LEVEL_SIZE);
		
		water = false;
		for (int idx = 0; idx < LEVEL_SIZE; idx++){
			type = map[idx];
			// Characters are counted twice in mais, because the second pass gives each one a
			// companion strike Monster.
			if (type > MONSTER){
				mais++;
				type -= OBJOFFS;
				if (type == KOLOBOK || type == ARAHN || (type >= FROG_RIGHT && type <= FROG_UP)) {
					the_rest++;
					mais++;
					amunition++;
				} else if (type == SCORE_0 || type == SCORE_1) {
					scores++;
				} else if (type == STONE || type == VERTEX_TREE) { 
					if (type == VERTEX_TREE) {
						px = (idx % LEVEL_WIDTH) * CELL_SIZE;
						py = (idx / LEVEL_WIDTH) * CELL_SIZE;
					}
					stowns++;
				} else {
					the_rest++;
				}
				// Restores the raw code so that the evalmap test below sees grid values.
				type += OBJOFFS;
			}
			// Walkable cells are codes 0 to 4, BRIDGE, 11, PORTAL and every object cell; codes 5
			// to 9 set water.
			if(type < WATER || type == BRIDGE || type == FROG_UP || type == PORTAL || type > MONSTER){
				if (type == PORTAL){
					px = (idx % LEVEL_WIDTH) * CELL_SIZE;
					py = (idx / LEVEL_WIDTH) * CELL_SIZE;
				}
				evalmap[idx] = MAY_MOVE;
			} else {
				evalmap[idx] = DONT_MOVE;
				if (type >= WATER && type < BRIDGE){ 
					water = true; 
				}
			}
		}
		mon = new Monster[mais];
		idx_score = new int[scores];
		idx_stown = new int[stowns];
		idx_amunition = new int[amunition];
		idx_the_rest = new int[the_rest - 1];
		// Slot 0 is kept for the portal sprite, so the object sprites start at index 1.
		objects = new Sprite[mais + 1];// +1 for portal object
		historyObjects = new Sprite[mais + 1];// +1 for portal object
		sort_objects = new Sprite[mais + 1];// +1 for portal object
		tiles = new Sprite[LEVEL_SIZE];
		int idx_obj;
		Monster m = null;
		mais = 0;
		stowns = 0;
		amunition = 0;
		scores = 0;
		the_rest = 0;
		Sprite gr = null;
		
		objects[0] = sPortal;
		idx_obj = 1;
		
		// Second pass, in the same cell order as the counting pass, so each index array is filled
		// exactly to its counted size.
		for (int idx = 0; idx < LEVEL_SIZE; idx++){
			type = map[idx];
			if (type > MONSTER) {
				type -= OBJOFFS;
				// a stone lying on the portal cell
				if (type == VERTEX_TREE) {
					type = STONE; 
					map[idx] = PORTAL;
				}
				// The Monster index mais is also the value stored in the idx_ arrays.
				mon[mais] = new Monster(type, idx, mais);
				if (type == KOLOBOK || type == ARAHN || (type >= FROG_RIGHT && type <= FROG_UP)){
					
					if (type == KOLOBOK){
						hero = mon[mais];
					} else {
						idx_the_rest[the_rest++] = mais;
					}
					
					if (type == KOLOBOK){
						gr = sKolobok;
						gr.stopAnimation();
					} else if (type == ARAHN){
						gr = sSpider.getNew();
						gr.setAnimation(Monster.ANI_SPIDER_DOWN);
					} else if (type == FROG_RIGHT){
						gr = sFrogRight.getNew();
						gr.setAnimation(Monster.ANI_FROG_SLEEP);
					} else if (type == FROG_DOWN) {
						gr = sFrogDown.getNew();
						gr.setAnimation(Monster.ANI_FROG_SLEEP);
					} else if (type == FROG_LEFT){
						gr = sFrogLeft.getNew();
						gr.setAnimation(Monster.ANI_FROG_SLEEP);
					} else if (type == FROG_UP){
						gr = sFrogUp.getNew();
						gr.setAnimation(Monster.ANI_FROG_SLEEP);
					}
					// Pixel position is column and row times CELL_SIZE; for example cell 30 is
					// column 4, row 2, so x is 192 and y is 96.
					gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
					gr.size(CELL_SIZE, CELL_SIZE);
					gr.setType(type + OBJOFFS);
					mon[mais].setSprite(gr);
					objects[idx_obj++] = gr;
					
					
					// Adds the companion Monster at the same cell, with the next index, to carry
					// this character's strike sprite.
					mon[++mais] = new Monster(VERTEX_TREE, idx, mais);
					
					//create strikes for all beeings and monsters
					gr = sStrike.getNew();
					// Strikes start hidden. The switch has no KOLOBOK case, so the hero's strike
					// keeps the default animation.
					gr.setType(OBJOFFS + AMUNITION); 
					switch(type){
					case ARAHN:
						gr.setAnimation(Monster.ANI_STRIKE_SPIDER);
						break;
					case FROG_UP:
						gr.setAnimation(Monster.ANI_STRIKE_FROG_UP); //up
						break;
					case FROG_RIGHT:
						gr.setAnimation(Monster.ANI_STRIKE_FROG_RIGHT); //right
						break;
					case FROG_DOWN:
						gr.setAnimation(Monster.ANI_STRIKE_FROG_DOWN); //down
						break;
					case FROG_LEFT:
						gr.setAnimation(Monster.ANI_STRIKE_FROG_LEFT); //left
						break;
					}
					gr.setVisible(false);
					mon[mais].setSprite(gr);
					objects[idx_obj++] = gr;
					idx_amunition[amunition++] = mais;
				} else if (type == STONE) {
					gr = sStoune.getNew();
					gr.setAnimation(0);
					gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
					gr.size(CELL_SIZE, CELL_SIZE);
					gr.setType(type + OBJOFFS);
					mon[mais].setSprite(gr);
					// The stone on the portal is remembered in m, and the portal sprite is then
					// hidden further down.
					if (map[idx] == PORTAL) {
						m = mon[mais];
					}
					objects[idx_obj++] = gr;
					idx_stown[stowns++] = mais;
					
				} else if (type == SCORE_0 || type == SCORE_1) {
					if (type == SCORE_0){
						gr = sBucketWater.getNew();
						Animation anim = gr.getAnimation(0);
						anim.setFirstFrame(Math.abs(rnd.nextInt(anim.getLength())));
					} else {
						gr = sBucketDough.getNew();
					}
					gr.setAnimation(0);
					gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
					gr.size(CELL_SIZE, CELL_SIZE);
					gr.setType(type + OBJOFFS);
					mon[mais].setSprite(gr);
					objects[idx_obj++] = gr;
					idx_score[scores++] = mais;
					// Buckets are taken off the grid, so their cell is drawn as plain ground.
					map[idx] = EARTH;
				} else {
					gr = null;
					switch(type){
					case MUSHROOM:
						gr = sMushroom.getNew();
						gr.setAnimation(Monster.ANI_MUSHROOM);
						break;
					case SNAIL:
						gr = sSnail.getNew();
						gr.setAnimation(Monster.ANI_SNAIL_SLEEP);
						break;
					case HEDGEHOG:
						gr = sHedgehog.getNew();
						gr.setAnimation(Monster.ANI_HEDGEHOG_DOWN);
						break;
					}
					// Object types outside these three cases get no sprite, but they are still
					// listed in idx_the_rest.
					if (gr != null) {
						gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
						gr.size(CELL_SIZE, CELL_SIZE);
						gr.setType(type + OBJOFFS);
						mon[mais].setSprite(gr);
						objects[idx_obj++] = gr;
					}
					idx_the_rest[the_rest++] = mais;
				}
				mais++;

				//play with monsters... move them from the field after birth
				if (map[idx] != PORTAL && type != SCORE_0 && type != SCORE_1)
					map[idx] = EARTH;
			} else {
				if (type == VERTEX_TREE) {
					map[idx] = NEW_VERTEX_TREE;
				} if (type == TREE) {
					// Trees become one of NEW_TREE to NEW_TREE + 3, which is 100 to 103. Their
					// sprite is two cells tall and drawn one cell higher, so it overhangs the row
					// above.
					map[idx] = Math.abs(rnd.nextInt() % 4) + NEW_TREE;
					gr = sTree.getNew();
					int number = Math.abs(rnd.nextInt(gr.getNumberOfAnimations()));
					Animation anim = gr.getAnimation(number);
					anim.setFirstFrame(Math.abs(rnd.nextInt(anim.getLength())));
					gr.setAnimation(number);
					gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE - CELL_SIZE);
					gr.size(CELL_SIZE, CELL_SIZE * 2);
					tiles[idx] = gr;
				} if (type == SMALL_TREE) {
					// Small trees become 104 or 105.
					map[idx] = Math.abs(rnd.nextInt() % 2) + NEW_SMALL_TREE;
					gr = sBush.getNew();
					gr.setAnimation(Math.abs(rnd.nextInt(2)));
					gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
					gr.size(CELL_SIZE, CELL_SIZE);
					gr.setType(type);
					tiles[idx] = gr;
				}
			}

			// Walkable ground, buckets and portal cells get one of the two plain ground
			// animations.
			if ((map[idx] == EARTH) || 
					(map[idx] == NEW_VERTEX_TREE) || 
					(map[idx] == SCORE) || 
					(map[idx] == SCORE + 1) ||
					(map[idx] == PORTAL)){
				gr = sGround.getNew();
				gr.setAnimation(Math.abs(rnd.nextInt(2)));
				gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
				gr.size(CELL_SIZE, CELL_SIZE);
				tiles[idx] = gr;
			} else if ((type > EARTH) && (type < WATER)){
				gr = sGround.getNew();
				
				int animation = 0;
				
				switch (type - 1){
					case 0:
						animation = 2;
						break;
					case 1:
						animation = 3;
						break;
					case 2:
						animation = 4;
						break;
					case 3:
						animation = 5;
						break;
				}
				
				gr.setAnimation(animation);
				gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
				gr.size(CELL_SIZE, CELL_SIZE);
				tiles[idx] = gr;
			} else if (type >= WATER && type < BRIDGE) {
				gr = sWater.getNew();
				
				int animation = 0;
				
				switch (type){
					case 6:
						animation = 4;
						break;
					case 7:
						animation = 1;
						break;
					case 8:
						animation = 3;
						break;
					case 9:
						animation = 2;
						break;
				}
				
				gr.setAnimation(animation);
				gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
				gr.setType(type);
				gr.size(CELL_SIZE, CELL_SIZE);
				// Only water tiles record their cell index on the sprite.
				gr.setCell(idx);
				tiles[idx] = gr;
			} else if (type == BRIDGE || type == FROG_UP) {
				gr = sBridge.getNew();
				gr.setAnimation((type == BRIDGE) ? 0 : 1);
				gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
				gr.size(CELL_SIZE, CELL_SIZE);
				tiles[idx] = gr;
			}

			if (map[idx] == PORTAL){
				gr = sPortal;
				gr.setAnimation(0);
				gr.setVisible(true);
				gr.position((idx % LEVEL_WIDTH) * CELL_SIZE, (idx / LEVEL_WIDTH) * CELL_SIZE);
				gr.size(CELL_SIZE, CELL_SIZE);
				gr.setType(PORTAL);
				// While a stone covers the portal, the portal sprite stays invisible.
				if (m != null){
					sPortal.setVisible(false);
				}
			}
		}
		// Undo history is reused across levels: it is created once and cleared on each later call.
		if (history == null) {
			history = new Vector<byte[]>();
		} else {
			history.clear();
		}
		
		// Object slots that never got a sprite stay null and are skipped here.
		for(int i = 0; i < historyObjects.length; i++)
			if (objects[i] != null)
				historyObjects[i] = objects[i].getNew();
	}

	/**
	 * When history is true, it draws from Game.historyObjects instead of the live objects. In both
	 * cases the result goes to sort_objects, ordered by sKolobok as a Comparator.
	 */
	public void sort(boolean history){
		if (!history) {
			System.arraycopy(objects, 0, sort_objects, 0, objects.length);
		} else {
			System.arraycopy(Game.historyObjects, 0, sort_objects, 0, historyObjects.length);
		}
		Arrays.sort(sort_objects, sKolobok);
	}

	public static final int CELL_SIZE = 48;
	public static final int ACTION_NONE = -1;
	public static final int ACTION_WAIT = 0;
	public static final int ACTION_MOVE = 1;
	public static final int ACTION_DEAD = 2;
	public static final int ACTION_PARALIZE = 3;
	public static final int ACTION_NEWLIFE = 4;
	public static final int ACTION_SWIM = 5;
	
	/**
	 * Full board size in pixels: 624 wide and 816 high.
	 */
	public static final int LINE_HOR_SIZE = CELL_SIZE * LEVEL_WIDTH;
	public static final int LINE_VERT_SIZE = CELL_SIZE * LEVEL_HEIGHT;
	
// state of map in index i
	public static final int DONT_MOVE = 201; // means that object in that cell is a wall or water
	/**
	 * MAY_MOVE is 200, one below DONT_MOVE, and HERO_STAY is 202; all three are far above the
	 * object codes, so they cannot be mistaken for one.
	 */
	public static final int MAY_MOVE = DONT_MOVE - 1;
	
	public static final int NEW_LIFE_TIMER = 220;
	public static final int NEW_LIFE_REPEAT_TIMER = 100;
	public static final int MOVE_TIMER = 1;
	public static final int SWIMMING_TIMER = 2;
	public static final int PARALIZE_TIMER = 150;
	
	public static final int HERO_STAY = DONT_MOVE + 1;
	
	public static final int JUMP_TO_SWINNING_TIMER = 6;
	
	public static final int WAIT_BEFORE_SWIM = 10;
	public static final int SWIMMING_DEATH_TIMER = 30;
	
	public static final int LEVEL_MAX = 24;
	
	public static int score = 0;
	public static int lifes;
	
	public static Sprite sPortal;
	
	public static int[] idx_score;
	public static int[] idx_stown;
	public static int[] idx_amunition;
	
	public static int[] idx_the_rest;
	
	public static Monster hero;
	public static Monster inwater;
	public static Monster[] mon;
	public Sprite[] historyObjects;
	public Sprite[] objects;
	public Sprite[] sort_objects;
	public Sprite[] tiles;
	
	Vector<byte[]>history;
	
	public static final int AUTO_SCROLL_SPEED = 2;
	
	
	public static boolean is_water = false;
		
	/**
	 * Pixel position of the portal cell, set by initLevel.
	 */
	public static int px;
	public static int py;
	
	public static final boolean INACTIVE = false;
	public static final boolean ACTIVE = true;
	
	public Sprite sStrike;
	public Sprite sBush;
	public Sprite sKolobok;
	
	public Sprite sWater;

	public Sprite sFrogLeft;
	public Sprite sFrogRight;
	public Sprite sFrogDown;
	public Sprite sFrogUp;
	public Sprite sSpider;
	public Sprite sSnail;
	public Sprite sMushroom;
	public Sprite sHedgehog;

	public Sprite sStoune;
	public Sprite sTree;
	public Sprite sBridge;
	public Sprite sGround;
	public Sprite sBucketDough;
	
	public Sprite sBucketWater;
	
	/**
	 * Untouched copy of the level as loaded, before initLevel changes map.
	 */
	public static int[] copymap;
	
}

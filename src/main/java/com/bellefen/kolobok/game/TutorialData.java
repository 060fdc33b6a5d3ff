/*
 * Holds one tutorial scene: its level, up to MAX_POINTS trigger cells and its scripted objects.
 * The objects are collected while parsing and frozen into an array on the first init. update runs
 * the objects and restarts the whole scene once any object's script ends.
 */
package com.bellefen.kolobok.game;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class TutorialData{
	public final static int MAX_POINTS = 4;
	private int _level;
	private int _cellIndex;
	private int [] _cell;
	private boolean _finished;
	private boolean finish;
	private Vector<TutorialObject> _buffer;
	private TutorialObject []_objects;
	
	public TutorialData(){
		_buffer = new Vector<TutorialObject>();
		_cell = new int [MAX_POINTS];
		_cellIndex = 0;
	}
	
	public void finish(){
		_finished = true;
	}
	
	public boolean isFinished(){
		return _finished;
	}
	
	/**
	 * Cell 0 matches only scenes without points. For any other cell, the unused zero slots of
	 * _cell cannot match.
	 */
	public boolean canStarted(int level, int cell){
		if (_level == level){
			if (cell == 0){
				return _cellIndex == 0;
			}
			for(int i = 0; i < _cell.length; i++){
				if (_cell[i] == cell){
					return true;				
				}
			}
		}
		return false;
	}
	
	public void setLevel(int level){
		_level = level;
	}
	
	public void setPosition(int x, int y){
		// Packs grid coordinates into one level cell index. Only MAX_POINTS calls fit per scene.
		_cell[_cellIndex++] = y * Misc.LEVEL_WIDTH + x;					
	}
		
	public void addObject(TutorialObject to){
		_buffer.add(to);
	}
	
	public void init(){
		if (_objects == null){
			_objects = new TutorialObject[_buffer.size()];
			for(int i = 0; i < _objects.length; i++){
				_objects[i] = _buffer.get(i);
			}
			_buffer.clear();
			_buffer = null;
		}
		for(int i = 0; i < _objects.length; i++){
			_objects[i].init();
		}
	}
	
	public void update(long elapsedTime){
		// The restart happens on the frame after an object finishes. The break leaves later
		// objects un-updated for that frame.
		if (finish){
			finish = false;
			init();
		}
		for(int i = 0; i < _objects.length; i++){
			finish = _objects[i].update(elapsedTime);
			if (finish){
				break;
			}
		}
	}
	
	public void draw(GL10 gl, int offsetX, int offsetY){
		// Re-sorted every frame because positions change. _objects[0] serves only as the
		// comparator instance, so a scene needs at least one object.
		Arrays.sort(_objects, _objects[0]);	
		for(int i = 0; i < _objects.length; i++){
			_objects[i]._sprite.draw(gl, offsetX, offsetY);
		}
	}

}

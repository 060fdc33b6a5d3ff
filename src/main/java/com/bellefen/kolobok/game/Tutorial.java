/*
 * Runs the in-game tutorial scenes. loadData reads every scene from the tutorial XML resource, and
 * check starts an unfinished scene when the player reaches its level and cell. update and draw
 * then animate and render the active scene on a bordered grid of ground tiles centered in the
 * window. Starting a scene marks it finished, which keeps check from starting it again and makes
 * it a target for the next and previous buttons. setButtons must run before any scene starts,
 * because activation touches both buttons.
 */
package com.bellefen.kolobok.game;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.bellefen.kolobok.R;
import com.bellefen.kolobok.engine.Frame;
import com.bellefen.kolobok.engine.Main;
import com.bellefen.kolobok.engine.Sprite;
import com.bellefen.kolobok.engine.XMLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Tutorial {
    /**
     * Index into _data of the shown scene, or -1. _lastTutorial keeps the last scene that check
     * started, even after finish() clears this one, so startLast can replay it.
     */
    private int _activeTutorial;
    private int _lastTutorial;
    /**
     * Nearest finished scenes after and before the active one, or -1 when none exists;
     * findTutorials refreshes both.
     */
    private int _nextTutorial;
    private int _prevTutorial;
	private final String _TAG = "Tutorial";
	private Vector<Frame> _frames;
	private TutorialData []_data;
	/**
	 * Static so TutorialObject.init can reach the sprite pools; the constructor sets it.
	 */
	public static Misc _misc;
	public static final int []map =  new int [] {				
		0 , 0 , 0 , 0 , 0 , 5 , 5 , 5 , 5 ,
		0 , 0 , 0 , 0 , 0 , 5 , 5 , 5 , 5 ,
		0 , 0 , 0 , 0 , 0 , 5 , 5 , 5 , 5 ,
		0 , 0 , 0 , 0 , 0 , 5 , 5 , 5 , 5 ,
		5 , 5 , 5 , 5 , 5 , 5 , 0 , 0 , 0 ,
		0 , 0 , 0 , 0 , 5 , 5 , 0 , 0 , 0 ,
		0 , 0 , 0 , 0 , 5 , 5 , 0 , 0 , 0
	};								

	/**
	 * Base index of eight border frames in the frame list, as draw uses them: +0, +2, +5 and +7
	 * are the corners, +1 and +6 the top and bottom edges, +3 and +4 the left and right edges.
	 */
	public static int START_BORDER_FRAME;
	
	private Sprite []_background;
	private int _mapWidth;
	private int _mapHeight;
	private int _offsetX;
	private int _offsetY;

	/**
	 * Highest level named by any tutorial tag; check ignores levels above it.
	 */
	private int _maxLevel = 0;
	
	private Button _next;
	private Button _prev;
	
	public int getOffsetX(){
		return _offsetX; 
	}
	
	public int getOffsetY(){
		return _offsetY;
	}
	
	/**
	 * Each button's bounds are its frame grown by 20 pixels on every side and sit over the bottom
	 * row: prev over the first column, next over the last. For example, with _offsetX 100, a
	 * 9-cell-wide map and 32-pixel cells, prev starts at x 80 and next at 80 + 8 * 32 = 336.
	 */
	public void setButtons(Button next, Button prev){
		Frame bf = _frames.get(Sprite.BUTTON_TUTORIAL_PREV);
		int x = _offsetX - 20;
		int y = _offsetY + (_mapHeight - 1) * Misc.CELL_SIZE - 20;
		_prev = prev;
        _prev.setBounds(x , y , x + bf.getWidth() + 40, y + bf.getHeight()+40);
        
        bf = _frames.get(Sprite.BUTTON_TUTORIAL_NEXT);
        x += (_mapWidth - 1) * Misc.CELL_SIZE;
        _next = next;
        _next.setBounds(x , y , x + bf.getWidth() + 40, y + bf.getHeight()+40);
	}
	
	/**
	 * loadData must run first, because the map size it reads sizes the background array and
	 * centers the map. For instance, a 480-wide window holding a 9-cell map of 32-pixel cells
	 * gives (480 - 288) / 2 = 96.
	 */
	public Tutorial(Vector<Frame> frames, Misc misc, int windowWidth, int windowHeight){
		_misc = misc;
		_frames = frames;
		_activeTutorial = -1;
		_lastTutorial = -1;
		_nextTutorial = -1;
		_prevTutorial = -1;
		_maxLevel = 0;
		loadData();
		_background = new Sprite[_mapWidth*_mapHeight];
		_offsetX = (windowWidth - (_mapWidth*Misc.CELL_SIZE))/2;
		_offsetY = (windowHeight - (_mapHeight*Misc.CELL_SIZE))/2;
	}
	
	/**
	 * Every unfinished scene whose canStarted matches is activated, in index order. Activation
	 * marks it finished, so check starts each scene at most once, and when several match, the
	 * highest index ends up active.
	 */
	public void check(int level, int cell){
		if (level >= _maxLevel + 1){
			return;
		}		
		for(int i = 0; i < _data.length; i++){
			TutorialData data = _data[i];
			if (data.canStarted(level, cell) && !data.isFinished()){	
				_lastTutorial = i;
				_activeTutorial = i;
				activate();				
			}
		}
	}
	
	public void finish(){
		if (_activeTutorial == -1){
			return;
		}
		_activeTutorial = -1;
	}
	
	public boolean isActive(){
		return _activeTutorial != -1;
	}
	
	public boolean wasActive(){
		return _lastTutorial != -1;
	}
	
	/**
	 * Only finished scenes are targets, and each side takes the nearest one. A side with no target
	 * keeps its button hidden and has its state cleared.
	 */
	private void findTutorials(){
		_nextTutorial = -1;
		_prevTutorial = -1;
		_next.visible(false);
		_prev.visible(false);
		
		if (_activeTutorial != -1){
			for(int i = _activeTutorial + 1; i < _data.length; i++){
				TutorialData data = _data[i];
				if (data.isFinished()){	
					_nextTutorial = i;
					_next.visible(true);
					break;
				}
			}
				
			for(int i = _activeTutorial - 1; i >= 0; i--){
				TutorialData data = _data[i];
				if (data.isFinished()){				
					_prevTutorial = i;
					_prev.visible(true);
					break;
				}
			}		
		}
		if (_nextTutorial == -1)
		{
			_next.clearState();
		}
		if (_prevTutorial == -1){
			_prev.clearState();
		}		
	}
	
	public boolean nextExist(){
		return _nextTutorial != -1;		
	}
	
	public boolean prevExist(){
		return _prevTutorial != -1;
	}
	
	public void startLast(){
		if (_lastTutorial != -1){
			_activeTutorial = _lastTutorial;
			activate();
		}
	}
	
	public void startNext(){
		if (_nextTutorial != -1){
			_activeTutorial = _nextTutorial;
			activate();
		}
	}
	
	public void startPrev(){
		if (_prevTutorial != -1){
			_activeTutorial = _prevTutorial;
			activate();
		}		
	}
	
	/**
	 * Expects an active scene, since _activeTutorial indexes _data directly. A press on next or
	 * prev, reported by isPressed or wasPressed, takes the whole frame: the scene switches and
	 * nothing else advances. Next wins when both report a press.
	 */
	public void update(long elapsedTime){		
		if (_next.isPressed() || _next.wasPressed()){
			if (_next.isPressed()){
				_next.process();
			}else if (_next.wasPressed()){
				_next.clearState();
			}
			startNext();	
		}else if (_prev.isPressed() || _prev.wasPressed()){
			if (_prev.isPressed()){
				_prev.process();
			}else if (_prev.wasPressed()){
				_prev.clearState();
			}
			startPrev();			
		}else{
			for(int i = 0; i < _background.length; i++){
				_background[i].update(elapsedTime);
			}
			_data[_activeTutorial].update(elapsedTime);
		}
	}
	
	/**
	 * Draws the border ring one cell outside the map, then the ground tiles, then the scene's
	 * objects. Tile positions are map-relative and get the offset only here.
	 */
	public void draw(GL10 gl, int offsetX, int offsetY){
		for (int i = 0; i < _mapWidth; i++){
			_frames.get(START_BORDER_FRAME + 1).draw(gl, i*Misc.CELL_SIZE + offsetX, offsetY - Misc.CELL_SIZE);
			_frames.get(START_BORDER_FRAME + 6).draw(gl, i*Misc.CELL_SIZE + offsetX, _mapHeight*Misc.CELL_SIZE + offsetY);			
		}							
		for (int i = 0; i < _mapHeight; i++){
			_frames.get(START_BORDER_FRAME + 3).draw(gl, offsetX - Misc.CELL_SIZE, i*Misc.CELL_SIZE + offsetY);
			_frames.get(START_BORDER_FRAME + 4).draw(gl, _mapWidth*Misc.CELL_SIZE + offsetX, i*Misc.CELL_SIZE + offsetY);
		}	
		
		
		_frames.get(START_BORDER_FRAME + 0).draw(gl, offsetX - Misc.CELL_SIZE, offsetY - Misc.CELL_SIZE);		
		_frames.get(START_BORDER_FRAME + 2).draw(gl, _mapWidth*Misc.CELL_SIZE + offsetX, offsetY - Misc.CELL_SIZE);
		
		_frames.get(START_BORDER_FRAME + 5).draw(gl, offsetX - Misc.CELL_SIZE, _mapHeight*Misc.CELL_SIZE + offsetY);
		_frames.get(START_BORDER_FRAME + 7).draw(gl, _mapWidth*Misc.CELL_SIZE + offsetX, _mapHeight*Misc.CELL_SIZE + offsetY);
		
		for (int i = 0; i < _background.length; i++){
			_background[i].draw(gl, offsetX, offsetY);
		}	
		_data[_activeTutorial].draw(gl,offsetX, offsetY);
	}
	
	/**
	 * Each start rebuilds every ground tile from the pool with one of two random animations, laid
	 * out row by row. With a map 9 wide, index 13 is row 1, column 4.
	 */
	private void activate(){
		int x;
		int y;
		_data[_activeTutorial].finish();
		for (int i = 0; i < _background.length; i++){
			Sprite spr = _misc.sGround.getNew();		
			spr.setAnimation(Math.abs(Misc.rnd.nextInt(2)));
			y = i / _mapWidth;
			x = i % _mapWidth;
			spr.position(x * Misc.CELL_SIZE, y * Misc.CELL_SIZE);
			spr.size(Misc.CELL_SIZE, Misc.CELL_SIZE);
			_background[i] = spr;
		}
		_data[_activeTutorial].init();	
		findTutorials();
	}
	
	/**
	 * Builds scenes from a flat event stream. A tutorial tag opens a TutorialData, point tags add
	 * its trigger cells, object tags open a TutorialObject, and action tags append steps to it
	 * with grid coordinates scaled to pixels. End tags attach the object to its scene and the
	 * scene to the list. On a parse failure the error is logged and _data keeps the scenes
	 * completed before it.
	 */
	private void loadData(){
		TutorialData td = null;
		TutorialObject to = null;
		Vector<TutorialData> vc = new  Vector<TutorialData>();
		
		try{
			XmlResourceParser xrp = Main.getActivity().getResources().getXml(R.xml.tutorial);
			XMLUtil.setXmlResourceParser(xrp);
			// Moves past the start-of-document event.
			xrp.next();
			int curEvent = xrp.getEventType();
			while (curEvent != XmlResourceParser.END_DOCUMENT){
				// The name is only used for start and end tags, which always carry one.
				String tag = xrp.getName();
				if (curEvent == XmlResourceParser.START_TAG){
					if (tag.equals("map")){
						_mapWidth = XMLUtil.getInteger("width");
						_mapHeight = XMLUtil.getInteger("height");
					}else if (tag.equals("tutorial")){
						td = new TutorialData();
						int level = XMLUtil.getInteger("level");
						if (level > _maxLevel){
							_maxLevel = level;
						}
						td.setLevel(level);
					}else if (tag.equals("point")){
						td.setPosition(XMLUtil.getInteger("x"), XMLUtil.getInteger("y"));
					}else if (tag.equals("object")){
						to = new TutorialObject();
						to._type = XMLUtil.getTutrorialObjectType();
					}else if (tag.equals("action")){
						TutorialAction action = new TutorialAction();
						action._type = XMLUtil.getTutrorialActionType();
						action._x = XMLUtil.getInteger("x") * Misc.CELL_SIZE;
						action._y = XMLUtil.getInteger("y") * Misc.CELL_SIZE;
						action._time = XMLUtil.getInteger("time");
						action._direction = XMLUtil.getInteger("dir");
						if (to != null){
							to.addAction(action);
						}
					}
				}else if (curEvent == XmlResourceParser.END_TAG){
					if (tag.equals("tutorial")){
						vc.add(td);
					}else if (tag.equals("object")){
						td.addObject(to);
					}						
				}
				xrp.next();
				curEvent = xrp.getEventType();
			}
			xrp.close();
		}catch(Exception e){
			Log.e(_TAG, "tutorial.xml parsing error.", e);
		}
		
		_data = new TutorialData[vc.size()];
		for(int i = 0; i < _data.length;i++){
			_data[i] = vc.get(i);			
		}
		vc.clear();
	}
	
	/**
	 * Layout: the last-started index, then one finished flag per scene in _data order. load reads
	 * the same layout, so the scene count must match.
	 */
	public void save(DataOutputStream os)throws Exception{
		os.writeInt(_lastTutorial);	
		for(int i = 0; i < _data.length;i++){
			os.writeBoolean(_data[i].isFinished());
		}
	}
	
	/**
	 * A false flag does not clear a scene already marked finished.
	 */
	public void load(DataInputStream is)throws Exception{
		_lastTutorial = is.readInt();
		for(int i = 0; i < _data.length;i++){
			if (is.readBoolean()){
				_data[i].finish();
			}
		}
	}
}

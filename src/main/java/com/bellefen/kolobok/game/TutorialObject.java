package com.bellefen.kolobok.game;

import com.bellefen.kolobok.engine.Sprite;

import java.util.Comparator;
import java.util.Vector;

/**
 * A tutorial actor that plays a list of actions in order, and a comparator that sets the draw
 * order.
 */
public class TutorialObject implements Comparator<TutorialObject>
{
    private static final String _TAG = "TutorialObject";
    public final static   int KOLOBOK = 0;
    public final static   int BUKET_OF_WATER = 1;
    public final static   int BUKET_OF_DOUGH = 2;
    public final static   int PORTAL = 3;
    public final static   int BUSH = 4;
    public final static   int MUSHROOM = 5;
    public final static   int STONE = 6;
    public final static   int KOLOBOK_STRIKE = 7;
    public final static   int SNAIL = 8;
    public final static   int FROG_LEFT = 9;
	public final static   int FROG_STRIKE = 10;
	public final static   int SPIDER = 11;
	public final static   int HEDGEHOG = 12;
	public final static   int WATER = 1113;
	public final static   int GROUND = 1114;

    Vector<TutorialAction> _action;
    public int _type;
    public Sprite _sprite;

    private int _currentAction;
    private int _currentTime;
    private int _startActionTime;
    private int _moveTime;

    private int x;
    private int y;

    private int xTo;
    private int yTo;
    private int xFrom;
    private int yFrom;

    public TutorialObject(){
        _action = new Vector<TutorialAction>();
    }

    public void addAction(TutorialAction action){
        _action.add(action);
    }

    public void init(){
        _currentAction = 0;
        _currentTime = 0;
        _startActionTime = 0;
        _moveTime = 0;
        if (_sprite == null){
        	switch(_type){
	        	case KOLOBOK: _sprite = Tutorial._misc.sKolobok.getNew();break;
	        	case BUKET_OF_WATER: _sprite = Tutorial._misc.sBucketWater.getNew(); break;
				case BUKET_OF_DOUGH: _sprite = Tutorial._misc.sBucketDough.getNew(); break;
				case PORTAL: _sprite = Misc.sPortal.getNew(); break;
				
				case BUSH:  _sprite = Tutorial._misc.sBush.getNew(); break;
				case MUSHROOM:  _sprite = Tutorial._misc.sMushroom.getNew(); break;
				case STONE: _sprite = Tutorial._misc.sStoune.getNew(); break;
				case KOLOBOK_STRIKE: _sprite = Tutorial._misc.sStrike.getNew(); break;
				case SNAIL: _sprite = Tutorial._misc.sSnail.getNew(); break;
				case FROG_LEFT: _sprite = Tutorial._misc.sFrogLeft.getNew(); break;
				case FROG_STRIKE: _sprite = Tutorial._misc.sStrike.getNew(); break;
				case SPIDER:  _sprite = Tutorial._misc.sSpider.getNew(); break;
				case HEDGEHOG:  _sprite = Tutorial._misc.sHedgehog.getNew();break;

				case WATER: _sprite = Tutorial._misc.sWater.getNew();break;
				case GROUND: _sprite = Tutorial._misc.sGround.getNew();break;
        	}
        }
        // An update of zero elapsed time starts the first action and places the sprite.
        update(0);
    }

    public boolean update(long elapsedTime){
        // Needs at least one action; an object with none throws here.
        TutorialAction action = _action.get(_currentAction);
        _currentTime += elapsedTime;
        _moveTime += elapsedTime;
        if (elapsedTime == 0){
            startAction(action);
        }else if (_currentTime < _startActionTime + action._time){
            if ((action._type == TutorialAction.MOVE)||(action._type == TutorialAction.FLOAT)){
                x = xFrom + ((xTo - xFrom) * _moveTime) / (action._time);
                y = yFrom + ((yTo - yFrom) * _moveTime) / (action._time);
                _sprite.position(x, y);
            }
        }else if (action._time != 0){
            _currentAction++;
            // Returning true tells the scene the script is over, and the scene restarts every
            // object.
            if (_currentAction >= _action.size()){
                return true;
            }
            // Adds the planned duration rather than the real time spent, so time past the end
            // carries into the next action.
            _startActionTime += action._time;
            action = _action.get(_currentAction);
            startAction(action);
            _moveTime = 0;
        }
        _sprite.update(elapsedTime);

        return false;
    }

    public void startAction(TutorialAction action){
        xTo = action._x;
        yTo = action._y;
        // The first action places the sprite on its target cell at once and shows it, since there
        // is no earlier position to move from.
        if (_currentAction == 0){
            x = xTo;
            y = yTo;
            _sprite.setVisible(true);
            _sprite.setAnimation(0);
        }

        if (_type == KOLOBOK){
        	// Default animation for the kolobok, used when no direction case below matches.
        	int anim = 12; 
        	if ((action._type == TutorialAction.WAIT) || (action._type == TutorialAction.FLOAT)){
        		switch(action._direction){
		        	case TutorialAction.UP: anim = 13; break;
		        	case TutorialAction.LEFT: anim = 14; break;
		        	case TutorialAction.RIGHT: anim = 15; break;
	        	}
        	}else if (action._type == TutorialAction.MOVE){
	        	switch(action._direction){
		        	case TutorialAction.DOWN:anim = 16; break;
		        	case TutorialAction.UP: anim = 17; break;
		        	case TutorialAction.LEFT: anim = 18; break;
		        	case TutorialAction.RIGHT: anim = 19; break;
	        	}
        	}else if (action._type == TutorialAction.ATTACK){
	    		switch(action._direction){
		    		case TutorialAction.DOWN: anim = 2; break;
		    		case TutorialAction.UP: anim = 3; break;
		    		case TutorialAction.LEFT: anim = 4; break;
		    		case TutorialAction.RIGHT: anim = 5; break;
	    		}
	    	}else if (action._type == TutorialAction.DEATH){
	    		switch(action._direction){
		    		case TutorialAction.DOWN: anim = 1; break;
		    		case TutorialAction.UP: anim = 6; break;
		    		case TutorialAction.LEFT: anim = 8; break;
		    		case TutorialAction.RIGHT: anim = 7; break;
	    		}	    		
	    		SP.playSound(5);
	    	}
        	_sprite.setAnimation(anim);
        }else if (_type == SNAIL){
        	int anim = 2; 
        	if (action._type == TutorialAction.MOVE){
	        	switch(action._direction){
		        	case TutorialAction.DOWN:anim = 5; break;
		        	case TutorialAction.UP: anim = 6; break;
		        	case TutorialAction.LEFT: anim = 8; break;
		        	case TutorialAction.RIGHT: anim = 7; break;
	        	}
        	}else if (action._type == TutorialAction.OPEN){
        		anim = 4;
        	}else if (action._type == TutorialAction.ATTACK){
	    		switch(action._direction){
		    		case TutorialAction.DOWN: anim = 9; break;
		    		case TutorialAction.UP: anim = 10; break;
		    		case TutorialAction.LEFT: anim = 12; break;
		    		case TutorialAction.RIGHT: anim = 11; break;
	    		}
	    	}
        	if (_currentAction == 0){
        		_sprite.setType(35);
        	}
        	_sprite.setAnimation(anim);
        }else if (_type == SPIDER){
        	int anim = 2; 
        	if (_currentAction == 0){
        		_sprite.setType(34);
        	}else{
	        	switch(action._direction){
		        	case TutorialAction.DOWN:anim = 6; break;
		        	case TutorialAction.UP: anim = 7; break;
		        	case TutorialAction.LEFT: anim = 8; break;
		        	case TutorialAction.RIGHT: anim = 9; break;
	        	}
        	}
        	_sprite.setAnimation(anim);
        }else if (_type == HEDGEHOG){
        	int anim = 2; 
        	if (action._type == TutorialAction.MOVE){
	        	switch(action._direction){
		        	case TutorialAction.DOWN:anim = 6; break;
		        	case TutorialAction.UP: anim = 7; break;
		        	case TutorialAction.LEFT: anim = 8; break;
		        	case TutorialAction.RIGHT: anim = 9; break;
	        	}
        	}else {
        		switch(action._direction){
	        		case TutorialAction.RIGHT:anim = 5; break;
	        		case TutorialAction.LEFT: anim = 4; break;
	        		case TutorialAction.UP: anim = 3; break;        		
        		}
        	}
        	_sprite.setAnimation(anim);
        }else if (_type == FROG_LEFT){
        	int anim = 4; 
        	if (_currentAction == 0){
        		_sprite.setType(40);
        		anim = 2;
        	}
        	
        	if (action._type == TutorialAction.OPEN){
        		anim = 3;
        	}else if (action._type == TutorialAction.ATTACK){
        		anim = 6;
	    	}
        	_sprite.setAnimation(anim);
        }else if (_type == WATER){
        	int anim = 0; 
        	switch(action._direction){
	    		case TutorialAction.DOWN: anim = 1; break;
	    		case TutorialAction.UP: anim = 2; break;
	    		case TutorialAction.LEFT: anim = 3; break;
	    		case TutorialAction.RIGHT: anim = 4; break;
	    	}
        	_sprite.setType(WATER);
    		_sprite.setAnimation(anim);
    		_sprite.size(48,48);
			// Cell index with a row width of 9 plus 10, e.g. x 96, y 48 gives 10 + 9 + 2 = 21.
			_sprite.setCell(10 + ((action._y/48) * 9) + (action._x / 48));
        }else if (_type == GROUND){
        	int anim = 3;
        	switch(action._direction){
        		case TutorialAction.RIGHT: anim = 2;break;
        		case TutorialAction.LEFT: anim = 5;break;
        		case TutorialAction.UP: anim = 5;break;
        	}
        	_sprite.setAnimation(anim);
        }else if (_type == FROG_STRIKE){        	
        	if (_currentAction == 0)	{
        		int anim = 6; 
	        	switch(action._direction){
		    		case TutorialAction.LEFT: anim = 6; break;
		    		case TutorialAction.UP: anim = 5; break;
		    		case TutorialAction.RIGHT: anim = 4; break;
		    	}
	        	_sprite.setAnimation(anim);
        	}
        }else if (_type == BUKET_OF_DOUGH){

            if (_currentAction == 0){
            	_sprite.setType(33);
            }

        }else if (_type == PORTAL){

            if (action._type == TutorialAction.OPEN){
                _sprite.setAnimation(1);
                SP.playSound(3);
            }
        }else if (_type == BUSH){

            _sprite.setAnimation(Math.abs(Misc.rnd.nextInt(2)));
            _sprite.setType(14);
        }else if (_type == MUSHROOM){
            if (_currentAction == 0){
            	_sprite.setAnimation(2);
            }
        }else if (_type == KOLOBOK_STRIKE){
            int anim = 3;
            switch(action._direction){
	            case TutorialAction.LEFT: anim = 2; break;
	            case TutorialAction.UP: anim = 1; break;
	            case TutorialAction.RIGHT: anim = 0; break;
            }
            _sprite.setAnimation(anim);
        }

        // Shared states for everything but the kolobok; they replace the animation chosen above.
        if (_type != KOLOBOK){
            if ((action._type == TutorialAction.PARALIZE)||(action._type == TutorialAction.FLOAT)){
                _sprite.setAnimation(0);
            }else if (action._type == TutorialAction.DEATH){
                _sprite.setAnimation(1);
                SP.playSound(0);
            }

        }
        if (action._type == TutorialAction.HIDE){
            _sprite.setVisible(false);
            if (_type == KOLOBOK){
                SP.playSound(6);
            }else if ((_type == BUKET_OF_DOUGH)||(_type == BUKET_OF_WATER)){
                SP.playSound(2);
            }

        }else if (action._type == TutorialAction.SHOW){
            _sprite.setVisible(true);
            if ((_type == KOLOBOK_STRIKE)||(_type == FROG_STRIKE)){
                SP.playSound(1);
            }
        }
        // A move starts from where the sprite is now; every other action jumps straight to its
        // target.
        if ((action._type ==  TutorialAction.MOVE)||(action._type == TutorialAction.FLOAT)){
            xFrom = x;
            yFrom = y;
            if ((action._type ==  TutorialAction.MOVE)&&(_type == STONE)){
                SP.playSound(4);
            }
        }else{
            x = xTo;
            y = yTo;
        }
        _sprite.position(x, y);
    }

    @Override
    public int compare(TutorialObject s1, TutorialObject s2) {
        if ((s1 == null) && (s2 == null)){
            return 0;
        }else if ((s1 == null) && (s2 != null)){
            return -1;
        }else if ((s1 != null) && (s2 == null)){
            return 1;
        }else if ((s1._type == WATER)||(s1._type == GROUND)){
        	return ((s2._type == WATER)||(s2._type == GROUND)) ? 0 : -1;
        }else if ((s2._type == WATER)||(s2._type == GROUND)){
        	return 1;        	
        }else if (s1.y > s2.y){
            return 1;
        }else if (s1.y == s2.y){
            if (s1._type == KOLOBOK){
                return 1;
            }else if (s2._type == KOLOBOK){
                return -1;
            }else if ((s1._type == PORTAL)&&(s2._type == STONE)){
                return -1;
            }else if ((s1._type == STONE)&&(s2._type == PORTAL)){
                return 1;
            }else if ((s1._type == FROG_STRIKE)&&(s2._type == FROG_LEFT)){
            	return -1;
            }else if ((s1._type == FROG_LEFT)&&(s2._type == FROG_STRIKE)){
            	return 1;
            }
            return 0;
        }
        return -1;
    }

}

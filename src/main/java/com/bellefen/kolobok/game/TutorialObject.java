/*
 * Plays one scripted actor of a tutorial scene: a sprite driven by a list of timed actions run in
 * order. init takes a sprite from a pool chosen by _type and calls update(0), which starts the
 * first action. Each later update either interpolates a MOVE or FLOAT toward its target or, once
 * the action's time is used up, starts the next one, returning true after the last. startAction
 * sets the sprite's animation, type, visibility and sound from the object type, action type and
 * direction. The class also serves as the comparator that orders objects for drawing.
 */
package com.bellefen.kolobok.game;

import com.bellefen.kolobok.engine.Sprite;

import java.util.Comparator;
import java.util.Vector;

public class TutorialObject implements Comparator<TutorialObject>
{
    private static final String _TAG = "TutorialObject";
    /**
     * Type codes that init uses to choose a sprite pool and that startAction and compare use to
     * choose behaviour.
     */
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

    /**
     * Steps in play order. The list must hold at least one, since update fetches the current step
     * first.
     */
    Vector<TutorialAction> _action;
    public int _type;
    public Sprite _sprite;

    /**
     * _currentTime counts from init, and _startActionTime is when the current step began on that
     * clock. _moveTime counts from the start of the current step and drives interpolation.
     */
    private int _currentAction;
    private int _currentTime;
    private int _startActionTime;
    private int _moveTime;

    /**
     * Current pixel position; compare also sorts on y.
     */
    private int x;
    private int y;

    /**
     * Start and target of the current MOVE or FLOAT.
     */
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

    /**
     * Resets the clocks so the script replays from its first step. The sprite is taken from its
     * pool only the first time, so a replay reuses it. PORTAL draws from a static pool on Misc,
     * the other types from Tutorial._misc.
     */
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
        // Zero elapsed time makes update start step 0 instead of advancing.
        update(0);
    }

    /**
     * Returns true only when the last step's time has run out. Within a step's time, MOVE and
     * FLOAT positions are interpolated; after it, one step is advanced per call. A step with _time
     * 0 is never left, so it holds the object in that state until the scene restarts.
     */
    public boolean update(long elapsedTime){
        TutorialAction action = _action.get(_currentAction);
        _currentTime += elapsedTime;
        _moveTime += elapsedTime;
        if (elapsedTime == 0){
            startAction(action);
        }else if (_currentTime < _startActionTime + action._time){
            if ((action._type == TutorialAction.MOVE)||(action._type == TutorialAction.FLOAT)){
                // Linear interpolation with integer division: moving from x 0 to 64 over 400 ms,
                // at _moveTime 100 the sprite is at 0 + 64 * 100 / 400 = 16.
                x = xFrom + ((xTo - xFrom) * _moveTime) / (action._time);
                y = yFrom + ((yTo - yFrom) * _moveTime) / (action._time);
                _sprite.position(x, y);
            }
        }else if (action._time != 0){
            // The next step's schedule starts exactly at the old boundary. Any overshoot stays in
            // _currentTime but is dropped from _moveTime, which restarts at 0.
            _currentAction++;
            if (_currentAction >= _action.size()){
                return true;
            }
            _startActionTime += action._time;
            action = _action.get(_currentAction);
            startAction(action);
            _moveTime = 0;
        }
        _sprite.update(elapsedTime);

        return false;
    }

    /**
     * Sets the target, then picks animation, sprite type and sound by object type. The generic
     * PARALIZE, FLOAT and DEATH overrides run after the type branch and win over it. The final
     * block decides whether the object glides from where it is or jumps to the target.
     */
    public void startAction(TutorialAction action){
        xTo = action._x;
        yTo = action._y;
        // The first step puts the object straight onto its target, visible with animation 0, so
        // every script begins at its first action's position.
        if (_currentAction == 0){
            x = xTo;
            y = yTo;
            _sprite.setVisible(true);
            _sprite.setAnimation(0);
        }

        // Kolobok defaults to facing down. WAIT and FLOAT choose a facing by direction, and step
        // types without a branch here, such as HIDE or PARALIZE, keep the default.
        if (_type == KOLOBOK){
        	int anim = Monster.ANI_KOLOBOK_WAIT_DOWN; 
        	if ((action._type == TutorialAction.WAIT) || (action._type == TutorialAction.FLOAT)){
        		switch(action._direction){
		        	case TutorialAction.UP: anim = Monster.ANI_KOLOBOK_WAIT_UP; break;
		        	case TutorialAction.LEFT: anim = Monster.ANI_KOLOBOK_WAIT_LEFT; break;
		        	case TutorialAction.RIGHT: anim = Monster.ANI_KOLOBOK_WAIT_RIGHT; break;
	        	}
        	}else if (action._type == TutorialAction.MOVE){
	        	switch(action._direction){
		        	case TutorialAction.DOWN:anim = Monster.ANI_KOLOBOK_MOVE_DOWN; break;
		        	case TutorialAction.UP: anim = Monster.ANI_KOLOBOK_MOVE_UP; break;
		        	case TutorialAction.LEFT: anim = Monster.ANI_KOLOBOK_MOVE_LEFT; break;
		        	case TutorialAction.RIGHT: anim = Monster.ANI_KOLOBOK_MOVE_RIGHT; break;
	        	}
        	}else if (action._type == TutorialAction.ATTACK){
	    		switch(action._direction){
		    		case TutorialAction.DOWN: anim = Monster.ANI_KOLOBOK_ATTACK_DOWN; break;
		    		case TutorialAction.UP: anim = Monster.ANI_KOLOBOK_ATTACK_UP; break;
		    		case TutorialAction.LEFT: anim = Monster.ANI_KOLOBOK_ATTACK_LEFT; break;
		    		case TutorialAction.RIGHT: anim = Monster.ANI_KOLOBOK_ATTACK_RIGHT; break;
	    		}
	    	}else if (action._type == TutorialAction.DEATH){
	    		switch(action._direction){
		    		case TutorialAction.DOWN: anim = Monster.ANI_KOLOBOK_DEATH_DOWN; break;
		    		case TutorialAction.UP: anim = Monster.ANI_KOLOBOK_DEATH_UP; break;
		    		case TutorialAction.LEFT: anim = Monster.ANI_KOLOBOK_DEATH_LEFT; break;
		    		case TutorialAction.RIGHT: anim = Monster.ANI_KOLOBOK_DEATH_RIGHT; break;
	    		}	    		
	    		SP.playSound(SP.SND_HERO_DIE);
	    	}
        	_sprite.setAnimation(anim);
        }else if (_type == SNAIL){
        	// The sprite type is set once, on the first step. Steps other than MOVE, OPEN and
        	// ATTACK show the snail asleep.
        	int anim = Monster.ANI_SNAIL_SLEEP; 
        	if (action._type == TutorialAction.MOVE){
	        	switch(action._direction){
		        	case TutorialAction.DOWN:anim = Monster.ANI_SNAIL_MOVE_DOWN; break;
		        	case TutorialAction.UP: anim = Monster.ANI_SNAIL_MOVE_UP; break;
		        	case TutorialAction.LEFT: anim = Monster.ANI_SNAIL_MOVE_LEFT; break;
		        	case TutorialAction.RIGHT: anim = Monster.ANI_SNAIL_MOVE_RIGHT; break;
	        	}
        	}else if (action._type == TutorialAction.OPEN){
        		anim = Monster.ANI_SNAIL_AWAKE;
        	}else if (action._type == TutorialAction.ATTACK){
	    		switch(action._direction){
		    		case TutorialAction.DOWN: anim = Monster.ANI_SNAIL_CATCH_DOWN; break;
		    		case TutorialAction.UP: anim = Monster.ANI_SNAIL_CATCH_UP; break;
		    		case TutorialAction.LEFT: anim = Monster.ANI_SNAIL_CATCH_LEFT; break;
		    		case TutorialAction.RIGHT: anim = Monster.ANI_SNAIL_CATCH_RIGHT; break;
	    		}
	    	}
        	if (_currentAction == 0){
        		_sprite.setType(Misc.OBJOFFS + Misc.SNAIL);
        	}
        	_sprite.setAnimation(anim);
        }else if (_type == SPIDER){
        	// The first step only sets the sprite type and faces down. Later steps pick a facing
        	// by direction, whatever the step type.
        	int anim = Monster.ANI_SPIDER_DOWN; 
        	if (_currentAction == 0){
        		_sprite.setType(Misc.OBJOFFS + Misc.ARAHN);
        	}else{
	        	switch(action._direction){
		        	case TutorialAction.DOWN:anim = Monster.ANI_SPIDER_DOWN_1; break;
		        	case TutorialAction.UP: anim = Monster.ANI_SPIDER_UP_1; break;
		        	case TutorialAction.LEFT: anim = Monster.ANI_SPIDER_LEFT_1; break;
		        	case TutorialAction.RIGHT: anim = Monster.ANI_SPIDER_RIGHT_1; break;
	        	}
        	}
        	_sprite.setAnimation(anim);
        }else if (_type == HEDGEHOG){
        	// MOVE picks a moving animation. Any other step picks a standing facing, with DOWN
        	// left on the default.
        	int anim = Monster.ANI_HEDGEHOG_DOWN; 
        	if (action._type == TutorialAction.MOVE){
	        	switch(action._direction){
		        	case TutorialAction.DOWN:anim = Monster.ANI_HEDGEHOG_MOVE_DOWN; break;
		        	case TutorialAction.UP: anim = Monster.ANI_HEDGEHOG_MOVE_UP; break;
		        	case TutorialAction.LEFT: anim = Monster.ANI_HEDGEHOG_MOVE_LEFT; break;
		        	case TutorialAction.RIGHT: anim = Monster.ANI_HEDGEHOG_MOVE_RIGHT; break;
	        	}
        	}else {
        		switch(action._direction){
	        		case TutorialAction.RIGHT:anim = Monster.ANI_HEDGEHOG_RIGHT; break;
	        		case TutorialAction.LEFT: anim = Monster.ANI_HEDGEHOG_LEFT; break;
	        		case TutorialAction.UP: anim = Monster.ANI_HEDGEHOG_UP; break;        		
        		}
        	}
        	_sprite.setAnimation(anim);
        }else if (_type == FROG_LEFT){
        	// Sleeps on the first step unless that step is OPEN or ATTACK; afterwards it waits
        	// unless a step opens or attacks.
        	int anim = Monster.ANI_FROG_WAIT; 
        	if (_currentAction == 0){
        		_sprite.setType(Misc.OBJOFFS + Misc.FROG_LEFT);
        		anim = Monster.ANI_FROG_SLEEP;
        	}
        	
        	if (action._type == TutorialAction.OPEN){
        		anim = Monster.ANI_FROG_AWAKE;
        	}else if (action._type == TutorialAction.ATTACK){
        		anim = Monster.ANI_FROG_ATTACK;
	    	}
        	_sprite.setAnimation(anim);
        }else if (_type == WATER){
        	// DOWN, UP, LEFT and RIGHT map to animations 1 to 4, and anything else to 0. The pixel
        	// target is turned back into column and row for setCell: column 2, row 1 gives 10 + 1
        	// * 9 + 2 = 21.
        	int anim = 0; 
        	switch(action._direction){
	    		case TutorialAction.DOWN: anim = 1; break;
	    		case TutorialAction.UP: anim = 2; break;
	    		case TutorialAction.LEFT: anim = 3; break;
	    		case TutorialAction.RIGHT: anim = 4; break;
	    	}
        	_sprite.setType(WATER);
    		_sprite.setAnimation(anim);
    		_sprite.size(Misc.CELL_SIZE,Misc.CELL_SIZE);
			_sprite.setCell(10 + ((action._y/Misc.CELL_SIZE) * 9) + (action._x / Misc.CELL_SIZE));
        }else if (_type == GROUND){
        	// DOWN and unknown directions keep animation 3, and LEFT and UP share 5.
        	int anim = 3;
        	switch(action._direction){
        		case TutorialAction.RIGHT: anim = 2;break;
        		case TutorialAction.LEFT: anim = 5;break;
        		case TutorialAction.UP: anim = 5;break;
        	}
        	_sprite.setAnimation(anim);
        }else if (_type == FROG_STRIKE){        	
        	// Only the first step sets the strike's facing. Later steps change it only through the
        	// generic overrides and visibility below.
        	if (_currentAction == 0)	{
        		int anim = Monster.ANI_STRIKE_FROG_LEFT; 
	        	switch(action._direction){
		    		case TutorialAction.LEFT: anim = Monster.ANI_STRIKE_FROG_LEFT; break;
		    		case TutorialAction.UP: anim = Monster.ANI_STRIKE_FROG_UP; break;
		    		case TutorialAction.RIGHT: anim = Monster.ANI_STRIKE_FROG_RIGHT; break;
		    	}
	        	_sprite.setAnimation(anim);
        	}
        }else if (_type == BUKET_OF_DOUGH){

            if (_currentAction == 0){
            	_sprite.setType(Misc.OBJOFFS + Misc.SCORE_1);
            }

        }else if (_type == PORTAL){

            if (action._type == TutorialAction.OPEN){
                _sprite.setAnimation(1);
                SP.playSound(SP.SND_OPEN_PORTAL);
            }
        }else if (_type == BUSH){

            // A bush takes a fresh random choice of two animations on every step.
            _sprite.setAnimation(Math.abs(Misc.rnd.nextInt(2)));
            _sprite.setType(Misc.SMALL_TREE);
        }else if (_type == MUSHROOM){
            if (_currentAction == 0){
            	_sprite.setAnimation(Monster.ANI_MUSHROOM);
            }
        }else if (_type == KOLOBOK_STRIKE){
            int anim = Monster.ANI_STRIKE_KOLOBOK_DOWN;
            switch(action._direction){
	            case TutorialAction.LEFT: anim = Monster.ANI_STRIKE_KOLOBOK_LEFT; break;
	            case TutorialAction.UP: anim = Monster.ANI_STRIKE_KOLOBOK_UP; break;
	            case TutorialAction.RIGHT: anim = Monster.ANI_STRIKE_KOLOBOK_RIGHT; break;
            }
            _sprite.setAnimation(anim);
        }

        // Runs after the type branch, so for every type but KOLOBOK these replace its animation.
        // FLOAT shows the paralyzed animation while the object glides.
        if (_type != KOLOBOK){
            if ((action._type == TutorialAction.PARALIZE)||(action._type == TutorialAction.FLOAT)){
                _sprite.setAnimation(Monster.ANI_PARALIZE);
            }else if (action._type == TutorialAction.DEATH){
                _sprite.setAnimation(Monster.ANI_DEATH);
                SP.playSound(SP.SND_MONSTER_DIE);
            }

        }
        // HIDE and SHOW change only visibility and sound; the position still jumps to the target
        // below.
        if (action._type == TutorialAction.HIDE){
            _sprite.setVisible(false);
            if (_type == KOLOBOK){
                SP.playSound(SP.SND_HERO_TELEPORT);
            }else if ((_type == BUKET_OF_DOUGH)||(_type == BUKET_OF_WATER)){
                SP.playSound(SP.SND_SCORE_TAKE);
            }

        }else if (action._type == TutorialAction.SHOW){
            _sprite.setVisible(true);
            if ((_type == KOLOBOK_STRIKE)||(_type == FROG_STRIKE)){
                SP.playSound(SP.SND_SHORT);
            }
        }
        // MOVE and FLOAT glide from the current position, which update then interpolates. Every
        // other step jumps to its target at once.
        if ((action._type ==  TutorialAction.MOVE)||(action._type == TutorialAction.FLOAT)){
            xFrom = x;
            yFrom = y;
            if ((action._type ==  TutorialAction.MOVE)&&(_type == STONE)){
                SP.playSound(SP.SND_HERO_MOVE_STOWN);
            }
        }else{
            x = xTo;
            y = yTo;
        }
        _sprite.position(x, y);
    }

    /**
     * Orders objects back to front for drawing: null first, then WATER and GROUND beneath
     * everything, then ascending y, so larger y draws later. On a shared y, Kolobok goes last, a
     * portal sits under a stone and a frog strike under a frog. Only the arguments are read, so
     * any instance can act as the comparator.
     */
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

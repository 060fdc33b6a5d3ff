package com.bellefen.kolobok.engine;

import java.util.Vector;

/**
 * Sequence of frame indices with per-frame durations in ms; data comes from addFrame+build or
 * setDataDirect, and until then getFrame and update do nothing.
 */
public class Animation {
	String			_TAG 			= "Sprite";
	//SkipFrames-пропускать фреймы - если кадр не успевает отображаться во время то следующий отображается
	//N:3-1-2-3-1-2								-	насколько менвется копия
	//New:3-3-3-1-1-1 - 6 end next loop		- 	если кодр не успел,то следующий
	private boolean	_skipable		= false;
	private boolean	_ready			= false;

	private boolean	_loop;

	public final static int UNKNOWN				= -1;
	public final static int NONE 				= 0;		//animation stopped
	public final static int RUNNING			 	= 1;		//animation playing
	public final static int FINISHED			= 2;		//animation finished
	public final static int STARTED 			= 3;		//state changing, need initialization

	private long 	_time;

	private int 	_firstFrame;
	private int 	_frame;

	private int 	_state			= 		NONE;

	private int[] 	_frames;
	private int[] 	_times;

	private Vector<Integer> _buffer;

	public Animation() {
		_buffer = new Vector<Integer>();
	}

	public void setDataDirect(int[] frames, int[] times) {
		_buffer	= null;
		_frames	= frames;
		_times	= times;
		_ready	= true;
	}

	public void addFrame(int frameNumber, int ms) {
		_buffer.add(frameNumber);
		_buffer.add(ms);
	}

	public void build() {
		if(!_buffer.isEmpty()) {
			// Buffer holds interleaved (frame, ms) pairs, so half its size is the frame count; a
			// trailing odd entry is dropped.
			int size 	= _buffer.size() >> 1;
			_frames		= new int[size];
			_times		= new int[size];

			for(int i = 0, off = 0; i < size; ++i, off+=2) {
				_frames[i]	= _buffer.get(off);
				_times[i]	= _buffer.get(off+1);
			}
			_buffer.clear();
			// After build the buffer is gone, so a later addFrame throws NullPointerException;
			// frames can be added only once.
			_buffer	= null;
			_ready	= true;
		}
	}

	//Отобразить все фреймы за указанное время. По умолчанию отменено
	//При необходимости нужно юзать до вызова апдейта
	public void setSkipable(boolean aSkip) {
		_skipable = aSkip;
	}

	//Get animation state
	public int getState() { return _state; }
	public int getFrame() { return _ready ? _frames[_frame] : 0; }
	public int getLength() { return _ready ? _frames.length : 0; }
	public boolean getLoop() { return _loop; }

	//Set looping enabled
	public void setLoop(boolean loop) { _loop = loop; }

	//Sets first frame
	public void setFirstFrame(int frame) { if(_ready) _firstFrame = Math.max(Math.min(frame, _frames.length), 0); }

	//Stop animation and rewind to the first frame
	public void stop() { _time = 0; _state = NONE; _frame = _firstFrame; }

	//Restart animation
	public void start() { _time = 0; _state = STARTED; _frame = _firstFrame; }

	//Call on each frame to update animation
	public void update(long deltaTime) {
		if(_state == NONE || !_ready) return;

		// The first update after start only switches to RUNNING and does not advance time.
		if(_state == STARTED) {
			_state = RUNNING;
			return;
		}

		if(_state == FINISHED) {
			if(_loop) start();
			return;
		}

		_time += deltaTime;
		// A frame shows until its time is strictly exceeded; e.g. 100 ms frame with 100 ms
		// accumulated stays.
		if(_time > _times[_frame]) {
			if(_skipable) {
				// Skip mode keeps leftover time and walks through as many frames as it covers,
				// e.g. times 50,50 and 120 ms elapsed lands on frame 0 with 20 ms after wrapping
				// to finish.
				while(_time > 0) {
					_time -= _times[_frame];
					++_frame;
					if(_frame >= _frames.length) _frame = 0;
					if(_frame == _firstFrame) {
						_state = FINISHED;
						_time = 0;
						continue;
					}

					if( _time < _times[_frame]) return;
				}
				return;
			}

			int prev = _frame;
			_time = 0;
			++_frame;
			if(_frame >= _frames.length) _frame = 0;
			// Wrapping back to the first frame ends the cycle; the last frame stays shown rather
			// than jumping back.
			if(_frame == _firstFrame) {
				_state = FINISHED;
				_frame = prev;
			}
		}
	}

	/**
	 * Copy shares the frames and times arrays with this instance; returns null when not ready.
	 */
	public Animation getNew() {
		Animation n = null;
		if(_ready) {
			n = new Animation();
			n.setDataDirect(_frames, _times);
			n.setFirstFrame(_firstFrame);
			n.setSkipable(_skipable);
			n.setLoop(_loop);
		}
		return n;
	}
}

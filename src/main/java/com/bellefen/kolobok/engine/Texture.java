/*
 * Decodes an image asset into an OpenGL ES 2D texture and tracks its GL name, pixel size and
 * loaded state. load generates a name, decodes the asset, uploads it and sets filtering, and
 * remove deletes the name. change and reload only clear the loaded flag, so a caller can tell that
 * the texture needs loading again. All instances share a static activity and a one-element name
 * buffer.
 */
package com.bellefen.kolobok.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import com.bellefen.kolobok.util.DeviceProperty;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Texture {
	
	String			_TAG = "Texture";	
	/**
	 * Static, so every instance loads through the activity given to the latest constructor.
	 */
	private static Activity _activity;
	/**
	 * One-element buffer reused by both glGenTextures and glDeleteTextures; the first constructor
	 * allocates it.
	 */
	private static int		[] _textureIdWorkspace;	
	private String	_fileName;
	private boolean _loaded;
	private int		_id;
	private int		_width;
	private int		_height;
	
	public Texture(String fileName, Activity activity){
		_activity = activity;
		_loaded = false;
		_fileName = fileName;
		_id = -1;
		if (_textureIdWorkspace == null)
			_textureIdWorkspace = new int[1];
	}	
	
	public void change(String fileName){
		_fileName = fileName;
		_id = -1;
		_loaded = false;		
	}
	
	public int getID(){
		return _id;
	}
	
	public int getWidth(){
		return _width;
	}	
	
	public int getHeight(){
		return _height;
	}		

	public boolean isLoaded(){
		return _loaded;
	}
	
	public boolean isSame(String path){
		if(path == null ||
		   _fileName == null)
			return false;
		return _fileName.equals(path);
	}
	
	public void load(GL10 gl){
		// A fresh name is generated on every call and stored before decoding, so _id is set even
		// when the asset fails to load.
		gl.glGenTextures(1, _textureIdWorkspace, 0);
		_id = _textureIdWorkspace[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, _id);
		
		BitmapFactory.Options tempOpts = new BitmapFactory.Options();
		tempOpts.inPreferredConfig = Bitmap.Config.ARGB_4444;		
		Bitmap bitmap = null;
		try (InputStream in = _activity.getAssets().open(_fileName)) {
			bitmap = BitmapFactory.decodeStream (in, null, tempOpts);
			_width = bitmap.getWidth();
			_height = bitmap.getHeight();			
		} catch (Exception e) {
			Log.e(_TAG, "loadBitmap ", e);
			// Nothing to upload: the texture stays unloaded, so its frames show nothing.
			return;
		}
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// High-end devices get linear filtering; others use nearest-neighbour sampling.
		if(DeviceProperty.mHighEnd){
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);  
		    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}else{
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);  
		    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);					
		}
		    
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);  
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE); 
		
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);	
		// GL holds its own copy after texImage2D, so the bitmap's pixels can be freed.
		bitmap.recycle();
		
		int glError = gl.glGetError();
		if(glError != 0)
			Log.e(_TAG, "Texture Load GLError: "+glError+" name: "+_fileName);
		
		// Set even when glGetError reports an error; only a decode failure returns early.
		_loaded = true;
	}
	
	public void reload(){
		_loaded = false;
	}
	
	public void remove(GL10 gl){
		_textureIdWorkspace[0] = _id;
		gl.glDeleteTextures(1, _textureIdWorkspace, 0);
		int glError = gl.glGetError();
		if(glError != 0)
			Log.e(_TAG, "Texture Load GLError: "+glError+" name: "+_fileName);		
		// _id is left unchanged, so getID still returns the deleted name.
		_loaded = false;		
	}	
}

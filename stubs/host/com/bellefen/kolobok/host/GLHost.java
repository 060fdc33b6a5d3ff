package com.bellefen.kolobok.host;


import com.bellefen.kolobok.engine.GameRenderer;
import com.bellefen.kolobok.engine.GameView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GL host, which Robolectric doesn't have: GLSurfaceView never gets a surface
 * there, so no renderer callback runs. This plays the GL thread's part on the renderer that Main
 * created. Its GL10 draws nothing: it hands out texture names, answers GL_NO_ERROR and keeps
 * every call, as "name arg arg ...", so a run can read what a frame drew.
 */
public class GLHost {

	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public final GL10 gl;
	private final GameRenderer _renderer;
	private int _nextTexture = 1;

	public GLHost(GameRenderer renderer) {
		_renderer = renderer;
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL11.class },
				(proxy, method, args) -> {
					StringBuilder call = new StringBuilder(method.getName());
					for (Object arg : args == null ? new Object[0] : args)
						call.append(' ').append(arg instanceof int[] ? Arrays.toString((int[]) arg) : arg);
					if (method.getName().equals("glGenTextures"))
						for (int i = 0; i < (Integer) args[0]; i++)
							((int[]) args[1])[(Integer) args[2] + i] = _nextTexture++;
					calls.add(call.toString());
					Class<?> type = method.getReturnType();
					// Every query answers 0, false or null whatever state was set, unlike a real
					// GL10.
					return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
				});
	}

	/** The surface comes up at width x height pixels; this starts GameView's update thread. */
	public void start(int width, int height) {
		_renderer.onSurfaceCreated(gl, null);
		_renderer.onSurfaceChanged(gl, width, height);
	}

	/**
	 * Waits, as the GL thread does, for the update thread to ask for a frame (up to 5 s, for a
	 * paused view asks for none).
	 */
	public void awaitFrameRequest() {
		long end = System.currentTimeMillis() + 5000;
		try {
			while (!GameView._rendering && System.currentTimeMillis() < end)
				Thread.sleep(1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Draws the frame the update thread asks for. */
	public void frame() {
		awaitFrameRequest();
		calls.clear();
		_renderer.onDrawFrame(gl);
	}

	/** How many calls of the last frame start with call, such as "glDrawElements". */
	public int count(String call) {
		int n = 0;
		for (String c : calls.toArray(new String[0]))
			if (c.startsWith(call))
				n++;
		return n;
	}

	public void frames(int count) {
		for (int i = 0; i < count; i++)
			frame();
	}
}

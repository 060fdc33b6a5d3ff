/*
 * Holds an RGBA color as four float channels and fades them linearly toward a target. colorTo()
 * starts a fade and pushes the color it leaves, plus the fade time, onto a stack of pairs.
 * restore() pops the top pair and fades back to that color without pushing. update() must be
 * called each tick with the elapsed milliseconds to advance the blend.
 */
package com.bellefen.kolobok.engine;

import java.util.Vector;

public class Color {
	private int 			color;
	/**
	 * Stack of alternating color and time entries; entries are added and removed two at a time, so
	 * the size stays even.
	 */
	private Vector<Integer> 	colorTo;

	private float R;
	private float G;
	private float B;
	private float A;

	private long currentTime;
	private float fromR;
	private float toR;
	private float fromG;
	private float toG;
	private float fromB;
	private float toB;
	private float fromA;
	private float toA;
	private long toTime;
	/**
	 * Last target passed to colorTo(); once the stack is non-empty it is what the next push saves.
	 */
	private int secondColor;
	boolean dontSave;

	final private static float C = 0.003921569f;

	public Color(int color) {
		this.color = color;
		colorTo		= new Vector<Integer>();
		R = getRedComponent(color);
		G = getGreenComponent(color);
		B = getBlueComponent(color);
		A = getAlphaComponent(color);
	}

	public void colorTo(int color, int aTime) {
		if(!dontSave) {
			// The first push saves the color given to the constructor; later pushes save the
			// previous target.
			if(colorTo.isEmpty()) 	colorTo.add(this.color);
			else 						colorTo.add(secondColor);
			colorTo.add(aTime);
		}

		dontSave	= false;
		fromR		= R;
		fromG		= G;
		fromB		= B;
		fromA		= A;

		toR			= getRedComponent(color);
		toG			= getGreenComponent(color);
		toB			= getBlueComponent(color);
		toA			= getAlphaComponent(color);

		secondColor	= color;
		toTime		= aTime;
		currentTime = 0;
		// A fade of no time takes the target at once, since update() skips toTime 0.
		if(aTime == 0) {
			R = toR;
			G = toG;
			B = toB;
			A = toA;
		}
	}

	public void restore() {
		if(!colorTo.isEmpty()) {
			Integer time = colorTo.lastElement();
			colorTo.remove(colorTo.size() - 1);
			Integer color = colorTo.lastElement();
			colorTo.remove(colorTo.size() - 1);
			// dontSave keeps colorTo() from pushing this undo step back onto the stack; colorTo()
			// clears it again.
			dontSave = true;
			colorTo(color, time);
		}
	}

	public void restore(long aTime) {
		if(!colorTo.isEmpty()) {
			Integer time = colorTo.lastElement();
			colorTo.remove(colorTo.size() - 1);
			Integer color = colorTo.lastElement();
			colorTo.remove(colorTo.size() - 1);

			dontSave = true;
			// Same pop as restore(), but the stored time is dropped and aTime, truncated to int,
			// is used instead.
			colorTo(color, (int)aTime);
		}
	}

	public void update(long deltaTime) {
		if(toTime != 0) {
			currentTime += deltaTime;
			// Once the elapsed time reaches toTime, the target is set exactly, and toTime 0 stops
			// further updates.
			if(currentTime >= toTime) {
				R = toR;
				G = toG;
				B = toB;
				A = toA;
				toTime = 0;
			} else {
				// Linear blend: with fromR 0, toR 1, toTime 200 and currentTime 50, R becomes
				// 0.25.
				R = fromR + (toR - fromR)*currentTime/toTime;
				G = fromG + (toG - fromG)*currentTime/toTime;
				B = fromB + (toB - fromB)*currentTime/toTime;
				A = fromA + (toA - fromA)*currentTime/toTime;
			}
		}
	}

	public float getR() { return R; }
	public float getG() { return G; }
	public float getB() { return B; }
	public float getA() { return A; }

	/**
	 * Channels are packed with red in the top byte, then green and blue, with alpha in the low
	 * byte; each 8-bit value is multiplied by C.
	 */
	public float getRedComponent(int color) {
        return ((color >> 24) & 0xFF)*C;
     }

     public float getGreenComponent(int color) {
        return  ((color >> 16) & 0xFF)*C;
     }

     public float getBlueComponent(int color) {
        return ((color >> 8) & 0xFF)*C;
     }

     public float getAlphaComponent(int color) {
    	 return (color & 0xFF)*C;
     }
}

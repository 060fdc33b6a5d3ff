package com.bellefen.kolobok.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnimationTest {

	/** Sprite.getNew() copies each animation this way; the copy starts where the original does. */
	@Test
	public void copyStartsOnTheFirstFrameSet() {
		Animation animation = new Animation();
		animation.addFrame(7, 100);
		animation.addFrame(8, 100);
		animation.addFrame(9, 100);
		animation.build();
		animation.setFirstFrame(1);
		Animation copy = animation.getNew();
		copy.start();
		assertEquals(8, copy.getFrame());
	}
}

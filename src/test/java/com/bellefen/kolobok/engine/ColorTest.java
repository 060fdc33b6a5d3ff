package com.bellefen.kolobok.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorTest {

	private static void assertRgba(int rgba, Color color) {
		assertEquals("R", (rgba >>> 24) / 255f, color.getR(), 1e-4f);
		assertEquals("G", (rgba >> 16 & 0xFF) / 255f, color.getG(), 1e-4f);
		assertEquals("B", (rgba >> 8 & 0xFF) / 255f, color.getB(), 1e-4f);
		assertEquals("A", (rgba & 0xFF) / 255f, color.getA(), 1e-4f);
	}

	/** Two fades of the same time go back one at a time. */
	@Test
	public void restoreGoesBackThroughFadesOfEqualTime() {
		Color color = new Color(0xFFFFFFFF);
		color.colorTo(0xAAAAAAFF, 500);
		color.update(500);
		color.colorTo(0x777777FF, 500);
		color.update(500);
		color.restore();
		color.update(500);
		assertRgba(0xAAAAAAFF, color);
		color.restore();
		color.update(500);
		assertRgba(0xFFFFFFFF, color);
	}

	/** A colour met twice in the stack is taken from its top, not from its first place. */
	@Test
	public void restoreWithTimeGoesBackThroughARepeatedColour() {
		Color color = new Color(0xFFFFFFFF);
		color.colorTo(0x000000FF, 100);
		color.colorTo(0xFFFFFFFF, 200);
		color.colorTo(0x000000FF, 300);
		color.restore(50);
		color.update(50);
		assertRgba(0xFFFFFFFF, color);
		color.restore(50);
		color.update(50);
		assertRgba(0x000000FF, color);
		color.restore(50);
		color.update(50);
		assertRgba(0xFFFFFFFF, color);
	}

	@Test
	public void fadeOfNoTimeTakesTheTargetAtOnce() {
		Color color = new Color(0xFFFFFFFF);
		color.colorTo(0xFF0000FF, 0);
		color.update(33);
		assertRgba(0xFF0000FF, color);
	}
}

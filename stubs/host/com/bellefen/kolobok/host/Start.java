package com.bellefen.kolobok.host;

import com.bellefen.kolobok.engine.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start here, where there is no device: `mvn test -Dtest=Start` launches ui.MainMenu under
 * Robolectric, taps Play, starts engine.Main from its intent and lets the GL host stand-in drive
 * its frames (-Dframes=N, 300 by default), then prints what the last frame drew.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		GameDriver driver = new GameDriver();
		driver.frames(Integer.getInteger("frames", 300));
		System.out.println("Kolobok: engine.Main is up, game state " + driver.game().getState() + ", menu state "
				+ driver.game().getMenuState() + "; the last frame drew " + driver.host.count("glDrawElements") + " textured quads");
		driver.close();
	}
}

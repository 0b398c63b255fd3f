package com.cyrenor.android.game.bubblecradle;

import android.content.Intent;

import com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the game on a 1080x1920 screen, as a device would, and prints the renderer's
 * state as it changes. `mvn -q test -Dtest=Play -Dtaps="540,1000 back"` taps at view pixels
 * (a word "back" presses Back), a couple of seconds apart; `-Dfield=FILE` launches with the 160
 * bytes of FILE as the intent's FIELD_DATA, as another app would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Play {

	BubbleCradleRenderer.GameState shown;

	@Test
	public void play() throws Exception {
		Intent intent = new Intent();
		String field = System.getProperty("field", "");
		if (!field.isEmpty()) {
			intent.putExtra("FIELD_DATA", Files.readAllBytes(Paths.get(field)));
		}
		Device device = new Device(intent);
		System.out.println("screen " + device.width + "x" + device.height);
		// The first tap waits for the screen it is meant for, however long the loading takes.
		watch(device, 60000, field.isEmpty() ? BubbleCradleRenderer.GameState.WELCOME
				: BubbleCradleRenderer.GameState.GAME);
		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			if (tap.isEmpty() || device.activity.isFinishing()) {
				continue;
			}
			System.out.println("tap " + tap);
			if (tap.equals("back")) {
				device.activity.onBackPressed();
			} else {
				String[] xy = tap.split(",");
				device.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			}
			watch(device, 2000, null);
		}
		device.close();
		System.out.println("closed");
	}

	/** Frames for ms, or until the renderer shows state. */
	private void watch(Device device, long ms, BubbleCradleRenderer.GameState state) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
				&& !device.activity.isFinishing() && shown != state; ) {
			device.frame();
			if (device.renderer.getState() != shown) {
				shown = device.renderer.getState();
				System.out.println("state " + shown);
			}
		}
	}
}

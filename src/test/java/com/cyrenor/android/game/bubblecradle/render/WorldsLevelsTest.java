/*
 * Robolectric tests that drive the game through a simulated Device on a 360dp by 640dp xxhdpi
 * screen, covering the world screen and the level screen. The tests tap at fractions of the
 * screen, swipe, step frames and wait on the renderer's GameState. They then check which worlds
 * and levels open, which are refused with the denied sound, and where back leads. tapLevel, swipe
 * and toWorlds are shared steps. Sounds.forget clears the sounds recorded so far, so a later
 * Sounds.played check reflects only the tap after it.
 */
package com.cyrenor.android.game.bubblecradle.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.cyrenor.android.game.bubblecradle.Device;
import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.game.bubblecradle.persistence.PersistenseStore;
import com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer.GameState;
import com.cyrenor.android.game.bubblecradle.util.Sounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 3 and 4: the world screen and the level screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WorldsLevelsTest {

	/** Taps level's cell on the level board: 7 columns of 130, 9 rows of 115 around (540, 913.75). */
	static void tapLevel(Device device, int level) {
		// Cells are laid out in a 1080 by 1720 frame, and each coordinate is divided by that size
		// to give a screen fraction. Level 2 is column 2 of row 0: x = 540 - 130 = 410 (about
		// 0.38) and y = 913.75 + 4 * 115 = 1373.75 (about 0.80). Level 7 starts the next row up,
		// 115 higher.
		device.tapAt((540 + (level % 7 - 3) * 130) / 1080f, (913.75f + (4 - level / 7) * 115) / 1720f);
	}

	static void swipe(Device device, float fromX, float toX) {
		float y = device.height / 2f;
		device.touch(MotionEvent.ACTION_DOWN, fromX, y);
		// The swipe runs at mid-height in ten equal moves, each after a frame, so the motion spans
		// several frames. The closing run of 1000 lets the screen settle.
		for (int i = 1; i <= 10; i++) {
			device.frame();
			device.touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y);
		}
		device.frame();
		device.touch(MotionEvent.ACTION_UP, toX, y);
		device.run(1000);
	}

	static Device toWorlds(Device device) {
		device.start();
		// This tap on the welcome screen opens the worlds. The assert fails the test unless WORLD
		// is reached within 3000.
		device.tapAt(0.5f, 0.44f);
		assertTrue(device.runUntil(GameState.WORLD, 3000));
		return device;
	}

	@Test
	public void worldsSwipeRefuseLockedWorldsShowStarsAndGoBack() {
		Device device = new Device();
		device.start();
		PersistenseStore store = device.renderer.getPersistenseStore();
		// One level each of star types 1, 2 and 3 is saved before the world screen opens. The
		// counter then shows one gold, one silver and one bronze.
		store.getLevelData(0, 0).starType = 1;
		store.getLevelData(0, 1).starType = 2;
		store.getLevelData(0, 2).starType = 3;
		store.save();
		device.tapAt(0.5f, 0.44f);
		assertTrue(device.runUntil(GameState.WORLD, 3000));
		StarsCountFloating stars = device.renderer.starsCountFloating;
		assertEquals(1, stars.goldShown);
		assertEquals(1, stars.silverShown);
		assertEquals(1, stars.bronzeShown);

		// The second world wants 30 gold stars: a tap on it is refused with a sound.
		swipe(device, 900, 100);
		// Forgetting earlier sounds makes the denied check below belong to this tap alone.
		Sounds.forget(device.renderer.getSoundStore());
		device.tapAt(0.5f, 0.5f);
		device.run(300);
		assertEquals(GameState.WORLD, device.renderer.getState());
		assertTrue(Sounds.played(device.renderer.getSoundStore(), R.raw.denied));

		// Back to the first world, whose card opens its levels.
		swipe(device, 100, 900);
		device.tapAt(0.5f, 0.5f);
		assertTrue(device.runUntil(GameState.LEVEL, 3000));
		assertEquals(0, device.renderer.getCurrentWorld());
		device.back();
		assertTrue(device.runUntil(GameState.WORLD, 3000));
		device.tapAt(0.5f, 0.125f);
		assertTrue(device.runUntil(GameState.WELCOME, 3000));
	}

	@Test
	public void levelsRefuseLockedLevelsAndStartOpenOnesBehindThePause() {
		Device device = toWorlds(new Device());
		device.tapAt(0.5f, 0.5f);
		assertTrue(device.runUntil(GameState.LEVEL, 3000));
		Sounds.forget(device.renderer.getSoundStore());
		tapLevel(device, 3);
		device.run(300);
		assertEquals(GameState.LEVEL, device.renderer.getState());
		assertTrue(Sounds.played(device.renderer.getSoundStore(), R.raw.denied));

		// The level screen's back button returns to the worlds.
		device.tapAt(0.5f, 0.125f);
		assertTrue(device.runUntil(GameState.WORLD, 3000));
		device.tapAt(0.5f, 0.5f);
		assertTrue(device.runUntil(GameState.LEVEL, 3000));

		tapLevel(device, 2);
		// The state is checked right after the tap, before any frame runs.
		assertEquals(GameState.LEVEL_TO_PAUSE, device.renderer.getState());
		assertTrue(device.runUntil(GameState.PAUSE, 3000));
		assertEquals(2, device.renderer.getCurrentLevel());
		assertTrue(device.renderer.pauseDialog.isStarting());
	}

	@Test
	public void firstThreeLevelsOfEveryWorldAndSavedOnesAreOpen() {
		Device device = toWorlds(new Device());
		// Level 5 of world 1 is unlocked in the store, and world 1 is entered directly without a
		// swipe. Level 3 there is still refused, while level 5 opens.
		device.renderer.getPersistenseStore().getLevelData(1, 5).isLocked = false;
		device.renderer.setCurrentWorld(1);
		device.renderer.touchOnWorld();
		assertTrue(device.runUntil(GameState.LEVEL, 3000));
		tapLevel(device, 3);
		assertEquals(GameState.LEVEL, device.renderer.getState());
		tapLevel(device, 5);
		assertEquals(GameState.LEVEL_TO_PAUSE, device.renderer.getState());
		assertEquals(5, device.renderer.getCurrentLevel());
		assertTrue(device.runUntil(GameState.PAUSE, 3000));
		// Back from the pause before a level's first shot returns to the levels.
		device.back();
		assertTrue(device.runUntil(GameState.LEVEL, 3000));
		tapLevel(device, 1);
		assertEquals(GameState.LEVEL_TO_PAUSE, device.renderer.getState());
		assertEquals(1, device.renderer.getCurrentLevel());
	}
}

package com.cyrenor.android.game.bubblecradle.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrenor.android.game.bubblecradle.Device;
import com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

/** Jobs 8 and 9: the pause dialog's play, restart, levels, menu and Back; help from the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DialogsTest {

	/**
	 * Runs frames for up to 5 seconds; the failure message names the state reached instead.
	 */
	static void reach(Device d, GameState s) {
		assertTrue("no " + s + " but " + d.renderer.getState(), d.runUntil(s, 5000));
	}

	/** From the welcome screen through the first world to level 0's start, behind the pause. */
	static void toLevelStart(Device d) {
		d.tapAt(0.5f, 0.44f);
		reach(d, GameState.WORLD);
		d.tapAt(0.5f, 0.5f);
		reach(d, GameState.LEVEL);
		selectLevel0(d);
	}

	static void selectLevel0(Device d) {
		// Matches PlayTest.enter's grid for level 0: x = (540 - 3·130)/1080 ≈ 0.1389, y = (914 +
		// 4·115)/1720 ≈ 0.7988.
		d.tapAt(0.1389f, 1 - 0.2013f);
		assertEquals(GameState.LEVEL_TO_PAUSE, d.renderer.getState());
		reach(d, GameState.PAUSE);
	}

	/** The score board's buttons at the top of the view: pause at the right, info left of it. */
	static void tapScoreBoard(Device d, float x) {
		// tap takes pixels with y counted down. PlayTest's tapAt(0.94f, 0.97f) hits the same pause
		// button, so tapAt's y fraction counts up from the bottom.
		d.tap(x * d.width, 0.03f * d.height);
	}

	static int cell(Device d, int i, int j) {
		int[] type = new int[1];
		// The one-element array carries the cell's type out of the GL-thread lambda.
		d.onGlThread(() -> type[0] = d.renderer.bubbles.fieldBubbles[i][j].type);
		return type[0];
	}

	static void setCell(Device d, int i, int j, int type) {
		d.onGlThread(() -> d.renderer.bubbles.fieldBubbles[i][j].type = type);
	}

	@Test
	public void pauseAtLevelStartHidesRestartGoesBackToLevelsAndPlayLoadsTheLevel() throws Exception {
		Device d = new Device();
		d.start();
		toLevelStart(d);
		PauseDialog pause = d.renderer.pauseDialog;
		assertTrue(pause.isStarting());
		// Nothing to restart yet: the restart button is neither drawn nor hit.
		d.tapAt(0.25f, 0.125f);
		d.run(300);
		assertEquals(GameState.PAUSE, d.renderer.getState());
		// Back at a level's start returns to the levels, as the levels button does.
		d.back();
		assertEquals(GameState.PAUSE_TO_LEVEL, d.renderer.getState());
		reach(d, GameState.LEVEL);
		selectLevel0(d);
		d.tapAt(0.5f, 0.125f);
		assertEquals(GameState.PAUSE_TO_LEVEL, d.renderer.getState());
		reach(d, GameState.LEVEL);
		selectLevel0(d);

		// Play loads level 0's field afresh.
		d.onGlThread(() -> {
			// Blanks the field so the check below proves that play loaded it.
			for (BubbleData[] column : d.renderer.bubbles.fieldBubbles) {
				for (BubbleData b : column) {
					b.type = 0;
				}
			}
		});
		d.tapAt(0.5f, 0.42f);
		assertEquals(GameState.PAUSE_TO_GAME, d.renderer.getState());
		reach(d, GameState.GAME);
		// A level file is 160 bytes: 10 columns × 16 rows, row-major at j·10 + i.
		byte[] level = new byte[160];
		try (InputStream in = d.activity.getAssets().open("levels/0_0.lvl")) {
			assertEquals(160, in.read(level));
		}
		int filled = 0;
		for (int j = 0; j < 16; j++) {
			for (int i = 0; i < 10; i++) {
				// Odd rows have 9 cells, so column 9 stays 0 whatever the file holds.
				int expected = (j % 2 != 0 && i == 9) ? 0 : level[j * 10 + i];
				assertEquals("cell " + i + "," + j, expected, cell(d, i, j));
				filled += expected != 0 ? 1 : 0;
			}
		}
		assertTrue(filled > 0);
		// Level 0 starts 150 below ARENA_HEIGHT.
		assertEquals(BubbleCradleRenderer.ARENA_HEIGHT - 150, d.renderer.getPosition(), 0.01f);
		// The level's clock starts when play reaches the game.
		assertTrue(System.currentTimeMillis() - d.renderer.levelStartTime < 1000);
		d.close();
	}

	@Test
	public void pauseMidGameResumesKeepingFieldAndTimeRestartsReloadsAndMenuLeaves() {
		Device d = new Device();
		d.start();
		toLevelStart(d);
		d.tapAt(0.5f, 0.42f);
		reach(d, GameState.GAME);
		int original = cell(d, 0, 0);
		assertTrue(original != 0);
		setCell(d, 0, 0, 0);

		// Back in the pause resumes; the field stays and the paused time is not counted.
		long start = d.renderer.levelStartTime;
		tapScoreBoard(d, 0.94f);
		assertEquals(GameState.GAME_TO_PAUSE, d.renderer.getState());
		reach(d, GameState.PAUSE);
		assertFalse(d.renderer.pauseDialog.isStarting());
		d.run(1000);
		d.back();
		assertEquals(GameState.PAUSE_TO_GAME, d.renderer.getState());
		reach(d, GameState.GAME);
		long shift = d.renderer.levelStartTime - start;
		// The shift covers the 1000 ms run and the transitions into and out of the pause. It is
		// wall-clock time, hence the wide window.
		assertTrue("start moved by " + shift, shift > 2500 && shift < 6000);
		assertEquals(0, cell(d, 0, 0));

		// Play resumes the same way.
		tapScoreBoard(d, 0.94f);
		reach(d, GameState.PAUSE);
		d.tapAt(0.5f, 0.42f);
		reach(d, GameState.GAME);
		assertEquals(0, cell(d, 0, 0));

		// Restart reloads the level's field and its clock.
		tapScoreBoard(d, 0.94f);
		reach(d, GameState.PAUSE);
		d.tapAt(0.25f, 0.125f);
		assertEquals(GameState.PAUSE_TO_RESTART, d.renderer.getState());
		// The field is reloaded at the tap, before the transition ends.
		assertEquals(original, cell(d, 0, 0));
		assertTrue(System.currentTimeMillis() - d.renderer.levelStartTime < 1000);
		reach(d, GameState.GAME);

		// Menu leaves for the welcome screen.
		tapScoreBoard(d, 0.94f);
		reach(d, GameState.PAUSE);
		d.tapAt(0.75f, 0.125f);
		assertEquals(GameState.PAUSE_TO_MENU, d.renderer.getState());
		reach(d, GameState.WELCOME);
		d.close();
	}

	@Test
	public void helpFromTheGameReturnsToTheGameAndFromTheWelcomeScreenToIt() {
		Device d = new Device();
		d.start();
		d.tapAt(0.1f, 0.15f);
		assertEquals(GameState.WELCOME_TO_HELP, d.renderer.getState());
		reach(d, GameState.HELP);
		// A tap away from the close button leaves help open.
		d.tapAt(0.5f, 0.5f);
		assertEquals(GameState.HELP, d.renderer.getState());
		d.tapAt(0.85f, 0.9f);
		assertEquals(GameState.HELP_TO_MENU, d.renderer.getState());
		reach(d, GameState.WELCOME);

		toLevelStart(d);
		d.tapAt(0.5f, 0.42f);
		reach(d, GameState.GAME);
		long start = d.renderer.levelStartTime;
		tapScoreBoard(d, 0.8f);
		assertEquals(GameState.GAME_TO_HELP, d.renderer.getState());
		reach(d, GameState.HELP);
		d.run(1000);
		d.tapAt(0.85f, 0.9f);
		assertEquals(GameState.HELP_TO_GAME, d.renderer.getState());
		reach(d, GameState.GAME);
		// The time spent in help is not counted in the level's time.
		long shift = d.renderer.levelStartTime - start;
		assertTrue("start moved by " + shift, shift > 2500 && shift < 6000);
		d.close();
	}
}

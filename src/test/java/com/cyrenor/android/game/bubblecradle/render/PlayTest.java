package com.cyrenor.android.game.bubblecradle.render;

import static com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer.GameState.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.cyrenor.android.game.bubblecradle.Device;
import com.cyrenor.android.game.bubblecradle.MainActivity;
import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.game.bubblecradle.persistence.PersistenseStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** Play (5), Finish (6), Blocked (7), a passed field (14) and dumpField (15). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlayTest {
	Device d;
	BubbleCradleRenderer r;

	@After
	public void close() {
		// Closes the device even when an assertion failed mid-test.
		if (d != null) d.close();
	}

	/** Cells as triples column, row, type, row-major as FIELD_DATA holds them. */
	static byte[] field(int... c) {
		// For example, field(4, 0, 1) sets b[4] = 1, and (2, 15, 6) sets b[152] = 6. Cells not
		// listed stay 0, empty.
		byte[] b = new byte[160];
		for (int k = 0; k < c.length; k += 3) b[c[k + 1] * 10 + c[k]] = (byte) c[k + 2];
		return b;
	}

	/** Launches with FIELD_DATA: the renderer goes from the logo straight to GAME. */
	void launch(int... c) {
		d = new Device(new Intent().putExtra("FIELD_DATA", field(c)));
		r = d.renderer;
		for (long end = System.currentTimeMillis() + 10000; r.getState() != GAME
				&& System.currentTimeMillis() < end; d.frame()) {
			// FIELD_DATA must skip the welcome path, so entering it fails at once.
			assertNotEquals(LOGO_TO_WELCOME, r.getState());
		}
		assertEquals(GAME, r.getState());
	}

	/** Through the welcome, world and level screens and the pause dialog into level l of world 0. */
	void enter(int l) {
		d = new Device();
		r = d.renderer;
		d.start();
		// Unlocks the level in memory so its button starts it.
		r.getPersistenseStore().getLevelData(0, l).isLocked = false;
		d.tapAt(0.5f, 0.44f);
		assertTrue(d.runUntil(WORLD, 5000));
		d.tapAt(0.5f, 0.5f);
		assertTrue(d.runUntil(LEVEL, 5000));
		// Level buttons form a 7-wide grid in a 1080 × 1720 layout, 130 apart around 540, with
		// rows 115 apart and the first row highest. Level 13 is at x = (540 + 3·130)/1080 ≈ 0.861,
		// y = (914 + 3·115)/1720 ≈ 0.732.
		d.tapAt((540 + (l % 7 - 3) * 130) / 1080f, (914 + (4 - l / 7) * 115) / 1720f);
		assertTrue(d.runUntil(PAUSE, 5000));
		d.tapAt(0.5f, 0.42f);
		assertTrue(d.runUntil(GAME, 5000));
	}

	void set(int... c) {
		d.onGlThread(() -> {
			// Every cell is cleared first, so only the listed cells hold bubbles.
			for (BubbleData[] col : r.bubbles.fieldBubbles) for (BubbleData b : col) b.type = 0;
			for (int k = 0; k < c.length; k += 3) cell(c[k], c[k + 1]).type = c[k + 2];
		});
	}

	BubbleData cell(int i, int j) {
		return r.bubbles.fieldBubbles[i][j];
	}

	/** Fires a bubble of colour c at arena point (x, y) and lets it land. */
	void fire(int c, float x, float y) {
		d.onGlThread(() -> r.bubbles.canonBubble = c);
		// Arena points run 1080 × 1720 with y up, while tap wants pixels with y down, hence 1720 -
		// y.
		d.tap(x * d.width / 1080f, (1720 - y) * d.height / 1720f);
		// Allows up to 100 frames of flight; a bubble still flying fails.
		for (int n = 0; n < 100 && r.bubbles.canonBubbleFlying; n++) d.frame();
		assertFalse(r.bubbles.canonBubbleFlying);
	}

	/** Sets up a pair of colour 1 in row 0 and fires a third into it: the level is cleared. */
	void finish() {
		set(4, 0, 1, 5, 0, 1);
		d.onGlThread(() -> r.bubbles.canonBubbleNext = 1);
		fire(1, 540, 1000);
		assertTrue(d.runUntil(FINISHED, 3000));
	}

	void assertLevelField(int level) throws Exception {
		byte[] b = new byte[160];
		try (InputStream in = d.activity.getAssets().open("levels/0_" + level + ".lvl")) {
			assertEquals(160, in.read(b));
		}
		for (int j = 0; j < 16; j++)
			for (int i = 0; i < 10; i++)
				assertEquals(i + "," + j, j % 2 == 1 && i == 9 ? 0 : b[j * 10 + i], cell(i, j).type);
	}

	/**
	 * Units per second of rendered time, taken from lastRenderTime rather than the wall clock. For
	 * example, 1.5 units over 1500 ms gives 1.0.
	 */
	double speed(long ms) {
		double[] p = new double[4];
		d.onGlThread(() -> { p[0] = r.position; p[1] = r.lastRenderTime; });
		d.run(ms);
		d.onGlThread(() -> { p[2] = r.position; p[3] = r.lastRenderTime; });
		return (p[0] - p[2]) * 1000 / (p[3] - p[1]);
	}

	@Test
	public void aimBounceStickPopAndDropIntoCoins() {
		// Row 0 of colour 3 holds a 3 at (5,1) and a pair of 1 at (4,1),(4,2); a 5 hangs at (3,3).
		launch(0, 0, 3, 1, 0, 3, 2, 0, 3, 3, 0, 3, 4, 0, 3, 5, 0, 3, 6, 0, 3, 7, 0, 3, 8, 0, 3, 9, 0, 3,
				5, 1, 3, 4, 1, 1, 4, 2, 1, 3, 3, 5);
		assertEquals(0, r.scoreBoard.getCoins());
		// Aimed 45 degrees left, it bounces off the left wall and sticks under the 5.
		fire(2, 140, 506);
		assertEquals(2, cell(3, 4).type);
		// A burstProgress of -1 means not bursting.
		assertEquals(-1, cell(3, 4).burstProgress, 0);
		// Aimed at (5,2), it stops under the 3 at (5,1) and pops with the pair.
		fire(1, 590, 1130);
		for (int[] c : new int[][] {{5, 2}, {4, 2}, {4, 1}}) {
			assertEquals(-1, cell(c[0], c[1]).type);
			assertTrue(cell(c[0], c[1]).burstProgress >= 0);
		}
		// The 5 and the 2 below it hang free and fall; the 3s stay.
		assertTrue(cell(3, 3).isFallingPresent && cell(3, 4).isFallingPresent);
		assertTrue(cell(3, 3).type < 0 && cell(3, 4).type < 0);
		assertEquals(3, cell(5, 1).type);
		assertEquals(3, cell(0, 0).type);
		// Five coins a popped or fallen bubble reach the score board; the bursts free their cells.
		for (int n = 0; n < 400 && r.scoreBoard.getCoins() < 25; n++) d.frame();
		d.run(300);
		assertEquals(25, r.scoreBoard.getCoins());
		assertFalse(cell(3, 3).isFallingPresent || cell(3, 4).isFallingPresent);
		assertEquals(-1, cell(5, 2).burstProgress, 0);
		assertEquals(-1, cell(4, 1).burstProgress, 0);
		assertEquals(GAME, r.getState());
	}

	@Test
	public void swapPowerupLaserAndRocks() {
		launch(0, 0, 3, 1, 0, 3, 2, 0, 3, 3, 0, 3, 4, 0, 3, 5, 0, 3, 6, 0, 3, 7, 0, 3, 8, 0, 3, 9, 0, 3,
				4, 1, 7);
		d.onGlThread(() -> { r.bubbles.canonBubble = 1; r.bubbles.canonBubbleNext = 2; });
		d.tapAt(0.68f, 0.05f);
		d.run(300);
		assertEquals(2, r.bubbles.canonBubble);
		assertEquals(1, r.bubbles.canonBubbleNext);
		// Too few coins: nothing is taken and the cannon keeps its bubble.
		d.tapAt(0.32f, 0.05f);
		d.run(300);
		assertEquals(0, r.scoreBoard.getCoins());
		assertEquals(2, r.bubbles.canonBubble);
		// 150 coins in; the power bubble leaves 50, so it costs 100.
		d.onGlThread(() -> r.scoreBoard.addCoins(150));
		d.tapAt(0.32f, 0.05f);
		d.run(300);
		assertEquals(50, r.scoreBoard.getCoins());
		assertEquals(200, r.bubbles.canonBubble);
		// The power bubble bursts where it stops and cracks the rock it hit.
		d.tap(540, 700);
		for (int n = 0; n < 100 && r.bubbles.canonBubbleFlying; n++) d.frame();
		// -200 marks the power bubble's burst cell, the rock 7 at (4,1) now reads 70, and the 3 at
		// (5,0) is untouched.
		assertEquals(-200, cell(5, 2).type);
		assertEquals(70, cell(4, 1).type);
		assertEquals(3, cell(5, 0).type);
		// Bubbles under 40 % of the arena bring the laser guide, and it goes when they do.
		assertFalse(r.isLaserShown());
		d.onGlThread(() -> cell(0, 7).type = 3);
		d.run(100);
		assertTrue(r.isLaserShown());
		d.onGlThread(() -> cell(0, 7).type = 0);
		d.run(100);
		assertFalse(r.isLaserShown());
		// Worlds 2-4 (1-3 here) turn bubbles into specials (8, world 1), rocks (7, world 2) or both.
		for (int w = 0; w < 4; w++) {
			int world = w;
			// Counts types 0 to 8; any other type would throw, so this also checks loadBubbles
			// keeps to that range.
			int[] n = new int[9];
			d.onGlThread(() -> {
				r.bubbles.loadBubbles(world, 62);
				for (BubbleData[] col : r.bubbles.fieldBubbles) for (BubbleData b : col) n[b.type]++;
			});
			assertEquals("world " + w, w == 2 || w == 3, n[7] > 0);
			assertEquals("world " + w, w == 1 || w == 3, n[8] > 0);
		}
	}

	@Test
	public void scoreBoardPauseAndInfo() {
		launch(4, 0, 1, 5, 0, 2);
		// The middle of the score board has no button.
		d.tapAt(0.5f, 0.97f);
		d.run(100);
		assertEquals(GAME, r.getState());
		d.tapAt(0.94f, 0.97f);
		assertTrue(d.runUntil(PAUSE, 3000));
		// The pause tap is not taken as a shot.
		assertFalse(r.bubbles.canonBubbleFlying);
		d.back();
		assertTrue(d.runUntil(GAME, 3000));
		d.tapAt(0.8f, 0.97f);
		assertTrue(d.runUntil(HELP, 3000));
		assertFalse(r.bubbles.canonBubbleFlying);
	}

	@Test
	public void finishStarSaveDialogAndRatePrompt() throws Exception {
		enter(13);
		// Level 13 sinks at 13/7 = 1 unit a second.
		assertEquals(1, speed(1500), 0.05);
		finish();
		// Gold by time, saved, and level 14 opened.
		PersistenseStore saved = new PersistenseStore(d.activity);
		assertEquals(1, saved.getLevelData(0, 13).starType);
		assertFalse(saved.getLevelData(0, 14).isLocked);
		// No rate prompt after level 13.
		assertNull(ShadowDialog.getLatestDialog());
		// Restart: the level again from the top, on a fresh clock.
		long t = System.currentTimeMillis();
		d.tapAt(0.25f, 0.125f);
		assertTrue(d.runUntil(GAME, 3000));
		assertEquals(13, r.getCurrentLevel());
		assertLevelField(13);
		assertTrue(r.levelStartTime >= t);
		assertTrue("position " + r.position, r.position > 1568.5f);
		assertNull(ShadowDialog.getLatestDialog());
		finish();
		// Next, after a wait on the finished screen: level 14 from the top, sinking at 2, with
		// the rate prompt of every fourteenth level.
		d.run(2000);
		d.tapAt(0.5f, 0.125f);
		assertTrue(d.runUntil(GAME, 3000));
		assertEquals(14, r.getCurrentLevel());
		assertTrue("position " + r.position, r.position > BubbleCradleRenderer.ARENA_HEIGHT - Bubbles.BUBBLE_SIZE * 1.5f - 3);
		assertLevelField(14);
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate != null && rate.isShowing());
		rate.findViewById(R.id.buttonNever).performClick();
		assertFalse(rate.isShowing());
		// Never sets rate_us, which keeps the prompt from showing again.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(d.activity).getBoolean("rate_us", false));
		assertEquals(2, speed(1500), 0.05);
		finish();
		d.tapAt(0.75f, 0.125f);
		assertTrue(d.runUntil(WELCOME, 3000));
	}

	@Test
	public void blockedRestartMenuAndInterstitial() throws Exception {
		enter(0);
		// The private interstitial is read by reflection. A different object after BLOCKED shows
		// that a new one replaced the shown one.
		Field ad = MainActivity.class.getDeclaredField("interstitial");
		ad.setAccessible(true);
		Object shown = ad.get(d.activity);
		assertNotNull(shown);
		// A bubble under 21 % of the arena blocks the game.
		d.onGlThread(() -> cell(0, 13).type = 2);
		assertTrue(d.runUntil(BLOCKED, 3000));
		assertNotSame(shown, ad.get(d.activity));
		long t = System.currentTimeMillis();
		d.tapAt(0.25f, 0.125f);
		assertTrue(d.runUntil(GAME, 3000));
		assertLevelField(0);
		// Level 0's start, ARENA_HEIGHT - 150 as in DialogsTest, so ARENA_HEIGHT is 1720.
		assertEquals(1570, r.position, 0.01);
		assertTrue(r.levelStartTime >= t);
		d.onGlThread(() -> cell(0, 13).type = 2);
		assertTrue(d.runUntil(BLOCKED, 3000));
		d.tapAt(0.75f, 0.125f);
		assertTrue(d.runUntil(WELCOME, 3000));
	}

	@Test
	public void passedFieldIsPlayedAndFinishingClosesTheGame() {
		launch(4, 0, 1, 5, 0, 1);
		for (int j = 0; j < 16; j++)
			for (int i = 0; i < 10; i++)
				assertEquals(j == 0 && (i == 4 || i == 5) ? 1 : 0, cell(i, j).type);
		assertFalse(d.activity.isFinishing());
		d.onGlThread(() -> r.bubbles.canonBubbleNext = 1);
		fire(1, 540, 1000);
		// One more frame lets the finish reach the activity.
		d.frame();
		assertTrue(d.activity.isFinishing());
	}

	@Test
	public void dumpFieldWritesTheField() throws Exception {
		launch(0, 0, 3, 9, 0, 4, 2, 15, 6);
		File file = new File(Environment.getExternalStorageDirectory(), "fieldData");
		// Deleted first so a stale file cannot pass.
		file.delete();
		d.onGlThread(r::dumpField);
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals("canonBubbleFlying: false", lines.get(0));
		assertEquals("\t3\t0\t0\t0\t0\t0\t0\t0\t0\t4", lines.get(3));
		assertEquals("\t0\t0\t6\t0\t0\t0\t0\t0\t0\t0", lines.get(18));
	}
}

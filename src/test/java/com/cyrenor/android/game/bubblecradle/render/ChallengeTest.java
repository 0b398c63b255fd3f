package com.cyrenor.android.game.bubblecradle.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.cyrenor.android.game.bubblecradle.Device;
import com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;

/** Job 10: the challenge, its end and pause with the best score, sign-in and the leaderboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ChallengeTest {

	/**
	 * The position a fresh challenge field starts from; 1.732 is about √3. A field just after a
	 * start lies in (START - 20, START], since it sinks from the first frame.
	 */
	static final float START = BubbleCradleRenderer.ARENA_HEIGHT + Bubbles.BUBBLE_SIZE * 1.732f;

	static void reach(Device d, GameState s) {
		DialogsTest.reach(d, s);
	}

	/** From the welcome screen: Arcade, then the challenge dialog's play. */
	static void startChallenge(Device d) {
		// Arcade is tapped only from the welcome screen; after an end the challenge screen is
		// already showing, so its play button is tapped directly.
		if (d.renderer.getState() == GameState.WELCOME) {
			d.tapAt(0.5f, 0.56f);
			reach(d, GameState.CHALLENGE);
		}
		// The challenge dialog's play sits where the pause dialog's restart does.
		d.tapAt(0.25f, 0.125f);
		assertEquals(GameState.CHALLENGE_TO_GAME, d.renderer.getState());
		reach(d, GameState.GAME);
		assertTrue(d.renderer.isChallengeMode());
	}

	/**
	 * Reads the private field on the GL thread so the read does not race the frame that writes it.
	 * The one-element array carries the value out of the lambda.
	 */
	static float speed(Device d) throws Exception {
		Field f = BubbleCradleRenderer.class.getDeclaredField("dropingSpeed");
		f.setAccessible(true);
		float[] v = new float[1];
		d.onGlThread(() -> {
			try {
				v[0] = f.getFloat(d.renderer);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return v[0];
	}

	/**
	 * The stored best challenge score lives in the coins of the challenge data.
	 */
	static int best(Device d) {
		return d.renderer.persistenseStore.getChallengeData().coins;
	}

	/** The field sinks until a bubble at the bottom row reaches the blocking line. */
	static void endChallenge(Device d, int coins) {
		// All three are set in one GL-thread task, so no frame sees the low position without the
		// bottom-row bubble or the coins.
		d.onGlThread(() -> {
			d.renderer.scoreBoard.coins = coins;
			d.renderer.position = 1800;
			d.renderer.bubbles.fieldBubbles[0][15].type = 1;
		});
		reach(d, GameState.GAME_TO_CHALLENGE);
		reach(d, GameState.CHALLENGE);
	}

	/**
	 * Polls frames for up to 3 seconds, since the toast comes after the state change. A missing
	 * toast fails showing the latest toast's text.
	 */
	static void awaitToast(Device d, String text) {
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
				&& !text.equals(ShadowToast.getTextOfLatestToast()); ) {
			d.frame();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fieldSinksGainsRowsFasterAndTheEndKeepsTheBest() throws Exception {
		Device d = new Device();
		d.start();
		startChallenge(d);
		assertEquals(0, d.renderer.getCoins());
		// The first speed is 5, and each load of two rows adds 0.5 (5.5 below).
		assertEquals(5, speed(d), 0);
		float p0 = d.renderer.getPosition();
		assertTrue(p0 <= START && p0 > START - 20);
		d.run(1000);
		assertTrue(d.renderer.getPosition() < p0 - 2);

		// Falling below the arena's top loads two new rows on top and speeds the field up.
		BubbleData[][] f = d.renderer.bubbles.fieldBubbles;
		// Shallow copies of the ten columns, so assertSame can prove each old bubble object moved
		// two rows down rather than being copied.
		BubbleData[][] before = new BubbleData[10][];
		d.onGlThread(() -> {
			for (int i = 0; i < 10; i++) {
				before[i] = f[i].clone();
			}
			// 0.01 above the line, so the next frames' sinking crosses it.
			d.renderer.position = BubbleCradleRenderer.ARENA_HEIGHT + 0.01f;
		});
		d.run(100);
		assertEquals(5.5f, speed(d), 0);
		// The load puts the field back near its start.
		assertTrue(d.renderer.getPosition() > START - 5);
		d.onGlThread(() -> {
			for (int i = 0; i < 10; i++) {
				for (int j = 2; j < 16; j++) {
					assertSame(before[i][j - 2], f[i][j]);
				}
				// The two new rows hold only types 0 to 6.
				assertTrue(f[i][0].type >= 0 && f[i][0].type <= 6 && f[i][1].type >= 0 && f[i][1].type <= 6);
			}
			// Odd rows have one cell fewer: column 9 of row 1 stays empty.
			assertEquals(0, f[9][1].type);
		});

		// The end saves the better score and goes back to the challenge screen.
		endChallenge(d, 30);
		assertEquals(30, best(d));
		// Not signed in, so the score is not submitted and the toast says so.
		awaitToast(d, "Login to sumbit score to leaderboard");

		// A new challenge starts afresh: no coins, the first speed and the first kind of rows.
		startChallenge(d);
		assertEquals(0, d.renderer.getCoins());
		assertEquals(5, speed(d), 0);
		assertEquals(0, d.renderer.bubbles.challengeModeLevel);
		// A worse end keeps the best.
		endChallenge(d, 10);
		assertEquals(30, best(d));
		d.close();
	}

	@Test
	public void pauseInChallengeSavesSubmitsOffersNoLevelsAndRestartsTheChallenge() throws Exception {
		Device d = new Device();
		d.start();
		// A best of 20 beforehand, so the pause's 25 is a raise.
		d.renderer.persistenseStore.saveChallengeData(20);
		startChallenge(d);
		d.onGlThread(() -> d.renderer.scoreBoard.coins = 25);
		// The pause button: the UI thread waits for the GL thread to draw the scores.
		DialogsTest.tapScoreBoard(d, 0.94f);
		assertEquals(GameState.GAME_TO_PAUSE, d.renderer.getState());
		// The pause alone stores the better score, before the dialog has appeared.
		assertEquals(25, best(d));
		awaitToast(d, "Login to sumbit score to leaderboard");
		reach(d, GameState.PAUSE);
		// No levels in a challenge.
		d.tapAt(0.5f, 0.125f);
		d.run(300);
		assertEquals(GameState.PAUSE, d.renderer.getState());

		// A pause with fewer coins keeps the best.
		d.back();
		reach(d, GameState.GAME);
		d.onGlThread(() -> d.renderer.scoreBoard.coins = 5);
		DialogsTest.tapScoreBoard(d, 0.94f);
		reach(d, GameState.PAUSE);
		assertEquals(25, best(d));

		// Restart starts the challenge's field again from its start.
		d.tapAt(0.25f, 0.125f);
		assertEquals(GameState.PAUSE_TO_RESTART, d.renderer.getState());
		reach(d, GameState.GAME);
		assertTrue(d.renderer.isChallengeMode());
		assertEquals(5, speed(d), 0);
		float p = d.renderer.getPosition();
		assertTrue("position " + p, p <= START && p > START - 20);
		d.onGlThread(() -> {
			// A restarted challenge has rows 7 to 15 empty in every column.
			for (int j = 7; j < 16; j++) {
				for (int i = 0; i < 10; i++) {
					assertEquals(0, d.renderer.bubbles.fieldBubbles[i][j].type);
				}
			}
		});

		// Menu leaves the challenge.
		DialogsTest.tapScoreBoard(d, 0.94f);
		reach(d, GameState.PAUSE);
		d.tapAt(0.75f, 0.125f);
		reach(d, GameState.WELCOME);
		d.close();
	}

	@Test
	public void signInSubmitsTheEndsScoreWhichTheNextSignInLoadsAndLeaderboardOpens() {
		Device d = new Device();
		d.start();
		d.tapAt(0.5f, 0.56f);
		reach(d, GameState.CHALLENGE);
		assertFalse(d.renderer.challengeDialog.isSignedIn);
		// Sign in: nothing on the leaderboard yet, so no score can be loaded.
		d.tapAt(0.5f, 0.2f);
		d.idle();
		assertTrue(d.activity.isSignedIn());
		assertTrue(d.renderer.challengeDialog.isSignedIn);
		// auto_signin = 1 lets the next launch sign in by itself.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(d.activity).getInt("auto_signin", 0));
		awaitToast(d, "Couldnt retrive scrore from leaderboards!");
		assertEquals(0, best(d));

		// Signed in, the leaderboard button starts the Play Games leaderboard activity.
		d.tapAt(0.5f, 0.5f);
		Intent shown = shadowOf(d.activity).getNextStartedActivity();
		assertEquals("com.google.android.gms.games.leaderboard.SHOW_LEADERBOARD", shown.getAction());

		startChallenge(d);
		endChallenge(d, 1234);
		d.close();

		// Next launch (here without the local best) signs in by itself and loads the score,
		// which the leaderboard displays grouped in the player's locale ("1.234").
		assertTrue(d.activity.deleteFile("challengeData"));
		// The default locale is restored in finally so later tests do not run in German.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		Device d2 = new Device();
		try {
			d2.start();
			assertTrue(d2.renderer.challengeDialog.isSignedIn);
			// Loading the score is asynchronous, so frames are polled for up to 3 seconds.
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && best(d2) != 1234; ) {
				d2.frame();
			}
			assertEquals(1234, best(d2));
		} finally {
			Locale.setDefault(locale);
		}

		// Signing out: the leaderboard asks to log in instead.
		d2.tapAt(0.5f, 0.56f);
		reach(d2, GameState.CHALLENGE);
		d2.tapAt(0.5f, 0.2f);
		d2.idle();
		assertFalse(d2.activity.isSignedIn());
		assertFalse(d2.renderer.challengeDialog.isSignedIn);
		// Signing out writes 0; the default of 1 makes a missing write fail.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(d2.activity).getInt("auto_signin", 1));
		d2.tapAt(0.5f, 0.5f);
		// Signed out, nothing is started; only a toast is shown.
		assertNull(shadowOf(d2.activity).getNextStartedActivity());
		assertEquals("Login to see leaderboards", ShadowToast.getTextOfLatestToast());
		d2.close();
	}
}

/*
 * Robolectric tests that drive a Device wrapper through the app's first start, the welcome
 * screen's buttons, Back and the exit question, the ad-free layout and the activity's pause and
 * resume. Each test builds its own Device, usually calls start(), taps at fractions of the view
 * and waits with runUntil for a renderer GameState within a timeout. The checks read the
 * renderer's state, default shared preferences, started intents, alert dialogs and private
 * MainActivity fields through reflection. IabHelper's owned product is static, so the test that
 * sets it clears it in a finally block to keep it from leaking into later tests.
 */
package com.cyrenor.android.game.bubblecradle.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.android.vending.billing.util.IabHelper;
import com.cyrenor.android.game.bubblecradle.BottomLogoFrameLayout;
import com.cyrenor.android.game.bubblecradle.Device;
import com.cyrenor.android.game.bubblecradle.MainActivity;
import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer.GameState;
import com.cyrenor.android.game.bubblecradle.util.Sounds;
import com.cyrenor.android.game.bubblecradle.util.TextureStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** Jobs 1, 2, 11, 12 and 13: the start, the welcome screen, Back and the exit, ads, lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WelcomeTest {

	@Test
	public void startPreparesTexturesOnceThenShowsWelcomeWithMusic() {
		Device device = new Device();
		// A fresh device has no converted textures and sits on LOGO, so start() has to both
		// convert the textures and bring the renderer to the welcome screen.
		assertFalse(TextureStore.isAlreadyConverted(device.activity));
		assertEquals(GameState.LOGO, device.renderer.getState());
		device.start();
		ProgressBar progressBar = device.activity.findViewById(R.id.progressBar);
		assertEquals(100, progressBar.getProgress());
		assertEquals(View.GONE, progressBar.getVisibility());
		assertEquals(View.GONE, device.activity.findViewById(R.id.textMessage).getVisibility());
		assertTrue(TextureStore.isAlreadyConverted(device.activity));
		assertTrue(device.activity.getFileStreamPath("cache_version_1+.png").exists());
		assertTrue(Sounds.musicPlaying(device.renderer.getSoundStore()));
	}

	@Test
	public void welcomeButtonsLeadToTheirScreensAndToggleSound() {
		Device device = new Device();
		device.start();
		// Rate: the store page, and the web page when no store app answers.
		shadowOf(device.activity.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"http://play.google.com/store/apps/details?id=com.cyrenor.android.game.bubblecradle"));
		shadowOf(device.activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		device.tapAt(0.5f, 0.32f);
		assertEquals(web.getData(), shadowOf(device.activity).getNextStartedActivity().getData());
		// FB: the page in the app, else on the web.
		Intent fbWeb = new Intent("android.intent.action.VIEW", Uri.parse("http://www.facebook.com/SampleStudioPage"));
		shadowOf(device.activity.getPackageManager()).addResolveInfoForIntent(fbWeb, new ResolveInfo());
		device.tapAt(0.5f, 0.03f);
		assertEquals(fbWeb.getData(), shadowOf(device.activity).getNextStartedActivity().getData());

		// Music and Sound toggle and are remembered.
		device.tapAt(0.9f, 0.1f);
		assertFalse(Sounds.musicPlaying(device.renderer.getSoundStore()));
		device.tapAt(0.9f, 0.2f);
		// Both flags are read only after the music tap and the sound tap, so the check expects
		// both preferences to be off once each toggle has been pressed once.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(device.activity).getBoolean("sound_ambient", true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(device.activity).getBoolean("sound_effect", true));
		device.tapAt(0.9f, 0.1f);
		assertTrue(Sounds.musicPlaying(device.renderer.getSoundStore()));

		// Ad-free starts the purchase; the billing stand-in answers unpaid, so the ads stay.
		device.tapAt(0.5f, 0.15f);
		assertFalse(device.activity.isAdFree());

		// Levels leads to the worlds, Back returns; Arcade leads to the challenge screen.
		device.tapAt(0.5f, 0.44f);
		assertEquals(GameState.WELCOME_TO_WORLD, device.renderer.getState());
		assertTrue(device.runUntil(GameState.WORLD, 3000));
		device.back();
		assertTrue(device.runUntil(GameState.WELCOME, 3000));
		device.tapAt(0.5f, 0.56f);
		assertTrue(device.runUntil(GameState.CHALLENGE, 3000));
		device.back();
		assertTrue(device.runUntil(GameState.WELCOME, 3000));
	}

	@Test
	public void backOnWelcomeShowsTheInterstitialThenTheExitQuestion() throws Exception {
		Device device = new Device();
		device.start();
		device.run(200);
		// The welcome interstitial has been shown and closed; the next one is loaded.
		ShadowAlertDialog.reset();
		device.back();
		device.run(100);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(question);
		assertFalse(device.activity.isFinishing());
		// The negative button dismisses the question and the activity must keep running.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.idle();
		assertFalse(device.activity.isFinishing());
		// Before the billing query has answered there is no interstitial: Back asks at once.
		Field ad = MainActivity.class.getDeclaredField("interstitial");
		ad.setAccessible(true);
		// A null interstitial recreates the state before the billing answer, the case where Back
		// should skip the ad.
		ad.set(device.activity, null);
		device.back();
		device.run(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.idle();
		assertTrue(device.activity.isFinishing());
	}

	@Test
	public void adFreeHidesTheBannerAndTheStripShowsTheLogo() {
		// The owned product has to be set before the Device is built so the ad-free state is
		// already known at start.
		IabHelper.setOwnedForTest("com.cyrenor.android.game.bubblecradle.adfree");
		try {
			Device device = new Device();
			device.start();
			device.run(200);
			assertTrue(device.activity.isAdFree());
			BottomLogoFrameLayout strip = device.activity.findViewById(R.id.adv);
			assertEquals(View.GONE, strip.getChildAt(0).getVisibility());
			// The strip takes what a 9:14 box of the full width leaves: 1920 - 1680.
			assertEquals(240, strip.getHeight());
			// The width of 360dp at xxhdpi is 1080 px, and 1080 × 14 / 9 = 1680 px is the height
			// of the game view.
			assertEquals(1680, device.activity.findViewById(R.id.game).getHeight());
		} finally {
			IabHelper.setOwnedForTest(null);
		}
	}

	@Test
	public void pauseKeepsCoinsAndPausesTheGameResumeBringsMusicBack() {
		// A 160-byte field with two bubbles in row 0 makes the renderer go from the logo straight
		// to GAME without the menus.
		Intent intent = new Intent().putExtra("FIELD_DATA", new byte[160]);
		intent.getByteArrayExtra("FIELD_DATA")[0] = 1;
		intent.getByteArrayExtra("FIELD_DATA")[1] = 2;
		Device device = new Device(intent);
		assertTrue(device.runUntil(GameState.GAME, 5000));
		device.renderer.addCoins(35);
		device.frame();
		device.controller.pause();
		// idle() runs the tasks posted by the pause, after which the renderer is moving to the
		// pause dialog and the coins are stored under level_coins.
		device.idle();
		assertEquals(GameState.GAME_TO_PAUSE, device.renderer.getState());
		assertEquals(35, PreferenceManager.getDefaultSharedPreferences(device.activity).getInt("level_coins", 0));
		assertFalse(Sounds.musicPlaying(device.renderer.getSoundStore()));
		device.controller.resume();
		// Resume brings the music back at once, while the renderer keeps going from GAME_TO_PAUSE
		// to PAUSE.
		assertTrue(Sounds.musicPlaying(device.renderer.getSoundStore()));
		assertTrue(device.runUntil(GameState.PAUSE, 3000));
	}
}

package com.cyrenor.android.game.bubblecradle.util;

import static org.robolectric.Shadows.shadowOf;

/** What a player hears: the music that plays and the effects played so far. */
public class Sounds {

	public static boolean musicPlaying(SoundStore soundStore) {
		// With no music player yet, nothing counts as playing.
		return soundStore.backgroundMusicPlayer != null && soundStore.backgroundMusicPlayer.isPlaying();
	}

	public static boolean played(SoundStore soundStore, int rawId) {
		return shadowOf(soundStore.soundPool).wasResourcePlayed(rawId);
	}

	public static void forget(SoundStore soundStore) {
		// Later played() calls see only sounds played after this.
		shadowOf(soundStore.soundPool).clearPlayed();
	}
}

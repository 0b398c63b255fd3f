/*
 * Loads a fixed set of sound effects into a SoundPool when constructed and plays them by their
 * position in that set. It also runs one looping background track through a MediaPlayer. Both
 * kinds of playback read the renderer's ambient and effect flags at call time, so toggling a flag
 * affects only later calls.
 */
package com.cyrenor.android.game.bubblecradle.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer;

public class SoundStore {

    SoundPool soundPool;
    MediaPlayer backgroundMusicPlayer;
    Context context;
    BubbleCradleRenderer bubbleCradleRenderer;
    int[] soundResIds = { R.raw.button, R.raw.popping2, R.raw.popping, R.raw.popping4, R.raw.attach2, R.raw.tada,
            R.raw.blocked, R.raw.denied, R.raw.convert };
    /**
     * Pool ids returned by load, kept parallel to soundResIds; playEffect's index selects from
     * both.
     */
    int[] soundIds = new int[soundResIds.length];

    public SoundStore(Context context, BubbleCradleRenderer bubbleCradleRenderer) {
        this.context = context;
        this.bubbleCradleRenderer = bubbleCradleRenderer;
        // Allows as many simultaneous streams as there are sounds.
        soundPool = new SoundPool(soundResIds.length, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < soundResIds.length; i++) {
            this.soundIds[i] = soundPool.load(context, soundResIds[i], 1);
        }
    }

    public void playBackgroundMusic(int index) {
        if (bubbleCradleRenderer.isAmbientSoundEnabled) {
            // Releases any earlier player first, so this class keeps only one looping track. When
            // the flag is off, an existing player is left running.
            stopBackgroundMusic();
            backgroundMusicPlayer = MediaPlayer.create(context, index == 0 ? R.raw.sea_waves : R.raw.silent);
            backgroundMusicPlayer.setLooping(true);
            backgroundMusicPlayer.start();
        }
    }

    public void stopBackgroundMusic() {
        if (backgroundMusicPlayer != null) {
            backgroundMusicPlayer.release();
            backgroundMusicPlayer = null;
        }
    }

    public void playEffect(int index) {
        if (bubbleCradleRenderer.isEffectSoundEnabled) {
            float ratio = 1;
            // Indices 2 and 1 (the two popping sounds) play at lower volume. Every effect plays on
            // both channels at priority 1, with no loop, at normal rate.
            if (index == 2) {
                ratio = 0.1f;
            } else if (index == 1) {
                ratio = 0.5f;
            }
            soundPool.play(soundIds[index], ratio, ratio, 1, 0, 1);
        }
    }
}

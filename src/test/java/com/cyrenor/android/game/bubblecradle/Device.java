package com.cyrenor.android.game.bubblecradle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyrenor.android.game.bubblecradle.render.BubbleCradleRenderer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the device's part around MainActivity under Robolectric: the surface callbacks and the
 * frames on the GLSurfaceView's own GL thread, the main looper between frames, touches and Back.
 */
public class Device {

	public static final int FRAME_MS = 16;

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final BubbleCradleRenderer renderer;
	public int width, height;

	public Device(Intent intent) {
		// MediaPlayer.create gives null until Robolectric knows the sounds' lengths.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		renderer = activity.renderer;
		idle();
		width = activity.glv.getWidth() > 0 ? activity.glv.getWidth() : 1080;
		height = activity.glv.getHeight() > 0 ? activity.glv.getHeight() : 1920;
		onGlThread(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, width, height);
		});
	}

	public Device() {
		this(new Intent());
	}

	/** Runs r on the GL thread and waits for it, as the device's GL thread would run it. */
	public void onGlThread(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		activity.glv.queueEvent(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		try {
			if (!done.await(60, TimeUnit.SECONDS)) {
				throw new AssertionError("GL thread did not answer");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** Lets the main looper run what is due. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long lastFrame;

	/**
	 * One frame about every 16 ms, as the game's clock (System.currentTimeMillis) runs: the
	 * looper's clock moves on a frame's time, the renderer draws, the main looper runs.
	 */
	public void frame() {
		long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		lastFrame = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		onGlThread(() -> renderer.onDrawFrame(null));
		idle();
	}

	/** Frames for ms milliseconds of the game's clock. */
	public void run(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			frame();
		}
	}

	/** Frames until the renderer reaches state, for at most ms. */
	public boolean runUntil(BubbleCradleRenderer.GameState state, long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
				&& renderer.getState() != state; ) {
			frame();
		}
		return renderer.getState() == state;
	}

	/** From the logo through loading to the welcome screen. */
	public void start() {
		if (!runUntil(BubbleCradleRenderer.GameState.WELCOME, 10000)) {
			throw new AssertionError("no welcome screen but " + renderer.getState());
		}
	}

	/** One action of a touch at view pixels (x, y), as the screen hands it to the view. */
	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.glv.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A tap: down, then up a little later, then frames while the game answers. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
	}

	/** A tap at fractions of the view with y up, as the renderer's handlers read them. */
	public void tapAt(float fractionX, float fractionUp) {
		tap(fractionX * width, (1 - fractionUp) * height);
	}

	public void back() {
		activity.onBackPressed();
		frame();
	}

	public void close() {
		controller.pause().stop().destroy();
	}
}

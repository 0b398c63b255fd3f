package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.opengl.GLES20;


/**
 * Pause dialog drawn with GLES20 in the shape of ChallengeDialog: a frame, a texture rebuilt from
 * a Canvas showing the world and level (or the challenge score), a big play button in the middle
 * and a bottom row with restart, levels and menu. All GL calls need the GL thread with a current
 * context.
 */
public class PauseDialog extends GameDialog {

  /**
   * Which button was hit last; render() uses it to pick the one quad that pulses.
   */
  private static enum STATE {NONE, PLAY_SELECTED, RESTART_SELECTED, LEVELS_SELECTED, MAINMENU_SELECTED};

  private STATE selection;

  BubbleCradleRenderer renderer;

  public PauseDialog (Context context, BubbleCradleRenderer renderer) {
    super(context, true);
    this.renderer = renderer;
  }

  /**
   * True for the pause shown before a level's first shot (LEVEL_TO_PAUSE), false for one taken
   * mid-game. Play passes it on, so the renderer knows whether to load the field.
   */
  boolean isStarting;

  public void setIsStarting (boolean isStarting) {
    this.isStarting = isStarting;
  }

  public boolean isStarting () {
    return isStarting;
  }

  /**
   * At a level's start there is nothing to restart, so the restart button is neither drawn nor
   * hit.
   */
  boolean isReloadButtonHidden;

  public void setReloadButtonHidden (boolean isReloadButtonHidden) {
    this.isReloadButtonHidden = isReloadButtonHidden;
  }

  /**
   * Redraws the level bitmap and uploads it to the texture on unit 6; GL thread only, after
   * load(). Given a ChallengeDialog (challenge mode, world and level -1) its score bitmap is
   * copied; otherwise the world's name goes on top and the level as 'N' over level_63 below, as
   * ScoreBoard.updateWorldLevelDisplay draws them. world and level count from 0.
   */
  public void updateDynamicBitmap (int world, int level, ChallengeDialog challengeDialog) {

    // SRC mode with color 0 clears every pixel to transparent.
    canvas.drawColor(0, PorterDuff.Mode.SRC);

    if (challengeDialog != null) {
      canvas.drawBitmap(challengeDialog.getDynamicBitmap(), null,
          new Rect(0, 0, bitmapWidth, bitmapHeight), paint);
    }
    else {
      drawWorldAndLevel(world, level);
    }

    uploadDynamicBitmap();
  }

  /**
   * time drives the sway and the caustics. currTime is compared with touchTime from
   * System.currentTimeMillis, so it must be on the same clock. Button centres (arena units): play
   * (W/2, 0.42 H) inside the frame; the bottom row at H/8, below the frame as in ChallengeDialog
   * and BlockedDialog, with restart at W/4, levels at W/2 and menu at 3W/4. onTouched tests the
   * same places.
   */
  public void render (float [] projMatrix, long currTime, long time, float brightness, float visibility) {

    beginRender(projMatrix, currTime, time, brightness, visibility);

    float pulseScale;

    // "dialog window": 800 x 1100 arena units, as ChallengeDialog's. Challenge mode has its own
    // frame.
    drawFrame(renderer.isChallengeMode() ? 21 : 16, arenaHeight*0.55f, 400f, 550f);

    // world and level, or the challenge score, 100 units above the frame centre
    drawDynamicBitmap(arenaHeight*0.55f, 100f);

    // buttons

    GLES20.glUniform1i(mTextureHandle, 3);

    // play, larger than the others
    GLES20.glUniform4f(mTexAreaHandle, 0.66f, 0.4f, 0.33f, 0.19f);
    pulseScale = (selection == STATE.PLAY_SELECTED ? 1f - pulse : 1f);
    drawQuad(arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight*0.42f + 5f*(trans2 + rot1), -trans1 + rot1,
        100f*pulseScale, 100f*pulseScale);

    // restart
    if (!isReloadButtonHidden) {
      GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0.2f, 0.33f, 0.19f);
      pulseScale = (selection == STATE.RESTART_SELECTED ? 1f - pulse : 1f);
      drawQuad(arenaWidth/4 + 5f*(trans1 + trans2), arenaHeight/8 + 5f*(trans2 + rot1), -trans1 + rot1,
          75f*pulseScale, 75f*pulseScale);
    }

    // levels
    if (!renderer.isChallengeMode()) {
      GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0.4f, 0.33f, 0.19f);
      pulseScale = (selection == STATE.LEVELS_SELECTED ? 1f - pulse : 1f);
      drawQuad(arenaWidth/2 + 5f*(-trans1 + trans2), arenaHeight/8 + 5f*(trans2 - rot1), -trans1 - rot1,
          75f*pulseScale, 75f*pulseScale);
    }

    // menu
    GLES20.glUniform4f(mTexAreaHandle, 0.67f, 0.2f, 0.33f, 0.19f);
    pulseScale = (selection == STATE.MAINMENU_SELECTED ? 1f - pulse : 1f);
    drawQuad(arenaWidth*3/4 + 5f*(trans1 - trans2), arenaHeight/8 + 5f*(-trans2 + rot1), -trans1 - rot1,
        75f*pulseScale, 75f*pulseScale);
  }

  /**
   * horPos and verPos are fractions of the view, with verPos growing upward; the arena fills the
   * view, so they match render()'s centres divided by the arena size. The renderer passes every
   * action while paused, but each handler moves it out of PAUSE at once, so only the first
   * action that hits a button acts. Hit areas: play x 0.4-0.6, y 0.36-0.48; bottom row y
   * 0.075-0.175 with restart x 0.15-0.35, levels x 0.4-0.6, menu x 0.65-0.85. The bursts are
   * centred on each button.
   */
  public void onTouched(float horPos, float verPos, BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData,
      BubbleCradleRenderer renderer) {

    // Reset on every touch, so a miss stops any running pulse.
    selection = STATE.NONE;

    touchTime = System.currentTimeMillis();

    if (verPos > 0.36f && verPos < 0.48f) {
      if (horPos > 0.4f && horPos < 0.6f) {
        burst(touchBurstBubblesData, 0, 3, arenaWidth / 2, 75f, arenaHeight * 0.42f, touchTime);
        selection = STATE.PLAY_SELECTED;
        renderer.onPauseToResume(isStarting());
      }
    }
    else if (verPos > 0.075f && verPos < 0.175f) {
      if (horPos > 0.15f && horPos < 0.35f) {
        if (!isReloadButtonHidden) {
          burst(touchBurstBubblesData, 0, 2, arenaWidth / 4, 37.5f, arenaHeight / 8, touchTime);
          selection = STATE.RESTART_SELECTED;
          renderer.onPauseToRestart();
        }
      }
      else if (horPos > 0.4f && horPos < 0.6f) {
        if (!renderer.isChallengeMode()) {
          burst(touchBurstBubblesData, 0, 2, arenaWidth / 2, 37.5f, arenaHeight / 8, touchTime);
          selection = STATE.LEVELS_SELECTED;
          renderer.onPauseToLevels();
        }
      }
      else if (horPos > 0.65f && horPos < 0.85f) {
        burst(touchBurstBubblesData, 0, 2, arenaWidth * 3 / 4, 37.5f, arenaHeight / 8, touchTime);
        selection = STATE.MAINMENU_SELECTED;
        renderer.onPauseToMenu();
      }
    }
  }
}

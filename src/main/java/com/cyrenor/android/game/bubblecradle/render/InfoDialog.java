package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Help dialog drawn with GLES20 in the shape of ChallengeDialog: the info_dialog frame and a close
 * button at its top right corner that sways with time and shrinks briefly when tapped. It has no
 * dynamic bitmap. All GL calls need the GL thread with a current context.
 */
public class InfoDialog extends GameDialog {

  /**
   * Whether the close button was hit last; render() pulses it only then.
   */
  private static enum STATE {NONE, CLOSE_SELECTED};

  /**
   * This is null until prepare(). render() only tests for CLOSE_SELECTED, so null draws the button
   * at rest.
   */
  private STATE selection;

  public InfoDialog (Context context) {
    super(context, false);
  }

  /**
   * Where the dialog was opened from, so close goes back there.
   */
  boolean fromWelcomeScreen;

  public void setFromWelcomeScreen (boolean fromWelcomeScreen) {
    this.fromWelcomeScreen = fromWelcomeScreen;
  }

  /**
   * UI thread, before WELCOME_TO_HELP: drops the last selection and pulse, so the dialog comes in
   * with its close button at rest. No GL calls.
   */
  public void prepare () {
    selection = STATE.NONE;
    // 0 makes currTime - touchTime exceed 300 ms, so beginRender sets no pulse.
    touchTime = 0;
  }

  /**
   * time drives the sway and the caustics. currTime is compared with touchTime from
   * System.currentTimeMillis, so it must be on the same clock. The frame is 900 x 1400 arena
   * units around the arena centre; the close button sits at (0.85 W, 0.9 H), where onTouched
   * tests it.
   */
  public void render (float [] projMatrix, long currTime, long time, float brightness, float visibility) {

    beginRender(projMatrix, currTime, time, brightness, visibility);

    // "dialog window", info_dialog
    drawFrame(13, arenaHeight/2, 450f, 700f);

    // close button, with the mirrored sway of ChallengeDialog's menu button

    GLES20.glUniform1i(mTextureHandle, 3);

    // Picks one cell of the buttons texture: left 0, top 0.6, 0.33 wide and 0.19 high.
    GLES20.glUniform4f(mTexAreaHandle, 0f, 0.6f, 0.33f, 0.19f);

    float pulseScale = (selection == STATE.CLOSE_SELECTED ? 1f - pulse : 1f);

    drawQuad(arenaWidth*0.85f + 5f*(trans1 - trans2), arenaHeight*0.9f + 5f*(-trans2 + rot1), -trans1 - rot1,
        75f*pulseScale, 75f*pulseScale);
  }

  /**
   * horPos and verPos are fractions of the view, with verPos growing upward; the arena fills the
   * view. The renderer calls this on ACTION_UP only. Close hit area: x 0.75-0.95, y 0.85-0.95.
   */
  public void onTouched(float horPos, float verPos, BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData,
      BubbleCradleRenderer renderer) {

    // Reset on every touch, so a miss stops any running pulse.
    selection = STATE.NONE;

    touchTime = System.currentTimeMillis();

    if (verPos > 0.85f && verPos < 0.95f && horPos > 0.75f && horPos < 0.95f) {

      // Slots 0 and 1 are used, at 0.85 W - 50 and 0.85 W + 25, on the button's height.
      burst(touchBurstBubblesData, 0, 2, arenaWidth*0.85f, 50, arenaHeight*0.9f, touchTime);

      selection = STATE.CLOSE_SELECTED;

      if (fromWelcomeScreen) {
        renderer.onHelpToWelcome();
      }
      else {
        renderer.onHelpToGame();
      }
    }
  }
}

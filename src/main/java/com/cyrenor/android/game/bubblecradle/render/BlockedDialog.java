package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.PorterDuff;
import android.opengl.GLES20;


/**
 * Dialog shown when the field reaches the bottom: the blocked_dialog frame, a texture naming the
 * lost world and level, and restart and menu buttons that sway and shrink briefly when tapped.
 * Laid out as ChallengeDialog; all GL calls need the GL thread with a current context.
 */
public class BlockedDialog extends GameDialog {
  
  /**
   * Which button was hit last; render() uses it to pick the one quad that pulses.
   */
  private static enum STATE {NONE, RESTART_SELECTED, MAINMENU_SELECTED};
  
  private STATE selection; 
  
  public BlockedDialog (Context context) {
    super(context, true);
  }
  
  /**
   * Draws the lost level (see drawWorldAndLevel). It must run after load() and on the GL thread;
   * onBlocked calls it each time the dialog comes up.
   */
  public void updateDynamicBitmap (int world, int level) {
    
    // Mode SRC writes colour 0 over every pixel instead of blending, so the bitmap ends fully
    // transparent and the previous level's text is gone.
    canvas.drawColor(0, PorterDuff.Mode.SRC);
    
    drawWorldAndLevel(world, level);
    
    // The GL texture keeps the old picture until this upload, so it must come after all drawing.
    uploadDynamicBitmap();
  }

  /**
   * time drives the sway and the caustics; currTime is on the System.currentTimeMillis clock of
   * touchTime.
   */
  public void render (float [] projMatrix, long currTime, long time, float brightness, float visibility) {
    
    beginRender(projMatrix, currTime, time, brightness, visibility);
    
    float pulseScale;
    
    // "dialog window", 800 x 1100 arena units, blocked_dialog
    drawFrame(14, arenaHeight*0.55f, 400f, 550f);
    
    // world and level, 100 units below the arena centre
    drawDynamicBitmap(arenaHeight/2, -100f);
    
    // buttons, placed as ChallengeDialog's play and menu
    
    GLES20.glUniform1i(mTextureHandle, 3);
    
    // restart
    GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0.2f, 0.33f, 0.19f);
    // Only the button hit last shrinks by pulse; the other stays at full size.
    pulseScale = (selection == STATE.RESTART_SELECTED ? 1f - pulse : 1f);
    drawQuad(arenaWidth/4 + 5f*(trans1 + trans2), arenaHeight/8 + 5f*(trans2 + rot1), -trans1 + rot1,
        75f*pulseScale, 75f*pulseScale);
    
    // menu
    GLES20.glUniform4f(mTexAreaHandle, 0.67f, 0.2f, 0.33f, 0.19f);
    pulseScale = (selection == STATE.MAINMENU_SELECTED ? 1f - pulse : 1f);
    drawQuad(arenaWidth*3/4 + 5f*(trans1 - trans2), arenaHeight/8 + 5f*(-trans2 + rot1), -trans1 - rot1,
        75f*pulseScale, 75f*pulseScale);
  }
  
  /**
   * horPos and verPos are fractions of the view with verPos growing upward; the projection spreads
   * the arena over the whole view, so they are fractions of the arena too. The boxes hold each
   * 150-unit button with about its 10-unit sway. touchBurstBubblesData must hold at least 2
   * entries.
   */
  public void onTouched(float horPos, float verPos, BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData, 
      BubbleCradleRenderer renderer) {

    // Cleared first, so a tap outside both boxes leaves no button pulsing.
    selection = STATE.NONE;
    
    touchTime = System.currentTimeMillis();
    
    // The band is 0.125 ± 0.05, centred on the button row at an eighth of the height; across, the
    // boxes are a quarter and three quarters ± 0.1.
    if (verPos > 0.075f && verPos < 0.175f) {
      
      if (horPos > 0.15f && horPos < 0.35f) {
        
        // Uses burst slots 0 and 1, apart from the slots 2 to 6 that FinishedDialog's star uses.
        burst(touchBurstBubblesData, 0, 2, arenaWidth / 4, 50, arenaHeight / 8, touchTime);
        
        selection = STATE.RESTART_SELECTED;
        
        renderer.onBlockedToRestart ();
      }
      else if (horPos > 0.65f && horPos < 0.85f) {
        
        burst(touchBurstBubblesData, 0, 2, arenaWidth*3 / 4, 50, arenaHeight / 8, touchTime);

        selection = STATE.MAINMENU_SELECTED;
        
        renderer.onBlockedToMenu ();
      }
    }
  }
}

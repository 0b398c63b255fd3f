package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.game.bubblecradle.util.CanvasRendering;
import com.cyrenor.android.game.bubblecradle.util.TextureStore;

/**
 * Dialog shown when a level is cleared: the finished_dialog frame, a texture with the level's time
 * and the coins, the star won flying in, and restart, next and menu buttons that sway and shrink
 * briefly when tapped. Laid out as ChallengeDialog; all GL calls need the GL thread with a current
 * context.
 */
public class FinishedDialog extends GameDialog {
  
  /**
   * Which button was hit last; render() uses it to pick the one quad that pulses.
   */
  private static enum STATE {NONE, RESTART_SELECTED, NEXT_SELECTED, MAINMENU_SELECTED};
  
  private STATE selection; 
  
  public FinishedDialog (Context context) {
    super(context, true);
  }
  
  /**
   * Draws the level's time as m:ss after the time label on the upper row, and the coins after the
   * coin from the scoreboard atlas on the lower row. It must run after load() and on the GL thread.
   */
  public void updateDynamicBitmap (int minutes, int seconds, int coins) {
    
    // Mode SRC clears every pixel to transparent rather than blending over the last picture.
    canvas.drawColor(0, PorterDuff.Mode.SRC);
    
    // Two rows of 0.42 of the height. Glyphs are 0.7 of the height wide and each one follows the
    // last by 0.7 of a glyph, so a glyph slot is 'step' wide; a number drawn at x starts its first
    // glyph at x + step - glyphWidth.
    int rowHeight = (int) (0.42f*bitmapHeight);
    int glyphWidth = (int) (rowHeight*0.7f);
    int step = (int) (glyphWidth*0.7f);
    int numberX = (int) (0.45f*bitmapWidth);
    int row1 = (int) (0.05f*bitmapHeight);
    int row2 = (int) (0.53f*bitmapHeight);
    
    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.time);
    canvas.drawBitmap(b, null, new Rect(bitmapWidth/20, row1 + rowHeight/4, 
        bitmapWidth*2/5, row1 + rowHeight*3/4), paint);
    
    // Counts decimal digits: 12 gives 2. Zero or less gives 0, which is raised to 1 so the colon
    // still leaves one slot.
    int minuteDigits = 0;
    for (int i = minutes; i > 0; i /= 10) minuteDigits++;
    if (minuteDigits == 0) minuteDigits = 1;
    
    CanvasRendering.renderBitmapNumber(numberX, row1, rowHeight, minutes, canvas, context);
    
    // The colon takes the slot after the minutes, and the seconds the two after it, drawn one
    // digit at a time so that 5 shows as 05.
    int colonX = numberX + step - glyphWidth + minuteDigits*step;
    CanvasRendering.renderBitmapFullcolon(colonX, row1, rowHeight, canvas, context);
    // Drawn at colonX + glyphWidth, the first glyph starts at colonX + step, one slot after the
    // colon.
    CanvasRendering.renderBitmapNumber(colonX + glyphWidth, row1, rowHeight, seconds/10, canvas, context);
    CanvasRendering.renderBitmapNumber(colonX + glyphWidth + step, row1, rowHeight, seconds%10, canvas, context);
    
    // The coin is the cell FlyingCoins draws, (0.27, 0.26, 0.10, 0.22) of the scoreboard atlas.
    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.scoreboard);
    // Source rectangle of the atlas cell, drawn into a square three quarters of rowHeight wide.
    canvas.drawBitmap(b, new Rect((int) (0.27f*b.getWidth()), (int) (0.26f*b.getHeight()), 
        (int) (0.37f*b.getWidth()), (int) (0.48f*b.getHeight())), new Rect(bitmapWidth/4, row2 + rowHeight/8, 
        bitmapWidth/4 + rowHeight*3/4, row2 + rowHeight*7/8), paint);
    
    CanvasRendering.renderBitmapNumber(numberX, row2, rowHeight, coins, canvas, context);
    
    uploadDynamicBitmap();
  }
  
  private int starType;
  private long starStartTime;
  private boolean isStarLanded;
  
  /**
   * starType is 1 gold, 2 silver, 3 bronze or 4 paper, the column of big_stars, and -1 keeps the
   * one set before. The star flies in from startTime, so onFinished's start 100 s ahead keeps it
   * hidden until GAME_TO_FINISHED starts it with the current time. Each call also lets the buttons
   * act again.
   */
  public void startStarAnim (int starType, long startTime) {
    if (starType != -1) {
      this.starType = starType;
    }
    starStartTime = startTime;
    // Cleared so the landing burst fires once per animation.
    isStarLanded = false;
  }

  /**
   * time drives the sway and the caustics; currTime is on the System.currentTimeMillis clock of
   * touchTime and of startStarAnim. The star's landing fills touchBurstBubblesData 2 to 6, so at
   * least 7 entries are needed.
   */
  public void render (float [] projMatrix, long currTime, long time, float brightness, float visibility,
      BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData) {
    
    beginRender(projMatrix, currTime, time, brightness, visibility);
    
    float pulseScale;
    
    // "dialog window", 800 x 1100 arena units, finished_dialog
    drawFrame(15, arenaHeight*0.55f, 400f, 550f);
    
    // time and coins, 150 units below the arena centre
    drawDynamicBitmap(arenaHeight/2, -150f);
    
    // buttons: restart and menu placed as ChallengeDialog's play and menu, next between them
    
    GLES20.glUniform1i(mTextureHandle, 3);
    
    // restart
    GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0.2f, 0.33f, 0.19f);
    pulseScale = (selection == STATE.RESTART_SELECTED ? 1f - pulse : 1f);
    drawQuad(arenaWidth/4 + 5f*(trans1 + trans2), arenaHeight/8 + 5f*(trans2 + rot1), -trans1 + rot1,
        75f*pulseScale, 75f*pulseScale);
    
    // next
    GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0.6f, 0.33f, 0.19f);
    pulseScale = (selection == STATE.NEXT_SELECTED ? 1f - pulse : 1f);
    drawQuad(arenaWidth/2 + 5f*(-trans1 + trans2), arenaHeight/8 + 5f*(trans2 - rot1), trans1 - rot1,
        75f*pulseScale, 75f*pulseScale);
    
    // menu
    GLES20.glUniform4f(mTexAreaHandle, 0.67f, 0.2f, 0.33f, 0.19f);
    pulseScale = (selection == STATE.MAINMENU_SELECTED ? 1f - pulse : 1f);
    drawQuad(arenaWidth*3/4 + 5f*(trans1 - trans2), arenaHeight/8 + 5f*(-trans2 + rot1), -trans1 - rot1,
        75f*pulseScale, 75f*pulseScale);
    
    // star
    
    // Nothing shows before the start, and over 800 ms the star shrinks from four times its size
    // and spins down to rest while it fades in.
    if (currTime < starStartTime) {
      // The star is drawn last, so returning here still leaves the frame and buttons drawn.
      return;
    }
    
    // At 400 ms: progress 0.5, flight 0.25, size 150*1.75 = 262.5, 90 degrees of spin left, half
    // visibility.
    float progress = (currTime - starStartTime)/800f;
    
    if (progress > 1f) {
      progress = 1f;
    }
    
    float flight = (1f - progress)*(1f - progress);
    
    TextureStore.setToSampler(25, 6);
    // The star alone samples unit 6; the buttons above used unit 3.
    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glUniform1f(mVisibilityHandle, visibility*progress);
    
    // big_stars holds four equal columns: gold, silver, bronze, paper.
    GLES20.glUniform4f(mTexAreaHandle, (starType - 1)*0.25f, 0.0f, 0.25f, 1.0f);
    
    drawQuad(arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight*0.6f + 5f*(trans2 + rot1), -trans1 + rot1 + 360f*flight,
        150f*(1f + 3f*flight), 150f*(1f + 3f*flight));
    
    // One row of bursts across the star, once, when it lands, in slots 2 to 6. y 0.6 of the
    // arena is below the water line under which renderFinished draws bursts.
    if (progress == 1f && !isStarLanded) {
      // progress is clamped to exactly 1, so this test holds on every later frame; the flag keeps
      // it to one burst.
      isStarLanded = true;
      
      // Slots 2 to 6 leave 0 and 1 to the button taps.
      burst(touchBurstBubblesData, 2, 5, arenaWidth / 2, 150, arenaHeight * 0.6f, currTime);
    }
  }
  
  /**
   * horPos and verPos are fractions of the view with verPos growing upward; the projection spreads
   * the arena over the whole view, so they are fractions of the arena too. The boxes hold each
   * 150-unit button with about its 10-unit sway. touchBurstBubblesData must hold at least 2
   * entries.
   */
  public void onTouched(float horPos, float verPos, BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData, 
      BubbleCradleRenderer renderer) {

    // Cleared first, so a tap outside the three boxes leaves no button pulsing.
    selection = STATE.NONE;
    
    touchTime = System.currentTimeMillis();
    
    // The band is 0.125 ± 0.05 around the button row; across, the boxes are ± 0.1 around a
    // quarter, a half and three quarters.
    if (verPos > 0.075f && verPos < 0.175f) {
      
      if (horPos > 0.15f && horPos < 0.35f) {
        
        burst(touchBurstBubblesData, 0, 2, arenaWidth / 4, 50, arenaHeight / 8, touchTime);
        
        selection = STATE.RESTART_SELECTED;
        
        renderer.onFinishedToRestart ();
      }
      else if (horPos > 0.4f && horPos < 0.6f) {
        
        burst(touchBurstBubblesData, 0, 2, arenaWidth / 2, 50, arenaHeight / 8, touchTime);
        
        selection = STATE.NEXT_SELECTED;
        
        renderer.onFinishedToNext ();
      }
      else if (horPos > 0.65f && horPos < 0.85f) {
        
        burst(touchBurstBubblesData, 0, 2, arenaWidth*3 / 4, 50, arenaHeight / 8, touchTime);

        selection = STATE.MAINMENU_SELECTED;
        
        renderer.onFinishedToMenu ();
      }
    }
  }
}

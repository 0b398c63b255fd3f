package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.game.bubblecradle.util.CanvasRendering;
import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.game.bubblecradle.util.Trigonometry;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Pause dialog drawn with GLES20 in the shape of ChallengeDialog: a frame, a texture rebuilt from
 * a Canvas showing the world and level (or the challenge score), a big play button in the middle
 * and a bottom row with restart, levels and menu. All GL calls need the GL thread with a current
 * context.
 */
public class PauseDialog {

  /**
   * Which button was hit last; render() uses it to pick the one quad that pulses.
   */
  private static enum STATE {NONE, PLAY_SELECTED, RESTART_SELECTED, LEVELS_SELECTED, MAINMENU_SELECTED};

  private long touchTime;
  private STATE selection;

  private float[] modelMatrix = new float[16];

  private int mVertexShaderName;
  private int mFragmentShaderName;
  private int mProgramName;

  private int mAttribHandle;
  private int mProjMatrixHandle;
  private int mModelMatrixHandle;
  private int mResolutionHandle;
  private int mBrightnessHandle;
  private int mVisibilityHandle;
  private int mTexAreaHandle;
  private int mTextureHandle;
  private int mTextureCausticsHandle;
  private int mTimeHandle;

  private static FloatBuffer vertexBuffer;
  private static int[] vertexBufferName = new int[1];

  private Bitmap levelBitmap;
  private Canvas levelCanvas;
  private Paint paint;
  private int levelBitmapWidth;
  private int levelBitmapHeight;

  int viewWidth;
  int viewHeight;

  int arenaHeight;
  int arenaWidth;

  /**
   * Two triangles make a unit quad from -1 to 1. Each vertex is x, y, u, v, and v is 0 at the top
   * so bitmaps come out upright.
   */
  private void createMesh () {
    final float COORDS[] = {
        -1f, 1f, 0f, 0f,
        -1f,-1f, 0f, 1f,
         1f,-1f, 1f, 1f,

        -1f, 1f, 0f, 0f,
         1f,-1f, 1f, 1f,
         1f, 1f, 1f, 0f};

    ByteBuffer bb = ByteBuffer.allocateDirect(COORDS.length * 4);
    bb.order(ByteOrder.nativeOrder());

    vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(COORDS);
    vertexBuffer.position(0);
  }

  /**
   * texArea.xy is the corner of a sub-rectangle of the texture and texArea.zw its size.
   */
  public String getVertexShaderCode() {
    return
      "attribute vec4 vAttribute;" +

      "uniform mat4 projMatrix;" +
      "uniform mat4 modelMatrix;" +
      "uniform vec4 texArea;" +

      "varying vec2 texCoord;" +

      "void main() {" +
      "	gl_Position = projMatrix * modelMatrix * vec4(vAttribute.xy, 0.0, 1.0);" +

      "	texCoord = texArea.xy + texArea.zw*vAttribute.zw;" +
      "}";
  }

  /**
   * Same caustics shimmer as ChallengeDialog: brightness is added to rgb, visibility scales alpha.
   */
  public String getFragmentShaderCode() {
    return
      "precision mediump float;" +

      "uniform sampler2D texture;" +
      "uniform sampler2D textureCaustics;" +
      "uniform vec3 time;" +
      "uniform vec2 resolution;" +
      "uniform float visibility;" +
      "uniform float brightness;" +

      "varying vec2 texCoord;" +

      "void main() {" +
        "	gl_FragColor = texture2D(texture, texCoord);" +
        "	float causCol1 = texture2D(textureCaustics, 1.5*gl_FragCoord.xy/resolution+time.xy).g;" +
        "	float causCol2 = texture2D(textureCaustics, 1.5*gl_FragCoord.xy/resolution-time.zy).b;" +
        "	gl_FragColor.rgb += vec3(causCol1*causCol2*0.2 + brightness);" +

        "	gl_FragColor.a *= visibility;" +

      "}";
  }

  Context context;
  BubbleCradleRenderer renderer;

  public PauseDialog (Context context, BubbleCradleRenderer renderer) {
    this.context = context;
    this.renderer = renderer;
    createMesh();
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
    levelCanvas.drawColor(0, PorterDuff.Mode.SRC);

    if (challengeDialog != null) {
      levelCanvas.drawBitmap(challengeDialog.getDynamicBitmap(), null,
          new Rect(0, 0, levelBitmapWidth, levelBitmapHeight), paint);
    }
    else {
      int worldName = R.drawable.world1_name;
      switch (world) {
      case 1:
        worldName = R.drawable.world2_name;
        break;
      case 2:
        worldName = R.drawable.world3_name;
        break;
      case 3:
        worldName = R.drawable.world4_name;
        break;
      }

      // Laid out as BlockedDialog draws the same: the name on the upper half, the number ending
      // at 0.4 of the width (0.49 of its height per digit) with '/63' after it.
      Bitmap b = BitmapFactory.decodeResource(context.getResources(), worldName);
      levelCanvas.drawBitmap(b, null, new Rect(levelBitmapWidth/8, 0,
          levelBitmapWidth*7/8, (int) (0.45f*levelBitmapHeight)), paint);

      // Levels start at zero internally.
      int levelNumber = level + 1;
      int numberHeight = (int) (0.45f*levelBitmapHeight);
      int digits = levelNumber < 10 ? 1 : 2;

      CanvasRendering.renderBitmapNumber(levelBitmapWidth*2/5 - (int) (numberHeight*0.49f*digits),
          levelBitmapHeight - numberHeight, numberHeight, levelNumber, levelCanvas, context);

      b = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_63);
      levelCanvas.drawBitmap(b, null, new Rect(levelBitmapWidth*2/5, levelBitmapHeight - (int) (0.85f*numberHeight),
          levelBitmapWidth*17/20, levelBitmapHeight - (int) (0.15f*numberHeight)), paint);
    }

    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);

    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, levelBitmap, 0);
  }

  int [] textureName = new int[1];

  /**
   * Can be called again after the GL context is lost: old names are deleted before new ones are
   * made.
   */
  public void load (int arenaWidth, int arenaHeight, int viewWidth, int viewHeight) {

    this.arenaWidth = arenaWidth;
    this.arenaHeight = arenaHeight;

    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;

    // The same size as ChallengeDialog's score bitmap, so its copy fits one to one.
    levelBitmapWidth = viewWidth * 3 / 4;
    levelBitmapHeight = levelBitmapWidth / 2;

    paint = new Paint();
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);

    levelBitmap = Bitmap.createBitmap(levelBitmapWidth, levelBitmapHeight, Bitmap.Config.ARGB_8888);
    levelCanvas = new Canvas(levelBitmap);

    GLES20.glDeleteShader (mVertexShaderName);
    GLES20.glDeleteShader (mFragmentShaderName);
    GLES20.glDeleteProgram(mProgramName);

    mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
    mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
    mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);

    GLES20.glUseProgram(mProgramName);

    mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
    mProjMatrixHandle = GLES20.glGetUniformLocation (mProgramName, "projMatrix");

    mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
    mTextureCausticsHandle = GLES20.glGetUniformLocation(mProgramName, "textureCaustics");
    mTimeHandle = GLES20.glGetUniformLocation (mProgramName, "time");
    mResolutionHandle = GLES20.glGetUniformLocation (mProgramName, "resolution");

    mModelMatrixHandle = GLES20.glGetUniformLocation (mProgramName, "modelMatrix");
    mBrightnessHandle = GLES20.glGetUniformLocation (mProgramName, "brightness");
    mVisibilityHandle = GLES20.glGetUniformLocation (mProgramName, "visibility");
    mTexAreaHandle = GLES20.glGetUniformLocation (mProgramName, "texArea");

    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glUniform1i(mTextureCausticsHandle, 1);

    GLES20.glDeleteBuffers(1, vertexBufferName, 0);

    GLES20.glGenBuffers (1, vertexBufferName, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    GLES20.glDeleteTextures(1, textureName, 0);

    GLES20.glGenTextures(1, textureName, 0);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);

    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
  }

  /**
   * Sets the model matrix for one quad centred at x, y, tilted by angle degrees, with half sizes
   * halfWidth and halfHeight, and draws it.
   */
  private void drawQuad (float x, float y, float angle, float halfWidth, float halfHeight) {
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, x, y, 0f);
    Matrix.rotateM(modelMatrix, 0, angle, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, halfWidth, halfHeight, 1f);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
  }

  /**
   * time drives the sway and the caustics. currTime is compared with touchTime from
   * System.currentTimeMillis, so it must be on the same clock. Button centres (arena units): play
   * (W/2, 0.42 H) inside the frame; the bottom row at H/8, below the frame as in ChallengeDialog
   * and BlockedDialog, with restart at W/4, levels at W/2 and menu at 3W/4. onTouched tests the
   * same places.
   */
  public void render (float [] projMatrix, long currTime, long time, float brightness, float visibility) {

    float timeMod1 = (time % 8000L)/8000f*6.28f;
    float timeMod2 = (time % 10000L)/10000f*6.28f;

    float trans1 = Trigonometry.sin(timeMod1);
    float trans2 = Trigonometry.sin(2f + timeMod2);
    float rot1 = Trigonometry.sin(-1.5f + timeMod1);

    long dt = currTime-touchTime;

    // The tap pulse lasts 300 ms, at most 7%.
    float scale0 = (dt > 300L ? 0f : 0.07f*Trigonometry.sin(dt/50f));

    float scale1;

    GLES20.glBlendFunc (GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    GLES20.glUseProgram(mProgramName);
    GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);

    GLES20.glUniform2f(mResolutionHandle, viewWidth, viewHeight);
    GLES20.glUniform1f(mBrightnessHandle, brightness);
    GLES20.glUniform1f(mVisibilityHandle, visibility);

    float timeDiv1 = (time%80000L)/80000f;
    float timeDiv2 = (time%90000L)/90000f;
    float timeDiv3 = (time%120000L)/120000f;

    GLES20.glUniform3f(mTimeHandle, timeDiv1, timeDiv2, timeDiv3);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
    GLES20.glEnableVertexAttribArray(mAttribHandle);
    GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);

    // "dialog window": 800 x 1100 arena units, as ChallengeDialog's

    GLES20.glUniform4f(mTexAreaHandle, 0.0f, 0.0f, 1.0f, 1.0f);

    // Challenge mode has its own frame. Either replaces the level texture on unit 6, which is
    // bound again below.
    TextureStore.setToSampler(renderer.isChallengeMode() ? 21 : 16, 6);
    GLES20.glUniform1i(mTextureHandle, 6);
    drawQuad(arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight*0.55f + 5f*(trans2 + rot1), -trans1 + rot1, 400f, 550f);

    // world and level, or the challenge score

    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);

    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight*0.55f +
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    // After the rotation, so the bitmap stays 100 units above the frame centre as it tilts.
    Matrix.translateM(modelMatrix, 0, 0f, 100f, 0f);
    Matrix.scaleM(modelMatrix, 0, arenaWidth / 4, arenaWidth / 10, 1f);

    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

    // buttons

    GLES20.glUniform1i(mTextureHandle, 3);

    // play, larger than the others
    GLES20.glUniform4f(mTexAreaHandle, 0.66f, 0.4f, 0.33f, 0.19f);
    scale1 = (selection == STATE.PLAY_SELECTED ? 1f - scale0 : 1f);
    drawQuad(arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight*0.42f + 5f*(trans2 + rot1), -trans1 + rot1,
        100f*scale1, 100f*scale1);

    // restart
    if (!isReloadButtonHidden) {
      GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0.2f, 0.33f, 0.19f);
      scale1 = (selection == STATE.RESTART_SELECTED ? 1f - scale0 : 1f);
      drawQuad(arenaWidth/4 + 5f*(trans1 + trans2), arenaHeight/8 + 5f*(trans2 + rot1), -trans1 + rot1,
          75f*scale1, 75f*scale1);
    }

    // levels
    if (!renderer.isChallengeMode()) {
      GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0.4f, 0.33f, 0.19f);
      scale1 = (selection == STATE.LEVELS_SELECTED ? 1f - scale0 : 1f);
      drawQuad(arenaWidth/2 + 5f*(-trans1 + trans2), arenaHeight/8 + 5f*(trans2 - rot1), -trans1 - rot1,
          75f*scale1, 75f*scale1);
    }

    // menu
    GLES20.glUniform4f(mTexAreaHandle, 0.67f, 0.2f, 0.33f, 0.19f);
    scale1 = (selection == STATE.MAINMENU_SELECTED ? 1f - scale0 : 1f);
    drawQuad(arenaWidth*3/4 + 5f*(trans1 - trans2), arenaHeight/8 + 5f*(-trans2 + rot1), -trans1 - rot1,
        75f*scale1, 75f*scale1);
  }

  /**
   * Starts count bursts spread 75 units apart around the arena point x, y.
   */
  private void burst (BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData, int count, float x, float y) {
    for (int i = 0; i < count; i++) {
      touchBurstBubblesData[i].touchCoordX = x + i * 75 - (count - 1) * 75 / 2f;
      touchBurstBubblesData[i].touchCoordY = y;
      touchBurstBubblesData[i].touchTime = touchTime;
      touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
    }
  }

  /**
   * horPos and verPos are fractions of the view, with verPos growing upward; the arena fills the
   * view, so they match render()'s centres divided by the arena size. The renderer passes every
   * action while paused, but each handler moves it out of PAUSE at once, so only the first
   * action that hits a button acts. Hit areas: play x 0.4-0.6, y 0.36-0.48; bottom row y
   * 0.075-0.175 with restart x 0.15-0.35, levels x 0.4-0.6, menu x 0.65-0.85.
   */
  public void onTouched(float horPos, float verPos, BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData,
      BubbleCradleRenderer renderer) {

    // Reset on every touch, so a miss stops any running pulse.
    selection = STATE.NONE;

    touchTime = System.currentTimeMillis();

    if (verPos > 0.36f && verPos < 0.48f) {
      if (horPos > 0.4f && horPos < 0.6f) {
        burst(touchBurstBubblesData, 3, arenaWidth / 2, arenaHeight * 0.42f);
        selection = STATE.PLAY_SELECTED;
        renderer.onPauseToResume(isStarting());
      }
    }
    else if (verPos > 0.075f && verPos < 0.175f) {
      if (horPos > 0.15f && horPos < 0.35f) {
        if (!isReloadButtonHidden) {
          burst(touchBurstBubblesData, 2, arenaWidth / 4, arenaHeight / 8);
          selection = STATE.RESTART_SELECTED;
          renderer.onPauseToRestart();
        }
      }
      else if (horPos > 0.4f && horPos < 0.6f) {
        if (!renderer.isChallengeMode()) {
          burst(touchBurstBubblesData, 2, arenaWidth / 2, arenaHeight / 8);
          selection = STATE.LEVELS_SELECTED;
          renderer.onPauseToLevels();
        }
      }
      else if (horPos > 0.65f && horPos < 0.85f) {
        burst(touchBurstBubblesData, 2, arenaWidth * 3 / 4, arenaHeight / 8);
        selection = STATE.MAINMENU_SELECTED;
        renderer.onPauseToMenu();
      }
    }
  }
}

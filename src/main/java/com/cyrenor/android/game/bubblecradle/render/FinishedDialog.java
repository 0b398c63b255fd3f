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
 * Dialog shown when a level is cleared: the finished_dialog frame, a texture with the level's time
 * and the coins, the star won flying in, and restart, next and menu buttons that sway and shrink
 * briefly when tapped. Laid out as ChallengeDialog; all GL calls need the GL thread with a current
 * context.
 */
public class FinishedDialog {
  
  /**
   * Which button was hit last; render() uses it to pick the one quad that pulses.
   */
  private static enum STATE {NONE, RESTART_SELECTED, NEXT_SELECTED, MAINMENU_SELECTED};
  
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

  private Bitmap scoreBitmap;
  private Canvas scoreCanvas;
  private Paint paint;
  private int scoreBitmapWidth;
  private int scoreBitmapHeight;
  
  int viewWidth;  
  int viewHeight;
  
  int arenaHeight;
  int arenaWidth;
  
  /**
   * A unit quad from -1 to 1 in two triangles of x, y, u, v, with v 0 at the top.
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
   * texArea.xy is the corner of the atlas cell and texArea.zw its size.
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
   * The same caustic shimmer as ChallengeDialog; brightness is added to rgb and visibility scales
   * alpha.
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
  
  public FinishedDialog (Context context) {
    this.context = context;
    createMesh();
  }
  
  /**
   * Draws the level's time as m:ss after the time label on the upper row, and the coins after the
   * coin from the scoreboard atlas on the lower row. It must run after load() and on the GL thread.
   */
  public void updateDynamicBitmap (int minutes, int seconds, int coins) {
    
    scoreCanvas.drawColor(0, PorterDuff.Mode.SRC);
    
    // Two rows of 0.42 of the height. Glyphs are 0.7 of the height wide and each one follows the
    // last by 0.7 of a glyph, so a glyph slot is 'step' wide; a number drawn at x starts its first
    // glyph at x + step - glyphWidth.
    int rowHeight = (int) (0.42f*scoreBitmapHeight);
    int glyphWidth = (int) (rowHeight*0.7f);
    int step = (int) (glyphWidth*0.7f);
    int numberX = (int) (0.45f*scoreBitmapWidth);
    int row1 = (int) (0.05f*scoreBitmapHeight);
    int row2 = (int) (0.53f*scoreBitmapHeight);
    
    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.time);
    scoreCanvas.drawBitmap(b, null, new Rect(scoreBitmapWidth/20, row1 + rowHeight/4, 
        scoreBitmapWidth*2/5, row1 + rowHeight*3/4), paint);
    
    int minuteDigits = 0;
    for (int i = minutes; i > 0; i /= 10) minuteDigits++;
    if (minuteDigits == 0) minuteDigits = 1;
    
    CanvasRendering.renderBitmapNumber(numberX, row1, rowHeight, minutes, scoreCanvas, context);
    
    // The colon takes the slot after the minutes, and the seconds the two after it, drawn one
    // digit at a time so that 5 shows as 05.
    int colonX = numberX + step - glyphWidth + minuteDigits*step;
    CanvasRendering.renderBitmapFullcolon(colonX, row1, rowHeight, scoreCanvas, context);
    CanvasRendering.renderBitmapNumber(colonX + glyphWidth, row1, rowHeight, seconds/10, scoreCanvas, context);
    CanvasRendering.renderBitmapNumber(colonX + glyphWidth + step, row1, rowHeight, seconds%10, scoreCanvas, context);
    
    // The coin is the cell FlyingCoins draws, (0.27, 0.26, 0.10, 0.22) of the scoreboard atlas.
    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.scoreboard);
    scoreCanvas.drawBitmap(b, new Rect((int) (0.27f*b.getWidth()), (int) (0.26f*b.getHeight()), 
        (int) (0.37f*b.getWidth()), (int) (0.48f*b.getHeight())), new Rect(scoreBitmapWidth/4, row2 + rowHeight/8, 
        scoreBitmapWidth/4 + rowHeight*3/4, row2 + rowHeight*7/8), paint);
    
    CanvasRendering.renderBitmapNumber(numberX, row2, rowHeight, coins, scoreCanvas, context);
    
    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);

    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, scoreBitmap, 0);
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
    isStarLanded = false;
  }
   
  int [] textureName = new int[1];

  /**
   * Can be called again after the GL context is lost; old names are deleted first, and 0 names on
   * the first call are ignored by GL.
   */
  public void load (int arenaWidth, int arenaHeight, int viewWidth, int viewHeight) {

    this.arenaWidth = arenaWidth;
    this.arenaHeight = arenaHeight;
    
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;

    // Same size as ChallengeDialog's score bitmap: 810 x 405 for a 1080 wide view.
    scoreBitmapWidth = viewWidth * 3 / 4;
    scoreBitmapHeight = scoreBitmapWidth / 2;

    paint = new Paint();
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
    
    scoreBitmap = Bitmap.createBitmap(scoreBitmapWidth, scoreBitmapHeight, Bitmap.Config.ARGB_8888);
    
    scoreCanvas = new Canvas(scoreBitmap);
    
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
   * time drives the sway and the caustics; currTime is on the System.currentTimeMillis clock of
   * touchTime and of startStarAnim. The star's landing fills touchBurstBubblesData 2 to 6, so at
   * least 7 entries are needed.
   */
  public void render (float [] projMatrix, long currTime, long time, float brightness, float visibility,
      BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData) {
    
    float timeMod1 = (time % 8000L)/8000f*6.28f;
    float timeMod2 = (time % 10000L)/10000f*6.28f;
    
    float trans1 = Trigonometry.sin(timeMod1);
    float trans2 = Trigonometry.sin(2f + timeMod2);
    float rot1 = Trigonometry.sin(-1.5f + timeMod1);
        
    long dt = currTime-touchTime;
    
    // The 300 ms tap pulse of ChallengeDialog, at most 7%.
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
    
    // "dialog window", 800 x 1100 arena units
    
    GLES20.glUniform4f(mTexAreaHandle, 0.0f, 0.0f, 1.0f, 1.0f);
    
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight*0.55f + 
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 400f, 550f, 1f);
    
    // finished_dialog goes on unit 6, so the score texture is bound again below.
    TextureStore.setToSampler(15, 6);
    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // time and coins
    
    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
    
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight/2 + 
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    Matrix.translateM(modelMatrix, 0, 0f, -150f, 0f);
    Matrix.scaleM(modelMatrix, 0, arenaWidth / 4, arenaWidth / 10, 1f);
    
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // buttons: restart and menu placed as ChallengeDialog's play and menu, next between them
    
    GLES20.glUniform1i(mTextureHandle, 3);
    
    // restart
    GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0.2f, 0.33f, 0.19f);

    scale1 = (selection == STATE.RESTART_SELECTED ? 1f - scale0 : 1f);
    
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/4 + 5f*(trans1 + trans2), arenaHeight/8 + 
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 75f*scale1, 75f*scale1, 1f);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // next
    GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0.6f, 0.33f, 0.19f);

    scale1 = (selection == STATE.NEXT_SELECTED ? 1f - scale0 : 1f);
    
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(-trans1 + trans2), arenaHeight/8 + 
        5f*(trans2 - rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, trans1 - rot1, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 75f*scale1, 75f*scale1, 1f);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // menu
    GLES20.glUniform4f(mTexAreaHandle, 0.67f, 0.2f, 0.33f, 0.19f);
    
    scale1 = (selection == STATE.MAINMENU_SELECTED ? 1f - scale0 : 1f);
   
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth*3/4 + 5f*(trans1 - trans2), arenaHeight/8 +
        5f*(-trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 - rot1, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 75f*scale1, 75f*scale1, 1f);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // star
    
    // Nothing shows before the start, and over 800 ms the star shrinks from four times its size
    // and spins down to rest while it fades in.
    if (currTime < starStartTime) {
      return;
    }
    
    float progress = (currTime - starStartTime)/800f;
    
    if (progress > 1f) {
      progress = 1f;
    }
    
    float flight = (1f - progress)*(1f - progress);
    
    TextureStore.setToSampler(25, 6);
    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glUniform1f(mVisibilityHandle, visibility*progress);
    
    // big_stars holds four equal columns: gold, silver, bronze, paper.
    GLES20.glUniform4f(mTexAreaHandle, (starType - 1)*0.25f, 0.0f, 0.25f, 1.0f);
    
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight*0.6f + 
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1 + 360f*flight, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 150f*(1f + 3f*flight), 150f*(1f + 3f*flight), 1f);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // One row of bursts across the star, once, when it lands. y 0.6 of the arena is below the
    // water line under which renderFinished draws bursts.
    if (progress == 1f && !isStarLanded) {
      isStarLanded = true;
      
      for (int i = 2; i < 7; i++) {
        touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + (i - 2) * 75 - 150;
        touchBurstBubblesData[i].touchCoordY = arenaHeight * 0.6f;
        touchBurstBubblesData[i].touchTime = currTime;
        touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
      }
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

    selection = STATE.NONE;
    
    touchTime = System.currentTimeMillis();
    
    if (verPos > 0.075f && verPos < 0.175f) {
      
      if (horPos > 0.15f && horPos < 0.35f) {
        
        for (int i = 0; i < 2; i++) {
          touchBurstBubblesData[i].touchCoordX = arenaWidth / 4 + i * 75 - 50;
          touchBurstBubblesData[i].touchCoordY = arenaHeight / 8;
          touchBurstBubblesData[i].touchTime = touchTime;
          touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
        }
        
        selection = STATE.RESTART_SELECTED;
        
        renderer.onFinishedToRestart ();
      }
      else if (horPos > 0.4f && horPos < 0.6f) {
        
        for (int i = 0; i < 2; i++) {
          touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + i * 75 - 50;
          touchBurstBubblesData[i].touchCoordY = arenaHeight / 8;
          touchBurstBubblesData[i].touchTime = touchTime;
          touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
        }
        
        selection = STATE.NEXT_SELECTED;
        
        renderer.onFinishedToNext ();
      }
      else if (horPos > 0.65f && horPos < 0.85f) {
        
        for (int i = 0; i < 2; i++) {
          touchBurstBubblesData[i].touchCoordX = arenaWidth*3 / 4 + i * 75 - 50;
          touchBurstBubblesData[i].touchCoordY = arenaHeight / 8;
          touchBurstBubblesData[i].touchTime = touchTime;
          touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
        }

        selection = STATE.MAINMENU_SELECTED;
        
        renderer.onFinishedToMenu ();
      }
    }
  }
}

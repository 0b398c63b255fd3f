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
 * Dialog shown when the field reaches the bottom: the blocked_dialog frame, a texture naming the
 * lost world and level, and restart and menu buttons that sway and shrink briefly when tapped.
 * Laid out as ChallengeDialog; all GL calls need the GL thread with a current context.
 */
public class BlockedDialog {
  
  /**
   * Which button was hit last; render() uses it to pick the one quad that pulses.
   */
  private static enum STATE {NONE, RESTART_SELECTED, MAINMENU_SELECTED};
  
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
  
  public BlockedDialog (Context context) {
    this.context = context;
    createMesh();
  }
  
  /**
   * Draws the lost level as ScoreBoard.updateWorldLevelDisplay does: the world's name on the upper
   * half, and the level, counted from 1, as 'N' over level_63 on the lower half. It must run after
   * load() and on the GL thread; onBlocked calls it each time the dialog comes up, so it also
   * lets the buttons act again.
   */
  public void updateDynamicBitmap (int world, int level) {
    
    
    levelCanvas.drawColor(0, PorterDuff.Mode.SRC);
    
    // A world outside 0..3 leaves this at 0, as in ScoreBoard.
    int worldName = 0;
    switch (world) {
    case 0:
      worldName = R.drawable.world1_name;
      break;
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
    
    Bitmap b = BitmapFactory.decodeResource(context.getResources(), worldName);
    levelCanvas.drawBitmap(b, null, new Rect(levelBitmapWidth/8, 0, 
        levelBitmapWidth*7/8, (int) (0.45f*levelBitmapHeight)), paint);
    
    // The number ends at 0.4 of the width and '/63' follows it, so the pair sits about centred. A
    // glyph is 0.7 of the height wide and renderBitmapNumber steps by 0.7 of that, so the digits
    // end at x + 0.49*height per digit.
    int levelNumber = level + 1;
    int numberHeight = (int) (0.45f*levelBitmapHeight);
    int digits = levelNumber < 10 ? 1 : 2;
    
    CanvasRendering.renderBitmapNumber(levelBitmapWidth*2/5 - (int) (numberHeight*0.49f*digits), 
        levelBitmapHeight - numberHeight, numberHeight, levelNumber, levelCanvas, context);
    
    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_63);
    levelCanvas.drawBitmap(b, null, new Rect(levelBitmapWidth*2/5, levelBitmapHeight - (int) (0.85f*numberHeight), 
        levelBitmapWidth*17/20, levelBitmapHeight - (int) (0.15f*numberHeight)), paint);
    
    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);

    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, levelBitmap, 0);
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
   * time drives the sway and the caustics; currTime is on the System.currentTimeMillis clock of
   * touchTime.
   */
  public void render (float [] projMatrix, long currTime, long time, float brightness, float visibility) {
    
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
    
    // blocked_dialog goes on unit 6, so the level texture is bound again below.
    TextureStore.setToSampler(14, 6);
    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // world and level
    
    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
    
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight/2 + 
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    Matrix.translateM(modelMatrix, 0, 0f, -100f, 0f);
    Matrix.scaleM(modelMatrix, 0, arenaWidth / 4, arenaWidth / 10, 1f);
    
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // buttons, placed as ChallengeDialog's play and menu
    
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
        
        renderer.onBlockedToRestart ();
      }
      else if (horPos > 0.65f && horPos < 0.85f) {
        
        for (int i = 0; i < 2; i++) {
          touchBurstBubblesData[i].touchCoordX = arenaWidth*3 / 4 + i * 75 - 50;
          touchBurstBubblesData[i].touchCoordY = arenaHeight / 8;
          touchBurstBubblesData[i].touchTime = touchTime;
          touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
        }

        selection = STATE.MAINMENU_SELECTED;
        
        renderer.onBlockedToMenu ();
      }
    }
  }
}

/*
 * Draws an animated in-game dialog with OpenGL ES 2.0 and turns touches on it into button actions.
 * The constructor builds a shared quad vertex array. load must then run on the GL thread to size
 * the score bitmap, compile the shader program, upload the quad to a buffer and create the score
 * texture, all before updateDynamicBitmap or render is used. updateDynamicBitmap paints the best
 * and current coin counts into an offscreen Canvas and uploads the result to texture unit 6.
 * render draws every element as that same quad, each with its own model matrix and texture region.
 * onTouched hit-tests normalized coordinates, sets the selection that render pulses and calls back
 * into the renderer.
 */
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

public class ChallengeDialog {
  
  /**
   * Records which button was last hit; render shrinks only the quad that matches this value, in a
   * short pulse after the touch.
   */
  private static enum STATE {NONE, PLAY_SELECTED, MAINMENU_SELECTED, GPLUS_SELECTED};
  
  /**
   * Wall-clock milliseconds of the latest touch, set on every touch even when nothing is hit. It
   * starts at 0, so no pulse plays before the first touch.
   */
  private long touchTime;
  private STATE selection; 
  
  /**
   * Scratch matrix shared by all quads; render rebuilds it from identity before each upload.
   */
  private float[] modelMatrix = new float[16];
  
  /**
   * GL object names start at 0. The deletes at the top of load are therefore ignored on the first
   * call, and on later calls they release the previous objects.
   */
  private int mVertexShaderName;
  private int mFragmentShaderName;
  private int mProgramName;

  /**
   * Locations are looked up in load and are valid only for the program compiled there.
   */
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
  
  /**
   * Static, so the client-side quad and its GL buffer name are shared by every instance. Each
   * constructor refills the array, and each load re-creates the buffer.
   */
  private static FloatBuffer vertexBuffer;
  private static int[] vertexBufferName = new int[1];

  /**
   * Offscreen ARGB bitmap, three quarters of the view width wide and half that width tall, drawn
   * through scoreCanvas and uploaded as the score texture.
   */
  private Bitmap scoreBitmap;
  private Canvas scoreCanvas;
  private Paint paint;
  private int scoreBitmapWidth;
  private int scoreBitmapHeight;
  
  /**
   * Screen size in pixels, passed to the shader as resolution so the caustic lookups follow screen
   * pixels rather than the quad.
   */
  int viewWidth;  
  int viewHeight;
  
  /**
   * Units in which render places quads; the button centres are fractions of this size, and they
   * match the normalized ranges tested in onTouched.
   */
  int arenaHeight;
  int arenaWidth;
  
  private void createMesh () {
    // Each vertex is x, y in the range -1 to 1, followed by u, v. The two triangles cover the
    // square, and v is 0 at y = 1, so bitmaps stored top row first appear upright.
    final float COORDS[] = {
        -1f, 1f, 0f, 0f,
        -1f,-1f, 0f, 1f,
         1f,-1f, 1f, 1f,
        
        -1f, 1f, 0f, 0f,
         1f,-1f, 1f, 1f,
         1f, 1f, 1f, 0f};
        
    // Direct buffer in native byte order at four bytes per float, as glBufferData needs. The
    // position is reset so the upload starts at the first vertex.
    ByteBuffer bb = ByteBuffer.allocateDirect(COORDS.length * 4);
    bb.order(ByteOrder.nativeOrder());

    vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(COORDS);
    vertexBuffer.position(0);
  }
  
  public String getVertexShaderCode() {
    // texArea holds the u, v offset followed by the width and height of the texture region. For
    // example, texArea (0.66, 0.4, 0.33, 0.19) maps corner uv (1, 1) to (0.99, 0.59).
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

  public String getFragmentShaderCode() {
    // Two samples from the caustics texture are scrolled by time in opposite directions and placed
    // by screen position. Their product is scaled by 0.2 and added to the colour together with
    // brightness, and visibility then scales alpha.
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
  
  /**
   * Builds only the client-side quad and does no GL work, so load must follow before any drawing.
   */
  public ChallengeDialog (Context context) {
    this.context = context;
    createMesh();
  }
    
  /**
   * Chooses the Google+ button's texture region and size in render and the width of its hit range
   * in onTouched.
   */
  boolean isSignedIn;
  
  public void setIsSignedIn (boolean isSignedIn) {
    this.isSignedIn = isSignedIn;
  }
  
  /**
   * Needs load first, for scoreCanvas and textureName, and must run on the GL thread because it
   * ends with a texture upload.
   */
  public void updateDynamicBitmap (int currCoins, int bestCoins, boolean isCoinsRecord, boolean isPaused) {

    coins = currCoins;

    // Raises the displayed best to the current count, so the best row never shows less than the
    // current row.
    if (currCoins > bestCoins) {
      bestCoins = currCoins;
    }
    
    // Layout in fractions of the bitmap height. With a 1080 pixel view the bitmap is 810 by 405
    // and row1Height is 121, so the best label spans y 24 to 127 and the current label spans y 302
    // to 405, both 243 pixels wide.
    int row1Height = (int) (0.3f * scoreBitmapHeight);

    // Clears every pixel to transparent. SRC mode replaces pixels instead of blending, so digits
    // from the previous call do not show through.
    scoreCanvas.drawColor(0, PorterDuff.Mode.SRC);
    
    Bitmap bestBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.best);
    Bitmap recordBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.record);
    
    // A negative current count draws only the best row, shifted down one row toward the middle of
    // the bitmap.
    if (currCoins >= 0) {
      
      Bitmap currentBitmap;
      
      // isPaused selects the current label; otherwise the last label is used.
      if (isPaused) {
        currentBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.current);
      }
      else {
        currentBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.last);
      }
      
      // draw labels
      scoreCanvas.drawBitmap(bestBitmap, null, new Rect(0, 
          (int) (row1Height*0.2f), (int) (6f*scoreBitmapHeight/10), row1Height + (int) (0.05f*row1Height)), paint);
      scoreCanvas.drawBitmap(currentBitmap, null, new Rect(0, 
          (int) (2.5f*row1Height), (int) (6f*scoreBitmapHeight/10), scoreBitmapHeight), paint);
      
      // draw scores
      CanvasRendering.renderBitmapNumber(7*scoreBitmapWidth/20 + 10, row1Height/10,  
          (int) (1.1*row1Height), bestCoins, scoreCanvas, context);

      // Numbers start at 7/20 of the width plus 10, which is x 293 for an 810 pixel bitmap, and
      // are 1.1 rows tall. The current count sits one row above the bottom edge, at y 284 for a
      // height of 405.
      CanvasRendering.renderBitmapNumber(7*scoreBitmapWidth/20 + 10, scoreBitmapHeight - row1Height,  
          (int) (1.1*row1Height), currCoins, scoreCanvas, context);
    }
    else {
      scoreCanvas.drawBitmap(bestBitmap, null, new Rect(0, 
          (int) (row1Height*0.2f) + row1Height, (int) (6f*scoreBitmapHeight/10), 2*row1Height + (int) (0.05f*row1Height)), paint);
      
      // The best count moves down one row to line up with the shifted label.
      CanvasRendering.renderBitmapNumber(7*scoreBitmapWidth/20 + 10, row1Height,  
          (int) (1.1*row1Height), bestCoins, scoreCanvas, context);
    }
        
    // The record badge fills the right 30 percent of the width and the middle half of the height,
    // drawn over either layout.
    if (isCoinsRecord) {
      scoreCanvas.drawBitmap(recordBitmap, null, new Rect((int) (0.7f*scoreBitmapWidth),
          scoreBitmapHeight/4, scoreBitmapWidth, scoreBitmapHeight*3/4), paint);      
    }
    
    // Binds the score texture on the unit load gave it; texImage2D then replaces its whole image
    // with the bitmap.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);

    // load bitmap data into texture
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, scoreBitmap, 0);
  }
   
   Bitmap getDynamicBitmap () {
     return scoreBitmap;
   }  
   
   
  int [] textureName = new int[1];

  /**
   * Must run on the GL thread with a current context, before updateDynamicBitmap and render.
   */
  public void load (int arenaWidth, int arenaHeight, int viewWidth, int viewHeight) {

    this.arenaWidth = arenaWidth;
    this.arenaHeight = arenaHeight;
    
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;

    // A 1080 pixel view gives an 810 by 405 bitmap, a 2:1 ratio.
    scoreBitmapWidth = viewWidth * 3 / 4;
    scoreBitmapHeight = scoreBitmapWidth / 2;

    paint = new Paint();
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
    
    // create bitmap / canvas for dynamic drawing
    scoreBitmap = Bitmap.createBitmap(scoreBitmapWidth, scoreBitmapHeight, Bitmap.Config.ARGB_8888);
    
    scoreCanvas = new Canvas(scoreBitmap);
    
    GLES20.glDeleteShader (mVertexShaderName);
    GLES20.glDeleteShader (mFragmentShaderName);
    GLES20.glDeleteProgram(mProgramName);
    
    mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
    mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
    mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);
    
    // The program must be current for the sampler uniforms below to be set on it.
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
    
    // texture reads unit 6 and textureCaustics reads unit 1. render changes texture for some quads
    // but never changes textureCaustics.
    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glUniform1i(mTextureCausticsHandle, 1);
    
    GLES20.glDeleteBuffers(1, vertexBufferName, 0);
    
    GLES20.glGenBuffers (1, vertexBufferName, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
    // The size in bytes is the float count times four; unbinding afterwards leaves no array buffer
    // bound.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    GLES20.glDeleteTextures(1, textureName, 0);
    
    // The score texture uses linear filtering without mipmaps and clamps at the edges. GLES 2.0
    // requires both for bitmaps whose sizes are not powers of two.
    GLES20.glGenTextures(1, textureName, 0);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);

    // can be GL_NEAREST, GL_LINEAR, GL_NEAREST_MIPMAP_NEAREST, GL_NEAREST_MIPMAP_LINEAR, GL_LINEAR_MIPMAP_NEAREST or GL_LINEAR_MIPMAP_LINEAR
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        
    // can be GL_NEAREST or GL_LINEAR
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    
    // can be GL_CLAMP_TO_EDGE, GL_MIRRORED_REPEAT or GL_REPEAT
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);    
  }
  
  int coins;

  /**
   * Draws the window, the score bitmap, two round buttons and the Google+ button, in that order.
   * currTime is compared with touchTime for the pulse, while time drives the wobble and the
   * caustic scroll.
   */
  public void render (float [] projMatrix, long currTime, long time, float brightness, float visibility) {
    
    // Phases from 0 to about 2π that repeat every 8000 and 10000 units of time. Their sines shift
    // each quad by 5 per unit and also serve directly as a tilt, since Matrix.rotateM takes
    // degrees.
    float timeMod1 = (time % 8000L)/8000f*6.28f;
    float timeMod2 = (time % 10000L)/10000f*6.28f;
    
    float trans1 = Trigonometry.sin(timeMod1);
    float trans2 = Trigonometry.sin(2f + timeMod2);
    float rot1 = Trigonometry.sin(-1.5f + timeMod1);
        
    long dt = currTime-touchTime;
    
    float pulse = 0f;
    
    // Within 300 ms of a touch, dt/50 runs from 0 to 6, roughly one sine cycle of amplitude 0.07.
    // The selected button therefore shrinks to about 93 percent and returns to full size.
    if (dt > 300L) {
      pulse = 0f;
    }
    else {
      pulse = 0.07f*Trigonometry.sin(dt/50f);
    }
                
    float pulseScale;
    
    GLES20.glBlendFunc (GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    
    // render Dialog
    
    GLES20.glUseProgram(mProgramName);
    GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
    
    GLES20.glUniform2f(mResolutionHandle, viewWidth, viewHeight);
    GLES20.glUniform1f(mBrightnessHandle, brightness);
    GLES20.glUniform1f(mVisibilityHandle, visibility);

    // Fractions from 0 to 1 that repeat every 80000, 90000 and 120000 units. Adding them to the
    // caustic coordinates scrolls the pattern slowly, with each direction moving at its own rate.
    float timeDiv1 = (time%80000L)/80000f;
    float timeDiv2 = (time%90000L)/90000f;
    float timeDiv3 = (time%120000L)/120000f;
    
    GLES20.glUniform3f(mTimeHandle, timeDiv1, timeDiv2, timeDiv3);
    
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
    GLES20.glEnableVertexAttribArray(mAttribHandle);
    // Reads four tightly packed floats per vertex from the bound buffer: xy for position and zw
    // for texture coordinates.
    GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
    
    // "dialog window"
    
    GLES20.glUniform4f(mTexAreaHandle, 0.0f, 0.0f, 1.0f, 1.0f);
    
    // The window is centred at half the width and 55 percent of the height. Scaling by 400 and 550
    // gives 800 by 1100 units, because the quad spans -1 to 1.
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight*0.55f + 
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 400f, 550f, 1f);
    
    // The window art is sampled through unit 6 after TextureStore.setToSampler(26, 6), which is
    // why the score texture is bound to unit 6 again in the next block.
    TextureStore.setToSampler(26, 6);
    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // numbers
    
    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
    
    GLES20.glUniform4f(mTexAreaHandle, 0.0f, 0.0f, 1.0f, 1.0f);
    
    Matrix.setIdentityM(modelMatrix, 0);
    // The rotation comes before the -200 shift, so the score quad stays 200 units below the window
    // centre along the tilted axis. It is arenaWidth/2 by arenaWidth/5 in size, after integer
    // division.
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight/2 + 
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    Matrix.translateM(modelMatrix, 0, 0f, -200f, 0f);
    Matrix.scaleM(modelMatrix, 0, arenaWidth / 4, arenaWidth / 10, 1f);
    
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    // buttons
    
    GLES20.glUniform1i(mTextureHandle, 3);
    
    // Both buttons sample unit 3 through sub-regions about a third of the texture wide and a fifth
    // tall.
    GLES20.glUniform4f(mTexAreaHandle, 0.66f, 0.4f, 0.33f, 0.19f);

    // Only the selected button takes the pulse; the others stay at scale 1.
    pulseScale = (selection == STATE.PLAY_SELECTED ? 1f - pulse : 1f);
    
    Matrix.setIdentityM(modelMatrix, 0);
    // The Play button is centred at a quarter of the width and an eighth of the height and is 150
    // units across. Its hit ranges in onTouched centre on 0.25 and 0.125.
    Matrix.translateM(modelMatrix, 0, arenaWidth/4 + 5f*(trans1 + trans2), arenaHeight/8 + 
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 75f*pulseScale, 75f*pulseScale, 1f);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    
    GLES20.glUniform4f(mTexAreaHandle, 0.67f, 0.2f, 0.33f, 0.19f);
    
    pulseScale = (selection == STATE.MAINMENU_SELECTED ? 1f - pulse : 1f);
   
    Matrix.setIdentityM(modelMatrix, 0);
    // Mirrors the Play button at three quarters of the width. Flipping the signs of trans2 and
    // rot1 makes the two buttons drift and tilt out of step.
    Matrix.translateM(modelMatrix, 0, arenaWidth*3/4 + 5f*(trans1 - trans2), arenaHeight/8 +
        5f*(-trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 - rot1, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 75f*pulseScale, 75f*pulseScale, 1f);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

    
    // G+ buttons
    
    TextureStore.setToSampler(1, 6);
    // The sampler goes back to unit 6 after TextureStore.setToSampler(1, 6).
    GLES20.glUniform1i(mTextureHandle, 6);

    // When signed in, the button uses a narrower region and a 250 by 100 quad; otherwise a wider
    // region and a 550 by 130 quad.
    if (isSignedIn) {
      GLES20.glUniform4f(mTexAreaHandle, 0.5f, 0.58f, 0.31f, 0.13f);        
    }
    else {
      GLES20.glUniform4f(mTexAreaHandle, 0.5f, 0.45f, 0.5f, 0.13f);
    }

    pulseScale = (selection == STATE.GPLUS_SELECTED ? 1f - pulse : 1f);
    
    Matrix.setIdentityM(modelMatrix, 0);

    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(-trans1 + trans2), arenaHeight*0.2f +
        5f*(trans2 - rot1), 0f);    
    
    Matrix.rotateM(modelMatrix, 0, -trans1 - rot1, 0f, 0f, 1f);

    if (isSignedIn) {
      Matrix.scaleM(modelMatrix, 0, 125f*pulseScale, 50f*pulseScale, 1f);
    }
    else {
      Matrix.scaleM(modelMatrix, 0, 275f*pulseScale, 65f*pulseScale, 1f);
    }
    
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
  }
  
  /**
   * horPos and verPos are fractions measured from the same origin as render's positions, so the
   * buttons at arenaHeight/8 are hit around 0.125. A hit writes start positions, the touch time
   * and a random index into the first two or five entries of touchBurstBubblesData, so the array
   * needs at least five.
   */
  public void onTouched(float horPos, float verPos, BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData, 
      BubbleCradleRenderer renderer) {

    // Reset on every touch, so a touch that hits nothing stops any running pulse.
    selection = STATE.NONE;
    
    touchTime = System.currentTimeMillis();
    
    // burst buttons
      
    if (verPos > 0.075f && verPos < 0.175f) {
      
      if (horPos > 0.15f && horPos < 0.35f) {
        
        // Two bursts at x offsets of -50 and +25 around the Play button centre.
        for (int i = 0; i < 2; i++) {
          touchBurstBubblesData[i].touchCoordX = arenaWidth / 4 + i * 75 - 50;
          touchBurstBubblesData[i].touchCoordY = arenaHeight / 8;
          touchBurstBubblesData[i].touchTime = touchTime;
          touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
        }
        
        selection = STATE.PLAY_SELECTED;
        
        // Burst data and selection are set before the callback runs.
        renderer.onChallengeToGame ();
      }
      else if (horPos > 0.65f && horPos < 0.85f) {
        
        for (int i = 0; i < 2; i++) {
          touchBurstBubblesData[i].touchCoordX = arenaWidth*3 / 4 + i * 75 - 50;
          touchBurstBubblesData[i].touchCoordY = arenaHeight / 8;
          touchBurstBubblesData[i].touchTime = touchTime;
          touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
        }

        selection = STATE.MAINMENU_SELECTED;

        
        renderer.onChallengeToWelcome ();
      }
    }
    
    // Google+ button
    
    if (verPos > 0.15f && verPos < 0.25f) {
      // The hit width follows the drawn size: 0.4 to 0.6 for the narrow signed-in button, 0.2 to
      // 0.8 for the wide one.
      if (isSignedIn) {        
        if (horPos > 0.4f && horPos < 0.6f) {
          // Five bursts 50 units apart, from -100 to +100 around the centre; the wider button
          // below spaces them 100 units apart, from -200 to +200.
          for (int i = 0; i < 5; i++) {
            touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + i * 50 - 100;
            touchBurstBubblesData[i].touchCoordY = arenaHeight * 0.2f;
            touchBurstBubblesData[i].touchTime = touchTime;
            touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
          }

          selection = STATE.GPLUS_SELECTED;

          renderer.onGooglePlus ();
        }        
      }
      else {
        if (horPos > 0.2f && horPos < 0.8f) {
          for (int i = 0; i < 5; i++) {
            touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + i * 100 - 200;
            touchBurstBubblesData[i].touchCoordY = arenaHeight * 0.2f;
            touchBurstBubblesData[i].touchTime = touchTime;
            touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
          }

          selection = STATE.GPLUS_SELECTED;

          renderer.onGooglePlus ();
        }        
      }
    }
        

    // A band around the middle, 0.47 to 0.54 high and 0.3 to 0.7 wide. It leaves selection at
    // NONE, so no pulse plays.
    if (verPos > 0.47f && verPos < 0.54f) {
      if (horPos > 0.3f && horPos < 0.7f) {        
          for (int i = 0; i < 5; i++) {
            // Five bursts 75 units apart, from -150 to +150 around the centre, at half height.
            touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + i * 75 - 150;
            touchBurstBubblesData[i].touchCoordY = arenaHeight * 0.5f;
            touchBurstBubblesData[i].touchTime = touchTime;
            touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
          }

          renderer.onGooglePlusShow ();
          return;        
      }
    }    
  }
}

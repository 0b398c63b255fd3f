package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.game.bubblecradle.util.Trigonometry;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Help dialog drawn with GLES20 in the shape of ChallengeDialog: the info_dialog frame and a close
 * button at its top right corner that sways with time and shrinks briefly when tapped. All GL
 * calls need the GL thread with a current context.
 */
public class InfoDialog {

  /**
   * Whether the close button was hit last; render() pulses it only then.
   */
  private static enum STATE {NONE, CLOSE_SELECTED};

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

  public InfoDialog (Context context) {
    this.context = context;
    createMesh();
  }

  /**
   * Where the dialog was opened from, so close goes back there.
   */
  boolean fromWelcomeScreen;

  public void isFromWelcomeScreen (boolean fromWelcomeScreen) {
    this.fromWelcomeScreen = fromWelcomeScreen;
  }

  /**
   * UI thread, before WELCOME_TO_HELP: drops the last selection and pulse, so the dialog comes in
   * with its close button at rest. No GL calls.
   */
  public void prepare () {
    selection = STATE.NONE;
    touchTime = 0;
  }

  /**
   * Can be called again after the GL context is lost: old names are deleted before new ones are
   * made.
   */
  public void load (int arenaWidth, int arenaHeight, int viewWidth, int viewHeight) {

    this.arenaWidth = arenaWidth;
    this.arenaHeight = arenaHeight;

    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;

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
  }

  /**
   * time drives the sway and the caustics. currTime is compared with touchTime from
   * System.currentTimeMillis, so it must be on the same clock. The frame is 900 x 1400 arena
   * units around the arena centre; the close button sits at (0.85 W, 0.9 H), where onTouched
   * tests it.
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

    // "dialog window"

    GLES20.glUniform4f(mTexAreaHandle, 0.0f, 0.0f, 1.0f, 1.0f);

    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(trans1 + trans2), arenaHeight/2 +
        5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 450f, 700f, 1f);

    TextureStore.setToSampler(13, 6);
    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

    // close button

    GLES20.glUniform1i(mTextureHandle, 3);

    GLES20.glUniform4f(mTexAreaHandle, 0f, 0.6f, 0.33f, 0.19f);

    float scale1 = (selection == STATE.CLOSE_SELECTED ? 1f - scale0 : 1f);

    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth*0.85f + 5f*(trans1 - trans2), arenaHeight*0.9f +
        5f*(-trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 - rot1, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, 75f*scale1, 75f*scale1, 1f);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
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

      for (int i = 0; i < 2; i++) {
        touchBurstBubblesData[i].touchCoordX = arenaWidth*0.85f + i * 75 - 50;
        touchBurstBubblesData[i].touchCoordY = arenaHeight*0.9f;
        touchBurstBubblesData[i].touchTime = touchTime;
        touchBurstBubblesData[i].randIndex = (int) ((float) Math.random() * 100f);
      }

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

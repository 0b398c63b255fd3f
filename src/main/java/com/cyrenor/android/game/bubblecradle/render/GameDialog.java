package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
 * What the dialogs drawn in the shape of ChallengeDialog share: one unit quad and one GLES20
 * program with the caustics shimmer, quads that sway with time and shrink briefly when tapped, an
 * optional bitmap rebuilt from a Canvas and shown through a texture on unit 6, and the bursts a
 * tap starts. All GL calls need the GL thread with a current context.
 */
abstract class GameDialog {

  /**
   * When the last touch came, on the System.currentTimeMillis clock; beginRender() pulses from it.
   */
  long touchTime;

  /**
   * Shared by drawQuad and drawDynamicBitmap. Each draw rebuilds it from identity, so nothing
   * carries over between quads.
   */
  private float[] modelMatrix = new float[16];

  private int mVertexShaderName;
  private int mFragmentShaderName;
  private int mProgramName;

  private int mAttribHandle;
  private int mProjMatrixHandle;
  private int mModelMatrixHandle;
  private int mResolutionHandle;
  private int mBrightnessHandle;
  int mVisibilityHandle;
  int mTexAreaHandle;
  int mTextureHandle;
  private int mTextureCausticsHandle;
  private int mTimeHandle;

  /**
   * Static, so every dialog shares one vertex buffer, and each load() deletes the buffer name that
   * an earlier one made before making the one they all draw with.
   */
  private static FloatBuffer vertexBuffer;
  private static int[] vertexBufferName = new int[1];

  /**
   * False for a dialog with no dynamic bitmap: load() then makes neither the bitmap nor its
   * texture.
   */
  private final boolean hasDynamicBitmap;

  Bitmap bitmap;
  Canvas canvas;
  Paint paint;
  int bitmapWidth;
  int bitmapHeight;

  /**
   * This stays 0 when hasDynamicBitmap is false, because load() only generates the name then.
   */
  int [] textureName = new int[1];

  int viewWidth;
  int viewHeight;

  int arenaHeight;
  int arenaWidth;

  /**
   * The sway terms and the tap pulse of the frame being drawn, set by beginRender(). Periods of
   * 8 s and 10 s are mapped to about one turn (6.28), so the sway loops smoothly.
   */
  float trans1;
  float trans2;
  float rot1;
  float pulse;

  Context context;

  GameDialog (Context context, boolean hasDynamicBitmap) {
    this.context = context;
    this.hasDynamicBitmap = hasDynamicBitmap;
    // Every dialog's constructor replaces the shared static vertexBuffer. The contents are always
    // the same 24 floats.
    createMesh();
  }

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

    // Four bytes per float; native order because GL reads the buffer as raw memory.
    ByteBuffer bb = ByteBuffer.allocateDirect(COORDS.length * 4);
    bb.order(ByteOrder.nativeOrder());

    vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(COORDS);
    // Rewinds the buffer. put() left the position at 24, and glBufferData reads from the position
    // on.
    vertexBuffer.position(0);
  }

  /**
   * texArea.xy is the corner of a sub-rectangle of the texture and texArea.zw its size, so
   * (0,0,1,1) maps the whole texture and other values pick one atlas cell.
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

  /**
   * Can be called again after the GL context is lost: old shader, program, buffer and texture
   * names are deleted before new ones are made. On the first call the names are 0, which GL
   * ignores on delete.
   */
  public void load (int arenaWidth, int arenaHeight, int viewWidth, int viewHeight) {

    this.arenaWidth = arenaWidth;
    this.arenaHeight = arenaHeight;

    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;

    // This makes a new, empty bitmap and canvas on every load(). Whatever was drawn must be drawn
    // again before uploadDynamicBitmap.
    if (hasDynamicBitmap) {
      // The same size as ChallengeDialog's score bitmap: 810 x 405 for a 1080 wide view.
      bitmapWidth = viewWidth * 3 / 4;
      bitmapHeight = bitmapWidth / 2;

      paint = new Paint();
      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.FILL);

      bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(bitmap);
    }

    GLES20.glDeleteShader (mVertexShaderName);
    GLES20.glDeleteShader (mFragmentShaderName);
    GLES20.glDeleteProgram(mProgramName);

    mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
    mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
    mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);

    // glUniform1i acts on the program in use, so this must come before the sampler units are set
    // below.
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

    // Unit 6 for the main texture and unit 1 for caustics; render() changes the main one per draw.
    GLES20.glUniform1i(mTextureHandle, 6);
    GLES20.glUniform1i(mTextureCausticsHandle, 1);

    GLES20.glDeleteBuffers(1, vertexBufferName, 0);

    GLES20.glGenBuffers (1, vertexBufferName, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
    // The buffer was rewound in createMesh, so limit() is 24 floats, which is 96 bytes.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW);
    // Unbound here; beginRender binds it again before setting the attribute pointer.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    if (hasDynamicBitmap) {
      GLES20.glDeleteTextures(1, textureName, 0);

      GLES20.glGenTextures(1, textureName, 0);

      // glTexParameteri acts on the texture bound to the active unit, so the bind comes first.
      bindDynamicTexture();

      // The texture has no image until uploadDynamicBitmap. LINEAR without mipmaps and
      // CLAMP_TO_EDGE are what GLES 2.0 needs for a non-power-of-two size such as 810 x 405.
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
  }

  /**
   * Binds the dynamic bitmap's texture on unit 6, where the frames' textures also go.
   */
  void bindDynamicTexture () {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
  }

  /**
   * Draws a level as ScoreBoard.updateWorldLevelDisplay does: the world's name on the upper half,
   * and the level, counted from 1, as 'N' over level_63 on the lower half. The number ends at 0.4
   * of the width and '/63' follows it; a glyph is 0.7 of the height wide and renderBitmapNumber
   * steps by 0.7 of that, so the digits end at x + 0.49*height per digit.
   */
  void drawWorldAndLevel (int world, int level) {
    // Worlds count from 0. World 0 and any value not listed get world1_name.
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

    Bitmap b = BitmapFactory.decodeResource(context.getResources(), worldName);
    // For 810 x 405 this is x 101 to 708 and y 0 to 182.
    canvas.drawBitmap(b, null, new Rect(bitmapWidth/8, 0,
        bitmapWidth*7/8, (int) (0.45f*bitmapHeight)), paint);

    int levelNumber = level + 1;
    int numberHeight = (int) (0.45f*bitmapHeight);
    // Only one or two digits are allowed for: one below 10, two otherwise.
    int digits = levelNumber < 10 ? 1 : 2;

    // For a 405 high bitmap, numberHeight is 182. Two digits start at 324 - 178 = 146 and end near
    // 324.
    CanvasRendering.renderBitmapNumber(bitmapWidth*2/5 - (int) (numberHeight*0.49f*digits),
        bitmapHeight - numberHeight, numberHeight, levelNumber, canvas, context);

    b = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_63);
    // For 810 x 405 this is x 324 to 688 and y 251 to 378, the middle 70% of the number's height.
    canvas.drawBitmap(b, null, new Rect(bitmapWidth*2/5, bitmapHeight - (int) (0.85f*numberHeight),
        bitmapWidth*17/20, bitmapHeight - (int) (0.15f*numberHeight)), paint);
  }

  /**
   * Uploads the bitmap, as the Canvas left it, to its texture on unit 6; GL thread only, after
   * load().
   */
  void uploadDynamicBitmap () {
    bindDynamicTexture();

    // Each call replaces the texture's storage with the bitmap's current size and pixels.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
  }

  /**
   * Sets trans1, trans2, rot1 and pulse for this frame, and the program, uniforms and vertex
   * buffer that every quad of the dialog uses. time drives the sway and the caustics; currTime is
   * compared with touchTime, so it must be on the System.currentTimeMillis clock.
   */
  void beginRender (float [] projMatrix, long currTime, long time, float brightness, float visibility) {

    // The remainder is taken in long first. A large time cast to float would lose milliseconds.
    float timeMod1 = (time % 8000L)/8000f*6.28f;
    float timeMod2 = (time % 10000L)/10000f*6.28f;

    trans1 = Trigonometry.sin(timeMod1);
    trans2 = Trigonometry.sin(2f + timeMod2);
    rot1 = Trigonometry.sin(-1.5f + timeMod1);

    // With touchTime at 0, dt is huge and the pulse is 0.
    long dt = currTime-touchTime;

    // The tap pulse lasts 300 ms. sin(dt/50) covers about 6 radians, close to one full shrink and
    // recover, at most 7%.
    pulse = (dt > 300L ? 0f : 0.07f*Trigonometry.sin(dt/50f));

    // This is set per frame rather than in load(), so the dialog does not rely on the blend state
    // another draw left.
    GLES20.glBlendFunc (GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    GLES20.glUseProgram(mProgramName);
    GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);

    GLES20.glUniform2f(mResolutionHandle, viewWidth, viewHeight);
    GLES20.glUniform1f(mBrightnessHandle, brightness);
    GLES20.glUniform1f(mVisibilityHandle, visibility);

    // Caustics drift through one texture width over 80, 90 and 120 s; the texture must repeat for
    // this to look continuous.
    float timeDiv1 = (time%80000L)/80000f;
    float timeDiv2 = (time%90000L)/90000f;
    float timeDiv3 = (time%120000L)/120000f;

    GLES20.glUniform3f(mTimeHandle, timeDiv1, timeDiv2, timeDiv3);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
    GLES20.glEnableVertexAttribArray(mAttribHandle);
    // Stride 0 means tightly packed vertices of 4 floats each. Offset 0 is into the bound buffer,
    // not a client array.
    GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
  }

  /**
   * Sets the model matrix for one quad centred at x, y, tilted by angle degrees, with half sizes
   * halfWidth and halfHeight, and draws it.
   */
  void drawQuad (float x, float y, float angle, float halfWidth, float halfHeight) {
    // The steps apply to a vertex in reverse. It is scaled first, then tilted, then moved, so the
    // half sizes stay along the quad's own axes.
    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, x, y, 0f);
    Matrix.rotateM(modelMatrix, 0, angle, 0f, 0f, 1f);
    Matrix.scaleM(modelMatrix, 0, halfWidth, halfHeight, 1f);
    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
  }

  /**
   * Draws the whole of the store's texture as the frame, centred across the arena at height y
   * with the sway of ChallengeDialog's frame. The texture goes on unit 6, replacing the dynamic
   * bitmap's, which drawDynamicBitmap binds again.
   */
  void drawFrame (int texture, float y, float halfWidth, float halfHeight) {
    GLES20.glUniform4f(mTexAreaHandle, 0.0f, 0.0f, 1.0f, 1.0f);

    TextureStore.setToSampler(texture, 6);
    // InfoDialog.render points the sampler at unit 3 for its button, so it is set back to 6 for
    // every frame.
    GLES20.glUniform1i(mTextureHandle, 6);
    // trans1 + trans2 lies in -2..2, so the frame drifts up to 10 units. The tilt stays within
    // about 2 degrees.
    drawQuad(arenaWidth/2 + 5f*(trans1 + trans2), y + 5f*(trans2 + rot1), -trans1 + rot1, halfWidth, halfHeight);
  }

  /**
   * Draws the dynamic bitmap, arenaWidth/2 by arenaWidth/5, with the frame's sway about the
   * point centred across the arena at height y. offsetY comes after the rotation, so the bitmap
   * keeps that distance from the point as it tilts. The texArea set by drawFrame is kept.
   */
  void drawDynamicBitmap (float y, float offsetY) {
    bindDynamicTexture();

    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.translateM(modelMatrix, 0, arenaWidth/2 + 5f*(trans1 + trans2), y + 5f*(trans2 + rot1), 0f);
    Matrix.rotateM(modelMatrix, 0, -trans1 + rot1, 0f, 0f, 1f);
    Matrix.translateM(modelMatrix, 0, 0f, offsetY, 0f);
    // The sizes use integer division. A 1080 wide arena gives half sizes of 270 by 108.
    Matrix.scaleM(modelMatrix, 0, arenaWidth / 4, arenaWidth / 10, 1f);

    GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
  }

  /**
   * Starts count bursts in the slots from first on, 75 arena units apart along height y, the
   * first at x - offset, each stamped with time.
   */
  void burst (BubbleCradleRenderer.TouchBurstBubblesData [] touchBurstBubblesData, int first, int count,
      float x, float offset, float y, long time) {
    for (int i = 0; i < count; i++) {
      // touchBurstBubblesData needs at least first + count slots.
      touchBurstBubblesData[first + i].touchCoordX = x + i * 75 - offset;
      touchBurstBubblesData[first + i].touchCoordY = y;
      touchBurstBubblesData[first + i].touchTime = time;
      // This gives 0 to 99, since Math.random() is below 1.
      touchBurstBubblesData[first + i].randIndex = (int) ((float) Math.random() * 100f);
    }
  }
}

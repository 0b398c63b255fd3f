/*
 * Draws an animated title menu with OpenGL ES 2.0 and turns touches on it into menu actions and
 * bubble bursts. The constructor fills a client-side quad, and load then compiles the shader
 * program and uploads that quad to a GPU buffer, so load must run on the GL thread before render.
 * Each render frame draws every element with the same quad, moved, tilted and scaled by its own
 * model matrix, and samples its own region of a texture atlas. The shader also adds a scrolling
 * caustic light from a second texture. processInput records the touched button and the touch time,
 * which render reads to wiggle that button, fills a patch of burst slots, tells the renderer which
 * button was hit, and returns the next slot index.
 */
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

public class Welcome {

    /**
     * Shared by all instances: each constructor call refills it, and load copies it to the GPU
     * buffer whose name is kept in vertexBufferName.
     */
    private static FloatBuffer vertexBuffer;
    private static int[] vertexBufferName = new int[1];

    /**
     * Gives render and processInput the sound, music and ad-free flags and receives the button
     * clicks.
     */
    BubbleCradleRenderer bubbleCradleRenderer;

    /**
     * The quad spans -1..1, so these values act as half-sizes: a title width of 500 draws 1000
     * units wide. processInput uses twice the width when it spreads burst bubbles across a button.
     */
    private float titleWidth = 500;
    private float titleHeight = 200;
    private float levelsButtonWidth = 256;
    private float levelsButtonHeight = 75;
    private float arcadeButtonWidth = 256;
    private float arcadeButtonHeight = 75;
    private float rateButtonWidth = 256;
    private float rateButtonHeight = 75;
    private float soundButtonWidth = 64;
    private float soundButtonHeight = 64;
    private float musicButtonWidth = 64;
    private float musicButtonHeight = 64;
    private float helpButtonWidth = 64;
    private float helpButtonHeight = 64;

    /**
     * Scratch matrix that is rebuilt from identity for each element drawn in render.
     */
    private float[] modelMatrix = new float[16];

    private int mAttribHandle;
    private int mProgramName;
    private int mVertexShaderName;
    private int mFragmentShaderName;
    private int mTextureHandle;
    private int mTextureCausticsHandle;
    private int mProjMatrixHandle;
    private int mModelMatrixHandle;
    private int mTimeHandle;
    private int mResolutionHandle;
    private int mBrightnessHandle;
    private int mVisibilityHandle;
    private int mTexAreaHandle;

    /**
     * Starts at 0, so before the first touch dt in render is very large and no button wiggles.
     */
    private long touchTime;

    /**
     * Stays null until the first processInput call; render's comparisons then match no button.
     */
    private STATE state;

    private int arenaWidth;
    private int arenaHeight;

    /**
     * ADFREE and FB have no size fields of their own; render and processInput size them from the
     * help button sizes.
     */
    public enum STATE {IDLE, LEVELS, ARCADE, RATE, MUSIC, SOUND, HELP, ADFREE, FB}

    /**
     * Needs no GL context, because createMesh only fills client memory; the GPU objects are made
     * later in load.
     */
    public Welcome(Context context, BubbleCradleRenderer bubbleCradleRenderer)
    {
        this.bubbleCradleRenderer = bubbleCradleRenderer;
        createMesh();
    }

    //mesh created in the size of -1..1, with world orientation
    private void createMesh()
    {
        // Each vertex holds four floats: x and y in -1..1, then u and v in 0..1. The top-left
        // corner (-1, 1) maps to uv (0, 0), so v grows downward. Six vertices make two triangles.
        float[] COORDS = {
                -1.0f, 1.0f, 0.0f, 0.0f,
                -1.0f, -1.0f, 0.0f, 1.0f,
                1.0f, -1.0f, 1.0f, 1.0f,
                -1.0f, 1.0f, 0.0f, 0.0f,
                1.0f, -1.0f, 1.0f, 1.0f,
                1.0f, 1.0f, 1.0f, 0.0f};

        // A direct buffer in native byte order is required so GLES20 can read the floats.
        ByteBuffer bb = ByteBuffer.allocateDirect(COORDS.length * 4); //number of bytes for floats
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(COORDS);
        // put advanced the position to the end; rewinding to 0 lets glBufferData read from the
        // first float.
        vertexBuffer.position(0);
    }

    /**
     * texArea holds an atlas offset in xy and a size in zw. For example, (0, 0.44, 0.49, 0.17)
     * maps the quad's uv 0..1 onto u 0..0.49 and v 0.44..0.61.
     */
    public String getVertexShaderCode()
    {
        return "attribute vec4 vAttribute;" +
                "uniform mat4 projMatrix;" +
                "uniform mat4 modelMatrix;" +
                "uniform vec4 texArea;" +
                "varying vec2 texCoord;" +
                "void main() {" +
                "	gl_Position = projMatrix * modelMatrix * vec4(vAttribute.xy, 0.0, 1.0);" +
                "	texCoord = texArea.xy + vAttribute.zw*texArea.zw;" +
                "}";
    }

    /**
     * The two caustic samples scroll in different directions over screen-space coordinates. Their
     * product, times 0.3, plus brightness is added to rgb, and visibility scales alpha so the
     * whole menu can fade.
     */
    public String getFragmentShaderCode()
    {
        return "precision mediump float;" +
                "uniform sampler2D texture;" +
                "uniform sampler2D textureCaustics;" +
                "uniform float brightness;" +
                "uniform float visibility;" +
                "uniform vec3 time;" +
                "uniform vec2 resolution;" +
                "varying vec2 texCoord;" +
                "void main() {" +
                "	gl_FragColor = texture2D(texture, texCoord);" +
                "	float causCol1 = texture2D(textureCaustics, 1.5*gl_FragCoord.xy/resolution+time.xy).g;" +
                "	float causCol2 = texture2D(textureCaustics, 1.5*gl_FragCoord.xy/resolution-time.zy).b;" +
                "	gl_FragColor.rgb += vec3(causCol1*causCol2*0.3 + brightness);" +
                "	gl_FragColor.a *= visibility;" +
                "}";
    }

    /**
     * The arena sizes set the layout in render and processInput, and the view sizes feed the
     * resolution uniform. Calling it again rebuilds every GL object.
     */
    public void load(int arenaWidth, int arenaHeight, int viewWidth, int viewHeight)
    {
        this.arenaWidth = arenaWidth;
        this.arenaHeight = arenaHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

            // Frees the objects from a previous load before new ones are made. On the first call
            // the names are 0, which glDelete calls ignore.
            GLES20.glDeleteShader(mVertexShaderName);
            GLES20.glDeleteShader(mFragmentShaderName);
            GLES20.glDeleteProgram(mProgramName);

            mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
            mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
            mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);
            GLES20.glUseProgram(mProgramName);

            mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
            mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
            mProjMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "projMatrix");
            mModelMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "modelMatrix");
            mBrightnessHandle = GLES20.glGetUniformLocation(mProgramName, "brightness");
            mVisibilityHandle = GLES20.glGetUniformLocation(mProgramName, "visibility");
            mTexAreaHandle = GLES20.glGetUniformLocation(mProgramName, "texArea");
            mTextureCausticsHandle = GLES20.glGetUniformLocation(mProgramName, "textureCaustics");
            mTimeHandle = GLES20.glGetUniformLocation(mProgramName, "time");
            mResolutionHandle = GLES20.glGetUniformLocation(mProgramName, "resolution");

            // The main sampler reads texture unit 6 and the caustics sampler reads unit 1; render
            // switches the main sampler between units 6 and 3.
            GLES20.glUniform1i(mTextureHandle, 6);
            GLES20.glUniform1i(mTextureCausticsHandle, 1);

            // Deleting before generating keeps repeated loads from leaving a previous buffer
            // allocated.
            GLES20.glDeleteBuffers(1, vertexBufferName, 0);
            GLES20.glGenBuffers(1, vertexBufferName, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);

            // load vertices to GPU memory
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW);
            // Unbinds so later buffer calls elsewhere do not change this buffer; render binds it
            // again each frame.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Set by load and passed as the resolution uniform, so gl_FragCoord divided by it runs from 0
     * to 1 across the view.
     */
    int viewWidth; int viewHeight;
    /**
     * time drives the sway and caustic motion, while the button wiggle uses the wall clock against
     * touchTime. The program and blend state are set here because other drawing may change them
     * between frames.
     */
    public void render(float[] projMatrix, long time, float brightness, float visibility)
    {
        // Standard alpha blending, which lets the visibility uniform fade elements over what is
        // behind them.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(mProgramName);

        // Phases in radians with periods of 8 s and 10 s. For example, time 2000 gives
        // 2000/8000*6.28 = 1.57, so sin is about 1. The sway values stay within -1..1 and drive
        // small sway offsets and tilts.
        float phase8s = (time%8000)/8000.0f*6.28f;
        float phase10s = (time%10000)/10000.0f*6.28f;
        // Different phase offsets and periods keep the elements from swaying in unison.
        float sway1 = Trigonometry.sin(phase8s);
        float sway2 = Trigonometry.sin(2+phase10s);
        float sway3 = Trigonometry.sin(1.5f+phase8s);
        float sway4 = Trigonometry.sin(-2.5f+phase10s);

        // Time since the last processInput call; it chooses whether the touched button is still
        // wiggling.
        long dt = System.currentTimeMillis() - touchTime;

        // short shrink wiggle of the last touched button
        float deltaButton = 0;
        if (dt > 300) deltaButton = 0;
        else {
            // Over 300 ms, dt/50 runs from 0 to 6, almost one sine cycle. At dt 78 the sine is
            // about 1, so the button shrinks by 7%; at dt 236 it is about -1, so it grows by 7%.
            deltaButton = 0.07f*Trigonometry.sin(dt / 50f);
        }

        GLES20.glUniform2f(mResolutionHandle, viewWidth, viewHeight);

        // Fractions from 0 to 1 that repeat every 80, 90 and 120 seconds and move the caustic
        // samples.
        float s1 = (time%80000)/80000f;
        float s2 = (time%90000)/90000f;
        float s3 = (time%120000)/120000f;
        GLES20.glUniform3f(mTimeHandle, s1, s2, s3);
        GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
        GLES20.glUniform1f(mBrightnessHandle, brightness);
        GLES20.glUniform1f(mVisibilityHandle, visibility);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
        GLES20.glEnableVertexAttribArray(mAttribHandle);
        // Four floats per vertex, tightly packed, read from the bound buffer at offset 0. This
        // matches the layout built in createMesh.
        GLES20.glVertexAttribPointer(mAttribHandle, 4,
                GLES20.GL_FLOAT, false,
                0, 0);
        //TitleScreen
        GLES20.glUniform1i(mTextureHandle, 6);
        // Runs just before the title draw, which samples unit 6.
        TextureStore.setToSampler(1,6);
        GLES20.glUniform4f(mTexAreaHandle, 0f, 0f, 1f, 0.43f);
        Matrix.setIdentityM(modelMatrix, 0);
        // The title centre sways by up to about 20 units horizontally and 10 vertically around its
        // base position.
        Matrix.translateM(modelMatrix, 0, arenaWidth / 2 + (sway1 + sway2) * 10, arenaHeight - 330 + (sway1 - sway2) * 5, 0);
        // rotateM takes degrees, so a sway value in -1..1 tilts the quad by at most about one
        // degree.
        Matrix.rotateM(modelMatrix, 0, sway2, 0, 0, 1);
        Matrix.scaleM(modelMatrix, 0, titleWidth, titleHeight, 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        //ArcadeButton
        GLES20.glUniform4f(mTexAreaHandle, 0f, 0.44f, 0.49f, 0.17f);
        // Only the button named by the last touch's state wiggles; all the others use a scale
        // factor of 1.
        float bDeltaButton = state == STATE.ARCADE ? deltaButton : 0;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, arenaWidth / 2 - (sway1 + sway4) * 5, arenaHeight - 750 + (sway1 - sway4) * 5, 0);
        Matrix.rotateM(modelMatrix, 0, sway1, 0, 0, 1);
        // The wiggle shrinks width and height by the same factor, so the button keeps its aspect
        // ratio.
        Matrix.scaleM(modelMatrix, 0, arcadeButtonWidth * (1 - bDeltaButton), arcadeButtonHeight * (1 - bDeltaButton), 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        //LevelsButton
        GLES20.glUniform4f(mTexAreaHandle, 0f, 0.64f, 0.49f, 0.17f);
        bDeltaButton = state == STATE.LEVELS ? deltaButton : 0;
        Matrix.setIdentityM(modelMatrix, 0);
        // This button tilts with sway4 rather than the sway1 or sway3 used in its position.
        Matrix.translateM(modelMatrix, 0, arenaWidth / 2 + (sway1 + sway3) * 5, arenaHeight - 950 - (sway1 - sway3) * 5, 0);
        Matrix.rotateM(modelMatrix, 0, sway4, 0, 0, 1);
        Matrix.scaleM(modelMatrix, 0, levelsButtonWidth * (1 - bDeltaButton), levelsButtonHeight * (1 - bDeltaButton), 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        // RateButton
        GLES20.glUniform4f(mTexAreaHandle, 0f, 0.84f, 0.49f, 0.17f);
        bDeltaButton = state == STATE.RATE ? deltaButton : 0;
        Matrix.setIdentityM(modelMatrix, 0);
        // Vertically it combines sway2 and sway3, not the pair used horizontally.
        Matrix.translateM(modelMatrix, 0, arenaWidth / 2 + (-sway4 - sway3) * 5, arenaHeight - 1150 - (sway2 - sway3) * 5, 0);
        Matrix.rotateM(modelMatrix, 0, sway3, 0, 0, 1);
        Matrix.scaleM(modelMatrix, 0, rateButtonWidth * (1 - bDeltaButton), rateButtonHeight * (1 - bDeltaButton), 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        //buttons
        GLES20.glUniform1i(mTextureHandle, 3);
        //soundButton
        GLES20.glUniform4f(mTexAreaHandle, 0.67f, 0f, 0.33f, 0.19f);
        bDeltaButton = state == STATE.SOUND ? deltaButton : 0;
        Matrix.setIdentityM(modelMatrix, 0);
        // Placed at seven eighths of the arena width, the same column that processInput checks
        // with x above 0.8.
        Matrix.translateM(modelMatrix, 0, arenaWidth*7/8 + (sway2 + sway4) * 5, arenaHeight - 1375 + (sway2 - sway4) * 5, 0);
        Matrix.rotateM(modelMatrix, 0, sway2-sway4, 0, 0, 1);
        Matrix.scaleM(modelMatrix, 0, soundButtonWidth * (1 - bDeltaButton), soundButtonHeight * (1 - bDeltaButton), 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        //sound effects disabled
        if (!bubbleCradleRenderer.isEffectSoundEnabled) {
            // Redraws the same quad with the sound button's model matrix still set, so the
            // disabled-mark region is drawn over the icon. It must stay between the sound draw and
            // the next matrix reset.
            GLES20.glUniform4f(mTexAreaHandle, 0f, 0.4f, 0.33f, 0.19f);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
        //MusicButton
        GLES20.glUniform4f(mTexAreaHandle, 0.33f, 0f, 0.33f, 0.19f);
        bDeltaButton = state == STATE.MUSIC ? deltaButton : 0;
        Matrix.setIdentityM(modelMatrix, 0);
        // Unlike the sound button, the music button has no rotation.
        Matrix.translateM(modelMatrix, 0, arenaWidth*7/8 + (sway3 + sway4) * 5, arenaHeight - 1525 + (sway3 - sway4) * 5, 0);
        Matrix.scaleM(modelMatrix, 0, musicButtonWidth * (1 - bDeltaButton), musicButtonHeight * (1 - bDeltaButton), 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        //not playing music
        if (!bubbleCradleRenderer.isAmbientSoundEnabled) {
            // Uses the same overlay region as the sound button and again reuses the music button's
            // matrix.
            GLES20.glUniform4f(mTexAreaHandle, 0f, 0.4f, 0.33f, 0.19f);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
        //Help
        GLES20.glUniform4f(mTexAreaHandle, 0f, 0f, 0.33f, 0.19f);
        bDeltaButton = state == STATE.HELP ? deltaButton : 0;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, arenaWidth/8 + (sway3 + sway1) * 5, arenaHeight - 1450 + (sway3 - sway1) * 5, 0);
        Matrix.scaleM(modelMatrix, 0, helpButtonWidth * (1 - bDeltaButton), helpButtonHeight * (1 - bDeltaButton), 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        // Switches back to unit 6, because the ad-free and FB regions are in the title-screen
        // texture.
        GLES20.glUniform1i(mTextureHandle, 6);
        //AdFree
        if (!bubbleCradleRenderer.isAdFree()) {
            // Drawn only while the renderer reports it is not ad-free; processInput checks the
            // same flag before it accepts a touch here.
            GLES20.glUniform4f(mTexAreaHandle, 0.505f, 0.82f, 0.16f, 0.18f);
            bDeltaButton = state == STATE.ADFREE ? deltaButton : 0;
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, arenaWidth / 2 + (-sway3 - sway1) * 5, arenaHeight - 1450 + (-sway3 - sway1) * 5, 0);
            Matrix.scaleM(modelMatrix, 0, helpButtonWidth * (1 - bDeltaButton), helpButtonHeight * (1 - bDeltaButton), 1);
            GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
        //FB
        GLES20.glUniform4f(mTexAreaHandle, 0.67f, 0.82f, 0.31f, 0.17f);
        bDeltaButton = state == STATE.FB ? deltaButton : 0;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, arenaWidth / 2 + (-sway3 + sway1) * 5, arenaHeight - 1650 + (-sway3 + sway1) * 5, 0);
        // Twice the help width and the same height, so the FB quad is twice as wide as it is tall.
        Matrix.scaleM(modelMatrix, 0, helpButtonWidth*2 * (1 - bDeltaButton), helpButtonHeight * (1 - bDeltaButton), 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Touch coordinates are fractions of the arena, since the burst positions are built as
     * fraction times arena size. The slots from touchBurstBubblesDataIndex to one patch beyond it
     * must lie inside the array.
     */
    public int processInput(float touchWorldX,
                            float touchWorldY,
                            BubbleCradleRenderer.TouchBurstBubblesData[] touchBurstBubblesData,
                            int touchBurstBubblesDataIndex,
                            BubbleCradleRenderer bubbleCradleRenderer
    )
    {
        // Every touch updates touchTime and resets state, even when it hits no button, and any
        // wiggle then stops.
        touchTime = System.currentTimeMillis();
        state = STATE.IDLE;
        int retVal = touchBurstBubblesDataIndex;
        // The burst array is split into four patches. For example, 32 slots give 8 bubbles per
        // patch.
        int bubblesPerPatch = touchBurstBubblesData.length/4;
        // The middle column holds the three large buttons, stacked in separate y bands, and also
        // the ad-free and FB targets below them.
        if (touchWorldX > 0.25f && touchWorldX < .75f) {

            if (touchWorldY > 0.28f && touchWorldY < 0.36f) {
                state = STATE.RATE;
                for (int i=retVal; i < retVal + bubblesPerPatch; i++) {
                    // Spreads the bubbles evenly across the button's full drawn width. With 8
                    // bubbles and a width of 256, the first one sits at (0.5/8 - 0.5) * 512 = -224
                    // from the centre.
                    touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + 2*rateButtonWidth*  ((i-retVal+0.5f)/bubblesPerPatch - 0.5f);
                    // Random height within half the button height above the band's base fraction
                    // of the arena height.
                    touchBurstBubblesData[i].touchCoordY = 0.31f*arenaHeight + rateButtonHeight/2 * (float)Math.random();
                    touchBurstBubblesData[i].touchTime = touchTime;
                    // A random integer from 0 to 99 for each bubble.
                    touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
                }
                // Advances by a full patch even though the loop wrote only that patch, so the next
                // touch writes the slots after it.
                retVal += bubblesPerPatch;
                bubbleCradleRenderer.welcomeButtonClick(STATE.RATE);
            }
            else if (touchWorldY > 0.4f && touchWorldY < 0.48f) {
                state = STATE.LEVELS;
                for (int i=retVal; i < retVal + bubblesPerPatch; i++) {
                    touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + 2*levelsButtonWidth*  ((i-retVal+0.5f)/bubblesPerPatch - 0.5f);
                    touchBurstBubblesData[i].touchCoordY = 0.44f*arenaHeight + levelsButtonHeight/2 * (float)Math.random();
                    touchBurstBubblesData[i].touchTime = touchTime;
                    touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
                }
                retVal += bubblesPerPatch;
                bubbleCradleRenderer.welcomeButtonClick(STATE.LEVELS);
            }
            else if (touchWorldY > 0.52f && touchWorldY < 0.6f) {
                state = STATE.ARCADE;
                for (int i=retVal; i < retVal + bubblesPerPatch; i++) {
                    touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + 2*arcadeButtonWidth*( (i-retVal+0.5f)/bubblesPerPatch - 0.5f);
                    touchBurstBubblesData[i].touchCoordY = 0.56f*arenaHeight + arcadeButtonHeight/2 * (float)Math.random();
                    touchBurstBubblesData[i].touchTime = touchTime;
                    touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
                }
                retVal += bubblesPerPatch;
                bubbleCradleRenderer.welcomeButtonClick(STATE.ARCADE);
            } else {
                // Checked only when no large-button band matched. Its y band does not overlap the
                // FB band, so at most one of the two fires.
                if (!bubbleCradleRenderer.isAdFree() && touchWorldY > 0.1f && touchWorldY < 0.2f && touchWorldX > 0.4f && touchWorldX < 0.6f) {
                    state = STATE.ADFREE;
                    // Steps by 4, so only every fourth slot in the patch is written, yet retVal
                    // still advances by the whole patch.
                    for (int i=retVal; i < retVal + bubblesPerPatch; i+=4) {
                        touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + 2*helpButtonWidth * ((i-retVal+0.5f)/bubblesPerPatch - 0.5f);
                        touchBurstBubblesData[i].touchCoordY = 0.15f*arenaHeight + arcadeButtonHeight/2 * (float)Math.random();
                        touchBurstBubblesData[i].touchTime = touchTime;
                        touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
                    }
                    retVal += bubblesPerPatch;
                    bubbleCradleRenderer.welcomeButtonClick(STATE.ADFREE);
                }
                // The lowest band of the middle column, narrower in x than the large buttons.
                if (touchWorldY > 0.0f && touchWorldY < 0.07f && touchWorldX > 0.35f && touchWorldX < 0.65f) {
                    state = STATE.FB;
                    for (int i=retVal; i < retVal + bubblesPerPatch; i+=4) {
                        touchBurstBubblesData[i].touchCoordX = arenaWidth / 2 + 2*helpButtonWidth * ((i-retVal+0.5f)/bubblesPerPatch - 0.5f);
                        touchBurstBubblesData[i].touchCoordY = 0.05f*arenaHeight + arcadeButtonHeight/2 * (float)Math.random();
                        touchBurstBubblesData[i].touchTime = touchTime;
                        touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
                    }
                    retVal += bubblesPerPatch;
                    bubbleCradleRenderer.welcomeButtonClick(STATE.FB);
                }
            }
        }
        else if (touchWorldX < 0.2f && touchWorldY < 0.2f && touchWorldY > 0.1f) {
            state = STATE.HELP;
            for (int i=retVal; i < retVal + bubblesPerPatch; i+=4) {
                // A spread of one help width, not two, centred at five fortieths of the arena
                // width.
                touchBurstBubblesData[i].touchCoordX = arenaWidth*5/40 + helpButtonWidth * ((i-retVal+0.5f)/bubblesPerPatch - 0.5f);
                touchBurstBubblesData[i].touchCoordY = 0.15f*arenaHeight + helpButtonHeight/2 * (float)Math.random();
                touchBurstBubblesData[i].touchTime = touchTime;
                touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
            }
            retVal += bubblesPerPatch;
            bubbleCradleRenderer.welcomeButtonClick(STATE.HELP);
        }
        else if (touchWorldX > 0.8f) {
            if (touchWorldY < 0.25f && touchWorldY > 0.15f) {
                state = STATE.SOUND;
                for (int i=retVal; i < retVal + bubblesPerPatch; i+=4) {
                    // Centred at 35/40 of the arena width, the same column render uses for these
                    // icons.
                    touchBurstBubblesData[i].touchCoordX = arenaWidth*35/40 + soundButtonWidth * ((i-retVal+0.5f)/bubblesPerPatch - 0.5f);
                    touchBurstBubblesData[i].touchCoordY = 0.2f*arenaHeight + soundButtonHeight/2 * (float)Math.random();
                    touchBurstBubblesData[i].touchTime = touchTime;
                    touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
                }
                retVal += bubblesPerPatch;
                bubbleCradleRenderer.welcomeButtonClick(STATE.SOUND);
            }
            else if (touchWorldY < 0.15f && touchWorldY > 0.05f) {
                state = STATE.MUSIC;
                for (int i=retVal; i < retVal + bubblesPerPatch; i+=4) {
                    touchBurstBubblesData[i].touchCoordX = arenaWidth*35/40 + musicButtonWidth * ((i-retVal+0.5f)/bubblesPerPatch - 0.5f);
                    touchBurstBubblesData[i].touchCoordY = 0.1f*arenaHeight + musicButtonHeight/2 * (float)Math.random();
                    touchBurstBubblesData[i].touchTime = touchTime;
                    touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
                }
                retVal += bubblesPerPatch;
                bubbleCradleRenderer.welcomeButtonClick(STATE.MUSIC);
            }
        }
        // The next free slot, wrapped to 0 at the end so the array works as a ring. For example,
        // with 32 slots and an index of 24, a hit returns 32 % 32 = 0. A touch that hits nothing
        // returns the index unchanged.
        return retVal % touchBurstBubblesData.length;
    }

}

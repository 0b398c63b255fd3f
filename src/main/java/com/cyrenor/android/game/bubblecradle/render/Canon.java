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
 * The cannon at the bottom centre, its laser guide and the power-up control on its left. Sprites
 * come from the score board atlas (texture 8 of the store) on unit 4; the laser is a plain coloured
 * strip of the same quad.
 */
public class Canon {
	// Twenty fallen bubbles at 5 coins each buy one power bubble.
	private static final int POWERUP_PRICE = 100;

	/**
	 * Static, shared by every Canon; load deletes and remakes the one GL buffer name.
	 */
	private static FloatBuffer vertexBuffer;
	private static int[] vertexBufferName = new int[1];

	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mProgramName;

	private int mAttribHandle;
	private int mProjMatrixHandle;
	private int mModelMatrixHandle;
	private int mTextureHandle;
	private int mBrightnessHandle;
	private int mVisibilityHandle;
	private int mTexAreaHandle;
	private int mColorHandle;
	private int mColorMixHandle;

	/**
	 * Reused for every quad each frame to avoid allocating per draw.
	 */
	private float[] modelMatrix = new float[16];

	int arenaWidth;
	int arenaHeight;
	int viewWidth;
	int viewHeight;

	/**
	 * Degrees counterclockwise from straight up; set on the UI thread, read by render.
	 */
	private float angle;
	private int laserVisibility;
	private long touchTime;

	/**
	 * Ty is 0 on the top edge and 1 on the bottom; the shader also passes it on as 'along', so the
	 * laser is strongest at the cannon end.
	 */
	private void createMesh()	{
		// create mesh
		float COORDS[] = new float[] {
				//Vx, Vy, Tx, Ty
				-1, +1, 0, 0,
				-1, -1, 0, 1,
				+1, -1, 1, 1,
				-1, +1, 0, 0,
				+1, -1, 1, 1,
				+1, +1, 1, 0,
		};
		ByteBuffer bb = ByteBuffer.allocateDirect(COORDS.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(COORDS);
		vertexBuffer.position(0);
	}

	public String getVertexShaderCode() {
		String code =
		  "attribute vec4 vAttribute;"
		+ "uniform mat4 projMatrix;"
		+ "uniform mat4 modelMatrix;"
		+ "uniform vec4 texArea;"
		+ "varying vec2 texCoord;"
		+ "varying float along;"

		+ "void main() {"
		+ "	gl_Position = projMatrix * modelMatrix * vec4(vAttribute.xy, 0.0, 1.0);"
		+ "	texCoord = texArea.xy + texArea.zw*vAttribute.zw;"
		+ "	along = vAttribute.w;"
		+ "}";
		return code;
	};
	public String getFragmentShaderCode() {
		String code =
		  "precision mediump float;"
		+ "uniform sampler2D texture;"
		+ "uniform float visibility;"
		+ "uniform float brightness;"
		+ "uniform vec4 color;"
		+ "uniform float colorMix;"
		+ "varying vec2 texCoord;"
		+ "varying float along;"
		+ "void main() {"
		// colorMix 1 draws the laser: the colour fades out from the cannon (along 1) to the far end.
		+ "	gl_FragColor = mix(texture2D(texture, texCoord), vec4(color.rgb, color.a*along), colorMix);"

		+ "	gl_FragColor.rgb += vec3(brightness);"

		+ "	gl_FragColor.a *= visibility;"
		+ "}";
		return code;
	};

	public Canon(Context ctx)	{
		createMesh();
	}

	public void load(int arenaWidth, int arenaHeight, int viewWidth, int viewHeight)	{
		this.arenaWidth = arenaWidth;
		this.arenaHeight = arenaHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		// Init OGL resources
		GLES20.glDeleteShader(mVertexShaderName);
		GLES20.glDeleteShader(mFragmentShaderName);
		GLES20.glDeleteProgram(mProgramName);
		mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
		mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
		mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);

		GLES20.glUseProgram(mProgramName);
		mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
		mProjMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "projMatrix");
		mModelMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "modelMatrix");
		mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
		mBrightnessHandle = GLES20.glGetUniformLocation(mProgramName, "brightness");
		mVisibilityHandle = GLES20.glGetUniformLocation(mProgramName, "visibility");
		mTexAreaHandle = GLES20.glGetUniformLocation(mProgramName, "texArea");
		mColorHandle = GLES20.glGetUniformLocation(mProgramName, "color");
		mColorMixHandle = GLES20.glGetUniformLocation(mProgramName, "colorMix");

		GLES20.glUniform1i(mTextureHandle, 4); // bind texture uniform to sampler 4

		// Bound once at load; render never binds it again, so unit 4 must keep texture 8 between
		// frames.
		TextureStore.setToSampler(8, 4);

		// vVertices
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	public void render(float[] projMatrix, long time, float brightness, float visibility)	{
        // Set each frame because other parts, such as BurstBubbles, leave a different blend
        // function.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(mProgramName);

        GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
        GLES20.glUniform1f(mBrightnessHandle, brightness);
        GLES20.glUniform1f(mVisibilityHandle, visibility);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);

        GLES20.glEnableVertexAttribArray(mAttribHandle);
        GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);

        float x = arenaWidth/2;
        float y = Bubbles.BUBBLE_SIZE;

        // Laser: a thin strip from the cannon along the aim, as long as the arena is high, drawn
        // first so the cannon covers its root. Its alpha breathes with a period of about 1.3 s.
        if (laserVisibility == 1) {
        	// With colorMix 1 the texture and texArea play no part, so the laser needs no texArea
        	// of its own.
        	GLES20.glUniform1f(mColorMixHandle, 1);
        	GLES20.glUniform4f(mColorHandle, 1f, 0.2f, 0.2f, 0.5f + 0.2f*Trigonometry.sin(time/200f));
        	Matrix.setIdentityM(modelMatrix, 0);
        	Matrix.translateM(modelMatrix, 0, x, y, 0);
        	Matrix.rotateM(modelMatrix, 0, angle, 0, 0, 1);
        	// Translated before scaling, so the strip's centre is half the arena height up the
        	// aim: 8 units wide, running from the pivot for the full arena height.
        	Matrix.translateM(modelMatrix, 0, 0, arenaHeight/2, 0);
        	Matrix.scaleM(modelMatrix, 0, 4, arenaHeight/2, 1);
        	GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
        // Reset before the sprites, or they would come out as the flat laser colour.
        GLES20.glUniform1f(mColorMixHandle, 0);

        // Cannon: turned about the cannon bubble, its barrel reaching 160 units up the aim.
        GLES20.glUniform4f(mTexAreaHandle, 0f, 0.5f, 1f/8f, 1f/2f);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, 0);
        Matrix.rotateM(modelMatrix, 0, angle, 0, 0, 1);
        // With a half-height of 120, the barrel quad spans from 80 units behind the pivot to 160
        // ahead of it.
        Matrix.translateM(modelMatrix, 0, 0, 40, 0);
        Matrix.scaleM(modelMatrix, 0, 60, 120, 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        // Power-up control in the left slot, where the power bubble slides in from. For 300 ms
        // after a press it pulses as the score board buttons do.
        long sinceTouch = System.currentTimeMillis() - touchTime;
        // With sin(t/50), the scale dips to 0.9 at about 79 ms and swells to 1.1 at about 236 ms;
        // before any press touchTime is 0, so the scale stays 1.
        float pulseScale = sinceTouch > 300 ? 1f : 1f - 0.1f*Trigonometry.sin(sinceTouch/50f);
        GLES20.glUniform4f(mTexAreaHandle, 1f/8f, 0.5f, 1f/8f, 1f/4f);
        Matrix.setIdentityM(modelMatrix, 0);
        // Centre 200 units left of the cannon, 128 units across at rest.
        Matrix.translateM(modelMatrix, 0, x - 200, y, 0);
        Matrix.scaleM(modelMatrix, 0, 64*pulseScale, 64*pulseScale, 1);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

	/**
	 * Only 1 shows the laser; any other value hides it.
	 */
	public void setLaserVisibility(int laserVisibility) {
		this.laserVisibility = laserVisibility;
	}

	/**
	 * View pixels, on the UI thread. A touch in the band that Bubbles.fire shoots at (below the top
	 * 8%, above the bottom 20%) turns the cannon toward it; the conversion to arena units is the
	 * one fire uses, with Y flipped.
	 */
	public void onTouched(float x, float y, int action, Bubbles bubbles, BubbleCradleRenderer renderer) {
		// y grows downward in view pixels: this drops the top 8% and the bottom 20%, leaving the
		// aim as it was.
		if (y/viewHeight > 0.8f || y/viewHeight < 0.08f) {
			return;
		}
		float fieldX = (arenaWidth * x) / viewWidth;
		float fieldY = arenaHeight - (arenaHeight * y) / viewHeight;
		// A touch to the left (negative dx) turns the cannon counterclockwise, a positive angle.
		angle = (float)Math.toDegrees(Math.atan2(arenaWidth/2 - fieldX, fieldY - Bubbles.BUBBLE_SIZE));
	}

	/**
	 * From Bubbles.fire on the UI thread: buys a power bubble when the score board holds the price.
	 * The coins are taken on the GL thread through renderer.addCoins.
	 */
	public boolean onPowerup(BubbleCradleRenderer renderer) {
		// Set before the price check, so the control pulses on a failed purchase too.
		touchTime = System.currentTimeMillis();
		if (renderer.getCoins() >= POWERUP_PRICE) {
			renderer.addCoins(-POWERUP_PRICE);
			renderer.getSoundStore().playEffect(8);
			return true;
		}
		// A different effect from the one played on a purchase.
		renderer.getSoundStore().playEffect(7);
		return false;
	}

}

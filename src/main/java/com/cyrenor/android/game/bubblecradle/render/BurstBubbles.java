package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;
import android.view.Display;
import android.view.WindowManager;

import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * A burst of small air bubbles spreading from a point and fading out, drawn as point sprites. The
 * vertex buffer holds PATTERN_COUNT patterns of BUBBLE_COUNT bubbles; randIndex picks one.
 */
public class BurstBubbles {
	/**
	 * 100 patterns of 10 bubbles make 1000 vertices of 4 floats: 4000 floats, 16000 bytes in the
	 * buffer.
	 */
	private static int PATTERN_COUNT = 100;
	private static int BUBBLE_COUNT = 10;
	private static int VERTEX_SIZE = 4;// end x, end y, size factor, phase
	/**
	 * Static, so all instances share one mesh and one GL buffer; load uploads whichever mesh the
	 * last instance built, with that instance's width.
	 */
	private static FloatBuffer vertexBuffer;
	
	private static int[] vertexBufferName = new int[1];
	
	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mProgramName;
	private int mAttribHandle;
	private int mProjMatrixHandle;
	private int mTextureHandle;
	private int mCenterHandle;
	private int mProgressHandle;
	private int mPositionHandle;
	private int mRiseHandle;
	private int mSizeHandle;
	private int mColorHandle;
	
	int arenaHeight;
	int size;
	
	private void createMesh(int width){
		float coords[] = new float[PATTERN_COUNT * BUBBLE_COUNT * VERTEX_SIZE];
		// Fixed seed, so every run has the same hundred patterns.
		Random rand = new Random(719);
		int offset = 0;
		for (int i = 0; i < PATTERN_COUNT * BUBBLE_COUNT; i++) {
			// Each bubble ends up in a random direction, 30 to 100 percent of a tenth of the
			// width (108 units on a 1080 arena) from the start.
			float angle = rand.nextFloat() * 6.28f;
			float distance = (0.3f + 0.7f * rand.nextFloat()) * width / 10;
			coords[offset + 0] = (float)Math.cos(angle) * distance;
			coords[offset + 1] = (float)Math.sin(angle) * distance;
			coords[offset + 2] = 0.5f + rand.nextFloat();
			coords[offset + 3] = rand.nextFloat() * 6.28f;
			offset += VERTEX_SIZE;
		}
		
		// Direct and in native byte order, as GL reads it; four bytes per float.
		ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(coords);
		vertexBuffer.position(0);
	}
	public String getVertexShaderCode()
	{
		// A bubble is hidden once it reaches the water line: step(position, y) is 1 for y at or
		// above position. spread reaches 0.75 at half progress.
		return 
			"attribute vec4 vAttribute;" +
			"uniform mat4 projMatrix;" + 
			"uniform vec2 center;" + 
			"uniform float progress;" + 
			"uniform float position;" + 
			"uniform float rise;" + 
			"uniform float size;" + 
			"varying float visibility;" + 

			"void main() {" +
				// Fast at first and slowing down, while the whole burst drifts upwards and each
				// bubble wobbles sideways on its own phase.
				"\tfloat spread = 1.0 - (1.0 - progress)*(1.0 - progress);" +
				"\tfloat xShift = 6.0*sin(12.0*progress + vAttribute.w);" +
				"\tvec4 vertPos = vec4(center.x + vAttribute.x*spread + xShift, center.y + vAttribute.y*spread + rise*progress*progress, 0.0, 1.0);" +
				"\tgl_Position = projMatrix * vertPos;" +
				"\tgl_PointSize = size*vAttribute.z*(1.0 - 0.5*progress);" +
				"\tvisibility = (1.0 - progress)*(1.0 - step(position, vertPos.y));" +
			"}";
	}
	public String getFragmentShaderCode()
	{	
		// Alpha is half the texture's red channel, and the colour is multiplied by it to match the
		// blend set in render.
		return
				"precision mediump float;" +
				"uniform sampler2D texture;" +
				"uniform vec3 color;" +
				"varying float visibility;" +
			
				"void main() {" +
					"\tfloat alpha = visibility*texture2D(texture, gl_PointCoord).r/2.0;" +
					"\tgl_FragColor = vec4(color*alpha, alpha);" +
				"}";
	}
	public BurstBubbles(Context context, int arenaWidth, int arenaHeight){
		this.arenaHeight = arenaHeight;
		createMesh(arenaWidth);
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Point sizes are in pixels, so they follow the screen width: 1080 pixels give 21.
		size = display.getWidth() / 50;
	}
	
	public void load()
	{
		// Old objects are deleted first so load can run again after the GL context is recreated;
		// GL ignores name 0 on the first run.
		GLES20.glDeleteShader(mVertexShaderName);
		GLES20.glDeleteShader(mFragmentShaderName);
		GLES20.glDeleteProgram(mProgramName);
		mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
		mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
		mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);
		GLES20.glUseProgram(mProgramName);
		mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
		mProjMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "projMatrix");
		mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
		mCenterHandle = GLES20.glGetUniformLocation(mProgramName, "center");
		mProgressHandle = GLES20.glGetUniformLocation(mProgramName, "progress");
		mPositionHandle = GLES20.glGetUniformLocation(mProgramName, "position");
		mRiseHandle = GLES20.glGetUniformLocation(mProgramName, "rise");
		mSizeHandle = GLES20.glGetUniformLocation(mProgramName, "size");
		mColorHandle = GLES20.glGetUniformLocation(mProgramName, "color");
		
		// Unit 7, where the renderer keeps the air bubble texture (index 22) bound.
		GLES20.glUniform1i(mTextureHandle, 7);
		
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		// Size in bytes: limit() floats of four bytes each.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	/**
	 * @param position the water line; bubbles above it are hidden
	 * @param progress 0 when the burst starts, 1 when it has faded out
	 * @param randIndex 0 to 99, the pattern to draw
	 */
	public void render(float[] projMatrix, float position, float progress, float x, float y, int randIndex, float r, float g, float b){
		// The fragment colour is premultiplied by its alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUseProgram(mProgramName);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glEnableVertexAttribArray(mAttribHandle);
		// Stride 0: the four floats of each vertex are packed with no gap.
		GLES20.glVertexAttribPointer(mAttribHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
		
		GLES20.glUniform2f(mCenterHandle, x, y);
		GLES20.glUniform1f(mProgressHandle, progress);
		GLES20.glUniform1f(mPositionHandle, position);
		// The burst rises a twentieth of the arena height over its life.
		GLES20.glUniform1f(mRiseHandle, arenaHeight / 20f);
		GLES20.glUniform1f(mSizeHandle, size);
		GLES20.glUniform3f(mColorHandle, r, g, b);
		// Draws vertices randIndex*10 to randIndex*10+9; a randIndex past 99 would read beyond the
		// 1000 uploaded.
		GLES20.glDrawArrays(GLES20.GL_POINTS, randIndex * BUBBLE_COUNT, BUBBLE_COUNT);
	}
}

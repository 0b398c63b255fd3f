/*
 * Draws two clusters of 15 point sprites that rise from random spots, wobble, spread out and
 * vanish above a given height. The constructor fills one static vertex buffer with both clusters'
 * offsets and phases. load must run on the GL thread before render, to compile the program, fetch
 * handles and upload that buffer. Each render derives a looping progress value per cluster from
 * the time argument. When that value wraps, the cluster's base position is re-rolled, and each
 * cluster is drawn from its own half of the buffer.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;
import android.view.Display;
import android.view.WindowManager;

import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.game.bubblecradle.util.Trigonometry;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

public class AirBubbles {
	/**
	 * Points per cluster; createMesh fills 30 vertices and each draw uses 15.
	 */
	private static int BUBBLE_COUNT = 15;
	private static int VERTEX_SIZE = 4;// x, y, phase1, phase2
	/**
	 * Static, so every instance shares one buffer and one GL buffer name, replaced by each later
	 * constructor or load.
	 */
	private static FloatBuffer vertexBuffer;
	
	private static int[] vertexBufferName = new int[1];
	
	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mProgramName;
	private int mAttribHandle;
	private int mProjMatrixHandle;
	private int mTextureHandle;
	private int mTimeHandle;
	private int mPositionHandle;
	private int mBasePosHandle;
	private int mHeightHandle;
	private int mSizeHandle;
	
	int arenaWidth;
	int arenaHeight;
	Context context;
	float posX1;
	float posY1;
	float posX2;
	float posY2;
	int size;
	
	private void createMesh(int width, int height){
		float coords[] = new float[BUBBLE_COUNT * VERTEX_SIZE * 2];
		// The fixed seed gives the same layout on every run; only base positions from Math.random
		// vary.
		Random rand = new Random(436);
		int offset = 0;
		for (int i = 0; i < BUBBLE_COUNT*2; i++) {
			// For an 800 by 800 arena, x offsets lie within ±100 and y offsets within ±200; both
			// phases lie within about ±π.
			coords[offset + 0] = (rand.nextFloat() - 0.5f) * width / 4;
			coords[offset + 1] = (rand.nextFloat() - 0.5f) * height / 2;
			coords[offset + 2] = (rand.nextFloat() - 0.5f)*6.28f;
			coords[offset + 3] = (rand.nextFloat() - 0.5f)*6.28f;
			offset += VERTEX_SIZE;
		}
		
		ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(coords);
		vertexBuffer.position(0);
	}
	public String getVertexShaderCode()
	{
		// time.x lifts the cluster by height*time.x, and time.y eases the offsets out from zero.
		// time.z drives two sine wobbles of amplitude 5 and 7. visibility is 0 at or above the
		// position uniform.
		return 
			"attribute vec4 vAttribute;" +
			"uniform mat4 projMatrix;" + 
			"uniform vec2 basePos;" + 
			"uniform vec3 time;" + 
			"uniform float position;" + 
			"uniform float height;" + 
			"uniform float size;" + 
			"varying float visibility;" + 

			"void main() {" +
				"\tfloat xShift = 5.0*sin(10.0*time.z + vAttribute.z) + 7.0*sin(13.0*time.z - vAttribute.w);" +
				"\tfloat yShift = 5.0*sin(10.0*time.z + vAttribute.w) + 7.0*sin(9.0*time.z - vAttribute.z);" +
				"\tvec4 vertPos = vec4(basePos.x + vAttribute.x*time.y + xShift, basePos.y + height*time.x + vAttribute.y*time.y  + yShift, 0.0, 1.0);" +
				"\tgl_Position = projMatrix * vertPos;" +
				"\tgl_PointSize = size;" +
				"\tvisibility = 1.0 - step(position, vertPos.y);" +
			"}";
	}
	public String getFragmentShaderCode()
	{	
		// The red channel of the point texture becomes all four channels, halved, matching the
		// premultiplied blend set in render.
		return
				"precision mediump float;" +
				"uniform sampler2D texture;" +
				"varying float visibility;" +
			
				"void main() {" +
					"\tgl_FragColor = visibility*vec4(texture2D(texture, gl_PointCoord).r)/2.0;" +
				"}";
	}
	public AirBubbles(Context context, int arenaWidth, int arenaHeight){
		this.context = context;
		this.arenaWidth = arenaWidth;
		this.arenaHeight = arenaHeight;
		createMesh(arenaWidth, arenaHeight);
		posX1 = (float)Math.random()*arenaWidth;
		// Base y uses integer division, so a height of 100 gives a range of 0 to 12.
		posY1 = (arenaHeight/8)*(float)Math.random();
		posX2 = (float)Math.random()*arenaWidth;
		posY2 = (arenaHeight/8)*(float)Math.random();
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Point size scales with display width, e.g. 1080 pixels gives 18.
		size = display.getWidth() / 60;
	}
	
	public void load()
	{
		// Deleting first lets load run again after a context rebuild; on the first call the names
		// are 0, which GL ignores.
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
		mTimeHandle = GLES20.glGetUniformLocation(mProgramName, "time");
		mPositionHandle = GLES20.glGetUniformLocation(mProgramName, "position");
		mBasePosHandle = GLES20.glGetUniformLocation(mProgramName, "basePos");
		mHeightHandle = GLES20.glGetUniformLocation(mProgramName, "height");
		mSizeHandle = GLES20.glGetUniformLocation(mProgramName, "size");
		
		// The sampler unit is set once here while the program is current; render never rebinds it.
		GLES20.glUniform1i(mTextureHandle, 7);
		TextureStore.setToSampler(22, 7);
		
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		// Byte size: 120 floats times 4 gives 480.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	float prevBubbleTime1;
	float bubbleTime1;
	float prevBubbleTime2;
	float bubbleTime2;
	public void render(float[] projMatrix, float position, long time){
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUseProgram(mProgramName);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glEnableVertexAttribArray(mAttribHandle);
		GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
		
		GLES20.glUniform1f(mHeightHandle, arenaHeight);
		GLES20.glUniform1f(mSizeHandle, size);

		prevBubbleTime1 = bubbleTime1;
		// Progress runs from 0 to about 1.1 every 5.5 seconds. At time 5499 it is 1.0998 and at
		// 5500 it is 0, and that drop below 0.5 moves the cluster.
		bubbleTime1 = (time % 5500)/5000.0f;
		if (bubbleTime1 < 0.5 && prevBubbleTime1 > bubbleTime1) {
			posX1 = (float)Math.random()*arenaWidth;
			posY1 = (arenaHeight/8)*(float)Math.random();
		}
		GLES20.glUniform3f(mTimeHandle, bubbleTime1, Trigonometry.sin(bubbleTime1 * 3.14f / 2), bubbleTime1*6.28f);
		GLES20.glUniform1f(mPositionHandle, position);
		GLES20.glUniform2f(mBasePosHandle, posX1, posY1);
		GLES20.glVertexAttribPointer(mAttribHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, BUBBLE_COUNT);
		
		prevBubbleTime2 = bubbleTime2;
		// This cluster loops every 6.2 seconds up to about 1.127, so the clusters drift out of
		// step.
		bubbleTime2 = (time % 6200)/5500.0f;
		if (bubbleTime2 < 0.5 && prevBubbleTime2 > bubbleTime2) {
			posX2 = (float)Math.random()*arenaWidth;
			posY2 = (arenaHeight/8)*(float)Math.random();
		}
		GLES20.glUniform3f(mTimeHandle, bubbleTime2, Trigonometry.sin(bubbleTime2 * 3.14f / 2), bubbleTime2*6.28f);
		GLES20.glUniform1f(mPositionHandle, position);
		GLES20.glUniform2f(mBasePosHandle, posX2, posY2);
		// Byte offset 15*4*4 = 240 selects the second cluster's vertices.
		GLES20.glVertexAttribPointer(mAttribHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, 0, BUBBLE_COUNT*VERTEX_SIZE*4);
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, BUBBLE_COUNT);
	}
}

package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;

import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The water surface: a band across the arena, drawn from the repeating water texture sampled twice
 * with the layers sliding in opposite directions.
 */
public class Water {
	private static FloatBuffer vertexBuffer;
	private static int[] vertexBufferName = new int[1];

	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mProgramName;
	
	private int mAttribHandle;
	private int mProjMatrixHandle;
	private int mPositionHandle;
	private int mTextureHandle;
	private int mTimeHandle;
	private int mBrightnessHandle;

	private void createMesh(int width, int thickness)	{
		// Vx, Vy in arena units above the band's bottom edge, then Tx, Ty; the texture's top row
		// lies along the band's top edge.
		float COORDS[] = new float[] {
				0, thickness, 0, 0,
				0, 0, 0, 1,
				width, 0, 1, 1,
				0, thickness, 0, 0,
				width, 0, 1, 1,
				width, thickness, 1, 0,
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
		+ "uniform float position;"
		+ "uniform vec2 time;"
		+ "varying vec2 texCoord1;"
		+ "varying vec2 texCoord2;"

		+ "void main() {"
		+ "	gl_Position = projMatrix * vec4(vAttribute.x, position + vAttribute.y, 0.0, 1.0);"
		+ "	texCoord1 = vec2(vAttribute.z + time.x, vAttribute.w);"
		+ "	texCoord2 = vec2(vAttribute.z - time.y, vAttribute.w);"
		+ "}";
		return code;
	}
	public String getFragmentShaderCode() {
		String code =
		  "precision mediump float;"
		+ "uniform sampler2D texture;"
		+ "uniform float brightness;"
		+ "varying vec2 texCoord1;"
		+ "varying vec2 texCoord2;"
		+ "void main() {"
		+ "	gl_FragColor = (texture2D(texture, texCoord1) + texture2D(texture, texCoord2))/2.0;"
		+ "	gl_FragColor.rgb += vec3(brightness);"
		+ "}";
		return code;
	}

	public Water(Context context, int arenaWidth, int thickness)	{
		createMesh(arenaWidth, thickness);
	}
	
	public void load()	{
		GLES20.glDeleteShader(mVertexShaderName);
		GLES20.glDeleteShader(mFragmentShaderName);
		GLES20.glDeleteProgram(mProgramName);
		mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
		mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
		mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);
		
		GLES20.glUseProgram(mProgramName);
		mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
		mProjMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "projMatrix");
		mPositionHandle = GLES20.glGetUniformLocation(mProgramName, "position");
		mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
		mTimeHandle = GLES20.glGetUniformLocation(mProgramName, "time");
		mBrightnessHandle = GLES20.glGetUniformLocation(mProgramName, "brightness");
		
		// Unit 2 is used by no other class, so the water texture (index 3, set to repeat by
		// TextureStore) stays bound there.
		GLES20.glUniform1i(mTextureHandle, 2);
		TextureStore.setToSampler(3, 2);

		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	/**
	 * @param y the band's bottom edge in arena units
	 */
	public void render(float[] projMatrix, float y, long time, float brightness)	{
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUseProgram(mProgramName);

		GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
		GLES20.glUniform1f(mPositionHandle, y);
		GLES20.glUniform1f(mBrightnessHandle, brightness);
		// Whole texture widths per cycle, so the repeat hides the wrap; the cycles differ so the
		// two layers never line up the same way twice in a row.
		GLES20.glUniform2f(mTimeHandle, (time % 7000) / 7000f, (time % 11000) / 11000f);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glEnableVertexAttribArray(mAttribHandle);
		GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}

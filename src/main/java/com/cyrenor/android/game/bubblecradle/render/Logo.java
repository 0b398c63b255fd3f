/*
 * Draws one textured quad over the whole viewport. The constructor fills a direct buffer with the
 * quad. load(), on the GL thread, builds the shader program, uploads the logo bitmap into a
 * texture on unit 0 and copies the quad into a GL buffer. render() then sets the program, texture
 * and buffer again and draws, so load() must have run on the current context first. The buffer,
 * its GL name and the texture name are static, so every instance shares them.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The logo over the whole screen, shown while everything else loads. It runs before TextureStore
 * has loaded anything, so it uploads its own texture from R.drawable.logo.
 */
public class Logo {
	/**
	 * Each construction refills this shared buffer, and each load() deletes the buffer and texture
	 * names the last load made before making new ones.
	 */
	private static FloatBuffer vertexBuffer;
	
	private static int[] vertexBufferName = new int[1];
	private static int[] textureName = new int[1];
	
	/**
	 * Zero until the first load(); GL ignores deleting name 0, so the first load() deletes
	 * nothing.
	 */
	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mProgramName;
	private int mAttribHandle;
	private int mTextureHandle;
	private int mBrightnessHandle;
	
	Context context;
	
	/**
	 * Four floats per vertex, clip x and y then u and v. v is 0 at the top because texImage2D puts
	 * the bitmap's first row at t = 0, so the logo comes out upright.
	 */
	private void createMesh(){
		// Clip x, clip y, u, v: the quad covers the viewport, whatever the arena size.
		float coords[] = {
				-1.0f, 1.0f, 0.0f, 0.0f, 
				-1.0f, -1.0f, 0.0f, 1.0f, 
				1.0f, -1.0f, 1.0f, 1.0f, 
				
				-1.0f, 1.0f, 0.0f, 0.0f, 
				1.0f, -1.0f, 1.0f, 1.0f, 
				1.0f, 1.0f, 1.0f, 0.0f};
		
		// 24 floats at four bytes each make 96 bytes; native order because GL reads the buffer as
		// raw memory.
		ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(coords);
		vertexBuffer.position(0);
	}
	public String getVertexShaderCode()
	{
		// There is no matrix, because the positions are already clip coordinates.
		return 
			"attribute vec4 vAttribute;" +
			"varying vec2 texCoord;" + 
			"void main() {" +
				"\tgl_Position = vec4(vAttribute.xy, 0.0, 1.0);" +
				"\ttexCoord = vAttribute.zw;" +
			"}";
	}
	public String getFragmentShaderCode()
	{	
		// brightness is added to all four channels, alpha included; with 0.5, a texel (0.2, 0.4,
		// 0.6, 0.5) becomes (0.7, 0.9, 1.1, 1.0).
		return
				"precision mediump float;" +
				"uniform sampler2D texture;" +
				"uniform float brightness;" +

				"varying vec2 texCoord;" + 
				"void main() {" +
				"\tgl_FragColor = texture2D(texture, texCoord) + vec4(brightness);" +
				"}";
	}
	public Logo(Context context){
		this.context = context;
		createMesh();
	}
	
	/**
	 * Runs from onSurfaceCreated; the arena size is not needed, since the logo fills the viewport.
	 */
	public void load(int arenaWidth, int arenaHeight)
	{
		// Deleting the names of the last load() first stops repeated loads from leaving old
		// shaders and programs behind.
		GLES20.glDeleteShader(mVertexShaderName);
		GLES20.glDeleteShader(mFragmentShaderName);
		GLES20.glDeleteProgram(mProgramName);
		mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
		mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
		mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);
		GLES20.glUseProgram(mProgramName);
		mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
		mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
		mBrightnessHandle = GLES20.glGetUniformLocation(mProgramName, "brightness");
		
		// Unit 0 is free this early; TextureStore and Background take it over later, so render()
		// binds the logo there again.
		GLES20.glUniform1i(mTextureHandle, 0);
		GLES20.glDeleteTextures(1, textureName, 0);
		GLES20.glGenTextures(1, textureName, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL keeps its own copy after texImage2D, so the decoded Bitmap is freed at once.
		bitmap.recycle();
		
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		// limit() is 24 floats, so 96 bytes go up; the data never changes, hence GL_STATIC_DRAW.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	/**
	 * @param brightness added to the colour; at 1 the logo is white
	 */
	public void render(float brightness){
		// Other drawers change the program, unit 0 and the array buffer in between, so each frame
		// binds them again; the sampler uniform set in load() stays with the program.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUseProgram(mProgramName);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
		GLES20.glUniform1f(mBrightnessHandle, brightness);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glEnableVertexAttribArray(mAttribHandle);
		GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
		// Two triangles, six vertices.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}

/*
 * Fills the screen from one texture with a quad drawn twice. The upper strip samples the texture's
 * left half and the lower part its right half, split at a caller-given fraction. The constructor
 * builds the static quad, and load compiles the program and uploads the quad; load must precede
 * render. setBkg changes which texture render binds.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;

import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Background {
	private static FloatBuffer vertexBuffer;
	
	private static int[] vertexBufferName = new int[1];
	
	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mProgramName;
	private int mAttribHandle;
	private int mTextureHandle;
	private int mOffsetAndHeightHandle;
	private int mTexOffsetAndHeightHandle;
	private int mBrightnessHandle;
	private int bkg = 27;
	
	/**
	 * Two triangles cover clip space; u stops at 0.49, and render shifts it by 0.51 for the right
	 * half.
	 */
	private void createMesh(){
		float coords[] = {
				-1.0f, 1.0f, 0.0f, 0.0f, 
				-1.0f, -1.0f, 0.0f, 1.0f, 
				1.0f, -1.0f, 0.49f, 1.0f, 
				
				-1.0f, 1.0f, 0.0f, 0.0f, 
				1.0f, -1.0f, 0.49f, 1.0f, 
				1.0f, 1.0f, 0.49f, 0.0f};
		
		ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(coords);
		vertexBuffer.position(0);
	}
	public String getVertexShaderCode()
	{
		// The quad's top lands at 1 - 2*offsetAndHeight.x and it spans 2*offsetAndHeight.y. v is
		// mapped onto the bottom texOffsetAndHeight.y of the texture.
		return 
			"attribute vec4 vAttribute;" +
			"uniform vec2 offsetAndHeight;" + 
			"uniform vec2 texOffsetAndHeight;" + 

			"varying vec2 texCoord;" + 
			"void main() {" +
				"\tgl_Position = vec4(vAttribute.x, (offsetAndHeight.x*-2.0)+vAttribute.y*offsetAndHeight.y + (1.0-offsetAndHeight.y), 0.0, 1.0);" +
				"\ttexCoord = vec2(vAttribute.z+texOffsetAndHeight.x, (1.0-texOffsetAndHeight.y)+vAttribute.w*texOffsetAndHeight.y);" +
			"}";
	}
	public String getFragmentShaderCode()
	{	
		// brightness is added to every channel, alpha included, so 0 leaves the texture unchanged.
		return
				"precision mediump float;" +
				"uniform sampler2D texture;" +
				"uniform float brightness;" +

				"varying vec2 texCoord;" + 
				"void main() {" +
				"\tgl_FragColor = texture2D(texture, texCoord) + vec4(brightness);" +
				"}";
	}
	public Background(Context context){
		createMesh();
	}
	
	public void load()
	{
		GLES20.glDeleteShader(mVertexShaderName);
		GLES20.glDeleteShader(mFragmentShaderName);
		GLES20.glDeleteProgram(mProgramName);
		mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
		mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
		mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);
		GLES20.glUseProgram(mProgramName);
		mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
		mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
		mOffsetAndHeightHandle = GLES20.glGetUniformLocation(mProgramName, "offsetAndHeight");
		mTexOffsetAndHeightHandle = GLES20.glGetUniformLocation(mProgramName, "texOffsetAndHeight");
		mBrightnessHandle = GLES20.glGetUniformLocation(mProgramName, "brightness");
		
		// The sampler stays on unit 0, where render binds the bkg texture each frame.
		GLES20.glUniform1i(mTextureHandle, 0);
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	public void render(float unitPosition, float brightness){
		GLES20.glUseProgram(mProgramName);
		TextureStore.setToSampler(bkg, 0);
		GLES20.glUniform1f(mBrightnessHandle, brightness);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glEnableVertexAttribArray(mAttribHandle);
		GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
		// With unitPosition 0.25 this draw covers clip y 0.5 to 1, sampling v 0.75 to 1.
		GLES20.glUniform2f(mOffsetAndHeightHandle, 0.0f, unitPosition);
		GLES20.glUniform2f(mTexOffsetAndHeightHandle, 0.0f, unitPosition);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		// This draw covers y -1 to 0.5 with v 0.25 to 1, meeting the first draw at 1 -
		// 2*unitPosition.
		GLES20.glUniform2f(mOffsetAndHeightHandle, unitPosition, 1.0f - unitPosition);
		GLES20.glUniform2f(mTexOffsetAndHeightHandle, 0.51f, 1.0f - unitPosition);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
	
	public void setBkg(int bkg) {
		// Prints the calling stack trace on every call; the new texture applies from the next
		// render.
		Thread.dumpStack();
		this.bkg = bkg;
	}
}

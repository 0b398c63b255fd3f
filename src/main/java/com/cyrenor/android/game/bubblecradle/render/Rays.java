/*
 * Draws an animated, additive light-ray overlay as one textured quad whose height on screen
 * follows a 0-1 position. The constructor fills a direct float buffer with the mesh. load needs a
 * current GL context: it compiles the shaders, looks up their handles and copies the mesh into a
 * GL array buffer. render then sets the position and three time phases each frame and draws. The
 * vertex shader turns the phases into three channel weights, and the fragment shader uses them to
 * mix the texture's red, green and blue into one grey value.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;

import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Rays {
	/**
	 * Static, so every instance shares one mesh buffer and one GL buffer name; a later constructor
	 * or load call replaces them for all instances.
	 */
	private static FloatBuffer vertexBuffer;
	private static int[] vertexBufferName = new int[1];

	private int mProgramName;
	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mAttribHandle;
	private int mTextureHandle;
	private int mPositionHandle;
	private int mTimeHandle;
	
	private void createMesh() {
		// Six XYST vertices form two triangles covering x -1..1 and y -1..0. The top edge samples
		// t=0.6, so only the lower 40% of the texture is shown.
		final float mesh[] = {	-1f,  0f, 0f, 0.6f, 
			    				-1f, -1f, 0f, 1f,
			     				1f, -1f, 1f, 1f,
			     				
			    				-1f,  0f, 0f, 0.6f,
			     				1f, -1f, 1f, 1f,
			     				1f,  0f, 1f, 0.6f};
        ByteBuffer bb = ByteBuffer.allocateDirect(mesh.length * 4);  // 4 bytes per float
        
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(mesh);
        ((Buffer) vertexBuffer).position(0);
	}

	/**
	 * position moves the quad by position*2-1: at 0 it sits at y -2..-1, below the view; at 1 it
	 * covers 0..1. The weights x and y range over 0..2, and z makes the three sum to 4 before the
	 * divide by 3. With both phases at 0 the weights are 1/3, 1/3 and 2/3.
	 */
	public String getVertexShaderCode() {
		String s = "attribute vec4 vAttribute;"+
				   "uniform float position;"+
				   "uniform vec3 time;"+
		           "varying vec2 texCoord;"+
				   "varying vec3 sinValues;"+
		           "void main() {"+
				   "	gl_Position = vec4(vAttribute.x, vAttribute.y+position*2.0-1.0, 0.0, 1.0);"+
				   "	texCoord = vAttribute.zw;"+
		           "	sinValues = vec3(sin(time.x)+1.0, sin(time.y)+1.0, 0.0);" +
				   "	sinValues.z = 4.0 - sinValues.x - sinValues.y;" +
		           "	sinValues /= 3.0;" +
				   "}";
		return s;
	}
	
	/**
	 * The grey result goes into all four components, alpha included, so with the blend set in
	 * render brighter texels add more light.
	 */
	public String getFragmentShaderCode() {
		String s = "precision mediump float;"+
				   "uniform sampler2D texture;"+
				   "varying vec2 texCoord;"+
		           "varying vec3 sinValues;"+
		           "void main() {"+
		           "	vec4 color = texture2D(texture, texCoord);"+
		           "	gl_FragColor = vec4((color.r*sinValues.x + color.g*sinValues.y + color.b*sinValues.z)/2.0);"+
		           "}";
		return s;
	}
	
	public Rays(Context context) {
        createMesh(); // Vertex buffer
	}
	
	/*
	 * Once the correct GL context has been setup, load the resources on to the GL thread
	 */
	public void load() {
		// Gl resources: shaders, program, textures, buffers
		GLES20.glDeleteShader(mVertexShaderName);
		GLES20.glDeleteShader(mFragmentShaderName);
		GLES20.glDeleteProgram(mProgramName);        
        // The names are 0 on the first call, and GL ignores deletes of 0; on a reload the old
        // shaders and program are freed before new ones are built.
        mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
        mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
        mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);

		// The program must be current for the glUniform1i below to set its sampler.
		GLES20.glUseProgram(mProgramName);
        mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
        mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
        mPositionHandle = GLES20.glGetUniformLocation(mProgramName, "position");
        mTimeHandle = GLES20.glGetUniformLocation(mProgramName, "time");

        // Set texture bindings
    	GLES20.glUniform1i(mTextureHandle, 3);

    	TextureStore.setToSampler(2, 3);
        
        // Mesh Vertex buffer
        GLES20.glDeleteBuffers(1, vertexBufferName, 0);
        GLES20.glGenBuffers(1, vertexBufferName, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
        // limit() is 24 floats here, so 96 bytes are copied.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW); 
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	/*
	 * Per frame render operations
	 */
	public void render(float unitPosition, long time) {
		// Additive blend: the rays brighten what lies beneath, in proportion to the shader's
		// alpha.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		GLES20.glUseProgram(mProgramName);
		
		// Set basic uniforms
		GLES20.glUniform1f(mPositionHandle, unitPosition);

		// Animation in rays
		float rayTime1 = (float)(time % 1200)/1200f*6.28f;
		// Each phase makes one full turn per period: at time 300 the first is 300/1200*6.28 =
		// 1.57. The negative factors turn the other two the opposite way, at 1500 and 1900 ms per
		// turn.
		float rayTime2 = (float)(time % 1500)/1500f*-6.28f;
		float rayTime3 = (float)(time % 1900)/1900f*-6.28f;
		GLES20.glUniform3f(mTimeHandle, rayTime1, rayTime2, rayTime3);
        
        //	VertexBuffer for mesh
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
        GLES20.glEnableVertexAttribArray(mAttribHandle);
        // Stride 0 means tightly packed 4-float vertices, read from offset 0 of the bound buffer.
        GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);

        // Draw textured mesh (no indices)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

}

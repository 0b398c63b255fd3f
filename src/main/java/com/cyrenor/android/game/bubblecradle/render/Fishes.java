/*
 * Draws 50 decorative fish from one static vertex buffer, and the vertex shader does all of the
 * animation. The constructor builds the per-vertex data on the CPU from a fixed random seed.
 * load() then compiles the program, looks up handles and uploads that data to a buffer object, so
 * it needs a current GL context. Each frame, render() sets only uniforms: the projection, the
 * arena size, a vertical cut-off and four looping time phases. The FloatBuffer and the buffer name
 * are static, so all instances share them and the most recent constructor or load() call decides
 * their contents.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;

import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

public class Fishes {
	private static int FISH_COUNT = 50;
	private static int FISH_SIZE_HORZ = 25;
	/**
	 * The int cast truncates 25/2 = 12.5 to 12, so each fish quad is 50 by 24 arena units.
	 */
	private static int FISH_SIZE_VERT = (int)(FISH_SIZE_HORZ / 2.f);
	/**
	 * Floats per vertex: x, y, u, v, then speed, moving type, start direction and V offset. The
	 * shader reads them as two vec4 attributes.
	 */
	private static int VERTEX_SIZE = 8;

	private static float FISH_TEX_MIN_X = 0.64f;
	private static float FISH_TEX_MIN_Y = 0.27f;
	private static float FISH_TEX_MAX_X = 0.73f;
	private static float FISH_TEX_MAX_Y = 0.335f;
	
	private static FloatBuffer vertexBuffer;
	private static int[] vertexBufferName = new int[1];
		
	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mProgramName;
	
	private int mAttribHandle;
	private int mAttrib2Handle;
	private int mProjMatrixHandle;
	private int mPositionHandle;
	private int mTextureHandle;
	private int mTimeHandle;
	private int mArenaSizeHandle;
	
	private void createMesh(int arenaWidth, int arenaHeight)	{
		// create mesh
		float COORDS[] = new float[FISH_COUNT * VERTEX_SIZE * 6];
		// The fixed seed places the fish the same way on every run.
		Random rand = new Random(2345);
		int ind = 0;
		for (int f=0; f<FISH_COUNT; f++) // amount of fishes
		{
			float startHorzDirection = ((rand.nextFloat()-0.5f) * 2);
			float startX = arenaWidth * rand.nextFloat();
			// The integer division happens first: with arenaHeight 900, arenaHeight*2/6 is 300, so
			// fish start between 300 and 900.
			float startY = arenaHeight * 2/6 + (arenaHeight * 4/6) * rand.nextFloat();
			// Range 0.07 to 0.17. The shader uses this value only as the fish's alpha multiplier.
			float speed = 0.07f + (0.1f * rand.nextFloat());
			
			// Cycles through 0 to 3 and picks which component of the time uniform animates this
			// fish. Types 1 and 2 also get a 0.12 V offset into the texture and negated time in
			// render().
			int movingType = f%4;
			float texOffsetV = (movingType==1 || movingType==2) ? 0.12f : 0;
			
		// 0
			COORDS[ind+0] = startX - FISH_SIZE_HORZ;
			COORDS[ind+1] = startY + FISH_SIZE_VERT;
			COORDS[ind+2] = FISH_TEX_MIN_X;
			COORDS[ind+3] = FISH_TEX_MIN_Y;
			COORDS[ind+4] = speed;
			COORDS[ind+5] = movingType;
			COORDS[ind+6] = startHorzDirection;
			COORDS[ind+7] = texOffsetV;
			ind += VERTEX_SIZE;
		// 1
			COORDS[ind+0] = startX - FISH_SIZE_HORZ;
			COORDS[ind+1] = startY - FISH_SIZE_VERT;
			COORDS[ind+2] = FISH_TEX_MIN_X;
			COORDS[ind+3] = FISH_TEX_MAX_Y;
			COORDS[ind+4] = speed;
			COORDS[ind+5] = movingType;
			COORDS[ind+6] = startHorzDirection;
			COORDS[ind+7] = texOffsetV;
			ind += VERTEX_SIZE;
		// 2
			COORDS[ind+0] = startX + FISH_SIZE_HORZ;
			COORDS[ind+1] = startY - FISH_SIZE_VERT;
			COORDS[ind+2] = FISH_TEX_MAX_X;
			COORDS[ind+3] = FISH_TEX_MAX_Y;
			COORDS[ind+4] = speed;
			COORDS[ind+5] = movingType;
			COORDS[ind+6] = startHorzDirection;
			COORDS[ind+7] = texOffsetV;
			ind += VERTEX_SIZE;
			
		// 0
			COORDS[ind+0] = startX - FISH_SIZE_HORZ;
			// The second triangle repeats corners 0 and 2, so GL_TRIANGLES draws the quad without
			// an index buffer.
			COORDS[ind+1] = startY + FISH_SIZE_VERT;
			COORDS[ind+2] = FISH_TEX_MIN_X;
			COORDS[ind+3] = FISH_TEX_MIN_Y;
			COORDS[ind+4] = speed;
			COORDS[ind+5] = movingType;
			COORDS[ind+6] = startHorzDirection;
			COORDS[ind+7] = texOffsetV;
			ind += VERTEX_SIZE;
		// 2
			COORDS[ind+0] = startX + FISH_SIZE_HORZ;
			COORDS[ind+1] = startY - FISH_SIZE_VERT;
			COORDS[ind+2] = FISH_TEX_MAX_X;
			COORDS[ind+3] = FISH_TEX_MAX_Y;
			COORDS[ind+4] = speed;
			COORDS[ind+5] = movingType;
			COORDS[ind+6] = startHorzDirection;
			COORDS[ind+7] = texOffsetV;
			ind += VERTEX_SIZE;
		// 3
			COORDS[ind+0] = startX + FISH_SIZE_HORZ;
			COORDS[ind+1] = startY + FISH_SIZE_VERT;
			COORDS[ind+2] = FISH_TEX_MAX_X;
			COORDS[ind+3] = FISH_TEX_MIN_Y;
			COORDS[ind+4] = speed;
			COORDS[ind+5] = movingType;
			COORDS[ind+6] = startHorzDirection;
			COORDS[ind+7] = texOffsetV;
			ind += VERTEX_SIZE;
		}
		// Four bytes per float: 50 fish × 6 vertices × 8 floats = 2400 floats, or 9600 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(COORDS.length * 4);
		// Direct, native-order memory lets glBufferData read the floats as the GPU expects them.
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(COORDS);
		vertexBuffer.position(0);
	}
	
	public String getVertexShaderCode() {
		// Horizontally, mod scrolls x by one arena width per time cycle and wraps it, ×1.4 spreads
		// it past the edges, -100 shifts it left, and a 150-unit sine keyed on the start direction
		// adds sway. Vertically, the fish bobs 50 units on a sine keyed on vertex x. Visibility is
		// the per-fish alpha, zeroed wherever the moved y is at or above the position uniform.
		String code =
		  "attribute vec4 vAttribute;"
		+ "attribute vec4 vAttribute2;"
		+ "uniform mat4 projMatrix;"
		+ "uniform vec2 arenaSize;"
		+ "uniform vec4 time;"
		+ "uniform float position;"
		+ "varying vec2 texCoord;"
		+ "varying float visibility;"
		
		+ "void main() {"
		+ "	float timeToUse = time[int(vAttribute2.y)];"
		
		+ "	vec4 vertPos = vec4("
		+ "vec2(-"+FISH_SIZE_HORZ+".0*4.0 + 1.4*mod(vAttribute.x - arenaSize.x*timeToUse, arenaSize.x) + 150.0*sin(timeToUse*6.28 + vAttribute2.z), vAttribute.y)"
		+ ", 0.0, 1.0);"
		+ "	vertPos.y += "
		+ " 50.0*sin(timeToUse*6.28 + vAttribute.x)"
		+ ";"
		+ "	gl_Position = projMatrix * vertPos;"
		
		+ "	texCoord = vec2(vAttribute.z, vAttribute.w+vAttribute2.w);"
		+ "	visibility = vAttribute2.x * (1.0 - step(position, vertPos.y));"
		+ "}";
		return code;	
	};
	public String getFragmentShaderCode() {
		String code =
		  "precision mediump float;"
		+ "uniform sampler2D texture;"
		+ "varying vec2 texCoord;"
		+ "varying float visibility;"
		+ "void main() {"
		+ "	gl_FragColor = texture2D(texture, texCoord);"
		+ "	gl_FragColor.a *= visibility;"
		+ "}";
		return code;
	};
	
	int arenaWidth;
	int arenaHeight;
	
	/**
	 * Builds only the CPU-side mesh, so no GL context is needed here. The arena sizes are kept for
	 * the arenaSize uniform.
	 */
	public Fishes(Context ctx, int arenaWidth, int arenaHeight)	{
		this.arenaWidth = arenaWidth;
		this.arenaHeight = arenaHeight;
		createMesh(arenaWidth, arenaHeight);
	}
	
	public void load()	{
		// Init OGL resources
		GLES20.glDeleteShader(mVertexShaderName);
		GLES20.glDeleteShader(mFragmentShaderName);
		GLES20.glDeleteProgram(mProgramName);
		mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
		mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
		mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);
		
		GLES20.glUseProgram(mProgramName);
		mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
		mAttrib2Handle = GLES20.glGetAttribLocation(mProgramName, "vAttribute2");
		mProjMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "projMatrix");
		mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
		mTimeHandle = GLES20.glGetUniformLocation(mProgramName, "time");
		mArenaSizeHandle = GLES20.glGetUniformLocation(mProgramName, "arenaSize");
		mPositionHandle = GLES20.glGetUniformLocation(mProgramName, "position");
		
		GLES20.glUniform1i(mTextureHandle, 4); // bind texture uniform to sampler 4

		TextureStore.setToSampler(8, 4);

		// vVertices
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		// glBufferData takes a size in bytes, and limit() counts floats, hence ×4.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	/**
	 * Requires load() to have run on the current context.
	 */
	public void render(float[] projMatrix, float position, long time)	{
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(mProgramName);

        GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
        GLES20.glUniform2f(mArenaSizeHandle, arenaWidth, arenaHeight);
        GLES20.glUniform1f(mPositionHandle, position);
        
        // Each phase loops from 0 to 1 over its own period of 10000, 12000, 13500 or 16000 time
        // units. At time 25000 the phases are 0.5, 0.083, 0.852 and 0.5625.
        float fishTime1 = (time%10000)/10000.f;
        float fishTime2 = (time%12000)/12000.f;
        float fishTime3 = (time%13500)/13500.f;
        float fishTime4 = (time%16000)/16000.f;
        
        // The negated phases make types 1 and 2 scroll the opposite way through the shader's mod
        // term.
        GLES20.glUniform4f(mTimeHandle, fishTime1, -fishTime2, -fishTime3, fishTime4);
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
        
        GLES20.glEnableVertexAttribArray(mAttribHandle);
        // The 32-byte stride spans all eight floats. The first vec4 starts at offset 0 and the
        // second at byte 16.
        GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, VERTEX_SIZE*4, 0);
        
        GLES20.glEnableVertexAttribArray(mAttrib2Handle);
        GLES20.glEnableVertexAttribArray(mAttrib2Handle);
        GLES20.glVertexAttribPointer(mAttrib2Handle, 4, GLES20.GL_FLOAT, false, VERTEX_SIZE*4, 4*4);
    	
        // 300 vertices, six per fish.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6 * FISH_COUNT);
	}
	
}

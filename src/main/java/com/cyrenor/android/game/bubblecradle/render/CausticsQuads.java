package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.cyrenor.android.game.bubblecradle.util.Trigonometry;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * What Levels and StarsCountFloating share: a unit quad drawn with the caustics program of
 * Worlds, a texture of their own on unit 6 that a Canvas fills, and the wobble Worlds gives its
 * cards. All GL calls need the GL thread with a current context.
 */
abstract class CausticsQuads {
	
	/**
	 * Per instance, unlike the static buffers of Canon and BurstBubbles, so each subclass has its
	 * own.
	 */
	private int[] vertexBufferName = new int[1];
	private FloatBuffer vertexBuffer;
	
	private int mProgramName;
	private int mVertexShaderName;
	private int mFragmentShaderName;
	
	private int mAttribHandle,
				mProjMatrixHandle,
				mResolutionHandle,
				mModelMatrixHandle,
				mBrightnessHandle,
				mTimeHandle,
				mTextureCausticsHandle;
	/**
	 * Not private: subclasses point the sampler at other units and set their own texture areas.
	 */
	int mTextureHandle,
		mTexAreaHandle;
	
	float[] modelMatrix = new float[16];
	
	// This frame's wobble, set by beginRender: three phases and a set of rotations made of them.
	float sway1, sway2, sway3;
	float[] rotations = new float[3];
	
	int viewWidth;
	int viewHeight;
	int arenaWidth;
	int arenaHeight;
	
	int[] textureName = new int[1];
	
	Context context;
	BubbleCradleRenderer bubbleCradleRenderer;
	
	CausticsQuads(Context context, BubbleCradleRenderer bubbleCradleRenderer){
		this.context = context;
		this.bubbleCradleRenderer = bubbleCradleRenderer;
		
		createMesh();
	}
	
	/**
	 * v is 0 on the top edge, where texImage2D puts a bitmap's first row, so the Canvas picture
	 * comes out upright.
	 */
	private void createMesh(){
        // x, y, u, v of two triangles forming a unit quad spanning -1..1, scaled by the model matrix.
        float vertCoords[] = {	// in counterclockwise order:
                -1f,  1f, 0f, 0.0f,
                -1f, -1f, 0f, 1.0f,
                 1f, -1f, 1f, 1.0f,
                 
                -1f,  1f, 0f, 0.0f,
                 1f, -1f, 1f, 1.0f,
                 1f,  1f, 1f, 0.0f
                };
        
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertCoords.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertCoords);
        vertexBuffer.position(0);
	}
	
	public String getVertexShaderCode(){
		return "attribute vec4 vAttribute;"
				+ "uniform mat4 projMatrix;"
				+ "uniform mat4 modelMatrix;"
				+ "uniform vec4 texArea;"
				+ "varying vec2 texCoord;"
				+ "void main() {"
				+ "	gl_Position = projMatrix * modelMatrix * vec4(vAttribute.xy, 0.0, 1.0);"
				+ "	texCoord = texArea.xy + texArea.zw*vAttribute.zw;"
				+ "}";
	}
	
	public String getFragmentShaderCode(){
		// Only rgb is brightened: the texture's alpha passes through, so transparent parts stay
		// transparent. Caustics use screen coordinates and stay put while the quads sway.
		return	"precision mediump float;"
				+ "uniform sampler2D texture;"
				+ "uniform sampler2D textureCaustics;"
				+ "uniform vec3 time;"
				+ "uniform vec2 resolution;"
				+ "uniform float brightness;"
				+ "varying vec2 texCoord;"
				+ "void main() {"
				+ "	gl_FragColor = texture2D(texture, texCoord);"
				+ "	float causCol1 = texture2D(textureCaustics, 1.5*gl_FragCoord.xy/resolution+time.xy).g;"
				+ "	float causCol2 = texture2D(textureCaustics, 1.5*gl_FragCoord.xy/resolution-time.zy).b;"
				+ "	gl_FragColor.rgb += vec3(causCol1*causCol2*0.3 + brightness);"
				+ "}";
	}
	
	/**
	 * Makes the program, the vertex buffer and the own texture on unit 6.
	 */
	void loadProgram(int arenaWidth, int arenaHeight, int width, int height){
		this.arenaWidth = arenaWidth;
		this.arenaHeight = arenaHeight;
		this.viewWidth = width;
		this.viewHeight = height;
		
        // Previous shaders and program are deleted first, so load can run again after the GL
        // context is recreated.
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
		mTextureCausticsHandle = GLES20.glGetUniformLocation(mProgramName, "textureCaustics");
		mTimeHandle = GLES20.glGetUniformLocation(mProgramName, "time");
		mResolutionHandle = GLES20.glGetUniformLocation(mProgramName, "resolution");
		mModelMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "modelMatrix");
		mBrightnessHandle = GLES20.glGetUniformLocation(mProgramName, "brightness");
		mTexAreaHandle = GLES20.glGetUniformLocation(mProgramName, "texArea");
		
		// Textures go on unit 6 before drawing, unless a quad sets another; caustics are on unit 1.
		GLES20.glUniform1i(mTextureHandle, 6);
		GLES20.glUniform1i(mTextureCausticsHandle, 1);
		
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		
		// The new texture is empty until uploadTexture runs again, so the Canvas bitmap must be
		// re-uploaded after every load.
		GLES20.glDeleteTextures(1, textureName, 0);
		GLES20.glGenTextures(1, textureName, 0);
		bindTexture();
		// Linear filtering without mipmaps, and clamped edges, are what GLES 2.0 needs for a
		// bitmap whose sides are not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}
	
	/**
	 * Binds the own texture on unit 6.
	 */
	void bindTexture(){
		// Leaves unit 6 active, so any later bind without its own glActiveTexture lands on unit 6.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
	}
	
	/**
	 * Uploads bitmap, as its Canvas left it, to the own texture.
	 */
	void uploadTexture(Bitmap bitmap){
		bindTexture();
		// Level 0 only; no mipmaps are built, matching the linear minifying filter.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}
	
	/**
	 * Sets this frame's wobble, then the program, its uniforms and the vertex buffer that every
	 * quad is drawn with.
	 */
	void beginRender(float projMatrix[], long drawClock, float brightness){
		// Wobble phases as Worlds gives its cards: periods of 8 s and 10 s, offset so the parts do
		// not move in step.
		float phase8s = (float)(drawClock % 8000) / 8000 * 6.28f;
		float phase10s = (float)(drawClock % 10000) / 10000 * 6.28f;
		sway1 = Trigonometry.sin(phase8s);
		sway2 = Trigonometry.sin(phase10s + 2);
		sway3 = Trigonometry.sin(phase8s - 1.5f);
		
		// Each rotation is twice a sum of two sines, so it stays within -4..4. At drawClock 2000,
		// phase8s is 1.57 and sway1 is 1.
		rotations[0] = (sway1 + sway3)*2;
		rotations[1] = (sway2 - sway1)*2;
		rotations[2] = (-sway2 + sway3)*2;
		
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES20.glUseProgram(mProgramName);
		GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
		GLES20.glUniform2f(mResolutionHandle, viewWidth, viewHeight);
		GLES20.glUniform1f(mBrightnessHandle, brightness);
		
		// Offsets run from 0 to 1 and repeat every 80, 90 and 120 s; the two caustic layers move
		// by (x, y) and by -(z, y).
		float causticsOffset1 = (float)(drawClock % 80000) / 80000;
		float causticsOffset2 = (float)(drawClock % 90000) / 90000;
		float causticsOffset3 = (float)(drawClock % 120000) / 120000;
		GLES20.glUniform3f(mTimeHandle, causticsOffset1, causticsOffset2, causticsOffset3);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glEnableVertexAttribArray(mAttribHandle);
		GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
		
		// Reset each frame because a quad may point the sampler at another unit.
		GLES20.glUniform1i(mTextureHandle, 6);
	}
	
	/**
	 * Draws the quad with modelMatrix as it stands.
	 */
	void draw(){
		// The caller fills modelMatrix first, and beginRender must have run this frame.
		GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}

package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.cyrenor.android.game.bubblecradle.util.CanvasRendering;
import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.game.bubblecradle.util.Trigonometry;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The gold, silver and bronze star counts on the world screen, each number beside its star from
 * star_n_lock, floating near the top as the world cards do. The numbers are drawn into a canvas
 * texture with three cells side by side, redrawn on the GL thread when the counts change.
 */
public class StarsCountFloating {
	
	// Pixel size of one count cell; the bitmap holds gold, silver and bronze side by side.
	private static final int COUNT_CELL_WIDTH = 192;
	private static final int COUNT_CELL_HEIGHT = 64;
	
	private static int[] vertexBufferName = new int[1];
	private static FloatBuffer vertexBuffer;
	
	private int mProgramName;
	private int mVertexShaderName;
	private int mFragmentShaderName;
	
	private int mAttribHandle,
				mTextureHandle,
				mProjMatrixHandle,
				mResolutionHandle,
				mModelMatrixHandle,
				mBrightnessHandle,
				mTimeHandle,
				mTexAreaHandle,
				mTextureCausticsHandle;
	
	private float[] modelMatrix = new float[16];
	
	float[] rotations = new float[3];
	float[] xShifts = new float[3];
	float[] yShifts = new float[3];
	
	int viewWidth;
	int viewHeight;
	int arenaWidth;
	int arenaHeight;
	
	// Counts given by setStarsCount on the UI thread, and the ones in the texture.
	int gold, silver, bronze;
	int goldShown, silverShown, bronzeShown;
	
	int[] textureName = new int[1];
	private Bitmap countsBitmap;
	private Canvas countsCanvas;
	
	Context context;
	BubbleCradleRenderer bubbleCradleRenderer;
	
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
	
	public StarsCountFloating(Context context, BubbleCradleRenderer bubbleCradleRenderer){
		this.context = context;
		this.bubbleCradleRenderer = bubbleCradleRenderer;
		
		createMesh();
	}
	
	/**
	 * UI thread: only keeps the counts; render uploads them.
	 */
	public void setStarsCount(int gold, int silver, int bronze){
		this.gold = gold;
		this.silver = silver;
		this.bronze = bronze;
	}
	
	public void load(int arenaWidth, int arenaHeight, int width, int height){
		this.arenaWidth = arenaWidth;
		this.arenaHeight = arenaHeight;
		this.viewWidth = width;
		this.viewHeight = height;
		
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
		
		// Stars and counts are each bound to unit 6 before drawing; caustics are on unit 1.
		GLES20.glUniform1i(mTextureHandle, 6);
		GLES20.glUniform1i(mTextureCausticsHandle, 1);
		
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		
		// Counts texture: three cells of 192x64 pixels, i.e. 576x64.
		countsBitmap = Bitmap.createBitmap(3*COUNT_CELL_WIDTH, COUNT_CELL_HEIGHT, Bitmap.Config.ARGB_8888);
		countsCanvas = new Canvas(countsBitmap);
		
		GLES20.glDeleteTextures(1, textureName, 0);
		GLES20.glGenTextures(1, textureName, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		updateCounts();
	}
	
	/**
	 * Draws the three counts, left aligned in their cells, and uploads the bitmap; GL thread only.
	 */
	private void updateCounts(){
		goldShown = gold;
		silverShown = silver;
		bronzeShown = bronze;
		
		countsCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		int textHeight = COUNT_CELL_HEIGHT*7/8;
		// renderBitmapNumber starts its first glyph 0.3 of a glyph width left of x.
		int x = (int)(textHeight*0.7f*0.3f);
		int y = (COUNT_CELL_HEIGHT - textHeight)/2;
		CanvasRendering.renderBitmapNumber(x, y, textHeight, goldShown, countsCanvas, context);
		CanvasRendering.renderBitmapNumber(COUNT_CELL_WIDTH + x, y, textHeight, silverShown, countsCanvas, context);
		CanvasRendering.renderBitmapNumber(2*COUNT_CELL_WIDTH + x, y, textHeight, bronzeShown, countsCanvas, context);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, countsBitmap, 0);
	}
	
	public void render(float projMatrix[], long masterClock, long drawClock, float brightness){
		if(gold != goldShown || silver != silverShown || bronze != bronzeShown){
			updateCounts();
		}
		
		// Wobble sets as Worlds gives its cards.
		float drawArg = (float)(drawClock % 8000) / 8000 * 6.28f;
		float drawArg2 = (float)(drawClock % 10000) / 10000 * 6.28f;
		float time1 = Trigonometry.sin(drawArg);
		float time2 = Trigonometry.sin(drawArg2 + 2);
		float time3 = Trigonometry.sin(drawArg - 1.5f);
		
		rotations[0] = (time1 + time3)*2;
		rotations[1] = (time2 - time1)*2;
		rotations[2] = (-time2 + time3)*2;
		
		xShifts[0] = (time1 + time2)*5;
		xShifts[1] = (time2 + time3)*5;
		xShifts[2] = (time1 + time3)*5;
		
		yShifts[0] = (time1 - time3)*5;
		yShifts[1] = (-time1 + time3)*5;
		yShifts[2] = (-time1 + time2)*5;
		
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES20.glUseProgram(mProgramName);
		GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
		GLES20.glUniform2f(mResolutionHandle, viewWidth, viewHeight);
		GLES20.glUniform1f(mBrightnessHandle, brightness);
		
		float time2_1 = (float)(drawClock % 80000) / 80000;
		float time2_2 = (float)(drawClock % 90000) / 90000;
		float time2_3 = (float)(drawClock % 120000) / 120000;
		GLES20.glUniform3f(mTimeHandle, time2_1, time2_2, time2_3);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glEnableVertexAttribArray(mAttribHandle);
		GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
		
		GLES20.glUniform1i(mTextureHandle, 6);
		
		// Groups at 0.2, 0.5 and 0.8 of the width, in the band above the water line and the
		// cards; i is gold, silver, bronze, which are also the first three star_n_lock cells.
		float groupY = arenaHeight - 80;
		
		//draw stars
		TextureStore.setToSampler(7, 6);
		for(int i=0; i<3; i++){
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.translateM(modelMatrix, 0, arenaWidth*(0.2f + 0.3f*i) + xShifts[i], groupY + yShifts[i], 0);
			Matrix.rotateM(modelMatrix, 0, rotations[i], 0, 0, 1);
			Matrix.translateM(modelMatrix, 0, -70, 0, 0);
			Matrix.scaleM(modelMatrix, 0, 40, 40, 1);
			
			GLES20.glUniform4f(mTexAreaHandle, i*0.2f, 0, 0.2f, 1);
			GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		
		//draw counts, right of each star
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
		for(int i=0; i<3; i++){
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.translateM(modelMatrix, 0, arenaWidth*(0.2f + 0.3f*i) + xShifts[i], groupY + yShifts[i], 0);
			Matrix.rotateM(modelMatrix, 0, rotations[i], 0, 0, 1);
			Matrix.translateM(modelMatrix, 0, 70, 0, 0);
			// Same 3:1 aspect as a count cell.
			Matrix.scaleM(modelMatrix, 0, 96, 32, 1);
			
			GLES20.glUniform4f(mTexAreaHandle, i/3f, 0, 1/3f, 1);
			GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
	}
}

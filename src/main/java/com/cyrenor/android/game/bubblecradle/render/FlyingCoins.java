/*
 * Animates coins that fly from their spawn point to (300, arenaHeight-50), drawing each coin as a
 * 30-unit textured quad. addCoins() queues a flight with a random control point. render() moves
 * each queued coin along a quadratic Bezier curve; when the flight ends, it removes the coin and
 * credits five coins to the given ScoreBoard. load() supplies the arena size that both methods
 * use, and it needs a current GL context before render() runs.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;

import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class FlyingCoins {
	/**
	 * Static, so all instances share it. It holds one unit quad as two triangles, each vertex
	 * being (x, y, u, v).
	 */
	private static FloatBuffer vertexBuffer;
	private static int[] vertexBufferName = new int[1];

	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mProgramName;
	
	private int mAttribHandle;
	private int mProjMatrixHandle;
	private int mPositionHandle;
	private int mTextureHandle;
	private int mBrightnessHandle;
	private int mVisibilityHandle;
	private int mTimeHandle;
	private int mTexAreaHandle;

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
	
	/**
	 * Scales the unit quad by 15 around the position uniform, giving 30×30 units. It maps the 0..1
	 * UVs into the texArea rectangle, whose origin is xy and whose size is zw.
	 */
	public String getVertexShaderCode() {
		String code =
		  "attribute vec4 vAttribute;"
		+ "uniform mat4 projMatrix;"
		+ "uniform vec2 position;"
		+ "uniform float time;"
		+ "uniform vec4 texArea;"
		+ "varying vec2 texCoord;"

		+ "void main() {"
		+ "	gl_Position = projMatrix * vec4(position+vAttribute.xy*15.0, 0.0, 1.0);"
		+ "	texCoord = texArea.xy + texArea.zw*vAttribute.zw;"
		+ "}";
		return code;	
	};
	/**
	 * Adds brightness to each colour channel and scales alpha by visibility. render() sets both
	 * once per call.
	 */
	public String getFragmentShaderCode() {
		String code =
		  "precision mediump float;"
		+ "uniform sampler2D texture;"
		+ "uniform float visibility;"
		+ "uniform float brightness;"
		+ "varying vec2 texCoord;"
		+ "void main() {"
		+ "	gl_FragColor = texture2D(texture, texCoord);"

		+ "	gl_FragColor.rgb += vec3(brightness);"
		
		+ "	gl_FragColor.a *= visibility;"
		+ "}";
		return code;
	};
	
	int arenaWidth;
	int arenaHeight;
	int viewWidth;
	int viewHeight;

	public FlyingCoins(Context ctx)	{
		createMesh();
	}
	
	/**
	 * The initial capacity allows one entry per field cell, and the list grows beyond that as
	 * needed.
	 */
	private ArrayList<Data> dataList = new ArrayList<Data>(Bubbles.FIELD_SIZE_HORZ * Bubbles.FIELD_SIZE_VERT);
	/**
	 * One flight: its start point, its Bezier control point and the time it began, in the same
	 * units as currTime in render().
	 */
	class Data	{
		float startX, startY;
		float cntrlPointX, cntrlPointY;
		long startTime;
	}
	public void addCoins(float startX, float startY, long currTime) {
		Data data = new Data();
		data.startX = startX;
		data.startY = startY;
		// Control X lies anywhere across the arena. Control Y lies between a quarter and three
		// quarters of the way from startY up to arenaHeight: with arenaHeight 800 and startY 400
		// it falls in (500, 700]. Both use the sizes set by load(), which are 0 until it runs.
		data.cntrlPointX = arenaWidth*((float)Math.random());
		data.cntrlPointY = arenaHeight - (arenaHeight - startY)/4.f
				 - ((arenaHeight - startY)/2.f) * ((float)Math.random());
		data.startTime = currTime;
		dataList.add(data);
	}
	
	/**
	 * Stores the sizes, then rebuilds the program and buffer. Old names are deleted first, and on
	 * the first call those names are 0, which GL ignores.
	 */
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
		mPositionHandle = GLES20.glGetUniformLocation(mProgramName, "position");
		mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
		mBrightnessHandle = GLES20.glGetUniformLocation(mProgramName, "brightness");
		mVisibilityHandle = GLES20.glGetUniformLocation(mProgramName, "visibility");
		mTimeHandle = GLES20.glGetUniformLocation(mProgramName, "time");
		mTexAreaHandle = GLES20.glGetUniformLocation(mProgramName, "texArea");
		
		GLES20.glUniform1i(mTextureHandle, 4); // bind texture uniform to sampler 4

		// vVertices
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	/**
	 * Sets the shared uniforms and attribute once. Then, for each queued coin, it updates only the
	 * time and position uniforms and draws 6 vertices.
	 */
	public void render(float[] projMatrix, long currTime, float brightness, float visibility, ScoreBoard scoreBoard)	{
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(mProgramName);

        GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
        GLES20.glUniform1f(mBrightnessHandle, brightness);
        GLES20.glUniform1f(mVisibilityHandle, visibility);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);

        GLES20.glEnableVertexAttribArray(mAttribHandle);
        // Stride 0 means the vec4s are tightly packed.
        GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);

        // Texture sub-rectangle at (0.27, 0.26), 0.10 wide and 0.22 high.
        GLES20.glUniform4f(mTexAreaHandle, 0.27f, 0.26f, 0.10f, 0.22f);

		// Iterates over a copy because finished entries are removed from dataList inside the loop.
		Data lst[] = new Data[dataList.size()];
		lst = dataList.toArray(lst);
		for (int i=0; i<lst.length; i++)
		{
			Data data = lst[i];
			// Each 1000 time units counts as 1 unit of progress.
			float progress = (currTime - data.startTime) / 1000f;
			// Entries with a start time in the future stay queued but are not drawn.
			if (progress >= 0)
			{
				if (progress <= 1.05f)
				{
					// For the first 0.05 the coin rests at its start point. The next 1.0 is the
					// flight, so progress is shifted into the range 0..1.
					if (progress >= 0.05f)
					{
						progress -= 0.05f;
						// De Casteljau form of a quadratic Bezier from the start point through the
						// control point to (300, arenaHeight-50). At progress 0.5, with start
						// (100,200), control (400,600) and arenaHeight 800, the two lerps give
						// (250,400) and (350,675), and the coin sits at (300,537.5).
						float beizierPoint1X = data.startX * (1-progress) + data.cntrlPointX * progress;
						float beizierPoint1Y = data.startY * (1-progress) + data.cntrlPointY * progress;
						float beizierPoint2X = data.cntrlPointX * (1-progress) + 300 * progress;
						float beizierPoint2Y = data.cntrlPointY * (1-progress) + (arenaHeight-50) * progress;
						float x = beizierPoint1X * (1-progress) + beizierPoint2X * (progress);
						float y = beizierPoint1Y * (1-progress) + beizierPoint2Y * (progress);
						GLES20.glUniform1f(mTimeHandle, progress);
				        GLES20.glUniform2f(mPositionHandle, x, y);
				
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
					} else {
						GLES20.glUniform1f(mTimeHandle, 0);
				        GLES20.glUniform2f(mPositionHandle, data.startX, data.startY);
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
					}
				} else {
					// Past 1.05 the coin is dropped and scored. remove() matches by identity
					// because Data does not override equals.
					dataList.remove(data);
					scoreBoard.addCoins(5);
				}
			}
		}

	}
    
}

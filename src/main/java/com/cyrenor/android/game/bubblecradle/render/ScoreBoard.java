/*
 * Draws the top status bar: a background strip, info and pause buttons, and a text area with the
 * coin count and either a play time or the world and level. Text is painted with an Android Canvas
 * into one ARGB bitmap, the left 70% for coins and the right 30% for time or world/level. Each
 * update uploads that bitmap again into a GL texture on unit 6. The constructor reads the saved
 * coin total, and load builds the paint, bitmap, shaders, buffer and texture; load must run on the
 * GL thread before addCoins, the update methods or render. touchAt records a button selection and
 * a touch time, which render turns into a short size pulse.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.preference.PreferenceManager;

import com.cyrenor.android.game.bubblecradle.R;
import com.cyrenor.android.game.bubblecradle.util.CanvasRendering;
import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.game.bubblecradle.util.Trigonometry;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScoreBoard {
	/**
	 * Static, so all instances share one mesh buffer and one GL buffer name.
	 */
	private static FloatBuffer vertexBuffer;
	private static int[] vertexBufferName = new int[1];

	private int mProgramName;
	private int mVertexShaderName;
	private int mFragmentShaderName;
	private int mAttribHandle;
	private int mTextureHandle;
	private int mProjMatrixHandle;
	private int mModelMatrixHandle;
	private int mTexAreaHandle;
	private int mBrightnessHandle;
	private int mVisibilityHandle;

	/**
	 * Reused for every quad and reset to identity before each one.
	 */
	private float[] modelMatrix = new float[16];
	/**
	 * Time of the last touch in the top strip; render pulses the selected button for 300 ms after
	 * it.
	 */
	private long touchTime;
	
	int eggs;
	int arenaWidth;
	int arenaHeight;
	int viewWidth;
	int viewHeight;
	int[] textureName = new int[1];
	private Canvas scoreCanvas;
	private Paint paint;
	private Bitmap scoreBitmap;
	private int scoreBitmapWidth;
	private int scoreBitmapHeight;
	private enum STATE {NONE, INFO_SELECTED, PAUSE_SELECTED}
	private STATE selection;
	Context context;
	BubbleCradleRenderer renderer;
	int coins;
	
	private void createMesh() {
		// A full -1..1 quad with t=0 at the top edge. The model matrix scales it, so w and h in
		// render are half-sizes, and texArea picks which part of the texture it shows.
		final float mesh[] = {	// XY,ST
								-1f, 1f, 0f, 0f, 
			    				-1f,-1f, 0f, 1f,
			     				1f, -1f, 1f, 1f,
			     				
			    				-1f, 1f, 0f, 0f,
			     				1f, -1f, 1f, 1f,
			     				1f,  1f, 1f, 0f};
        ByteBuffer bb = ByteBuffer.allocateDirect(mesh.length * 4);  // 4 bytes per float
        
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(mesh);
        ((Buffer) vertexBuffer).position(0);
	}

	public String getVertexShaderCode() {
		// texArea holds an origin (xy) and a size (zw) in texture space: (0.7, 0, 0.3, 1) maps s
		// 0..1 to 0.7..1.0.
		String s = "attribute vec4 vAttribute;"+
				   "uniform mat4 projMatrix;"+
				   "uniform mat4 modelMatrix;"+
				   "uniform vec4 texArea;"+
		           "varying vec2 texCoord;"+
		           "void main() {"+
				   "	gl_Position = projMatrix * modelMatrix * vec4(vAttribute.xy, 0.0, 1.0);"+
				   "	texCoord = texArea.xy + texArea.zw*vAttribute.zw;"+
				   "}";
		return s;
	}
	
	public String getFragmentShaderCode() {
		// brightness is added to each colour channel and visibility scales alpha, so render can
		// brighten or fade the whole bar.
		String s = "precision mediump float;"+
				   "uniform sampler2D texture;"+
                   "uniform float visibility;"+
				   "uniform float brightness;"+
				   "varying vec2 texCoord;"+
		           "void main() {"+
		           "	gl_FragColor = texture2D(texture, texCoord);"+
		           "	gl_FragColor.rgb += vec3(brightness);"+
		           "	gl_FragColor.a *= visibility;"+
		           "}";
		return s;
	}
	
	public ScoreBoard(Context context) {
		this.context = context;
		// Load data (need to know model content before loading resources onto GL thread)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0 when nothing has been stored under that key.
		coins = prefs.getInt("level_coins", 0);
        createMesh(); // Vertex buffer
	}
	
	public int getCoins() {
		return coins;
	}
	
	/**
	 * Changes only the in-memory total and the left 70% of the score bitmap, then uploads the
	 * whole bitmap. It needs load to have run and a current GL context.
	 */
	public void addCoins(int coinsToAdd) {
		coins+= coinsToAdd;
		// Update score canvas
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); // Overwrite pixels (do not rely on alpha compositing)
		paint.setColor(0x00000000); // Clear is more like transparent black (not white)
		// The 70% width matches the 7/10 texArea width used for the coins quad in render.
		scoreCanvas.drawRect(0, 0, (int)(scoreBitmapWidth*0.7f), scoreBitmapHeight, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); // Blend back in alpha compositing
		CanvasRendering.renderBitmapNumber(10, 0, (int)(scoreBitmapHeight*0.8f), coins, scoreCanvas, context);
		// Update on GPU
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
		// Replaces the whole texture from the bitmap on unit 6 and leaves that unit active.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, scoreBitmap, 0);
	}

	public void updateTimeDisplay(long time) {
		// Update score canvas
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); // Overwrite pixels (do not rely on alpha compositing)
		paint.setColor(0x00000000); // Clear is more like transparent black (not white)
		scoreCanvas.drawRect((int)(scoreBitmapWidth*0.7f), 0, scoreBitmapWidth, scoreBitmapHeight, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); // Blend back in alpha compositing

		// Text
		paint.setColor(0xFFFFFFFF);
		final int textHeight = (int)(scoreBitmapHeight*0.5f);
		final int colonWidth = (int)(textHeight*0.7f);
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.time);
		scoreCanvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect((int)(scoreBitmapWidth*0.72f),0,scoreBitmapWidth,textHeight), paint);
		// Example: time 125000 ms gives mins 2 and secs (125000-120000)/1000 = 5.
		int mins = (int)(time/(1000*60));
		int secs = (int)(time-mins*1000*60)/1000;
		int numDigits = 0;
		// Counts the decimal digits of mins; 0 gives no digits, so it is forced to 1 below.
		for (int i = mins; i > 0; i/=10) numDigits++;
		if (numDigits == 0) numDigits = 1;
		CanvasRendering.renderBitmapNumber((int)(scoreBitmapWidth*0.75f), scoreBitmapHeight-textHeight, (int)(textHeight*1.2f), mins, scoreCanvas, context);
		// The colon starts numDigits digit widths to the right, each width taken as colonWidth =
		// 0.7*textHeight; the seconds start one more colonWidth after it.
		CanvasRendering.renderBitmapFullcolon((int)(scoreBitmapWidth*0.75f) + colonWidth*numDigits, (int)(scoreBitmapHeight*0.6f), textHeight, scoreCanvas, context);
		CanvasRendering.renderBitmapNumber((int)(scoreBitmapWidth*0.75f) + colonWidth*numDigits + colonWidth, scoreBitmapHeight-textHeight, (int)(textHeight*1.2f), secs, scoreCanvas, context);
		// Update on GPU
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, scoreBitmap, 0);
	}

	public void updateWorldLevelDisplay() {
		// Update score canvas
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); // Overwrite pixels (do not rely on alpha compositing)
		paint.setColor(0x00000000); // Clear is more like transparent black (not white)
		scoreCanvas.drawRect((int)(scoreBitmapWidth*0.7f), 0, scoreBitmapWidth, scoreBitmapHeight, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); // Blend back in alpha compositing

		paint.setColor(0xFFFFFFFF);
		Bitmap b;
		// World name
		final int textHeight = (int)(scoreBitmapHeight*0.4f);
		int worldNameResId = 0;
		// World indices 0 to 3 choose a name image, drawn into the top 40% of the bitmap's right
		// area.
		switch (renderer.getCurrentWorld()) {
		case 0:
			worldNameResId = R.drawable.world1_name;
			break;
		case 1:
			worldNameResId = R.drawable.world2_name;
			break;
		case 2:
			worldNameResId = R.drawable.world3_name;
			break;
		case 3:
			worldNameResId = R.drawable.world4_name;
			break;
		}
		b = BitmapFactory.decodeResource(context.getResources(), worldNameResId);
		scoreCanvas.drawBitmap(b, new Rect(0, 0, b.getWidth()+10, b.getHeight()), new Rect((int)(scoreBitmapWidth*0.71f),0,scoreBitmapWidth,textHeight), paint);
		// Level count
		int levelCount = renderer.getCurrentLevel()+1; // Levels start at zero internally
		// The level number sits near the bottom, and the level label image is drawn to its right,
		// from 82% to 97% of the width.
		CanvasRendering.renderBitmapNumber((int)(scoreBitmapWidth*0.75f), scoreBitmapHeight-(int)(textHeight*1.3f), (int)(textHeight*1.2f), levelCount, scoreCanvas, context);
		b = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_63);
		scoreCanvas.drawBitmap(b, new Rect(0, 0, b.getWidth()+10, b.getHeight()), new Rect((int)(scoreBitmapWidth*0.82f),scoreBitmapHeight-(int)(textHeight*1.2f),(int)(scoreBitmapWidth*0.97f),scoreBitmapHeight-(int)(textHeight*0.3f)), paint);
		
		// Update on GPU
		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, scoreBitmap, 0);
	}

	/*
	 * Once the correct GL context has been setup, load the resources on to the GL thread
	 */
	public void load(int arenaWidth, int arenaHeight, int viewWidth, int viewHeight, BubbleCradleRenderer renderer) {
		// Stores the arena and view sizes for the layout, and the renderer that
		// updateWorldLevelDisplay queries.
		this.arenaWidth = arenaWidth;
		this.arenaHeight = arenaHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.renderer = renderer;
		// NON_OGL Resources
		paint = new Paint();
		paint.setColor(0xFFFFFFFF); // ARGB = Opaque White
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		// The bitmap size follows the view with integer division: a 1080x1920 view gives 972x128
		// pixels.
		scoreBitmapWidth = viewWidth*9/10;
		scoreBitmapHeight = viewHeight/15;
		scoreBitmap = Bitmap.createBitmap(scoreBitmapWidth, scoreBitmapHeight, Bitmap.Config.ARGB_8888);
		scoreCanvas = new Canvas(scoreBitmap);
		// Gl resources: shaders, program, textures, buffers
		GLES20.glDeleteShader(mVertexShaderName);
		GLES20.glDeleteShader(mFragmentShaderName);
		GLES20.glDeleteProgram(mProgramName);        
        // Old objects are freed first, so repeated load calls replace them; on the first call the
        // names are 0, which GL ignores.
        mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
        mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
        mProgramName = GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);

		GLES20.glUseProgram(mProgramName);
        mAttribHandle = GLES20.glGetAttribLocation(mProgramName, "vAttribute");
        mProjMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "projMatrix");
        mTextureHandle = GLES20.glGetUniformLocation(mProgramName, "texture");
        mModelMatrixHandle = GLES20.glGetUniformLocation(mProgramName, "modelMatrix");
        mBrightnessHandle = GLES20.glGetUniformLocation(mProgramName, "brightness");
        mVisibilityHandle = GLES20.glGetUniformLocation(mProgramName, "visibility");
        mTexAreaHandle = GLES20.glGetUniformLocation(mProgramName, "texArea");

        // Set texture bindings
    	GLES20.glUniform1i(mTextureHandle, 4);
    	// The sampler now reads unit 4, which render uses for the background and buttons before it
    	// switches to unit 6 for the score bitmap.
    	TextureStore.setToSampler(8, 4);
        
        // Mesh Vertex buffer
        GLES20.glDeleteBuffers(1, vertexBufferName, 0);
        GLES20.glGenBuffers(1, vertexBufferName, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW); 
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        
        // Dynamic texture
        GLES20.glDeleteTextures(1, textureName, 0);
        // The texture lives on unit 6. Clamped edges and linear filtering without mipmaps suit a
        // non-repeating bitmap whose size need not be a power of two.
        GLES20.glGenTextures(1, textureName, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6); 
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);      // Min filtering
    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);      // Mag filtering
    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);        // X wrapping
    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);        // Y wrapping
    	// This first upload also gives the texture its storage; the right 30% stays empty until a
    	// time or world display update.
    	addCoins(0); // Add 0 will cause update for whole texture
	}
	
	/*
	 * Per frame render operations
	 */
	public void render(float[] projMatrix, long currTime, float brightness, float displayFactor) {
		float pulse;
		// For 300 ms after a touch, pulse is 0.1 times Trigonometry.sin of the elapsed
		// milliseconds over 50; after that it is 0, so the buttons return to full size.
		if (currTime - touchTime > 300) {
			pulse = 0f;
		} else {
			pulse = 0.1f*Trigonometry.sin((currTime-touchTime)/50f);
		}
		// Standard alpha blending, so the visibility uniform can fade the bar through alpha.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUseProgram(mProgramName);
		
		// Set basic uniforms
		GLES20.glUniform1i(mTextureHandle, 4);
        GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
        GLES20.glUniform1f(mBrightnessHandle, brightness);
        GLES20.glUniform1f(mVisibilityHandle, displayFactor);
        
        //	VertexBuffer for mesh
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
        GLES20.glEnableVertexAttribArray(mAttribHandle);
        GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);

        // Draw textured mesh (no indices)
        float x,y,w,h,r;

        // Background
        GLES20.glUniform4f(mTexAreaHandle, 0f, 0f, 1f, 1f/4f);
        // Centred at half the arena width (integer division) and 74 units below the top. The
        // half-width arenaWidth/2 spans the full width and the height is 150; the texture is the
        // top quarter of the atlas.
        x = arenaWidth/2;
        y = arenaHeight-74;
        w = arenaWidth/2;
        h = 150f/2;
        r = 0f;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, r);
        Matrix.scaleM(modelMatrix, 0, w, h, 1f);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        // Button - info
        float pulseScale;
        // Info icon: atlas u 0..0.125, v 0.25..0.5.
        GLES20.glUniform4f(mTexAreaHandle, 0f, 0.25f, 2f/16f, 2f/8f);
        x = arenaWidth-270+67;
        y = arenaHeight-64;
        w = 128/2;
        h = 128/2;
        r = 0f;
        // Only the selected button scales by 1-pulse; the other stays at 1.
        if (selection == STATE.INFO_SELECTED) pulseScale = 1f-pulse;
        else pulseScale = 1f;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, r);
        Matrix.scaleM(modelMatrix, 0, w*pulseScale, h*pulseScale, 1f);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        
        // Button - pause
        GLES20.glUniform4f(mTexAreaHandle, 2f/16f, 0.25f, 2f/16f, 2f/8f);
        if (selection == STATE.PAUSE_SELECTED) pulseScale = 1f-pulse;
        else pulseScale = 1f;
        // Centred at arenaWidth-75, beside the info button at arenaWidth-203, and using the next
        // atlas cell to its right.
        x = arenaWidth-150+75;
        y = arenaHeight-64;
        w = 128/2;
        h = 128/2;
        r = 0f;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, r);
        Matrix.scaleM(modelMatrix, 0, w*pulseScale, h*pulseScale, 1f);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        
        // Dynamic score texture
        GLES20.glUniform1i(mTextureHandle, 6);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName[0]); 
		
		// Coins
        GLES20.glUniform4f(mTexAreaHandle, 0f, 0f, 7f/10f, 1f);
        // Left 70% of the score bitmap, drawn 400x80 and centred at x 320.
        x = 320f;
        y = arenaHeight-64;
        w = 200f;
        h = 40;
        r = 0f;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, r);
        Matrix.scaleM(modelMatrix, 0, w, h, 1f);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        
		// Time / world and level area
        GLES20.glUniform4f(mTexAreaHandle, 7f/10f, 0f, 3f/10f, 1f);
        // Right 30% of the bitmap, drawn 200x80 and centred at x 700.
        x = 700f;
        y = arenaHeight-55;
        w = 100f;
        h = 40;
        r = 0f;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, r);
        Matrix.scaleM(modelMatrix, 0, w, h, 1f);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        
        //TODO - Remove all the magic numbers
	}

	
	/*
	 * Touch coordinates normalised to 0-1
	 * Handle the button presses
	 */
	public void touchAt(float x, float y, BubbleCradleRenderer r) {
		// Only touches in the top 7% act. Pause is tested before info because any x above 0.88
		// also passes x > 0.75; for example, x 0.8 selects info.
		if (y < 0.07f) {
			if (x > 0.88f) {
				System.out.println("pause");
				selection = STATE.PAUSE_SELECTED;
				r.onGameToPause();
			} else
			if (x > 0.75f) {
				System.out.println("info");
				selection = STATE.INFO_SELECTED;
				r.onGameToInfo();
			} else
			if (x < 0.2f) {
				// Left area keeps the current selection
			} else {
				// Touches between 0.2 and 0.75 clear the selection.
				selection = STATE.NONE;
			}
			// Set for any touch in the strip, which restarts the pulse even when nothing is
			// selected.
			touchTime = System.currentTimeMillis();			
		}
	}

}

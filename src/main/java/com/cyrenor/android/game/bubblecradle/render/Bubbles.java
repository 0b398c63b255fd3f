/*
 * Simulates and draws a hexagonal bubble field of FIELD_SIZE_HORZ by FIELD_SIZE_VERT BubbleData
 * cells, plus the cannon bubble, its successor, and the bubbles that pop or drop. load builds the
 * shader program and the shared quad buffer and fills the grid from a passed byte array or a level
 * asset. fire turns a touch into a flight direction, a swap or a power-up request. render runs
 * every frame: it advances the flight in 5 ms steps, attaches the bubble, runs the pop and drop
 * flood fills, then draws the field, the cannon, the falling bubbles and the burst effects. Cell
 * type is the shared state: positive means a bubble is present, zero means empty, and a negated
 * value marks a cell that is bursting or falling.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Environment;

import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.game.bubblecradle.util.Trigonometry;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Holds the whole board state and the GL handles for one shader program. It reports to
 * BubbleCradleRenderer through onBlocked, onFinished and showLaser, and reads its scroll position
 * and game state from it.
 */
public class Bubbles {

	/**
	 * Scales how far a dropped bubble falls below its row before it bursts: 0.5 to 1.5 times this
	 * value, so 50 to 150 arena units.
	 */
	private static int FALLING_BUBBLE_LIFE = 100;
	/**
	 * Bubble diameter and horizontal cell pitch in arena units. Rows are 1.732*BUBBLE_SIZE/2
	 * apart, about 91.8 for 106, which is the sqrt(3)/2 spacing of hexagonal packing, so odd rows
	 * shifted by half a bubble nest between even ones.
	 */
	public static int BUBBLE_SIZE = 106;
	/**
	 * Even rows use all FIELD_SIZE_HORZ cells. Odd rows are shifted half a bubble right and leave
	 * their last column empty, and the grid loops skip or clear that cell.
	 */
	public static int FIELD_SIZE_HORZ = 10;
	public static int FIELD_SIZE_VERT = 16;
	
	
	/**
	 * Type codes beyond the plain colour values. A cell's type is negated when it starts bursting
	 * or falling, so -POWER_BUBBLE marks a spent power bubble.
	 */
	private static final int FROZEN_BUBBLE = 100;
	private static final int ROCK_BUBBLE = 101;
	private static final int POWER_BUBBLE = 200;
	
	
	
	/**
	 * Static, so every instance shares one GL buffer name; each call to load deletes and
	 * regenerates it.
	 */
	private static int[] vertexBufferName = new int[1];  
	private int mFragmentShaderName;
	private int mVertexShaderName, mProgramName, mAttribHandle, mProjMatrixHandle, mColorHandle, mPositionHandle,
				mSizeHandle, mResolutionHandle, mBrightnessHandle, mVisibilityHandle, mTimeHandle, mTextureHandle,
				mTextureCausticsHandle, mTimeOffsetHandle, mFlameOffsetHandle, mTexAreaHandle, mIsSpecialHandle;
	
	/**
	 * Client-side copy of the quad built by createMesh and uploaded into vertexBufferName by load.
	 */
	private static FloatBuffer vertexBuffer; 
	private BubbleCradleRenderer bubbleCradleRenderer;
	
	Context context;
	int viewWidth, viewHeight, arenaWidth, arenaHeight;
	/**
	 * Indexed [column][row], with row 0 at the top of the field. Every entry must already be
	 * allocated, which load does when initField is true, before the other methods run; they only
	 * rewrite fields of existing objects or move the objects between cells.
	 */
	BubbleData[][] fieldBubbles = new BubbleData[FIELD_SIZE_HORZ][FIELD_SIZE_VERT]; 
	/**
	 * True while a shot is in the air. render moves canonBubbleX/Y only then, and fire accepts
	 * neither a new shot nor a swap until it clears.
	 */
	boolean canonBubbleFlying;
	/**
	 * Unit vector set by fire. render negates the X part when the bubble hits a side wall.
	 */
	float flyingDirectionX, flyingDirectionY;
	float canonBubbleX, canonBubbleY;
	/**
	 * Number of fully empty rows counted up from the bottom, refreshed by
	 * updateBottomEmptyRowCount.
	 */
	int bottomEmptyRowCount;
	
	/**
	 * Random colour 1 to 6. Math.random()*5+0.5 truncates to 0..5 before the +1, so the end values
	 * are half as likely as the others: 0.05 gives 0.75, then 0, then type 1; 0.95 gives 5.25,
	 * then 5, then type 6.
	 */
	int canonBubble = (int)((float)Math.random()*5+0.5f) + 1;
	int canonBubbleNext = (int)((float)Math.random()*5+0.5f) + 1;
	/**
	 * swapRunning and powerupRunning drive 150 ms cannon animations timed from swapStartTime and
	 * powerupStartTime. jumpingStartTime times the next-bubble hop. flyingStartTime is the
	 * wall-clock time up to which the flight has been simulated.
	 */
	boolean swapRunning;
	boolean powerupRunning;
	long swapStartTime;
	long powerupStartTime;
	long jumpingStartTime;
	long flyingStartTime;
	/**
	 * Last grid cell the flying bubble passed through while that cell was empty, or -1 when there
	 * is none yet. A hit attaches the bubble to this cell.
	 */
	private int prevCellIndexHorz = -1;
	private int prevCellIndexVert = -1;
	/**
	 * Wall-clock milliseconds when the neighbour nudge animation started. 0 means no nudge is
	 * running.
	 */
	private long mShiftStartTime;
	
	
	/**
	 * Builds a unit square centred on the origin as two triangles: six vertices of four floats
	 * each, x, y and texture u, v, with v growing downward. The buffer is direct and
	 * native-ordered because glBufferData reads it from native memory. position(0) rewinds it
	 * after put so the upload starts at the first float.
	 */
	private void createMesh()
	{
		float COORDS[] = new float[]{
				-0.5f,  0.5f,	0,0, 
				-0.5f, -0.5f,	0,1, 
				 0.5f, -0.5f,	1,1,  
				
				-0.5f,  0.5f,   0,0,
				0.5f, -0.5f,	1,1,
				0.5f,  0.5f,	1,0
		};
		 
		ByteBuffer bb = ByteBuffer.allocateDirect(COORDS.length*4); 
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(COORDS);
		vertexBuffer.position(0);
	}
	
	/**
	 * gl_Position scales the quad by size and moves it to position. texCoord maps quad uv into the
	 * atlas rectangle texArea, with origin xy and size zw. texCoordRot1 rotates uv about the quad
	 * centre by time.x + timeOffset, and texCoordRot2 rotates the flipped uv the opposite way.
	 * Both are then scaled to the texArea size and shifted right by flameOffset. Example: with
	 * time.x at 1.57 the uv corner (0,0) turns to about (1,0) before scaling.
	 */
	public String getVertexShaderCode() 
	{
		return 
			"attribute vec4 vAttribute;"+
			
			"uniform mat4 projMatrix;" +
			"uniform vec2 position;" +
			"uniform float size;" +
			"uniform vec4 time;" +
			"uniform float timeOffset;" +
			"uniform vec4 texArea;" +
			"uniform float flameOffset;" +
			
			"varying vec2 texCoord;" +
			"varying vec2 texCoordRot1;" +
			"varying vec2 texCoordRot2;" +
			"varying vec4 timeV;" +
			
			"void main() {"+
				"\tgl_Position = projMatrix*vec4((vAttribute.xy*size)+position, 0.0, 1.0);" +
				
				"\ttexCoord = texArea.xy + texArea.zw*vAttribute.zw;" +
				"\tfloat timeToUse = time.x + timeOffset;"+
				"\ttexCoordRot1 = vAttribute.zw-0.5;" +
				"\ttexCoordRot1 = 0.5 + vec2(texCoordRot1.x*cos(timeToUse) - texCoordRot1.y*sin(timeToUse), "+
											"texCoordRot1.x*sin(timeToUse) + texCoordRot1.y*cos(timeToUse));" +
				"\ttexCoordRot1 = vec2(flameOffset + texCoordRot1.x*texArea.z, texCoordRot1.y*texArea.w);" +
				
				"\ttexCoordRot2 = (1.0-vAttribute.zw)-0.5;" +
				"\ttexCoordRot2 = 0.5 + vec2(texCoordRot2.x*cos(-timeToUse) - texCoordRot2.y*sin(-timeToUse), "+
											"texCoordRot2.x*sin(-timeToUse) + texCoordRot2.y*cos(-timeToUse));" +
				"\ttexCoordRot2 = vec2(flameOffset + texCoordRot2.x*texArea.z, texCoordRot2.y*texArea.w);" +
				
				"\ttimeV = time;" +
			"}";
	}

	/**
	 * With isSpecial above 0.5, the texel colour is shown as is, raised by brightness. Otherwise
	 * the base texel's red channel weights color plus the product of the two rotating samples' red
	 * channels, over a floor of 0.1, and the texel's green channel then blends the result toward
	 * white. Example: color (0.5,0,0), red 1, product 0.2, green 0 gives rgb (0.8,0.3,0.3). Alpha
	 * is texel alpha times visibility.
	 */
	public String getFragmentShaderCode() 
	{
		return 
			"precision mediump float;" +
			"uniform sampler2D texture;" +
			"uniform sampler2D textureCaustics;" +
			"uniform vec4 color;" +
			"uniform vec2 resolution;" +
			"uniform float brightness;" +
			"uniform float visibility;"+
			"uniform float isSpecial;"+
			
			"varying vec2 texCoord;" +
			"varying vec2 texCoordRot1;" +
			"varying vec2 texCoordRot2;" +
			"varying vec4 timeV;" +
			
			"void main() {"+
				"\tvec4 texCol = texture2D(texture, texCoord);" +
				
				"\tif(isSpecial > 0.5){" +
				"\t\tgl_FragColor.rgb = texCol.rgb  + brightness;" +
				"\t}else{"+
				
				"\t\tgl_FragColor.rgb = 0.1 + texCol.r * (color.rgb  + (texture2D(texture, texCoordRot1).r*texture2D(texture, texCoordRot2).r)) + brightness;" +
				
				"\t\tgl_FragColor.rgb = gl_FragColor.rgb*(1.0 - texCol.g) + texCol.g;" +
				"\t}" +
				"\tgl_FragColor.a = texCol.a * visibility;" +
			"}";

	}
	
	
	/**
	 * Builds only the client-side mesh here. The GL objects are created in load, which needs a
	 * current GL context and must run before render.
	 */
	public Bubbles(Context context, BubbleCradleRenderer bubbleCradleRenderer, int arenaWidth, int arenaHeight) {
		this.context = context;
		this.bubbleCradleRenderer = bubbleCradleRenderer;
		this.arenaWidth = arenaWidth;
		this.arenaHeight = arenaHeight;
		
		createMesh();
	}
	
	
	/**
	 * shotsFired counts shots since reset and is handed to onFinished. challengeModeLevel counts
	 * loadChallengeTop2Row calls since loadChallenge and selects the colour set.
	 */
	int shotsFired;
	int challengeModeLevel;
	/**
	 * Clears only the shot counter; the field and the cannon are left as they are.
	 */
	public void reset(){
		System.out.println("------------------------------------------------------------------->reset");
		shotsFired = 0;
	}
	
	/**
	 * Rebuilds the shader program, its uniform locations and the shared vertex buffer from
	 * scratch, so it can be called again whenever the GL context is recreated. The previous names
	 * are deleted first; on the first call they are 0, which GL ignores.
	 */
	public void load(int width, int height, byte[] passedField, boolean initField){
		viewWidth = width;
		viewHeight = height;
		
		GLES20.glDeleteShader(mVertexShaderName);
		GLES20.glDeleteShader(mFragmentShaderName);
		GLES20.glDeleteProgram(mProgramName);
		
		// The attribute and uniform handles below belong to this program, so they are fetched
		// again after every rebuild.
		mVertexShaderName 	= GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
		mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
		mProgramName 		= GLUtil.createProgram(mVertexShaderName, mFragmentShaderName);
		
		GLES20.glUseProgram(mProgramName);
		mAttribHandle 		= GLES20.glGetAttribLocation(mProgramName, "vAttribute");
		mProjMatrixHandle	= GLES20.glGetUniformLocation(mProgramName, "projMatrix");
		mTextureHandle	  	= GLES20.glGetUniformLocation(mProgramName, "texture");
		mTextureCausticsHandle	  	= GLES20.glGetUniformLocation(mProgramName, "textureCaustics");
		mPositionHandle 	= GLES20.glGetUniformLocation(mProgramName, "position");
		mSizeHandle		  	= GLES20.glGetUniformLocation(mProgramName, "size");
		mColorHandle		= GLES20.glGetUniformLocation(mProgramName, "color");
		mTimeHandle		  	= GLES20.glGetUniformLocation(mProgramName, "time");
		mResolutionHandle	= GLES20.glGetUniformLocation(mProgramName, "resolution");
		mBrightnessHandle 	= GLES20.glGetUniformLocation(mProgramName, "brightness");
		mVisibilityHandle 	= GLES20.glGetUniformLocation(mProgramName, "visibility");
		mTimeOffsetHandle 	= GLES20.glGetUniformLocation(mProgramName, "timeOffset");
		mFlameOffsetHandle  = GLES20.glGetUniformLocation(mProgramName, "flameOffset");
		mTexAreaHandle 		= GLES20.glGetUniformLocation(mProgramName, "texArea");
		mIsSpecialHandle			= GLES20.glGetUniformLocation(mProgramName, "isSpecial");
		
		
		// Sampler uniforms take texture unit numbers: texture reads unit 5 and textureCaustics
		// reads unit 1. The second arguments of the TextureStore.setToSampler calls match those
		// units.
		GLES20.glUniform1i(mTextureHandle,  5);
		GLES20.glUniform1i(mTextureCausticsHandle,  1);
		TextureStore.setToSampler(5, 5);
		TextureStore.setToSampler(4, 1);
		
		// Deleting before generating keeps each load from creating a fresh buffer while the old
		// one stays alive.
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		
        // fill buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
        // 24 floats of 4 bytes make 96 bytes. STATIC_DRAW fits because the quad never changes
        // after upload.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.limit()*4, vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        
        // With initField false, the existing field and cannon state are kept and only the GL
        // objects are rebuilt.
        if(initField){
        	for(int i = 0; i < FIELD_SIZE_HORZ; i++){
        		for(int j = 0; j < FIELD_SIZE_VERT; j++){
        			fieldBubbles[i][j] = new BubbleData();
            	}
            }
        	int index;
        	
        	// passedField is row-major: index j*FIELD_SIZE_HORZ + i, so byte 13 is column 3 of row
        	// 1, and at least FIELD_SIZE_HORZ*FIELD_SIZE_VERT bytes are read. Only type is copied,
        	// and the odd-row last column is taken as given.
        	if(passedField != null){
        		index = 0;
        		for(int j = 0; j < FIELD_SIZE_VERT; j++){
        			for(int i = 0; i < FIELD_SIZE_HORZ; i++){
        				fieldBubbles[i][j].type = passedField[index++]; 
                	}
        		}
        	}else{
        		loadBubbles(bubbleCradleRenderer.getCurrentWorld(), bubbleCradleRenderer.getCurrentLevel());
        	}
        	
        	// Arena y grows upward: fire flips screen y. The cannon rests at the horizontal
        	// centre, one bubble size above the bottom.
        	canonBubbleX = arenaWidth/2;
            canonBubbleY = BUBBLE_SIZE;
        	canonBubbleFlying = false;
        }
	}
	
	
	/**
	 * Starts challenge mode with a fresh random top section. It needs fieldBubbles allocated
	 * beforehand and resets only type, not burst or fall state.
	 */
	public void loadChallenge(){
		challengeModeLevel = 0;
    	canonBubbleX = arenaWidth/2;
        canonBubbleY = BUBBLE_SIZE;
        canonBubble = (int)((float)Math.random()*5+0.5f) + 1;
        canonBubbleNext = (int)((float)Math.random()*5+0.5f) + 1;
    	canonBubbleFlying = false;
        
        for(int i = 0; i < FIELD_SIZE_HORZ; i++){
    		for(int j = 0; j < FIELD_SIZE_VERT; j++){
    			// Rows 0 to 6 get (int)(r*6+0.5), which gives 0 to 6 with 0 and 6 half as likely
    			// as the others, so some top cells start empty. Deeper rows and each odd-row last
    			// column stay empty.
    			if(j%2 != 0&&
    			   i == FIELD_SIZE_HORZ-1){
	    			fieldBubbles[i][j].type = 0;
	    		} else if(j > 6){
	    			fieldBubbles[i][j].type = 0;
	    		} else {
	    			fieldBubbles[i][j].type = (int)((float)Math.random()*6+0.5f); 
	    		}
        	}
    	}
	}
	
	/**
	 * Holds references to the two bottom rows while the rows are rotated, so those objects can
	 * become the new top rows.
	 */
	BubbleData[][] savedBottomRows = new BubbleData[FIELD_SIZE_HORZ][2];
	/**
	 * Pushes the field down two rows and fills two new random rows at the top. Shifting by two
	 * keeps every row's parity, so odd rows stay half-shifted and hexagonal neighbours stay valid.
	 * The bottom two rows are dropped and their objects reused.
	 */
	public void loadChallengeTop2Row(){
		challengeModeLevel++;
		
		
		// These references must be taken before the shift loop below overwrites rows
		// FIELD_SIZE_VERT-2 and FIELD_SIZE_VERT-1.
		for(int i = 0; i < FIELD_SIZE_HORZ; i++){
			savedBottomRows[i][0] = fieldBubbles[i][FIELD_SIZE_VERT - 2];
			savedBottomRows[i][1] = fieldBubbles[i][FIELD_SIZE_VERT - 1];
    	}
		
		// Shifts every row down by two and reuses the two bottom rows' objects as the new top
		// rows. The savedBottomRows copies of the bottom rows are taken first so that they are not
		// overwritten.
		for(int j = FIELD_SIZE_VERT-1; j > 1; j--){
			for(int i = 0; i < FIELD_SIZE_HORZ; i++){
				fieldBubbles[i][j] = fieldBubbles[i][j-2];
			}
    	}
		
		for(int i = 0; i < FIELD_SIZE_HORZ; i++){
			fieldBubbles[i][0] = savedBottomRows[i][0];
			fieldBubbles[i][1] = savedBottomRows[i][1];
    	}
		
		
		// The colour range grows every ten calls: levels 1 to 9 draw 0..6; 10 to 19 draw 0..7 with
		// 7 turned into 8; 20 to 29 keep 7; from 30 on, 0..8 is drawn. Example: level 14 gives
		// 14/10 = 1, so 7s become 8s.
		for(int i = 0; i < FIELD_SIZE_HORZ; i++){
			switch(challengeModeLevel/10){
				case 0:
					fieldBubbles[i][0].type = (int)((float)Math.random()*6+0.5f);
					fieldBubbles[i][1].type = (int)((float)Math.random()*6+0.5f);
	            break;
				case 1:
					fieldBubbles[i][0].type = (int)((float)Math.random()*7+0.5f);
					fieldBubbles[i][1].type = (int)((float)Math.random()*7+0.5f);
					if(fieldBubbles[i][0].type == 7){
						fieldBubbles[i][0].type = 8; 
					}
					if(fieldBubbles[i][1].type == 7){
						fieldBubbles[i][1].type = 8; 
					}
	            break;
				case 2:
					fieldBubbles[i][0].type = (int)((float)Math.random()*7+0.5f);
					fieldBubbles[i][1].type = (int)((float)Math.random()*7+0.5f);
	            break;
				default:
					fieldBubbles[i][0].type = (int)((float)Math.random()*8+0.5f);
					fieldBubbles[i][1].type = (int)((float)Math.random()*8+0.5f);
	            break;
			}
			// Row 1 is odd, so its last column must stay empty.
			if(i == FIELD_SIZE_HORZ - 1){
    			fieldBubbles[i][1].type = 0; 
    		}
    	}
		
		// The new rows change which rows are empty, so the count is refreshed.
		updateBottomEmptyRowCount();
	}
	
	
    /**
     * Resets the cannon to two new random colours and fills the field from a level asset, then
     * converts some cells to special types according to world. fieldBubbles must already be
     * allocated.
     */
    public void loadBubbles(int world, int level){
    	canonBubbleX = arenaWidth/2;
        canonBubbleY = BUBBLE_SIZE;
        canonBubble = (int)((float)Math.random()*5+0.5f) + 1;
        canonBubbleNext = (int)((float)Math.random()*5+0.5f) + 1;
    	canonBubbleFlying = false;
    	
    	
		try {
			// The same asset is read for every world; world only affects the conversion pass
			// below.
			InputStream inStream = context.getAssets().open("levels/0_" + level + ".lvl");
			// The level file holds FIELD_SIZE_HORZ*FIELD_SIZE_VERT bytes in row-major order with a
			// full row width even for odd rows. index therefore advances past the odd-row last
			// byte, which is ignored.
			byte[] levelData = new byte[FIELD_SIZE_HORZ*FIELD_SIZE_VERT];
			inStream.read(levelData);
	    	inStream.close();
	    	
	    	int index = 0; 
	    	for(int j = 0; j < FIELD_SIZE_VERT; j++){
	    		for(int i = 0; i < FIELD_SIZE_HORZ; i++){
	    			if(j%2 != 0 &&
	    			   i == FIELD_SIZE_HORZ-1){
	    				fieldBubbles[i][j].type = 0;
	    			} else {	
	    				fieldBubbles[i][j].type = levelData[index]; 
	    			}
	    			
	    			index++;
	    			// -1 in both progress fields means no burst animation runs for the cell.
	    			fieldBubbles[i][j].burstProgress = -1;
	    			fieldBubbles[i][j].fallingBurstProgress = -1;
	    			fieldBubbles[i][j].isFallingPresent = false;
	        	}
	    	}
	        
		} catch (IOException e) {	
			e.printStackTrace();
		}
		
		// The fixed seed world*1064 makes a given world and level convert the same cells on every
		// load. Each non-empty cell converts when randVal is below 0.1 + level/LEVEL_COUNT*0.4; at
		// half of LEVEL_COUNT that is 0.3. World 1 uses 8, world 2 uses 7, and world 3 picks
		// either.
		if(world > 0){
			Random rand = new Random(world*1064);
			for(int j = 0; j < FIELD_SIZE_VERT; j++){
				for(int i = 0; i < FIELD_SIZE_HORZ; i++){
					if(fieldBubbles[i][j].type != 0){
						float randVal = rand.nextFloat();
						
						if(world == 1){
							fieldBubbles[i][j].type = randVal < (0.1f + (float)level/Levels.LEVEL_COUNT*0.4f)? 8 : fieldBubbles[i][j].type;
						}else if(world == 2){
							fieldBubbles[i][j].type = randVal < (0.1f + (float)level/Levels.LEVEL_COUNT*0.4f)? 7 : fieldBubbles[i][j].type;
						}else if(world == 3){
							fieldBubbles[i][j].type = randVal < (0.1f + (float)level/Levels.LEVEL_COUNT*0.4f)? (rand.nextBoolean()?8:7) : fieldBubbles[i][j].type;
						}
					}
	        	}
			}
		}
    }
    
    
    
    /**
     * Picks the next cannon colour from the plain colours still on the board, or returns 0 when
     * none remain, which render treats as the board being finished.
     */
    private int getNewBubble(){
    	// marker cell checked in render to detect a hit right after reloading
    	prevCellIndexVert = 16;
    	prevCellIndexHorz = 4;
    	// Indexed by type minus one, so slot 0 stands for type 1.
    	boolean[] colorPresent = new boolean[8];
        
    	int count = 0;
		int type;
        for(int i = 0; i < FIELD_SIZE_HORZ; i++){
        	for(int j = 0; j < FIELD_SIZE_VERT; j++){
        		type = fieldBubbles[i][j].type;
        		
        		// Special cells are skipped so the cannon is never loaded with them.
        		if(type == 7 ||
        		   type == 70 ||
        		   type == 700 ||
        		   type == 7000 ||
        		   type == 8){
        			continue;
        		}
        		type--;
        		// Negative or zero types (empty or bursting) are skipped. The colorPresent array only
        		// covers types 1 to 8.
        		if(type >= 0 && !colorPresent[type]){
        			colorPresent[type] = true;
            		count++;
        		}
        	}
    	}
        
        // Draws uniformly among present colours: if only types 2 and 5 remain, presentColors is
        // {2,5}, and random*2 truncates to index 0 or 1.
        if(count != 0){
        	int index = 0;
            int[] presentColors = new int[count];
            
            for(int i = 0; i < 8; i++){
            	if(colorPresent[i]){
            		presentColors[index] = i + 1; 
                	index++;
            	}
            }
            
            index = (int)((float)Math.random()*count);
        	return presentColors[index];
        }else{
        	return 0;
        }
    }
    
	
	
	/**
	 * Runs the flight simulation and then draws the whole board for one frame. time drives the
	 * visual phases, while wall-clock currTime drives the simulation and the animations.
	 */
	public void render(float[] projMatrix, float position, long time, BurstBubbles burstBubbles, float brightness, float visibility, FlyingCoins flyingCoins){
		// Ordinary alpha blending for the bubbles. The burst pass at the end switches to
		// premultiplied blending.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUseProgram(mProgramName);
		GLES20.glUniform1f(mBrightnessHandle, brightness);
		GLES20.glUniform1f(mVisibilityHandle, visibility);
		// Default atlas rectangle for plain bubbles. Special and power bubbles set their own and
		// restore this one.
		GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
		GLES20.glUniform1f(mIsSpecialHandle, 0);
		
		long currTime = System.currentTimeMillis();
		
		
		// Replays the flight since flyingStartTime in 5 ms substeps, each moving the bubble 15
		// units, far less than BUBBLE_SIZE, so every cell on the path gets sampled. A slow frame
		// just runs more substeps.
		if(canonBubbleFlying){
			boolean repeat = true;
			while(repeat){
				// The last substep uses only the leftover milliseconds and ends the loop.
				long timeDelta = 5;
				if(flyingStartTime+timeDelta > currTime){
					timeDelta = currTime - flyingStartTime;
					repeat = false;
				}
				
				canonBubbleX += (flyingDirectionX * timeDelta) * 3; 
				canonBubbleY += (flyingDirectionY * timeDelta) * 3;
				flyingStartTime += timeDelta;
				
				// Clamps to the wall and mirrors the horizontal direction, so the shot bounces off
				// the sides.
				if(canonBubbleX < BUBBLE_SIZE/2){
					canonBubbleX = BUBBLE_SIZE/2;
					flyingDirectionX = -flyingDirectionX;
				} else if(canonBubbleX > arenaWidth - BUBBLE_SIZE/2){
					canonBubbleX = arenaWidth - BUBBLE_SIZE/2;
					flyingDirectionX = -flyingDirectionX;
				}
				
				// Simplifies to (position - BUBBLE_SIZE - canonBubbleY) / row pitch, the number of
				// rows below the top row's centre line. Example with BUBBLE_SIZE 106, position
				// 2000 and canonBubbleY 1800: 94/91.8 = 1.02, which gives row 1.
				int vertIndex = (int)((arenaHeight - canonBubbleY - (BUBBLE_SIZE + arenaHeight - position))/(1.732f*BUBBLE_SIZE/2));
				if(vertIndex < 0 || vertIndex >= FIELD_SIZE_VERT){
					vertIndex = -1;
				}
				
				float leftOffset;
				// Integer division in arena units. For an arena 1080 wide, leftOffsetLess is
				// (1080-1060)/2 = 10 and leftOffsetMore is (1080-954)/2 = 63, so even-row cell
				// centres start at 63 and odd-row ones at 116.
				float leftOffsetMore = (arenaWidth - (FIELD_SIZE_HORZ-1)*BUBBLE_SIZE) / 2;
				float leftOffsetLess = (arenaWidth - FIELD_SIZE_HORZ*BUBBLE_SIZE) / 2;
				if(vertIndex%2 == 0){
					leftOffset = leftOffsetLess + BUBBLE_SIZE/2;
				}else{
					leftOffset = leftOffsetMore + BUBBLE_SIZE/2;
				} 
				// Adding half a bubble before dividing snaps to the nearest cell centre: with
				// leftOffset 63, x 169 gives (106+53)/106 = 1.5, which truncates to column 1.
				int horzIndex = (int)(((canonBubbleX - leftOffset) + BUBBLE_SIZE/2)/BUBBLE_SIZE);
				
				
				// Odd rows have one cell fewer, so their last column counts as outside the grid.
				if(horzIndex < 0 || horzIndex >= (vertIndex%2 == 0?FIELD_SIZE_HORZ:FIELD_SIZE_HORZ-1)){
					horzIndex = -1;
				}
				
				// Outside the grid, prevCell is left unchanged; when repeat is already false,
				// continue ends the loop.
				if(vertIndex == -1 ||
				   horzIndex == -1){
					continue;
				}
				
				
				// The sampled cell is occupied. The bubble attaches to the last empty cell it
				// passed. When that cell holds the reload marker, onBlocked is called. When no
				// empty cell was passed, the else branch below also calls onBlocked.
				if(fieldBubbles[horzIndex][vertIndex].type > 0){
					
					if(prevCellIndexVert == 16 && prevCellIndexHorz == 4){
						bubbleCradleRenderer.onBlocked();
					}else if(prevCellIndexVert != -1 && prevCellIndexHorz != -1){
					
					// A power bubble does not stick: its own cell shows a burst, and the cell it
					// hit is changed.
					if(canonBubble == POWER_BUBBLE){
						fieldBubbles[prevCellIndexHorz][prevCellIndexVert].burstProgress = 0;
						fieldBubbles[prevCellIndexHorz][prevCellIndexVert].type = -POWER_BUBBLE;  
						fieldBubbles[prevCellIndexHorz][prevCellIndexVert].startTime = currTime;
						
						// Type 8 becomes a random plain colour and shows a burst. Plain colours
						// are negated, which starts their burst.
						if(fieldBubbles[horzIndex][vertIndex].type != 7 &&
						   fieldBubbles[horzIndex][vertIndex].type != 70 &&
						   fieldBubbles[horzIndex][vertIndex].type != 700 &&
						   fieldBubbles[horzIndex][vertIndex].type != 7000){
							   if(fieldBubbles[horzIndex][vertIndex].type == 8){
								   fieldBubbles[horzIndex][vertIndex].type = (int)((float)Math.random()*5+0.5f) + 1;
								   fieldBubbles[horzIndex][vertIndex].burstProgress = 0;
								   fieldBubbles[horzIndex][vertIndex].startTime = currTime;
							   }else{
								   fieldBubbles[horzIndex][vertIndex].burstProgress = 0;
								   fieldBubbles[horzIndex][vertIndex].type *= -1;  
								   fieldBubbles[horzIndex][vertIndex].startTime = currTime;
							   }
						   }else{
							   // The 7 family advances 7, 70, 700, 7000, and 7000*10 = 70000
							   // empties the cell.
							   int newType = fieldBubbles[horzIndex][vertIndex].type*10;
							   if(newType == 70000){
								   newType = 0;
							   }
							   
							   fieldBubbles[horzIndex][vertIndex].type = newType;
							   fieldBubbles[horzIndex][vertIndex].burstProgress = 0;
							   fieldBubbles[horzIndex][vertIndex].startTime = currTime;
						   }
						
						// Flood-flags every positive cell connected to row 0. The scan below drops
						// every unflagged positive cell and clears the flags, which must be false
						// again before the next flood fill.
						for(int i = 0; i < FIELD_SIZE_HORZ; i++){
							markFallingBubbles(i, 0);
				    	}
						
						for(int i = 0; i < FIELD_SIZE_HORZ; i++){
				    		for(int j = 0; j < FIELD_SIZE_VERT; j++){
				        		if(fieldBubbles[i][j].flag == true){
				        			fieldBubbles[i][j].flag = false;
				        		}else{
				        			if(fieldBubbles[i][j].type > 0){
				        				float bustYpoint;
				        				bustYpoint = position - BUBBLE_SIZE - (float)j*1.732f*BUBBLE_SIZE/2;
				        				fieldBubbles[i][j].fallingStartTime = currTime;
				        				fieldBubbles[i][j].isFallingPresent = true;
				        				fieldBubbles[i][j].fallingType = fieldBubbles[i][j].type;
				        				fieldBubbles[i][j].fallingBurstProgress = -1;
				        				// The bubble bursts between 50 and 150 units below its
				        				// row.
				        				fieldBubbles[i][j].fallingBustPos = bustYpoint - FALLING_BUBBLE_LIFE*(0.5f + (float)Math.random());
				        				
				        				fieldBubbles[i][j].type *= -1;
				        			}
				        		}
				        	}
					    }
						
					}else{
						
						//move to the neighbouring cell of the row above if the right edge cell has no support
						if(prevCellIndexVert > 0 &&
						   prevCellIndexVert%2 == 0 &&
						   prevCellIndexHorz == 9 &&
						   fieldBubbles[8][prevCellIndexVert-1].type <= 0){
							prevCellIndexVert = prevCellIndexVert - 1;
				    		prevCellIndexHorz = 8;
				    	}
						
						
						// A colour shot takes its colour into the empty cell. setAllBubbleStates
						// pops a group of three or more and returns whether it did.
						fieldBubbles[prevCellIndexHorz][prevCellIndexVert].type = canonBubble;
						boolean isPopped = setAllBubbleStates(prevCellIndexHorz, prevCellIndexVert, flyingCoins);
						//check burst
					   
					   if(!isPopped){
						   //shift targets
						   bubbleCradleRenderer.getSoundStore().playEffect(4);
						   
						   // With no pop, neighbours get small outward offsets that render eases
						   // in and out over 200 ms; the offset sets differ because even and odd
						   // rows have different neighbour columns.
						   if(prevCellIndexVert%2 == 0){
								fieldBubbles[prevCellIndexHorz][prevCellIndexVert-1].shiftX = 5;
								fieldBubbles[prevCellIndexHorz][prevCellIndexVert-1].shiftY = 5;
								
								if(prevCellIndexHorz > 0){
									fieldBubbles[prevCellIndexHorz-1][prevCellIndexVert-1].shiftX = -5;
					    			fieldBubbles[prevCellIndexHorz-1][prevCellIndexVert-1].shiftY = 5;
					    			
									fieldBubbles[prevCellIndexHorz-1][prevCellIndexVert].shiftX = -8;
					    			fieldBubbles[prevCellIndexHorz-1][prevCellIndexVert].shiftY = 0;
					    			
					    			if(prevCellIndexVert < FIELD_SIZE_VERT-1){
					    				fieldBubbles[prevCellIndexHorz-1][prevCellIndexVert+1].shiftX = -5;
						    			fieldBubbles[prevCellIndexHorz-1][prevCellIndexVert+1].shiftY = -5;
					    			}
					    		}

					    		fieldBubbles[prevCellIndexHorz][prevCellIndexVert+1].shiftX = 5;
					    		fieldBubbles[prevCellIndexHorz][prevCellIndexVert+1].shiftY = -5;
					    			
					    		if(prevCellIndexHorz < FIELD_SIZE_HORZ-1){
					    			fieldBubbles[prevCellIndexHorz+1][prevCellIndexVert].shiftX = 8;
					    			fieldBubbles[prevCellIndexHorz+1][prevCellIndexVert].shiftY = 0;
					    		}
						   }else{
							   fieldBubbles[prevCellIndexHorz][prevCellIndexVert-1].shiftX = -5;
							   fieldBubbles[prevCellIndexHorz][prevCellIndexVert-1].shiftY = 5;
							   
							   if(prevCellIndexHorz < FIELD_SIZE_HORZ-1){
								   fieldBubbles[prevCellIndexHorz+1][prevCellIndexVert-1].shiftX = 5;
								   fieldBubbles[prevCellIndexHorz+1][prevCellIndexVert-1].shiftY = 5;
								    
								   fieldBubbles[prevCellIndexHorz+1][prevCellIndexVert].shiftX = 8;
								   fieldBubbles[prevCellIndexHorz+1][prevCellIndexVert].shiftY = 0;
								    	
								   if(prevCellIndexVert < FIELD_SIZE_VERT-1){
									   fieldBubbles[prevCellIndexHorz+1][prevCellIndexVert+1].shiftX = 5;
									   fieldBubbles[prevCellIndexHorz+1][prevCellIndexVert+1].shiftY = -5;
								   }
							   }
							   
							   if(prevCellIndexVert < FIELD_SIZE_VERT-1){
								   fieldBubbles[prevCellIndexHorz][prevCellIndexVert+1].shiftX = -5;
								   fieldBubbles[prevCellIndexHorz][prevCellIndexVert+1].shiftY = -5;
							   }
							    	
						       	if(prevCellIndexHorz > 0){
						       		fieldBubbles[prevCellIndexHorz-1][prevCellIndexVert].shiftX = -8;
						       		fieldBubbles[prevCellIndexHorz-1][prevCellIndexVert].shiftY = 0;
						       	}
						   }
						
						  // Starts the nudge animation read at the shiftProgress step.
						  mShiftStartTime = currTime;
					   }
					}
					   
					   
					   
					   
					   // The shot is over: the next bubble moves into the cannon and a new next
					   // bubble is drawn from the colours still on the board.
					   canonBubbleFlying = false;
						
					   canonBubble = canonBubbleNext;
					   canonBubbleNext = getNewBubble();
					   
					   canonBubbleX = arenaWidth/2;
					   canonBubbleY = BUBBLE_SIZE;
					   
					   updateBottomEmptyRowCount();
					   
					   
					    //if finished
					    if(canonBubbleNext == 0){
					    	System.out.println("==>finished 1");
							bubbleCradleRenderer.onFinished(shotsFired);
						}
				    	
					   
					}else{
						bubbleCradleRenderer.onBlocked();
					}
					
					
					// Every hit ends the flight and clears the tracked cell for the next shot.
					repeat = false;
					prevCellIndexVert = -1;
					prevCellIndexHorz = -1;
				} else if(vertIndex == 0){
					if(canonBubble == POWER_BUBBLE){
						fieldBubbles[horzIndex][0].burstProgress = 0;
						fieldBubbles[horzIndex][0].type = -POWER_BUBBLE; 
						 fieldBubbles[horzIndex][0].startTime = currTime;
					}else{
						fieldBubbles[horzIndex][0].type = canonBubble;
						setAllBubbleStates(horzIndex, 0, flyingCoins);
					}
					
					
					
					
					canonBubbleFlying = false;
					
					canonBubble = canonBubbleNext;
					canonBubbleNext = getNewBubble();
					
					
					canonBubbleX = arenaWidth/2;
					canonBubbleY = BUBBLE_SIZE;
					
					updateBottomEmptyRowCount();
					
					
					 if(canonBubbleNext == 0){
				    	System.out.println("==>finished 2");
						bubbleCradleRenderer.onFinished(shotsFired);
					}
					
					repeat = false;
					prevCellIndexVert = -1;
					prevCellIndexHorz = -1;
				}else{
					// Remember this empty cell as the attachment point for a later hit.
					prevCellIndexVert = vertIndex;
		    		prevCellIndexHorz = horzIndex;
				}
			}
		}
		
		
		GLES20.glUseProgram(mProgramName);
		GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
		GLES20.glUniform2f(mResolutionHandle, viewWidth, viewHeight);
		// Each phase loops over 0 to 6.28 radians with its own period: bubbleTime1 repeats every
		// 16 s, so time 4000 gives 1.57. Only time.x drives the shader rotation.
		float bubbleTime1 = (float)(time%16000)/16000*(6.28f);
		float bubbleTime2 = (float)(time%1800000)/1800000*(6.28f);
		float bubbleTime3 = (float)(time%2400000)/2400000*(6.28f);
		float bubbleTime4 = (float)(time%3400000)/3400000*(6.28f);
		GLES20.glUniform4f(mTimeHandle, bubbleTime1, bubbleTime2, bubbleTime3, bubbleTime4);
		// Four floats per vertex; stride 0 means tightly packed, 16 bytes.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glEnableVertexAttribArray(mAttribHandle);
		GLES20.glVertexAttribPointer(mAttribHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
	   
		// shiftProgress follows sin over 0 to pi during 200 ms, peaking at 1 after 100 ms. After
		// that, the offsets and the start time are cleared so the nudge ends at rest.
		float shiftProgress = 0;
		if(mShiftStartTime > 0){
			shiftProgress = (float)(currTime - mShiftStartTime) * 3.14f / 200;
			if(shiftProgress < 3.14f){
				shiftProgress = (float)Math.sin(shiftProgress);
			}else{
				shiftProgress = 0;
				mShiftStartTime = 0;
				for(int i = 0; i < FIELD_SIZE_HORZ; i++){
		    		for(int j = 0; j < FIELD_SIZE_VERT; j++){
		    			BubbleData data = fieldBubbles[i][j];
		    			data.shiftY = 0; data.shiftX = 0;
		        	}
		    	}
			}
		}
		
		
		// Set while drawing: isShowLaser when any bubble is below 40% of the arena height,
		// isBlocked when any is below 21%, both only in GAME state.
		boolean isBlocked = false;
		boolean isShowLaser = false;
		float leftOffset;
		float leftOffsetMore = (arenaWidth - (FIELD_SIZE_HORZ-1)*BUBBLE_SIZE) / 2;
		float leftOffsetLess = (arenaWidth - FIELD_SIZE_HORZ*BUBBLE_SIZE) / 2;
		float x, y;
		float redMult, greenMult, blueMult;
		for(int i = 0; i < FIELD_SIZE_HORZ; i++){
    		for(int j = 0; j < FIELD_SIZE_VERT; j++){
    			if(fieldBubbles[i][j].type > 0){
	
    				if(j%2 == 0){
    					leftOffset = leftOffsetLess + BUBBLE_SIZE/2;
    				} else {
    					// The odd-row last column is never drawn.
    					if(i == FIELD_SIZE_HORZ-1){
    						continue;
    					} else {
    	    				leftOffset = leftOffsetMore + BUBBLE_SIZE/2;
    					}
    				}
    				
    				redMult = 0; greenMult = 0; blueMult = 0; 
    				// Power bubbles cycle their colour with three sines offset in phase, each in
    				// [-0.5, 0.5].
    				if(fieldBubbles[i][j].type == POWER_BUBBLE){
    					redMult = Trigonometry.sin(fieldBubbles[i][j].rand1*6.28f + (float)time/50)/2;
    				}
    				if(fieldBubbles[i][j].type == POWER_BUBBLE){
    					greenMult = Trigonometry.sin(fieldBubbles[i][j].rand1*6.28f - (float)time/50)/2;
    				}
    				if(fieldBubbles[i][j].type == POWER_BUBBLE){
    					blueMult = Trigonometry.sin(fieldBubbles[i][j].rand1*6.28f + 2 - (float)time/50)/2;
    				}
    				
    				
    				// Each bubble wobbles by up to 4 units on each axis: two sines of amplitude 2,
    				// keyed by its random values or its column.
    				x = BUBBLE_SIZE*i + leftOffset + 2*(Trigonometry.sin(fieldBubbles[i][j].rand1 + (float)time/500) + Trigonometry.sin(fieldBubbles[i][j].rand2 - (float)time/1000));
    	    		y = position - BUBBLE_SIZE - (float)j*1.732f*BUBBLE_SIZE/2 + 2*(Trigonometry.sin((float)i + (float)time/500) + Trigonometry.sin((float)i*2 + (float)time/1500));
    	    		
    	    		//add shift
    	    		x = x + fieldBubbles[i][j].shiftX * shiftProgress;
    	    		y = y + fieldBubbles[i][j].shiftY * shiftProgress;
    	    		
    	    		if(y < arenaHeight*0.4f && bubbleCradleRenderer.getState() == BubbleCradleRenderer.GameState.GAME){
    	    			isShowLaser = true;	
    	    			if(y < arenaHeight*0.21f){
    	    				isBlocked = true;
        	    		}
    	    		}
    	    		
	    			renderOneBubble(fieldBubbles[i][j].type, 1, x, y, fieldBubbles[i][j].rand1, redMult, greenMult, blueMult);
    			}
        	}
		}
		
		
		
		if(isBlocked == true){
			bubbleCradleRenderer.onBlocked();
		}
		
		
		// showLaser is called only when the state changes, not on every frame.
		if(isShowLaser != bubbleCradleRenderer.isLaserShown()){
			bubbleCradleRenderer.showLaser(isShowLaser);
		}
		
		
		//render canon bubble
		float dy, dt;
		// Swap animation: over 150 ms the current bubble slides 200 units right while the next
		// slides into the centre, arcing 40 units in opposite directions. The two types are
		// exchanged only once the animation is done.
		if(swapRunning  == true){
			dt = (currTime - swapStartTime) / 150f;
			if(dt > 1){
				dt = 1;
				swapRunning = false;
			}
			
			dy = (float)Math.sin(3.14f*dt) * 40;
			
			
			if(canonBubble == POWER_BUBBLE){
				GLES20.glUniform4f(mTexAreaHandle, 0, 0.5f, 0.111f, 0.5f);
			}
			renderOneBubble(canonBubble, 1, arenaWidth/2 + 200*dt, BUBBLE_SIZE + dy, 0, 0, 0, 0);
			if(canonBubbleNext == POWER_BUBBLE){
				GLES20.glUniform4f(mTexAreaHandle, 0, 0.5f, 0.111f, 0.5f);
			}else{
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
			}
			renderOneBubble(canonBubbleNext, 1, arenaWidth/2 + 200*(1-dt), BUBBLE_SIZE - dy, 0, 0, 0, 0);
			
			if(swapRunning == false){
				int temp = canonBubble;
				canonBubble = canonBubbleNext;
				canonBubbleNext = temp;
			}
			
		}else if(powerupRunning == true){
			dt = (currTime - powerupStartTime) / 150f;
			if(dt > 1){
				dt = 1;
				powerupRunning = false;
			}
			
			dy = (float)Math.sin(3.14f*dt) * 40;
			
			
			if(canonBubble == POWER_BUBBLE){
				GLES20.glUniform4f(mTexAreaHandle, 0, 0.5f, 0.111f, 0.5f);
			}else{
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
			}
			renderOneBubble(canonBubble, 1, arenaWidth/2, BUBBLE_SIZE, 0, 0, 0, 0);
			
			if(canonBubbleNext == POWER_BUBBLE){
				GLES20.glUniform4f(mTexAreaHandle, 0, 0.5f, 0.111f, 0.5f);
			}else{
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
			}
			renderOneBubble(canonBubbleNext, 1, arenaWidth/2 + 200, BUBBLE_SIZE, 0, 0, 0, 0);
			
			GLES20.glUniform4f(mTexAreaHandle, 0, 0.5f, 0.111f, 0.5f);
			renderOneBubble(POWER_BUBBLE, 1, arenaWidth/2 - 200*(1-dt), BUBBLE_SIZE + dy, 0, 0, 0, 0);
			
			if(powerupRunning == false){
				canonBubble = POWER_BUBBLE;
			}
			
		}else{
		
			// At rest or in flight: the cannon bubble is drawn where it flies. The next bubble
			// hops from 200 units right toward the centre, dipping 50 units, during the first 150
			// ms of a flight, and waits at +200 otherwise.
			if(canonBubble == POWER_BUBBLE){
				GLES20.glUniform4f(mTexAreaHandle, 0, 0.5f, 0.111f, 0.5f);
			}else{
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
			}
			
			redMult = 0; greenMult = 0; blueMult = 0;
			if(canonBubble == POWER_BUBBLE){
				redMult = Trigonometry.sin((float)time/50)/2;
			}
			if(canonBubble == POWER_BUBBLE){
				greenMult = Trigonometry.sin(-(float)time/50)/2;
			}
			if(canonBubble == POWER_BUBBLE){
				blueMult = Trigonometry.sin(2 - (float)time/50)/2;
			}
			
			renderOneBubble(canonBubble, 1, canonBubbleX, canonBubbleY, 0, redMult, greenMult, blueMult);
			if(canonBubbleNext == POWER_BUBBLE){
				GLES20.glUniform4f(mTexAreaHandle, 0, 0.5f, 0.111f, 0.5f);
			}else{
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
			}
			dt = (currTime - jumpingStartTime) / 150f;
			if(canonBubbleFlying == true){
				if(dt > 1){
					dt = 1;
				}
			}else{
				dt = 0;
			}
			redMult = 0; greenMult = 0; blueMult = 0; 
			if(canonBubbleNext == POWER_BUBBLE){
				redMult = Trigonometry.sin(1 + (float)time/50)/2;
			}
			if(canonBubbleNext == POWER_BUBBLE){
				greenMult = Trigonometry.sin(1 - (float)time/50)/2;
			}
			if(canonBubbleNext == POWER_BUBBLE){
				blueMult = Trigonometry.sin(3 - (float)time/50)/2;
			}
			renderOneBubble(canonBubbleNext, 1, arenaWidth/2 + 200*(1-dt), BUBBLE_SIZE - (float)Math.sin(3.14f*dt) * 50, 0, redMult, greenMult, blueMult);
		}
		
		

		// The special-type draws restore this rectangle, but the cannon branches may have left the
		// power rectangle set.
		GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
		
		
		
		
		
		// Animates bubbles cut loose from the field, starting from their grid positions.
		for(int i = 0; i < FIELD_SIZE_HORZ; i++){
    		for(int j = 0; j < FIELD_SIZE_VERT; j++){
    			if(fieldBubbles[i][j].isFallingPresent == false){
    				continue;
    			}
    			
    			float fallingElapsedMs = currTime - fieldBubbles[i][j].fallingStartTime;
    			
    			// Dropped special bubbles fall along a parabola covering arenaHeight after 1.5 s
    			// and drift sideways up to 250 units per second. They stop being drawn once they
    			// pass fallingBustPos, which setAllBubbleStates sets to 0.
    			if(fieldBubbles[i][j].type == -7 || 
    			   fieldBubbles[i][j].type == -8){
    				float horGap = 500 * (fieldBubbles[i][j].rand1-0.5f) * fallingElapsedMs/1000;
    				float verGap = arenaHeight * (fallingElapsedMs/1500) * (fallingElapsedMs/1500);
    				
    				if(j%2 == 0){
        				leftOffset = leftOffsetLess + BUBBLE_SIZE/2;
        			} else {
        				leftOffset = leftOffsetMore + BUBBLE_SIZE/2;
        			}

    				float posX = BUBBLE_SIZE*i + leftOffset + horGap;
    				float posY = position - BUBBLE_SIZE - (float)j*1.732f*BUBBLE_SIZE/2 - verGap;
    				
    				if( posY < fieldBubbles[i][j].fallingBustPos){
    					fieldBubbles[i][j].isFallingPresent = false ; 
    				}
    				
    				renderOneBubble(fieldBubbles[i][j].fallingType, 1, posX, posY, fieldBubbles[i][j].rand2, 1, 1, 1);
    			}else{
    				// Plain bubbles sink at 0.1 to 0.2 units per millisecond, swaying 100 units
    				// sideways, and pulse in scale around 0.7.
    				float verSpeed = 0.1f + 0.1f*fieldBubbles[i][j].rand1;
    				float verGap = verSpeed * fallingElapsedMs;
    				float horGap = 100*Trigonometry.sin(fallingElapsedMs/500 + 3.14f*fieldBubbles[i][j].rand2);
    				
    				if(j%2 == 0){
	    				leftOffset = leftOffsetLess + BUBBLE_SIZE/2;
	    			} else {
	    				leftOffset = leftOffsetMore + BUBBLE_SIZE/2;
	    			}
    				
    				float posX = BUBBLE_SIZE*i + leftOffset + horGap;
    				float posY = position - BUBBLE_SIZE - (float)j*1.732f*BUBBLE_SIZE/2 - verGap;
    				
    				
    				// On reaching its burst height the bubble stops falling and starts a falling
    				// burst, with a sound and coins at that spot.
    				if( posY < fieldBubbles[i][j].fallingBustPos){
    					fieldBubbles[i][j].isFallingPresent = false ; 
    					fieldBubbles[i][j].fallingBurstProgress = 0;
    					fieldBubbles[i][j].fallingBurstStartTime = currTime;
    					
    					bubbleCradleRenderer.getSoundStore().playEffect(3);
    					flyingCoins.addCoins(posX, posY, currTime);
    				}
    				
    				// Kept for the burst pass below, which draws the falling burst at this last
    				// position.
    				fieldBubbles[i][j].fallingPosX = posX;
    				fieldBubbles[i][j].fallingPosY = posY;
    				
    				redMult = 0; greenMult = 0; blueMult = 0;
    				if(fieldBubbles[i][j].fallingType == POWER_BUBBLE){
    					redMult = Trigonometry.sin(fieldBubbles[i][j].rand1*6.28f + (float)time/50)/2;
    				}
    				if(fieldBubbles[i][j].fallingType == POWER_BUBBLE){
    					greenMult = Trigonometry.sin(fieldBubbles[i][j].rand1*6.28f - (float)time/50)/2;
    				}
    				if(fieldBubbles[i][j].fallingType == POWER_BUBBLE){
    					blueMult = Trigonometry.sin(fieldBubbles[i][j].rand1*6.28f + 2 - (float)time/50)/2;
    				}
    				renderOneBubble(fieldBubbles[i][j].fallingType, 0.7f + 0.2f*Trigonometry.sin(fallingElapsedMs/50 + 6.28f*fieldBubbles[i][j].rand1), posX, posY, fieldBubbles[i][j].rand2, redMult, greenMult, blueMult);
    				
    			}
    		}
    	}
		
		
		
		
		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA treats source colours as premultiplied.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		for(int i = 0; i < FIELD_SIZE_HORZ; i++){
    		for(int j = 0; j < FIELD_SIZE_VERT; j++){
    			if(j%2 == 0){
    				leftOffset = leftOffsetLess + BUBBLE_SIZE/2;
    			} else {
    				if(i == FIELD_SIZE_HORZ-1){
    					continue;
    				} else {
    					leftOffset = leftOffsetMore + BUBBLE_SIZE/2;
    				}
    			}
    			
    			float burstProgress = fieldBubbles[i][j].burstProgress;
    			// -1 means idle. Any other value is the seconds since the burst started, drawn
    			// first as a base layer and then as a second layer chosen by the negated type.
    			if(burstProgress > -1){
    				float posX = leftOffset + BUBBLE_SIZE*i;
    				float posY = position - BUBBLE_SIZE - (float)j*1.732f*BUBBLE_SIZE/2;
    				
    				burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 1, 0, 0);
    				
    				switch(-fieldBubbles[i][j].type){
	    				case 1:
	    					burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 0.5f, 0, 0);
	    				break;
	    				case 2:
	    					burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 0, 0.5f, 0);
	    				break;
	    				case 3:
	    					burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 0, 0, 0.5f);
	    				break;
	    				case 4:
	    					burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 0, 0.5f, 0.5f);
	    				break;
	    				case 5:
	    					burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 0.5f, 0.5f, 0);
	    				break;
	    				case 6:
	    					burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 0.5f, 0, 0.5f);
	    				break;
	    				case 8:
	    					burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 0, 0, 0);
	    				break;
	    				case POWER_BUBBLE:
	    					burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 0.5f, 0.5f, 0.5f);
	    				break;	
	    				default:
	    					burstBubbles.render(projMatrix, position, burstProgress, posX, posY, 0, 0.5f, 0.5f, 0.5f);
	    				break;	
	        		}
    				

    				// The new progress is stored after drawing, so each frame shows the previous
    				// frame's value, and the burst lasts about one second before returning to -1.
    				burstProgress = (System.currentTimeMillis() - fieldBubbles[i][j].startTime) / 1000f;
    				fieldBubbles[i][j].burstProgress = burstProgress;
    				if(burstProgress > 1){
    					fieldBubbles[i][j].burstProgress = -1;	
    				}
    			}
    			
    			// Same one-second burst for falling bubbles, drawn at the position the falling
    			// pass stored.
    			float fallingBurstprogress = fieldBubbles[i][j].fallingBurstProgress;
    			if(fallingBurstprogress > -1){
    				burstBubbles.render(projMatrix, position, fallingBurstprogress, fieldBubbles[i][j].fallingPosX, fieldBubbles[i][j].fallingPosY, 0, 1, 0, 0);
    				
    				switch(-fieldBubbles[i][j].type){
	    				case 1:
	    					burstBubbles.render(projMatrix, position, fallingBurstprogress, fieldBubbles[i][j].fallingPosX, fieldBubbles[i][j].fallingPosY, 0, 0.5f, 0, 0);
	    				break;
	    				case 2:
	    					burstBubbles.render(projMatrix, position, fallingBurstprogress, fieldBubbles[i][j].fallingPosX, fieldBubbles[i][j].fallingPosY, 0, 0, 0.5f, 0);
	    				break;
	    				case 3:
	    					burstBubbles.render(projMatrix, position, fallingBurstprogress, fieldBubbles[i][j].fallingPosX, fieldBubbles[i][j].fallingPosY, 0, 0, 0, 0.5f);
	    				break;
	    				case 4:
	    					burstBubbles.render(projMatrix, position, fallingBurstprogress, fieldBubbles[i][j].fallingPosX, fieldBubbles[i][j].fallingPosY, 0, 0, 0.5f, 0.5f);
	    				break;
	    				case 5:
	    					burstBubbles.render(projMatrix, position, fallingBurstprogress, fieldBubbles[i][j].fallingPosX, fieldBubbles[i][j].fallingPosY, 0, 0.5f, 0.5f, 0);
	    				break;
	    				case 6:
	    					burstBubbles.render(projMatrix, position, fallingBurstprogress, fieldBubbles[i][j].fallingPosX, fieldBubbles[i][j].fallingPosY, 0, 0.5f, 0, 0.5f);
	    				break;
	    				case 8:
	    					burstBubbles.render(projMatrix, position, fallingBurstprogress, fieldBubbles[i][j].fallingPosX, fieldBubbles[i][j].fallingPosY, 0, 0, 0, 0);
	    				break;
	    				case POWER_BUBBLE:
	    					burstBubbles.render(projMatrix, position, fallingBurstprogress, fieldBubbles[i][j].fallingPosX, fieldBubbles[i][j].fallingPosY, 0, 0.5f, 0.5f, 0.5f);
	    				break;	
	        		}
    				

    				fallingBurstprogress = (System.currentTimeMillis() - fieldBubbles[i][j].fallingBurstStartTime) / 1000f;
    				fieldBubbles[i][j].fallingBurstProgress = fallingBurstprogress;
    				if(fallingBurstprogress > 1){
    					fieldBubbles[i][j].fallingBurstProgress = -1;	
    				}
    			}
    		}
    	}
	}
	
	
	
	/**
	 * Counts rows from the bottom up until the first row with a positive cell; bursting and
	 * falling cells count as empty. Example: rows 10 to 15 empty and row 9 occupied gives 6.
	 */
	private void updateBottomEmptyRowCount(){
		bottomEmptyRowCount = 0;
		
		for(int j = FIELD_SIZE_VERT-1; j >= 0; j--){
			boolean isEmpty = true;
			for(int i = 0; i < FIELD_SIZE_HORZ; i++){
				if(j%2 != 0 &&
				   i == FIELD_SIZE_HORZ-1){
					continue;
				}
				
				if(fieldBubbles[i][j].type > 0){
					isEmpty = false;
				}
        	}
			if(isEmpty){
				bottomEmptyRowCount++;		
			}else{
				return;
			}
    	}
	}
	
	
	/**
	 * Draws one bubble quad of the given type. The colour is set as a uniform, and the shader
	 * reads flameOffset 0.111*type as the horizontal shift of the rotating layers, so each type
	 * samples its own column.
	 */
	private void renderOneBubble(int type, float scale, float x, float y, float timeOffset, float redMult, float greenMult, float blueMult){
		float channelOn = 0.5f;
		float channelOff = 0.0f;
		GLES20.glUniform1f(mTimeOffsetHandle, timeOffset);
		GLES20.glUniform1f(mFlameOffsetHandle, 0.111f*type);
		
		// Plain colours 1 to 6 switch the red, green and blue channels on at 0.5 in six
		// combinations.
		switch(type){
		
			case 1:
				GLES20.glUniform4f(mColorHandle, channelOn, channelOff, channelOff, 1);
			break;
			case 2:
				GLES20.glUniform4f(mColorHandle, channelOff, channelOn, channelOff, 1);
			break;
			case 3:
				GLES20.glUniform4f(mColorHandle, channelOff, channelOff, channelOn, 1);
			break;
			case 4:
				GLES20.glUniform4f(mColorHandle, channelOff, channelOn, channelOn, 1);
			break;
			case 5:
				GLES20.glUniform4f(mColorHandle, channelOn, channelOn, channelOff, 1);
			break;
			case 6:
				GLES20.glUniform4f(mColorHandle, channelOn, channelOff, channelOn, 1);
			break;
			// Special types draw with their own atlas rectangle and isSpecial set, then restore
			// the default rectangle and isSpecial 0 before returning, so the next draw starts from
			// plain-bubble state.
			case 7:
				GLES20.glUniform4f(mTexAreaHandle, 0.45f, 0.51f, 0.111f, 0.49f);
				GLES20.glUniform1f(mIsSpecialHandle, 1);
				GLES20.glUniform1f(mSizeHandle, BUBBLE_SIZE*scale);
				GLES20.glUniform2f(mPositionHandle, x, y);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
				GLES20.glUniform1f(mIsSpecialHandle, 0);
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
				return;
			case 8:
				GLES20.glUniform4f(mTexAreaHandle, 0.89f, 0.51f, 0.111f, 0.49f);
				GLES20.glUniform1f(mIsSpecialHandle, 1);
				GLES20.glUniform1f(mSizeHandle, BUBBLE_SIZE*scale);
				GLES20.glUniform2f(mPositionHandle, x, y);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
				GLES20.glUniform1f(mIsSpecialHandle, 0);
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
				return;
				
				
				
				
				
				
			case 70:
				GLES20.glUniform4f(mTexAreaHandle, 0.561f, 0.51f, 0.111f, 0.49f);
				GLES20.glUniform1f(mIsSpecialHandle, 1);
				GLES20.glUniform1f(mSizeHandle, BUBBLE_SIZE*scale);
				GLES20.glUniform2f(mPositionHandle, x, y);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
				GLES20.glUniform1f(mIsSpecialHandle, 0);
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
				return;
			case 700:
				GLES20.glUniform4f(mTexAreaHandle, 0.672f, 0.51f, 0.111f, 0.49f);
				GLES20.glUniform1f(mIsSpecialHandle, 1);
				GLES20.glUniform1f(mSizeHandle, BUBBLE_SIZE*scale);
				GLES20.glUniform2f(mPositionHandle, x, y);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
				GLES20.glUniform1f(mIsSpecialHandle, 0);
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
				return;
			case 7000:
				GLES20.glUniform4f(mTexAreaHandle, 0.783f, 0.51f, 0.111f, 0.49f);
				GLES20.glUniform1f(mIsSpecialHandle, 1);
				GLES20.glUniform1f(mSizeHandle, BUBBLE_SIZE*scale);
				GLES20.glUniform2f(mPositionHandle, x, y);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
				GLES20.glUniform1f(mIsSpecialHandle, 0);
				GLES20.glUniform4f(mTexAreaHandle, 0, 0, 0.111f, 0.5f);
				return;	
				
			// The power bubble's colour is the channel value times the passed multipliers, each in
			// [-0.25, 0.25].
			case POWER_BUBBLE:
				
				
				GLES20.glUniform4f(mColorHandle, channelOn*redMult, channelOn*greenMult, channelOn*blueMult, 1);
			break;
			// These types, and any other unlisted type, set no colour and draw with whatever
			// colour uniform was set last.
			case ROCK_BUBBLE:
			break;
			case FROZEN_BUBBLE:
			break;
		}
		
		GLES20.glUniform1f(mSizeHandle, BUBBLE_SIZE*scale);
		GLES20.glUniform2f(mPositionHandle, x, y);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
	
	
	
	
	/**
	 * Handles a touch in view coordinates, with y growing downward. In the bottom tenth, while no
	 * shot flies, 60 to 75% of the width starts a swap and 25 to 40% asks canon for a power-up. A
	 * touch between 8% and 80% of the height fires, unless a swap is running or a shot flies.
	 */
	public void fire(float x, float y, float position, Canon canon){
		if(!canonBubbleFlying && y/viewHeight > 0.9f){
			if(x/viewWidth > 0.6f && x/viewWidth < 0.75f){
				swapRunning = true;
				swapStartTime = System.currentTimeMillis();
				bubbleCradleRenderer.getSoundStore().playEffect(8);
			}else if(x/viewWidth > 0.25f && x/viewWidth < 0.4f){
				boolean isConversionSuccess = canon.onPowerup(bubbleCradleRenderer);
				
				if(isConversionSuccess){
					powerupRunning = true;
					powerupStartTime = System.currentTimeMillis();
				}
			}
		}else if(swapRunning == false && 
		   canonBubbleFlying == false &&
		   !(y/viewHeight > 0.8f) &&
		   !(y/viewHeight < 0.08f)){
			
			// Converts to arena units and flips y so it grows upward like the field coordinates.
			float fieldX = ((float)arenaWidth * x) / viewWidth;
			float fieldY = arenaHeight - ((float)arenaHeight * y) / viewHeight;
			flyingDirectionX = fieldX - canonBubbleX;
			flyingDirectionY = fieldY - canonBubbleY;
			float len = (float)Math.sqrt(flyingDirectionX * flyingDirectionX + flyingDirectionY * flyingDirectionY);
			flyingDirectionX = flyingDirectionX / len;
			flyingDirectionY = flyingDirectionY / len;
			
			
			// flyingStartTime starts the flight replay in render, jumpingStartTime starts the
			// next-bubble hop, and the prevCell reset lets the first occupied cell count as a
			// block.
			canonBubbleFlying = true;
			shotsFired++;
			flyingStartTime = jumpingStartTime = System.currentTimeMillis();
			prevCellIndexHorz = -1;
			prevCellIndexVert = -1;
			
			bubbleCradleRenderer.getSoundStore().playEffect(1);
		}
	}
	
	
	
	
	/**
	 * Pops the group around the new bubble when it has three or more cells of its type, then drops
	 * every bubble no longer connected to row 0. Returns whether a pop happened. All flags must be
	 * false on entry and are false again on return.
	 */
	private boolean setAllBubbleStates(int newBubbleX, int newBubbleY, FlyingCoins flyingCoins){
		int totalBubbles = countBubbles(newBubbleX, newBubbleY);
    	if(totalBubbles > 2){
			long time = System.currentTimeMillis(); 
			markBurstingBubbles(newBubbleX, newBubbleY, time, flyingCoins);
			for(int i = 0; i < FIELD_SIZE_HORZ; i++){
				markFallingBubbles(i, 0);
	    	}
			
			//mark falling bubbles
			float bustYpoint;
			
			float position = bubbleCradleRenderer.getPosition();
			
			for(int i = 0; i < FIELD_SIZE_HORZ; i++){
	    		for(int j = 0; j < FIELD_SIZE_VERT; j++){
	        		if(fieldBubbles[i][j].flag == true){
	        			fieldBubbles[i][j].flag = false;
	        		}else{
	        			if(fieldBubbles[i][j].type > 0){

	        				bustYpoint = position - BUBBLE_SIZE - (float)j*1.732f*BUBBLE_SIZE/2;
	        				
	        				fieldBubbles[i][j].fallingStartTime = time;
	        				fieldBubbles[i][j].isFallingPresent = true;
	        				fieldBubbles[i][j].fallingType = fieldBubbles[i][j].type;
	        				fieldBubbles[i][j].fallingBurstProgress = -1;
	        				
	        				// Special bubbles get burst height 0, so the falling pass just lets
	        				// them leave the arena without a burst.
	        				if(fieldBubbles[i][j].type == 7 ||
	     	        		   fieldBubbles[i][j].type == 8){
	        					fieldBubbles[i][j].fallingBustPos = 0;
	        				}else{
	        					fieldBubbles[i][j].fallingBustPos = bustYpoint - FALLING_BUBBLE_LIFE*(0.5f + (float)Math.random());
	        				}
	        				
	        				fieldBubbles[i][j].type *= -1;
	        			}
	        		}
	        	}
		    }
			
			
			return true;
    	}else{
    		return false;
    	}
	}
	
	
	
	/**
	 * Exact equality, so 7 and 70 differ and a negated bursting cell never matches a positive one.
	 */
	private boolean compareBubbleType(int type1, int type2){
		return (type1 == type2);
	}
	
	/**
	 * Depth-first count of the cells connected to this one with the same type. flag marks the
	 * cells on the current recursion path and is cleared again on return, so the grid's flags are
	 * left as they were found.
	 */
	private int countBubbles(int bubbleX, int bubbleY){
		int localCount = 1;
		int sourceBubbleType = fieldBubbles[bubbleX][bubbleY].type;
		fieldBubbles[bubbleX][bubbleY].flag = true;
		
		// On even rows the diagonal neighbours are columns x-1 and x in the rows above and below;
		// on odd rows, shifted half a bubble right, they are x and x+1.
		if(bubbleY%2 == 0){   
			if(bubbleX > 0){ 
	    		if(fieldBubbles[bubbleX-1][bubbleY].flag == false &&
	    		   compareBubbleType(fieldBubbles[bubbleX-1][bubbleY].type, sourceBubbleType) == true){
	    			localCount += countBubbles(bubbleX-1, bubbleY);
	    		}
	    		
	    		if(bubbleY > 0 &&
	    		   fieldBubbles[bubbleX-1][bubbleY-1].flag == false &&
	    		   compareBubbleType(fieldBubbles[bubbleX-1][bubbleY-1].type, sourceBubbleType) == true){
	    			localCount += countBubbles(bubbleX-1, bubbleY-1);
	    		}
	    		
	    		if(bubbleY < FIELD_SIZE_VERT-1 && 
	    		   fieldBubbles[bubbleX-1][bubbleY+1].flag == false &&
	    		   compareBubbleType(fieldBubbles[bubbleX-1][bubbleY+1].type, sourceBubbleType) == true){
	    			localCount += countBubbles(bubbleX-1, bubbleY+1);
	    		}
	    	}
	    	if(bubbleX < FIELD_SIZE_HORZ-1 &&  
	    	   fieldBubbles[bubbleX+1][bubbleY].flag == false &&
	    	   compareBubbleType(fieldBubbles[bubbleX+1][bubbleY].type, sourceBubbleType) == true){
	    		localCount += countBubbles(bubbleX+1, bubbleY);
	    	}
	    	if(bubbleY > 0 && 
	    	   fieldBubbles[bubbleX][bubbleY-1].flag == false &&
	    	   compareBubbleType(fieldBubbles[bubbleX][bubbleY-1].type, sourceBubbleType) == true){
	    		localCount += countBubbles(bubbleX, bubbleY-1);
	    	}
	    	if(bubbleY < FIELD_SIZE_VERT-1 && 
	    	   fieldBubbles[bubbleX][bubbleY+1].flag == false &&
	    	   compareBubbleType(fieldBubbles[bubbleX][bubbleY+1].type, sourceBubbleType) == true){
	    		localCount += countBubbles(bubbleX, bubbleY+1);
	    	}
	    }else{
	    	if(bubbleX < FIELD_SIZE_HORZ-1){
	    		// On odd rows the right neighbour in the same row exists only below the last
	    		// column, which is unused there.
	    		if(bubbleX < FIELD_SIZE_HORZ-2 &&  
		    	   fieldBubbles[bubbleX+1][bubbleY].flag == false &&
		    	   compareBubbleType(fieldBubbles[bubbleX+1][bubbleY].type, sourceBubbleType) == true){
		    		localCount += countBubbles(bubbleX+1, bubbleY);
		    	}
	    		
	    		if(bubbleY > 0 &&
	    		   fieldBubbles[bubbleX+1][bubbleY-1].flag == false &&
			       compareBubbleType(fieldBubbles[bubbleX+1][bubbleY-1].type, sourceBubbleType) == true){
	    			localCount += countBubbles(bubbleX+1, bubbleY-1);
		    	}
	    		
	    		if(bubbleY < FIELD_SIZE_VERT-1 &&
	    		   fieldBubbles[bubbleX+1][bubbleY+1].flag == false &&
			       compareBubbleType(fieldBubbles[bubbleX+1][bubbleY+1].type, sourceBubbleType) == true){
	    			localCount += countBubbles(bubbleX+1, bubbleY+1);
		    	}
	    	}
	    	
	    	if(bubbleX > 0 &&
	    	   fieldBubbles[bubbleX-1][bubbleY].flag == false &&
		       compareBubbleType(fieldBubbles[bubbleX-1][bubbleY].type, sourceBubbleType) == true){
	    		localCount += countBubbles(bubbleX-1, bubbleY);
	    	}
	    	
	    	if(bubbleY > 0 && 
	    	   fieldBubbles[bubbleX][bubbleY-1].flag == false &&
	    	   compareBubbleType(fieldBubbles[bubbleX][bubbleY-1].type, sourceBubbleType) == true){
	    		localCount += countBubbles(bubbleX, bubbleY-1);
	    	}
	    	
	    	if(bubbleY < FIELD_SIZE_VERT-1 && 
	    	   fieldBubbles[bubbleX][bubbleY+1].flag == false &&
	    	   compareBubbleType(fieldBubbles[bubbleX][bubbleY+1].type, sourceBubbleType) == true){
	    		localCount += countBubbles(bubbleX, bubbleY+1);
	    	}
	    }
		
		fieldBubbles[bubbleX][bubbleY].flag = false;
		return localCount;   
    }
	
	
	/**
	 * Starts bursts over the same-type group around the cell, adding coins and a sound for each
	 * one. The type is negated right after its source value is read, so once the flag is cleared
	 * on return a burst cell no longer matches and is not visited again.
	 */
	private void markBurstingBubbles(int bubbleX, int bubbleY, long timeStamp, FlyingCoins flyingCoins){
		int sourceBubbleType = fieldBubbles[bubbleX][bubbleY].type;
		fieldBubbles[bubbleX][bubbleY].burstProgress = 0;
		fieldBubbles[bubbleX][bubbleY].type *= -1;
		fieldBubbles[bubbleX][bubbleY].startTime = timeStamp;
		
		bubbleCradleRenderer.getSoundStore().playEffect(2);
		
		// Coin x is the cell's column position plus half a bubble on even rows and a full bubble
		// on odd rows, the odd rows' half-bubble shift.
		if(bubbleY%2 == 0){
			flyingCoins.addCoins(BUBBLE_SIZE*bubbleX + BUBBLE_SIZE/2, bubbleCradleRenderer.getPosition() - BUBBLE_SIZE - (float)bubbleY*1.732f*BUBBLE_SIZE/2, timeStamp);
		}else{
			flyingCoins.addCoins(BUBBLE_SIZE*bubbleX + BUBBLE_SIZE, bubbleCradleRenderer.getPosition() - BUBBLE_SIZE - (float)bubbleY*1.732f*BUBBLE_SIZE/2, timeStamp);
		}
		
		fieldBubbles[bubbleX][bubbleY].flag = true;
		
		
		if(bubbleY%2 == 0){   
			if(bubbleX > 0){ 
	    		if(fieldBubbles[bubbleX-1][bubbleY].flag == false && compareBubbleType(fieldBubbles[bubbleX-1][bubbleY].type, sourceBubbleType) == true){
	    			markBurstingBubbles(bubbleX-1, bubbleY, timeStamp, flyingCoins);
	    		}
	    		
	    		if(bubbleY > 0 && fieldBubbles[bubbleX-1][bubbleY-1].flag == false && compareBubbleType(fieldBubbles[bubbleX-1][bubbleY-1].type, sourceBubbleType) == true){
	    			markBurstingBubbles(bubbleX-1, bubbleY-1, timeStamp, flyingCoins);
	    		}
	    		
	    		if(bubbleY < FIELD_SIZE_VERT-1 && fieldBubbles[bubbleX-1][bubbleY+1].flag == false && compareBubbleType(fieldBubbles[bubbleX-1][bubbleY+1].type, sourceBubbleType) == true){
	    			markBurstingBubbles(bubbleX-1, bubbleY + 1, timeStamp, flyingCoins);
	    		}
	    	}
	    	if(bubbleX < FIELD_SIZE_HORZ-1 && fieldBubbles[bubbleX+1][bubbleY].flag == false && compareBubbleType(fieldBubbles[bubbleX+1][bubbleY].type, sourceBubbleType) == true){
	    		markBurstingBubbles(bubbleX + 1, bubbleY, timeStamp, flyingCoins);
	    	}
	    	if(bubbleY > 0 && fieldBubbles[bubbleX][bubbleY-1].flag == false && compareBubbleType(fieldBubbles[bubbleX][bubbleY-1].type, sourceBubbleType) == true){
	    		markBurstingBubbles(bubbleX, bubbleY-1, timeStamp, flyingCoins);
	    	}
	    	if(bubbleY < FIELD_SIZE_VERT-1 && fieldBubbles[bubbleX][bubbleY+1].flag == false && compareBubbleType(fieldBubbles[bubbleX][bubbleY+1].type, sourceBubbleType) == true){
	    		markBurstingBubbles(bubbleX, bubbleY+1, timeStamp, flyingCoins);
	    	}
	    }else{
	    	if(bubbleX < FIELD_SIZE_HORZ-1){
	    		if(bubbleX < FIELD_SIZE_HORZ-2  && fieldBubbles[bubbleX+1][bubbleY].flag == false && compareBubbleType(fieldBubbles[bubbleX+1][bubbleY].type, sourceBubbleType) == true){
	    			markBurstingBubbles(bubbleX + 1, bubbleY, timeStamp, flyingCoins);
		    	}
	    		
	    		if(bubbleY > 0 && fieldBubbles[bubbleX+1][bubbleY-1].flag == false && compareBubbleType(fieldBubbles[bubbleX+1][bubbleY-1].type, sourceBubbleType) == true){
	    			markBurstingBubbles(bubbleX + 1, bubbleY-1, timeStamp, flyingCoins);
		    	}
	    		
	    		if(bubbleY < FIELD_SIZE_VERT-1 && fieldBubbles[bubbleX+1][bubbleY+1].flag == false && compareBubbleType(fieldBubbles[bubbleX+1][bubbleY+1].type, sourceBubbleType) == true){
	    			markBurstingBubbles(bubbleX + 1, bubbleY+1, timeStamp, flyingCoins);
		    	}
	    	}
	    	
	    	if(bubbleX > 0 && fieldBubbles[bubbleX-1][bubbleY].flag == false && compareBubbleType(fieldBubbles[bubbleX-1][bubbleY].type, sourceBubbleType) == true){
	    		markBurstingBubbles(bubbleX-1, bubbleY, timeStamp, flyingCoins);
	    	}
	    	
	    	if(bubbleY > 0 && fieldBubbles[bubbleX][bubbleY-1].flag == false && compareBubbleType(fieldBubbles[bubbleX][bubbleY-1].type, sourceBubbleType) == true){
	    		markBurstingBubbles(bubbleX, bubbleY-1, timeStamp, flyingCoins);
	    	}
	    	if(bubbleY < FIELD_SIZE_VERT-1 && fieldBubbles[bubbleX][bubbleY+1].flag == false && compareBubbleType(fieldBubbles[bubbleX][bubbleY+1].type, sourceBubbleType) == true){
	    		markBurstingBubbles(bubbleX, bubbleY+1, timeStamp, flyingCoins);
	    	}
	    }
		
		fieldBubbles[bubbleX][bubbleY].flag = false;
    }
	
	
	/**
	 * Flags every positive cell connected to the start cell, whatever its type. Flags stay set on
	 * return, so callers must clear them; the scans after each call do this while dropping the
	 * unflagged cells.
	 */
	private void markFallingBubbles(int bubbleX, int bubbleY){
		if(fieldBubbles[bubbleX][bubbleY].type > 0){
			fieldBubbles[bubbleX][bubbleY].flag = true;
			
			if(bubbleY%2 == 0){   
				if(bubbleX > 0){ 
		    		if(fieldBubbles[bubbleX-1][bubbleY].flag == false){
		    			markFallingBubbles(bubbleX-1, bubbleY);
		    		}
		    		
		    		if(bubbleY > 0 && fieldBubbles[bubbleX-1][bubbleY-1].flag == false){
		    			markFallingBubbles(bubbleX-1, bubbleY-1);
		    		}
		    		
		    		if(bubbleY < FIELD_SIZE_VERT-1 && fieldBubbles[bubbleX-1][bubbleY+1].flag == false){
		    			markFallingBubbles(bubbleX-1, bubbleY + 1);
		    		}
		    	}
		    	if(bubbleX < FIELD_SIZE_HORZ-1 && fieldBubbles[bubbleX+1][bubbleY].flag == false){
		    		markFallingBubbles(bubbleX + 1, bubbleY);
		    	}
		    	if(bubbleY > 0 && fieldBubbles[bubbleX][bubbleY-1].flag == false){
		    		markFallingBubbles(bubbleX, bubbleY-1);
		    	}
		    	if(bubbleY < FIELD_SIZE_VERT-1 && fieldBubbles[bubbleX][bubbleY+1].flag == false){
		    		markFallingBubbles(bubbleX, bubbleY+1);
		    	}
		    }else{
		    	if(bubbleX < FIELD_SIZE_HORZ-1){
		    		if(bubbleX < FIELD_SIZE_HORZ-2  && fieldBubbles[bubbleX+1][bubbleY].flag == false){
		    			markFallingBubbles(bubbleX + 1, bubbleY);
			    	}
		    		
		    		if(bubbleY > 0 && fieldBubbles[bubbleX+1][bubbleY-1].flag == false){
		    			markFallingBubbles(bubbleX + 1, bubbleY-1);
			    	}
		    		
		    		if(bubbleY < FIELD_SIZE_VERT-1 && fieldBubbles[bubbleX+1][bubbleY+1].flag == false){
		    			markFallingBubbles(bubbleX + 1, bubbleY+1);
			    	}
		    	}
		    	
		    	if(bubbleX > 0 && fieldBubbles[bubbleX-1][bubbleY].flag == false){
		    		markFallingBubbles(bubbleX-1, bubbleY);
		    	}
		    	
		    	if(bubbleY > 0 && fieldBubbles[bubbleX][bubbleY-1].flag == false){
		    		markFallingBubbles(bubbleX, bubbleY-1);
		    	}
		    	if(bubbleY < FIELD_SIZE_VERT-1 && fieldBubbles[bubbleX][bubbleY+1].flag == false){
		    		markFallingBubbles(bubbleX, bubbleY+1);
		    	}
		    }
		}
    }
	
	
	
	
	
	public boolean isFlying(){
		return canonBubbleFlying;
	}
	
	/**
	 * Updated only when a shot lands or challenge rows are added.
	 */
	public int getBottomEmptyRowCount(){
		return bottomEmptyRowCount;
	}
	
	
	/**
	 * Writes a text snapshot to fieldData at the external storage root: the flight flag, the
	 * cannon position and type, then six tab-separated grid tables, one grid row per line. Any
	 * exception is printed and ignored.
	 */
	public void dumpField(){
		try{
			BufferedWriter bw = new BufferedWriter(new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath() + "/fieldData"));
			
			bw.write("canonBubbleFlying: " + canonBubbleFlying + "\n");
			bw.write("canonBubbleXY: " + canonBubbleX + " , " + canonBubbleY + "\n");
			bw.write("canonBubble: " + canonBubble + "\n");
			
			for(int j = 0; j < FIELD_SIZE_VERT; j++){
				for(int i = 0; i < FIELD_SIZE_HORZ; i++){
					bw.write("\t" + fieldBubbles[i][j].type);
	        	}
				bw.write("\n");
	    	}
			bw.write("\n");
			for(int j = 0; j < FIELD_SIZE_VERT; j++){
				for(int i = 0; i < FIELD_SIZE_HORZ; i++){
					bw.write("\t" + fieldBubbles[i][j].burstProgress);
	        	}
				bw.write("\n");
	    	}
			bw.write("\n");
			for(int j = 0; j < FIELD_SIZE_VERT; j++){
				for(int i = 0; i < FIELD_SIZE_HORZ; i++){
					bw.write("\t" + fieldBubbles[i][j].fallingBurstProgress);
	        	}
				bw.write("\n");
	    	}
			bw.write("\n");
			for(int j = 0; j < FIELD_SIZE_VERT; j++){
				for(int i = 0; i < FIELD_SIZE_HORZ; i++){
					bw.write("\t" + fieldBubbles[i][j].fallingType);
	        	}
				bw.write("\n");
	    	}
			bw.write("\n");
			for(int j = 0; j < FIELD_SIZE_VERT; j++){
				for(int i = 0; i < FIELD_SIZE_HORZ; i++){
					bw.write("\t" + fieldBubbles[i][j].flag);
	        	}
				bw.write("\n");
	    	}
			bw.write("\n");
			for(int j = 0; j < FIELD_SIZE_VERT; j++){
				for(int i = 0; i < FIELD_SIZE_HORZ; i++){
					bw.write("\t" + fieldBubbles[i][j].isFallingPresent);
	        	}
				bw.write("\n");
	    	}
			bw.write("\n");
			
			bw.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

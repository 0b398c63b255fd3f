/*
 * Draws a world-selection screen with OpenGL ES 2.0: a swaying textured card for the current
 * world, flanked by its neighbours, plus a back button, all with a moving caustics light pattern
 * blended over them. The constructor builds the quad's vertex data, and load must run on the GL
 * thread before render, because it compiles the program, looks up the uniform handles and uploads
 * the quad into a buffer. scroll receives touch events and writes the drag, press and selection
 * state. render reads that state every frame, animates the drag and, when a swipe has finished,
 * moves the world index and sway slots. Taps on an unlocked card or on the back button are passed
 * to the renderer.
 */
package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.game.bubblecradle.util.Trigonometry;
import com.cyrenor.android.library.opengl.utils.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Worlds {
	
	/**
	 * Number of selectable worlds; the index is kept in the range 0 to WORLD_COUNT-1 by the bounds
	 * checks in render and scroll.
	 */
	private static int WORLD_COUNT = 4;
	
	/**
	 * Static, so every instance shares one GL buffer name; load deletes and regenerates it on each
	 * call.
	 */
	private static int[] vertexBufferName = new int[1];
	private static FloatBuffer vertexBuffer;
	
	// gold stars needed to unlock each world
	private final int[] STARS_FOR_UNLOCK = {0, 30, 70, 120, WORLD_COUNT*5*20};
	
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
	
	/**
	 * Scratch matrix rebuilt from identity before every draw call in render.
	 */
	private float[] modelMatrix = new float[16];
	
	/**
	 * Three sway sets. Each card takes set (shiftIndex+slot)%3, so a card keeps the same wobble
	 * while it slides from one slot to the next.
	 */
	float[] rotations = new float[3];	
	float[] xShifts = new float[3];	
	float[] yShifts = new float[3];	
	int shiftIndex = 0;
	
	int viewWidth;
	int viewHeight;
	int arenaWidth;
	int arenaHeight;
	
	/**
	 * Drag offsets in view pixels; render blends from prevDrag to newDrag over the 200 ms after
	 * touchTime.
	 */
	private float prevDrag;
	private float newDrag;
	float downX;
	
	private boolean isPressedDown;
	
	/**
	 * Set from System.currentTimeMillis in scroll and compared with masterClock in render, so
	 * masterClock must be on that same millisecond clock.
	 */
	private long touchTime;
	
	BubbleCradleRenderer bubbleCradleRenderer;
	
	private int worldIndex;
	private int worldIndexPrev;
	
	private enum STATE {NONE, WORLD_SELECTED, BACK_SELECTED};
	private STATE selection;
	
	/**
	 * Builds a unit quad from -1 to 1 as two triangles. Each vertex packs x, y and the texture u,
	 * v into one vec4, with v flipped so that the top edge samples v=0.
	 */
	private void createMesh(){
        float vertCoords[] = {	// in counterclockwise order:
                -1f,  1f, 0f, 0.0f,
                -1f, -1f, 0f, 1.0f,
                 1f, -1f, 1f, 1.0f,
                 
                -1f,  1f, 0f, 0.0f,
                 1f, -1f, 1f, 1.0f,
                 1f,  1f, 1f, 0.0f
                };

		
        //Create and load vertex array
        ByteBuffer vbb = ByteBuffer.allocateDirect(
        		vertCoords.length * 4);			//nr. of values from vertCoords times 4 bytes per float
        // Native order is required so that GL reads the floats correctly from the direct buffer.
        vbb.order(ByteOrder.nativeOrder());	//use native byte order
        vertexBuffer = vbb.asFloatBuffer();	//create floating point buffer from byte buffer
        vertexBuffer.put(vertCoords);			//add coordinates
        // Rewinds to the start so that glBufferData in load reads all 24 floats.
        vertexBuffer.position(0);				//set buffer to read first coordinate
	}
	
	/**
	 * Positions the quad with the model and projection matrices. texArea maps the quad's 0..1
	 * coordinates onto a sub-rectangle as xy + zw*uv; for example, (0, 0.33, 1, 0.32) picks the
	 * full width of a band starting a third of the way down.
	 */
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
	
	/**
	 * Samples the main texture, then adds light: two caustics lookups in screen space, scrolled in
	 * different directions by time, are multiplied together, scaled by 0.3 and added to rgb along
	 * with the brightness offset.
	 */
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
	
	public Worlds(Context context, BubbleCradleRenderer bubbleCradleRenderer){
		this.bubbleCradleRenderer = bubbleCradleRenderer;
		
		createMesh();
	}
	
	public void setCurrentWorld(int worldId){
		this.worldIndex = worldId;
	}
	
	
	/**
	 * Stores the sizes and (re)creates every GL object. Old names are deleted first; on the first
	 * call they are 0, which GL ignores, and on later calls nothing piles up.
	 */
	public void load(int worldId, int arenaWidth, int arenaHeight, int width, int height){
		this.worldIndex = worldId;
		
		this.arenaWidth = arenaWidth;
		this.arenaHeight = arenaHeight;
		this.viewWidth = width;
		this.viewHeight = height;
		
        GLES20.glDeleteShader(mVertexShaderName);
        GLES20.glDeleteShader(mFragmentShaderName);
        GLES20.glDeleteProgram(mProgramName);
        
        mVertexShaderName = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, 
        		getVertexShaderCode());
        mFragmentShaderName = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,
        		getFragmentShaderCode());
        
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
		
		// Binds the card texture to unit 6 and the caustics texture to unit 1;
		// TextureStore.setToSampler(…, 6) must target the same unit.
		GLES20.glUniform1i(mTextureHandle, 6);
		GLES20.glUniform1i(mTextureCausticsHandle, 1);
		
		GLES20.glDeleteBuffers(1, vertexBufferName, 0);
		GLES20.glGenBuffers(1, vertexBufferName, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                vertexBuffer.limit() * 4, vertexBuffer,
                GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                0);
	}
	
	/**
	 * Draws one frame and, after drawing, applies any finished swipe. The drag reset and the index
	 * step happen in the same frame, so the incoming card is drawn at the centre in the next frame
	 * with no jump.
	 */
	public void render(float projMatrix[], long masterClock, long drawClock, float brightness){
		if(worldIndex != worldIndexPrev){
			worldIndexPrev = worldIndex;
		}

		
		// Converts the clock into angles that repeat every 8 s and 10 s; for example, drawClock
		// 2000 gives 0.25*6.28 ≈ 1.57 rad, where the sine is about 1.
		float phase8s = (float)(drawClock % 8000) / 8000 * 6.28f;
		float phase10s = (float)(drawClock % 10000) / 10000 * 6.28f;
		float sway1 = Trigonometry.sin(phase8s);
		float sway2 = Trigonometry.sin(phase10s + 2);
		float sway3 = Trigonometry.sin(phase8s - 1.5f);
		
		// Matrix.rotateM takes degrees, so the tilts stay within ±4°; the shifts below stay within
		// ±10 arena units.
		rotations[0] = (sway1 + sway3)*2;
		rotations[1] = (sway2 - sway1)*2;
		rotations[2] = (-sway2 + sway3)*2;
		
		xShifts[0] = (sway1 + sway2)*5;
		xShifts[1] = (sway2 + sway3)*5;
		xShifts[2] = (sway1 + sway3)*5;
		
		yShifts[0] = (sway1 - sway3)*5;
		yShifts[1] = (-sway1 + sway3)*5;
		yShifts[2] = (-sway1 + sway2)*5;
		
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES20.glUseProgram(mProgramName);
		GLES20.glUniformMatrix4fv(mProjMatrixHandle, 1, false, projMatrix, 0);
		GLES20.glUniform2f(mResolutionHandle, viewWidth, viewHeight);
		GLES20.glUniform1f(mBrightnessHandle, brightness);
		
		// Scroll offsets for the caustics lookups, cycling every 80, 90 and 120 s.
		float causticsOffset1 = (float)(drawClock % 80000) / 80000;
		float causticsOffset2 = (float)(drawClock % 90000) / 90000;
		float causticsOffset3 = (float)(drawClock % 120000) / 120000;
		GLES20.glUniform3f(mTimeHandle, causticsOffset1, causticsOffset2, causticsOffset3);
		
		long sinceTouch = masterClock - touchTime;
		float scale;
		
		// For 300 ms after a touch the pulse follows 0.05*sin(t/50), which peaks near t=78 ms,
		// goes negative after about 157 ms and ends near -0.014 before snapping back to 0.
		if(sinceTouch > 300){
			scale = 0;
		}
		else{
			scale = 0.05f*(Trigonometry.sin(sinceTouch / 50f));
		}
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferName[0]);
		
		GLES20.glEnableVertexAttribArray(mAttribHandle);

		GLES20.glVertexAttribPointer(mAttribHandle, 4,
                GLES20.GL_FLOAT, false, 0, 0);
		
		GLES20.glUniform1i(mTextureHandle, 6);
		
		int moveMode = 0;
		
		// Reaches 1 after 200 ms. Until then the drag is interpolated; afterwards, on release, a
		// drag that has reached a full view width commits a move.
		float interpolArg = (float)(masterClock - touchTime)/200;
		
		float dragUsed = newDrag;
		
		if(interpolArg<=1){
			dragUsed = prevDrag*(1 - interpolArg) + newDrag*interpolArg;
		}
		else if(!isPressedDown){
			
			// A drag of -viewWidth, the target scroll sets for a left swipe, moves to the next
			// world; +viewWidth moves to the previous one.
			if(newDrag<=-viewWidth && worldIndex < WORLD_COUNT-1){
				moveMode = 1;
			}
			else if(newDrag >= viewWidth && worldIndex>0){
				moveMode = -1;
			}
			
			//remove dragging offset
				newDrag = 0;
				prevDrag = 0;
		}
		
		// Converts view pixels to arena units; for example, viewWidth 1080, arenaWidth 720 and a
		// drag of -540 give -360.
		dragUsed = dragUsed*arenaWidth/viewWidth;
		
		// Only while a card is selected does the pulse shrink it (1 - scale); otherwise it is
		// drawn at full size.
		int goldStarCount = bubbleCradleRenderer.getPersistenseStore().getGoldStarCount();
		
		//draw cards
		float pulseScale = (selection==STATE.WORLD_SELECTED ?
				1 - scale :
				1);
		
		if(worldIndex-1 >= 0)
		{
			int spriteIndex = (shiftIndex+0)%3;
			
			Matrix.setIdentityM(modelMatrix, 0);
			// The previous card sits one arena width left of centre. Its 400×550 scale makes the
			// quad 800×1100 arena units.
			Matrix.translateM(modelMatrix, 0, arenaWidth/2 + dragUsed - arenaWidth + xShifts[spriteIndex], arenaHeight*8.5f/16 + yShifts[spriteIndex], 0);
			Matrix.rotateM(modelMatrix, 0, rotations[spriteIndex], 0, 0, 1);
			Matrix.scaleM(modelMatrix, 0, 400*pulseScale, 550*pulseScale, 1);
			
			TextureStore.setToSampler(17+worldIndex-1, 6);
			
			GLES20.glUniform4f(mTexAreaHandle, 0, 0, 1, 1);
			
			GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
			
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
			
			// For a locked world, an overlay is drawn over the card with the same matrix, then a
			// 400×100 strip is moved -3.2 local units (320 arena units) down, rotated with the
			// card.
			if(STARS_FOR_UNLOCK[worldIndex-1] > goldStarCount){
					TextureStore.setToSampler(23, 6);
					
					GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
					
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
					
					//draw text
					
					Matrix.setIdentityM(modelMatrix, 0);
					Matrix.translateM(modelMatrix, 0, arenaWidth/2 + dragUsed - arenaWidth + xShifts[spriteIndex], arenaHeight*8.5f/16 + yShifts[spriteIndex], 0);
					Matrix.rotateM(modelMatrix, 0, rotations[spriteIndex], 0, 0, 1);
					Matrix.scaleM(modelMatrix, 0, 400*pulseScale, 100*pulseScale, 1);
					Matrix.translateM(modelMatrix, 0, 0, -3.2f, 0);
					
					TextureStore.setToSampler(24, 6);
					
					// Picks a label band from texture 24: world n uses rows starting at
					// 0.33*(n-1), each 0.32 high.
					GLES20.glUniform4f(mTexAreaHandle, 0, 0.33f*(worldIndex-1-1), 1, 0.32f);
					
					GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
					
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
			}
		}
		
		{
			// The centre card is always drawn; its sway set is (shiftIndex+1)%3.
			int spriteIndex = (shiftIndex+1)%3;
			
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.translateM(modelMatrix, 0, arenaWidth/2 + dragUsed + xShifts[spriteIndex], arenaHeight*8.5f/16 + yShifts[spriteIndex], 0);
			Matrix.rotateM(modelMatrix, 0, rotations[spriteIndex], 0, 0, 1);
			Matrix.scaleM(modelMatrix, 0, 400*pulseScale, 550*pulseScale, 1);
			
			TextureStore.setToSampler(17+worldIndex, 6);
			
			GLES20.glUniform4f(mTexAreaHandle, 0, 0, 1, 1);
			
			GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
			
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
			
			if(STARS_FOR_UNLOCK[worldIndex] > goldStarCount){
					TextureStore.setToSampler(23, 6);
					
					GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
					
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
					
					//draw text
					
					Matrix.setIdentityM(modelMatrix, 0);
					Matrix.translateM(modelMatrix, 0, arenaWidth/2 + dragUsed + xShifts[spriteIndex], arenaHeight*8.5f/16 + yShifts[spriteIndex], 0);
					Matrix.rotateM(modelMatrix, 0, rotations[spriteIndex], 0, 0, 1);
					Matrix.scaleM(modelMatrix, 0, 400*pulseScale, 100*pulseScale, 1);
					Matrix.translateM(modelMatrix, 0, 0, -3.2f, 0);
					
					TextureStore.setToSampler(24, 6);
					
					GLES20.glUniform4f(mTexAreaHandle, 0, 0.33f*(worldIndex-1), 1, 0.32f);
					
					GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
					
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
			}
		}
		
		
		// The next card exists only when worldIndex is below WORLD_COUNT-1.
		if(worldIndex+1 <= WORLD_COUNT-1)
		{
			int spriteIndex = (shiftIndex+2)%3;
			
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.translateM(modelMatrix, 0, arenaWidth/2 + dragUsed + arenaWidth + xShifts[spriteIndex], arenaHeight*8.5f/16 + yShifts[spriteIndex], 0);
			Matrix.rotateM(modelMatrix, 0, rotations[spriteIndex], 0, 0, 1);
			Matrix.scaleM(modelMatrix, 0, 400*pulseScale, 550*pulseScale, 1);
			
			TextureStore.setToSampler(17+worldIndex+1, 6);
			
			GLES20.glUniform4f(mTexAreaHandle, 0, 0, 1, 1);
			
			GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
			
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
			
			
			if(STARS_FOR_UNLOCK[worldIndex+1] > goldStarCount){
					TextureStore.setToSampler(23, 6);
					
					GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
					
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
					
					//draw text
					
					Matrix.setIdentityM(modelMatrix, 0);
					Matrix.translateM(modelMatrix, 0, arenaWidth/2 + dragUsed + arenaWidth + xShifts[spriteIndex], arenaHeight*8.5f/16 + yShifts[spriteIndex], 0);
					Matrix.rotateM(modelMatrix, 0, rotations[spriteIndex], 0, 0, 1);
					Matrix.scaleM(modelMatrix, 0, 400*pulseScale, 100*pulseScale, 1);
					Matrix.translateM(modelMatrix, 0, 0, -3.2f, 0);
					
					TextureStore.setToSampler(24, 6);
					
					GLES20.glUniform4f(mTexAreaHandle, 0, 0.33f*(worldIndex+1-1), 1, 0.32f);
					
					GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
					
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
			}
		}

		
		
		// The back button samples unit 3 through a sub-rectangle of that texture. It is placed at
		// the bottom at 2/16 of the arena height and sways on its own mix of the sway values.
		GLES20.glUniform1i(mTextureHandle, 3);
		GLES20.glUniform4f(mTexAreaHandle, 0, 0.2f, 0.33f, 0.19f);
		
		pulseScale = (selection==STATE.BACK_SELECTED ?
				1 - scale :
				1);
		
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, arenaWidth/2 + (sway1 + sway3)*5, arenaHeight*2/16 + (sway2 - sway3)*5, 0);
		Matrix.rotateM(modelMatrix, 0, (sway1 - sway2)*5, 0, 0, 1);
		Matrix.scaleM(modelMatrix, 0, 75*pulseScale, 75*pulseScale, 1);
		
		GLES20.glUniform1i(mTextureHandle, 3);
		
		GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		
		
		// Shifting shiftIndex with the index hands the card that was in the side slot the same
		// sway set in the centre slot. A negative value is wrapped by +3; a positive one is
		// reduced by %3 where it is used.
		if(moveMode != 0){
			worldIndexPrev = worldIndex;
			worldIndex += moveMode;
			shiftIndex += moveMode;
			if(shiftIndex<0){
				shiftIndex +=3;
			}
		}
	}
	
	
	/**
	 * Handles one touch event. Every event restamps touchTime (restarting the pulse and drag
	 * blend) and clears the selection. The bubbleCradleRenderer parameter shadows the field of the
	 * same name.
	 */
	public void scroll(float x, float y, float speed, int action, BubbleCradleRenderer.TouchBurstBubblesData[] touchBurstBubblesData, BubbleCradleRenderer bubbleCradleRenderer){
		touchTime = System.currentTimeMillis();
		
		selection = STATE.NONE;
		
		// Only a press in the upper 80% of the view starts a drag, so touches in the back-button
		// strip never scroll the cards.
		if(action == MotionEvent.ACTION_DOWN){
			float yPercent = y/viewHeight;
			if(yPercent < 0.8){
				isPressedDown = true;
				downX = x;
			}
		}
		else if(action == MotionEvent.ACTION_MOVE){
			float yPercent = y/viewHeight;
			if(yPercent < 0.8 && isPressedDown){
				prevDrag = newDrag;
				newDrag = x - downX;
			}
		}
		else if(action == MotionEvent.ACTION_UP){
			if(isPressedDown){
				isPressedDown = false;
				
				// Commits to the next world when the drag passes half the width or the flick is
				// fast. For example, at viewWidth 1080 that is newDrag < -540 or speed < -216;
				// otherwise the drag snaps back to 0.
				if(worldIndex< WORLD_COUNT-1
						&& (newDrag < -viewWidth/2
								|| speed<-viewWidth/5)){
					prevDrag = newDrag;
					newDrag = -viewWidth;
				}
				else if(worldIndex > 0
						&& (newDrag > viewWidth/2
								|| speed>viewWidth/5)){
					prevDrag = newDrag;
					newDrag = viewWidth;
				}
				else{
					prevDrag = newDrag;
					newDrag = 0;
				}

				
				// A tap means a speed and a movement both under 10 pixels.
				if(Math.abs(speed)<10 && Math.abs(downX-x)<10){
					int goldStarCount = bubbleCradleRenderer.getPersistenseStore().getGoldStarCount();
					
					System.out.println("==============================>>" + worldIndex);
					
					if(STARS_FOR_UNLOCK[worldIndex] <= goldStarCount){
						x = x/viewWidth;
						y = y/viewHeight;
						
						// The tap must fall within the central card area, 10–90% across and 25–75%
						// down.
						if(x>0.1f && x<0.9f
								&& y>0.25f && y<0.75f){
							selection = STATE.WORLD_SELECTED;
							
							// Places 20 burst bubbles on an ellipse with radii 350×500 around
							// (0.5, 0.53) of the arena, so the array needs at least 20 entries.
							for(int i=0; i<20; i++){
								float arg = (float)i/20*6.28f;
								float newX = (float)Math.cos(arg)*350;
								float newY = (float)Math.sin(arg)*500;
								
								touchBurstBubblesData[i].touchCoordX = newX+arenaWidth*0.5f;
								
								touchBurstBubblesData[i].touchCoordY = newY+arenaHeight*0.53f;
								touchBurstBubblesData[i].touchTime = touchTime;
								touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
							}
							
							bubbleCradleRenderer.setCurrentWorld(worldIndex);
							bubbleCradleRenderer.touchOnWorld();
						}
						
					}
					else{
						bubbleCradleRenderer.getSoundStore().playEffect(7);
					}
				}
			}
			
			// The back-button zone is 40–60% across and 82.5–92.5% down; this check runs on every
			// release, pressed or not.
			float xPercent = x/viewWidth;
			float yPercent = y/viewHeight;
			
			if(xPercent>0.4f && xPercent<0.6f
					&& yPercent>0.825f && yPercent<0.925f){
				selection = STATE.BACK_SELECTED;
				
				for(int i=0; i<2; i++){
					// Two bubbles at offsets -50 and +25 from the arena centre.
					touchBurstBubblesData[i].touchCoordX = arenaWidth/2 + i*75-50;
					touchBurstBubblesData[i].touchCoordY = arenaHeight*0.125f;
					touchBurstBubblesData[i].touchTime = touchTime;
					touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
				}
				
				bubbleCradleRenderer.backFromWorld();
				
				return;
			}
		}
	}
}

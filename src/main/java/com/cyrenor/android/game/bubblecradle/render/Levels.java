package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cyrenor.android.game.bubblecradle.persistence.LevelData;
import com.cyrenor.android.game.bubblecradle.util.CanvasRendering;
import com.cyrenor.android.game.bubblecradle.util.TextureStore;
import com.cyrenor.android.game.bubblecradle.util.Trigonometry;

/**
 * The level screen: a board with the 63 levels of the current world in a 7 by 9 grid, each cell
 * showing its number and a mark (lock or star), and a back button. Level 0 is the top left cell,
 * numbered along the rows.
 */
public class Levels extends CausticsQuads {
	
	static final int LEVEL_COUNT = 63;
	static final int COLUMNS = 7;
	static final int ROWS = 9;
	
	// Cell pitch in arena units; the grid is centred on the board.
	static final float CELL_WIDTH = 130;
	static final float CELL_HEIGHT = 115;
	
	// Pixel size of one number cell in the level-numbers bitmap, which holds the numbers in the same
	// 7 by 9 layout as the grid.
	private static final int NUMBER_CELL_WIDTH = 128;
	private static final int NUMBER_CELL_HEIGHT = 64;
	
	/**
	 * It starts at 0, so no cell pulses before the first touch.
	 */
	private long touchTime;
	int selectedLevel;
	
	private Bitmap numbersBitmap;
	private Canvas numbersCanvas;
	
	private enum STATE {NONE, LEVEL_SELECTED, BACK_SELECTED};
	private STATE selection;
	
	public Levels(Context context, BubbleCradleRenderer bubbleCradleRenderer){
		super(context, bubbleCradleRenderer);
	}
	
	public void load(int worldId, int arenaWidth, int arenaHeight, int width, int height){
		loadProgram(arenaWidth, arenaHeight, width, height);
		
		// Level-numbers texture: 7 by 9 cells of 128x64 pixels, i.e. 896x576.
		numbersBitmap = Bitmap.createBitmap(COLUMNS*NUMBER_CELL_WIDTH, ROWS*NUMBER_CELL_HEIGHT, Bitmap.Config.ARGB_8888);
		numbersCanvas = new Canvas(numbersBitmap);
		
		updateNumbers();
	}
	
	/**
	 * Draws the numbers 1 to 63 into their cells and uploads the bitmap; GL thread only.
	 */
	private void updateNumbers(){
		numbersCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Text is 56 px high and a glyph 39 px wide in a 128 x 64 cell.
		int textHeight = NUMBER_CELL_HEIGHT*7/8;
		int glyphWidth = (int)(textHeight*0.7f);
		for(int i=0; i<LEVEL_COUNT; i++){
			int number = i + 1;
			int digits = number < 10 ? 1 : 2;
			// renderBitmapNumber spans x-0.3w .. x+0.7w*digits, so this centres the number in its
			// cell.
			int x = (i%COLUMNS)*NUMBER_CELL_WIDTH + NUMBER_CELL_WIDTH/2 - (int)((0.7f*digits - 0.3f)*glyphWidth/2);
			// The number is centred vertically: (64 - 56) / 2 = 4 px below the cell top.
			int y = (i/COLUMNS)*NUMBER_CELL_HEIGHT + (NUMBER_CELL_HEIGHT - textHeight)/2;
			CanvasRendering.renderBitmapNumber(x, y, textHeight, number, numbersCanvas, context);
		}
		uploadTexture(numbersBitmap);
	}
	
	float getBoardY(){
		// Same height as the world cards.
		return arenaHeight*8.5f/16;
	}
	
	// Cell centre relative to the board centre, in arena units.
	float getCellX(int level){
		// (COLUMNS-1)/2 is 3, so columns 0 to 6 give -390 to 390.
		return (level%COLUMNS - (COLUMNS-1)/2)*CELL_WIDTH;
	}
	
	float getCellY(int level){
		// Row 0 is at +460 and row 8 at -460, so level 0 is at the top.
		return ((ROWS-1)/2 - level/COLUMNS)*CELL_HEIGHT;
	}
	
	boolean isOpen(int world, int level){
		// Nothing opens a level of a world other than the first, so the first three levels of every
		// world are open, as PersistenseStore makes them for world 0.
		return level < 3 || !bubbleCradleRenderer.getPersistenseStore().getLevelData(world, level).isLocked;
	}
	
	public void render(float projMatrix[], long masterClock, long drawClock, float brightness){
		beginRender(projMatrix, drawClock, brightness);
		
		// Tap pulse: for 300 ms the selected cell or the back button shrinks by up to 10%.
		long sinceTouch = masterClock - touchTime;
		float scale;
		if(sinceTouch > 300){
			// Stays 0 while touchTime is 0 or the touch is older than 300 ms.
			scale = 0;
		}
		else{
			scale = 0.1f*(Trigonometry.sin(sinceTouch / 50f));
		}
		
		// The board drifts by up to 10 units and tilts by up to 1 degree; the cells move with it.
		float boardX = arenaWidth/2 + (sway1 + sway2)*5;
		float boardY = getBoardY() + (sway1 - sway3)*5;
		float boardRotation = (sway1 - sway2)*0.5f;
		
		//draw board
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, boardX, boardY, 0);
		Matrix.rotateM(modelMatrix, 0, boardRotation, 0, 0, 1);
		// The board is 1000 by 1100 units. The grid spans 910 by 1035 of it.
		Matrix.scaleM(modelMatrix, 0, 500, 550, 1);
		
		TextureStore.setToSampler(6, 6);
		GLES20.glUniform4f(mTexAreaHandle, 0, 0, 1, 1);
		draw();
		
		//draw numbers, in the upper part of each cell
		bindTexture();
		
		for(int i=0; i<LEVEL_COUNT; i++){
			float pulseScale = (selection==STATE.LEVEL_SELECTED && selectedLevel==i ? 1 - scale : 1);
			
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.translateM(modelMatrix, 0, boardX, boardY, 0);
			Matrix.rotateM(modelMatrix, 0, boardRotation, 0, 0, 1);
			Matrix.translateM(modelMatrix, 0, getCellX(i), getCellY(i) + 22, 0);
			Matrix.scaleM(modelMatrix, 0, 56*pulseScale, 28*pulseScale, 1);
			
			// v grows downward like bitmap rows, so cell i here is the cell updateNumbers drew
			// number i + 1 into.
			GLES20.glUniform4f(mTexAreaHandle, (float)(i%COLUMNS)/COLUMNS, (float)(i/COLUMNS)/ROWS, 1f/COLUMNS, 1f/ROWS);
			draw();
		}
		
		//draw marks below the numbers: star_n_lock holds five equal columns, gold, silver, bronze
		//and paper star, then the lock
		TextureStore.setToSampler(7, 6);
		int worldIndex = bubbleCradleRenderer.getCurrentWorld();
		for(int i=0; i<LEVEL_COUNT; i++){
			int cell;
			if(!isOpen(worldIndex, i)){
				cell = 4;
			}
			else{
				LevelData levelData = bubbleCradleRenderer.getPersistenseStore().getLevelData(worldIndex, i);
				// starType 5 means not finished yet: no mark
				if(levelData.starType < 1 || levelData.starType > 4){
					continue;
				}
				// starType 1 to 4 picks columns 0 to 3, each 0.2 of the width; 4 is the lock.
				cell = levelData.starType - 1;
			}
			
			float pulseScale = (selection==STATE.LEVEL_SELECTED && selectedLevel==i ? 1 - scale : 1);
			
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.translateM(modelMatrix, 0, boardX, boardY, 0);
			Matrix.rotateM(modelMatrix, 0, boardRotation, 0, 0, 1);
			Matrix.translateM(modelMatrix, 0, getCellX(i), getCellY(i) - 28, 0);
			// Each mark sways on one of the three wobble sets.
			Matrix.rotateM(modelMatrix, 0, rotations[i%3]*2, 0, 0, 1);
			Matrix.scaleM(modelMatrix, 0, 28*pulseScale, 28*pulseScale, 1);
			
			GLES20.glUniform4f(mTexAreaHandle, cell*0.2f, 0, 0.2f, 1);
			draw();
		}
		
		// Back button, as Worlds draws it, from the buttons texture on unit 3.
		GLES20.glUniform1i(mTextureHandle, 3);
		GLES20.glUniform4f(mTexAreaHandle, 0, 0.2f, 0.33f, 0.19f);
		
		float pulseScale = (selection==STATE.BACK_SELECTED ? 1 - scale : 1);
		
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, arenaWidth/2 + (sway1 + sway3)*5, arenaHeight*2/16 + (sway2 - sway3)*5, 0);
		Matrix.rotateM(modelMatrix, 0, (sway1 - sway2)*5, 0, 0, 1);
		Matrix.scaleM(modelMatrix, 0, 75*pulseScale, 75*pulseScale, 1);
		
		draw();
	}
	
	/**
	 * x and y are fractions of the view, y up; called on ACTION_UP on the UI thread.
	 */
	public void select(float x, float y, BubbleCradleRenderer.TouchBurstBubblesData[] touchBurstBubblesData, BubbleCradleRenderer bubbleCradleRenderer){
		// Set even on a miss. The pulse only shows for a selection, so a miss shows none.
		touchTime = System.currentTimeMillis();
		
		selection = STATE.NONE;
		
		// Back button at the bottom centre; its centre is 2/16 = 0.125 of the height up.
		if(x>0.4f && x<0.6f
				&& y>0.075f && y<0.175f){
			selection = STATE.BACK_SELECTED;
			
			for(int i=0; i<2; i++){
				touchBurstBubblesData[i].touchCoordX = arenaWidth/2 + i*75-50;
				touchBurstBubblesData[i].touchCoordY = arenaHeight*0.125f;
				touchBurstBubblesData[i].touchTime = touchTime;
				touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
			}
			
			bubbleCradleRenderer.levelToWorld();
			return;
		}
		
		// The projection maps the arena onto the whole view, so fractions scale straight to arena
		// units; the cell is found from the resting layout, without the sway.
		int column = Math.round((x*arenaWidth - arenaWidth/2) / CELL_WIDTH) + (COLUMNS-1)/2;
		int row = (ROWS-1)/2 - Math.round((y*arenaHeight - getBoardY()) / CELL_HEIGHT);
		if(column < 0 || column >= COLUMNS || row < 0 || row >= ROWS){
			return;
		}
		// Always 0 to 62 after the bounds check.
		int level = row*COLUMNS + column;
		
		if(!isOpen(bubbleCradleRenderer.getCurrentWorld(), level)){
			// A locked level leaves selection at NONE, so nothing pulses and the level does not
			// change.
			bubbleCradleRenderer.getSoundStore().playEffect(7);
			return;
		}
		
		selection = STATE.LEVEL_SELECTED;
		selectedLevel = level;
		
		// Ten burst bubbles on an ellipse around the cell.
		float cellX = arenaWidth/2 + getCellX(level);
		float cellY = getBoardY() + getCellY(level);
		for(int i=0; i<10; i++){
			// Ten points 36 degrees apart, so touchBurstBubblesData needs at least 10 slots.
			float arg = (float)i/10*6.28f;
			touchBurstBubblesData[i].touchCoordX = cellX + (float)Math.cos(arg)*70;
			touchBurstBubblesData[i].touchCoordY = cellY + (float)Math.sin(arg)*60;
			touchBurstBubblesData[i].touchTime = touchTime;
			touchBurstBubblesData[i].randIndex = (int)(100 * (float)Math.random());
		}
		
		bubbleCradleRenderer.setCurrentLevel(level);
		bubbleCradleRenderer.levelSelect();
	}
}

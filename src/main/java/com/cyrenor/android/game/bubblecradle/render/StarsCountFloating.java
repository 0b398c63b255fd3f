package com.cyrenor.android.game.bubblecradle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cyrenor.android.game.bubblecradle.util.CanvasRendering;
import com.cyrenor.android.game.bubblecradle.util.TextureStore;

/**
 * The gold, silver and bronze star counts on the world screen, each number beside its star from
 * star_n_lock, floating near the top as the world cards do. The numbers are drawn into a canvas
 * texture with three cells side by side, redrawn on the GL thread when the counts change.
 */
public class StarsCountFloating extends CausticsQuads {
	
	// Pixel size of one count cell; the bitmap holds gold, silver and bronze side by side.
	private static final int COUNT_CELL_WIDTH = 192;
	private static final int COUNT_CELL_HEIGHT = 64;
	
	float[] xShifts = new float[3];
	float[] yShifts = new float[3];
	
	// Counts given by setStarsCount on the UI thread, and the ones in the texture.
	int gold, silver, bronze;
	int goldShown, silverShown, bronzeShown;
	
	private Bitmap countsBitmap;
	private Canvas countsCanvas;
	
	public StarsCountFloating(Context context, BubbleCradleRenderer bubbleCradleRenderer){
		super(context, bubbleCradleRenderer);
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
		loadProgram(arenaWidth, arenaHeight, width, height);
		
		// Counts texture: three cells of 192x64 pixels, i.e. 576x64.
		countsBitmap = Bitmap.createBitmap(3*COUNT_CELL_WIDTH, COUNT_CELL_HEIGHT, Bitmap.Config.ARGB_8888);
		countsCanvas = new Canvas(countsBitmap);
		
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
		
		uploadTexture(countsBitmap);
	}
	
	public void render(float projMatrix[], long masterClock, long drawClock, float brightness){
		if(gold != goldShown || silver != silverShown || bronze != bronzeShown){
			updateCounts();
		}
		
		beginRender(projMatrix, drawClock, brightness);
		
		xShifts[0] = (sway1 + sway2)*5;
		xShifts[1] = (sway2 + sway3)*5;
		xShifts[2] = (sway1 + sway3)*5;
		
		yShifts[0] = (sway1 - sway3)*5;
		yShifts[1] = (-sway1 + sway3)*5;
		yShifts[2] = (-sway1 + sway2)*5;
		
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
			draw();
		}
		
		//draw counts, right of each star
		bindTexture();
		for(int i=0; i<3; i++){
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.translateM(modelMatrix, 0, arenaWidth*(0.2f + 0.3f*i) + xShifts[i], groupY + yShifts[i], 0);
			Matrix.rotateM(modelMatrix, 0, rotations[i], 0, 0, 1);
			Matrix.translateM(modelMatrix, 0, 70, 0, 0);
			// Same 3:1 aspect as a count cell.
			Matrix.scaleM(modelMatrix, 0, 96, 32, 1);
			
			GLES20.glUniform4f(mTexAreaHandle, i/3f, 0, 1/3f, 1);
			draw();
		}
	}
}

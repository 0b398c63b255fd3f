package com.cyrenor.android.game.bubblecradle.render;

/**
 * One cell of the Bubbles field. type is the bubble in the cell (0 empty, negated while it bursts
 * or falls); times are System.currentTimeMillis() values; a progress of -1 means no burst is
 * running.
 */
public class BubbleData {
	int type;
	long startTime;
	float burstProgress = -1;
	
	long fallingStartTime;
	boolean isFallingPresent;
	int fallingType;
	float fallingBustPos;
	/**
	 * Same rule as burstProgress, -1 while no burst runs, for the bubble falling from this cell.
	 */
	float fallingBurstProgress = -1;
	long fallingBurstStartTime;
	float fallingPosX;
	float fallingPosY;
	
	// Offset a neighbour is pushed by when a bubble sticks next to it.
	float shiftX;
	float shiftY;
	// Marks cells visited by the field searches.
	boolean flag;
	// Per-cell phases in 0..1, so the bubbles drift and shimmer out of step.
	float rand1 = (float)Math.random();
	float rand2 = (float)Math.random();
}

/*
 * Serializable per-level progress record: lock flag, shots, time in seconds and a star type code.
 */
package com.cyrenor.android.game.bubblecradle.persistence;

import java.io.Serializable;

public class LevelData implements Serializable{
	private static final long serialVersionUID = 1;
	public boolean isLocked;
	public int shots;
	public float timeSec;
	public int starType;
	/**
	 * Package-private, so records are created only inside the persistence package.
	 */
	LevelData(boolean isLocked, int shots, float timeSec, int starType) {
		this.isLocked = isLocked;
		this.shots = shots;
		this.timeSec = timeSec;
		this.starType = starType;
	}
}

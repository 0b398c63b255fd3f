/*
 * Serializable holder for one coin count, written and read whole by the store.
 */
package com.cyrenor.android.game.bubblecradle.persistence;

import java.io.Serializable;

public class ChallengeData implements Serializable{
	private static final long serialVersionUID = 2;
	public int coins;
	public ChallengeData(int coins) {
		this.coins = coins;
	}
}

// Stand-in for Google Play games services' LeaderboardScore: one score, displayed grouped in the
// player's locale ("1,234", "1.234").
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {
	private final long rawScore;

	LeaderboardScore(long rawScore) {
		this.rawScore = rawScore;
	}

	public String getDisplayScore() {
		return String.format("%,d", rawScore);
	}
}

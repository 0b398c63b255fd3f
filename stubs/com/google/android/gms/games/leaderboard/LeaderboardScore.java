// Stand-in for Google Play games services' LeaderboardScore: one score, displayed with grouping
// commas ("1,234").
package com.google.android.gms.games.leaderboard;

import java.util.Locale;

public final class LeaderboardScore {
	private final long rawScore;

	LeaderboardScore(long rawScore) {
		this.rawScore = rawScore;
	}

	public String getDisplayScore() {
		return String.format(Locale.US, "%,d", rawScore);
	}
}

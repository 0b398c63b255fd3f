// Stand-in for Google Play games services' Leaderboards, kept in memory for the one local player:
// the best score submitted per leaderboard id, answered by the load, with no score where none was
// submitted. Every time span and collection answers the same best score.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;

public final class Leaderboards {

	private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.leaderboard.SHOW_LEADERBOARD";
	private static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
	private static final Map<String, Long> bestScores = new HashMap<>();

	public interface LoadPlayerScoreResult {
		LeaderboardScore getScore();
	}

	public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
		return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
		synchronized (bestScores) {
			Long best = bestScores.get(leaderboardId);
			if (best == null || score > best) {
				bestScores.put(leaderboardId, score);
			}
		}
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient apiClient, String leaderboardId, int span, int leaderboardCollection) {
		final Long best;
		synchronized (bestScores) {
			best = bestScores.get(leaderboardId);
		}
		final LeaderboardScore score = best == null ? null : new LeaderboardScore(best);
		final LoadPlayerScoreResult result = new LoadPlayerScoreResult() {
			@Override
			public LeaderboardScore getScore() {
				return score;
			}
		};
		return new PendingResult<LoadPlayerScoreResult>() {
			@Override
			public LoadPlayerScoreResult await() {
				return result;
			}
		};
	}
}

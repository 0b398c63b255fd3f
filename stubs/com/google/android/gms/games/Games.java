// Stand-in for Google Play games services' Games entry point: only its Leaderboards, kept locally.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {

	public static final Leaderboards Leaderboards = new Leaderboards();

	private Games() {
	}
}

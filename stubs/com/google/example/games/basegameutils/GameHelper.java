// Stand-in for the Google Play games sample's GameHelper: a local sign-in. Signing in always
// succeeds for the one local player; like a real connection it completes later, on the main
// looper, where it connects the client and calls onSignInSucceeded. Signing out disconnects.
package com.google.example.games.basegameutils;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final GoogleApiClient apiClient = new GoogleApiClient();
	private final BaseGameActivity activity;
	private int maxAutoSignInAttempts = 3;

	GameHelper(BaseGameActivity activity) {
		this.activity = activity;
	}

	/**
	 * 0 means no sign-in when the activity starts; more means it signs in then.
	 */
	public void setMaxAutoSignInAttempts(int max) {
		maxAutoSignInAttempts = max;
	}

	void onStart() {
		// Each start signs in, where the sample stops after that many cancelled sign-ins.
		if (maxAutoSignInAttempts > 0 && !apiClient.isConnected()) {
			signIn();
		}
	}

	void beginUserInitiatedSignIn() {
		signIn();
	}

	void signOut() {
		apiClient.disconnect();
	}

	GoogleApiClient getApiClient() {
		return apiClient;
	}

	private void signIn() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				apiClient.connect();
				activity.onSignInSucceeded();
			}
		});
	}
}

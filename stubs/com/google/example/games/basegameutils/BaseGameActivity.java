// Stand-in for the Google Play games sample's BaseGameActivity: an Activity whose GameHelper signs
// the one local player in, at start when auto sign-in is allowed or when the user asks.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {

	private GameHelper gameHelper;

	public GameHelper getGameHelper() {
		if (gameHelper == null) {
			gameHelper = new GameHelper(this);
		}
		return gameHelper;
	}

	/**
	 * Unlike the sample, nothing disconnects the client when the activity stops.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getGameHelper().onStart();
	}

	/**
	 * The local sign-in starts no activity, so no result is the helper's.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public GoogleApiClient getApiClient() {
		return getGameHelper().getApiClient();
	}

	public boolean isSignedIn() {
		return getGameHelper().getApiClient().isConnected();
	}

	public void beginUserInitiatedSignIn() {
		getGameHelper().beginUserInitiatedSignIn();
	}

	public void signOut() {
		getGameHelper().signOut();
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}

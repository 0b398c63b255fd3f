// Stand-in for Google Play services' GoogleApiClient: the local games connection, connected while
// the one local player is signed in.
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private volatile boolean connected;

	public boolean isConnected() {
		return connected;
	}

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}
}

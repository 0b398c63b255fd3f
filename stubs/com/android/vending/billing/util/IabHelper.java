// Stand-in for Google Play in-app billing's IabHelper (the billing sample's util package). No
// billing service is bound: setup succeeds, the inventory holds no purchase and a purchase flow
// ends failed, so the game answers unpaid. Only a test's call to setOwnedForTest owns a product.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	private static String ownedForTest;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * Test only: marks sku as the one product the inventory holds, or none when sku is null.
	 * Nothing in the stand-in calls this, so outside tests nothing is owned.
	 */
	public static void setOwnedForTest(String sku) {
		ownedForTest = sku;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// The listener hears the answer before this returns, unlike the real helper, which answers
		// later from a background thread.
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(ownedForTest));
	}

	/**
	 * No purchase screen is started and nothing is paid: the listener hears a failure at once
	 * with no purchase, as when the user cancels.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(1, "Purchase not paid."), null);
	}

	/**
	 * No purchase flow is ever left pending, so no activity result is the helper's own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}

// Stand-in for Google Play in-app billing's Inventory: the products the user owns, here at most
// the one a test marked owned.
package com.android.vending.billing.util;

public class Inventory {
	private final String ownedSku;

	Inventory(String ownedSku) {
		this.ownedSku = ownedSku;
	}

	public boolean hasPurchase(String sku) {
		return sku.equals(ownedSku);
	}
}

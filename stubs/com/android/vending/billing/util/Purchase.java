// Stand-in for Google Play in-app billing's Purchase. The stand-in never completes a purchase, so
// none is ever made and the purchase listener receives null.
package com.android.vending.billing.util;

public class Purchase {
}

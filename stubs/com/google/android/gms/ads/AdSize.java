// Stand-in for the Google Mobile Ads SDK's AdSize, only SMART_BANNER: the full width, and a height
// of 32dp, 50dp or 90dp for a screen height up to 400dp, up to 720dp or above.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}

	int getHeightInPixels(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		float screenHeightDp = context.getResources().getDisplayMetrics().heightPixels / density;
		int heightDp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
		return (int) (heightDp * density + 0.5f);
	}
}

// Stand-in for Google Play in-app billing, a store service that is not rebuilt here. Nothing is
// ever bought: every purchase answers unpaid. Only a test's own call to setPurchasedForTest marks
// the full version as bought.
package com.android.vending.billing;

import android.content.Context;

public final class InAppBilling {
	private static volatile boolean purchased;

	private InAppBilling() {
	}

	public static boolean isPurchased(String productId) {
		return purchased;
	}

	/** Runs the purchase flow and answers whether the product is bought afterwards. */
	public static boolean purchase(Context context, String productId) {
		System.out.println("InAppBilling.purchase " + productId + ": " + (purchased ? "bought" : "not bought"));
		return purchased;
	}

	/** For tests only. */
	public static void setPurchasedForTest(boolean bought) {
		purchased = bought;
	}
}

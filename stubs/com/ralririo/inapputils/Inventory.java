/*
 * Stand-in for the in-app billing inventory (see IabHelper): the purchases the user owns.
 */
package com.ralririo.inapputils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** Only a test calls this; the stand-in store itself never sells anything. */
	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public void clear() {
		purchases.clear();
	}
}

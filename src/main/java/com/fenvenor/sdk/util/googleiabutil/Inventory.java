/*
 * Collects, by sku, the purchases the billing helper found owned and the product details it
 * fetched. The package-private methods are filled and read by IabHelper's inventory query.
 */
package com.fenvenor.sdk.util.googleiabutil;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned and the product details known, by sku.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/**
	 * A second entry with the same sku replaces the first one.
	 */
	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	Iterable<String> getOwnedSkus() {
		return mPurchaseMap.keySet();
	}
}

package com.braberio.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the player owns, by SKU.
 */
public class Inventory
{
	/**
	 * One purchase per SKU.
	 */
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	/** The purchase of that SKU, or null when it is not owned. */
	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase p)
	{
		// A second purchase of the same SKU replaces the first.
		mPurchaseMap.put(p.getSku(), p);
	}

	public void erasePurchase(String sku)
	{
		// Removing a SKU that is not held does nothing.
		mPurchaseMap.remove(sku);
	}
}

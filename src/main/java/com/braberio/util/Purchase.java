package com.braberio.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature of it.
 */
public class Purchase
{
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString turns missing fields into empty strings, not null. Only JSON that does not
		// parse throws.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// Reads "token" and falls back to "purchaseToken". It is empty when neither is present.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	/** What consuming the purchase needs. */
	public String getToken()
	{
		return mToken;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mOriginalJson + " signed " + mSignature;
	}
}

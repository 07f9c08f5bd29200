/*
 * Binds to the Play Store's billing service, checks that in-app billing version 3 is supported,
 * then reads owned items page by page, starts the store's buy screen and consumes purchases. The
 * inventory query, the purchase flow and consuming all call the bound service, so startSetup's
 * connection must come first. Querying and consuming run on their own threads and post their
 * listeners to the main looper. A purchase spans launchPurchaseFlow and handleActivityResult,
 * which share the pending request code and listener. Purchase data is accepted only when its
 * signature verifies with the app's Base64 public key.
 */
package com.braberio.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Speaks to the Play Store's billing service (version 3) for in-app items: setup, the inventory, the
 * purchase flow and consuming. Each purchase is verified with the app's public key; listeners are
 * called on the UI thread.
 */
public class IabHelper
{
	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own result codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These negative codes never clash with the store's codes, which start at 0, and
	 * getResponseDesc maps each of them to a text by its distance below -1000.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public static final String ITEM_TYPE_INAPP = "inapp";

	// Keys of the store's bundles and intents
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * The inventory, purchase and consume listeners are posted here, so they run on the UI thread
	 * even when the work was done on a background thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service connects and again after it disconnects; the calls that use it expect
	 * it set.
	 */
	private IInAppBillingService mService;

	// The purchase flow under way
	private int mRequestCode;
	/**
	 * Set only when the buy screen is about to start, and cleared when its result is taken or the
	 * start fails, so a non-null value means one purchase is awaiting its answer.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * The listener hears the outcome once the service connects, and when the bind itself is
	 * refused it hears BILLING_UNAVAILABLE at once, inside this call.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					// A RemoteException is turned into the helper's own code, so the listener
					// still gets a result.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store's own service.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Queries the owned items in the background; only purchases that verify are in the inventory. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inv = new Inventory();
				final IabResult result = queryPurchases(inv);
				// The inventory is filled on the worker thread and handed over only after
				// queryPurchases has returned.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Fills inv with every verified purchase the store reports, page after page. It returns the
	 * first non-OK response, RemoteException or JSON error as its result, and items added before
	 * an error stay in inv.
	 */
	private IabResult queryPurchases(Inventory inv)
	{
		String continueToken = null;
		try
		{
			do
			{
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// The data and signature lists are paired by index, so entry i of one is signed by
				// entry i of the other.
				for (int i = 0; i < data.size(); i++)
				{
					if (verifyPurchase(data.get(i), signatures.get(i)))
					{
						// The Purchase constructor parses the JSON, and a JSONException here ends
						// the whole query with IABHELPER_BAD_RESPONSE.
						inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
					}
					else
					{
						Log.w(TAG, "Purchase signature verification failed, not added: " + data.get(i));
					}
				}
				// A non-empty token asks for the next page, while null or empty ends the loop.
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			}
			while (continueToken != null && continueToken.length() > 0);
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		}
		catch (JSONException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** Starts the store's buy screen for a result with requestCode; handleActivityResult finishes it. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
	{
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				finishPurchase(listener, new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// The request code and listener are stored before the screen starts, so
			// handleActivityResult can match its answer.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			// The listener was already stored when startIntentSenderForResult failed, so it is
			// cleared to keep a later activity result from being taken as this purchase's.
			mPurchaseListener = null;
			finishPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			finishPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/** Takes the buy screen's answer; returns false for an activity result that is not the purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A request code that does not match, or no purchase awaiting, leaves the result to other
		// handlers.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Clearing the listener first lets each purchase be finished only once.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// A cancel is reported as such whatever the intent holds.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null)
		{
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		else
		{
			// The checks run in order: the store's code, then the signature, then parsing. For
			// example, an OK code with a bad signature gives IABHELPER_VERIFICATION_FAILED and a
			// null purchase.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				result = new IabResult(response, "Problem purchasing item.");
			}
			else if (!verifyPurchase(purchaseData, signature))
			{
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			}
			else
			{
				try
				{
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		finishPurchase(listener, result, purchase);
		return true;
	}

	/**
	 * Posting keeps the listener on the UI thread and out of the caller's stack, even for errors
	 * found inside launchPurchaseFlow.
	 */
	private void finishPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	/** Consumes the purchase in the background, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					// The token comes from the purchase's JSON, and the store's answer code is
					// passed through as the result.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** A description of a store response code (0 to 8) or of the helper's own codes (-1001 and below). */
	public static String getResponseDesc(int code)
	{
		// Store descriptions are indexed by code 0 to 8. Helper descriptions are indexed by -1000
		// - code, so -1001 is index 1.
		String[] store = {"OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
				"Developer Error", "Error", "Item Already Owned", "Item not owned"};
		String[] helper = {"OK", "Remote exception during initialization", "Bad response received",
				"Purchase signature verification failed", "Send intent failed", "User cancelled",
				"Unknown purchase response"};
		if (code >= 0 && code < store.length)
		{
			return store[code];
		}
		// For example, -1003 gives index 3, "Purchase signature verification failed". Codes of
		// -1007 and below, codes from -999 to -1, and codes above 8 fall to the last line.
		if (code <= -1000 && -1000 - code < helper.length)
		{
			return helper[-1000 - code];
		}
		return code + ":Unknown";
	}

	/** The store sends the response code as an int or a long; a missing one means OK. */
	private static int getResponseCode(Bundle b)
	{
		// Number covers both Integer and Long.
		Object o = b.get(RESPONSE_CODE);
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/** True when the store's signature of the data verifies with the app's public key; never throws. */
	private boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// The key is decoded and parsed on each call, as X.509-encoded public key bytes.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// SHA1withRSA is checked over the data's bytes in the platform's default charset.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// A key or signature that does not decode, or data that is missing, verifies nothing.
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}

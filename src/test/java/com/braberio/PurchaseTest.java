/*
 * Tests in-app purchases against PlayStoreBillingService, which owns nothing and never pays. Setup
 * leaves the free build with its ad overlay, and cancelled or unverifiable purchases own nothing.
 * A store error shows an alert, consuming an unowned item fails, and IabResult messages name the
 * response.
 */
package com.braberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBillingService;
import com.braberio.util.IabResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchaseTest extends AppTest
{
	/**
	 * Waits for the inventory query so each test starts with billing ready.
	 */
	private static MyNativeActivity setUp()
	{
		MyNativeActivity activity = AppHost.start();
		waitFor(() -> logged("MyNativeActivity", "Query inventory finished."));
		return activity;
	}

	private static String alert()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void setupFindsNothingOwnedAndTheFreeBuildStays()
	{
		MyNativeActivity activity = setUp();

		assertFalse(MyNativeActivity.hasInAppPurchase("donation"));
		MyNativeActivity.showAd();
		idle();
		assertNotNull(activity.mOverlay);
	}

	@Test
	public void cancelledAndUnverifiedPurchasesOwnNothing()
	{
		MyNativeActivity activity = setUp();
		// The buy screen is launched through an intent sender with RC_REQUEST, the code that
		// onActivityResult must be given back.
		assertTrue(MyNativeActivity.performInAppPurchase("donation"));
		assertEquals(MyNativeActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		activity.onActivityResult(MyNativeActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(sent("ec=money, ea=inapp-purchase-cancelled, el=donation"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		assertTrue(MyNativeActivity.performInAppPurchase("donation"));
		// The purchase data is well formed but its signature does not verify. The purchase
		// therefore fails with an alert and a failed event, and nothing becomes owned.
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"donation\",\"purchaseToken\":\"token-1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		activity.onActivityResult(MyNativeActivity.RC_REQUEST, Activity.RESULT_OK, answer);
		idle();
		assertEquals("Error: Error purchasing: IabResult: Signature verification failed. "
				+ "(response: Purchase signature verification failed)", alert());
		assertTrue(sent("ea=inapp-purchase-failed"));
		assertFalse(MyNativeActivity.hasInAppPurchase("donation"));
	}

	@Test
	public void aStoreErrorOnTheBuyRequestShowsTheErrorAlert()
	{
		MyNativeActivity activity = setUp();
		// Swapping in a store whose getBuyIntent answers response 7 needs setupIABHelper rerun so
		// the helper binds the new service; the alert then names 7 as Item Already Owned.
		AppHost.installPlayStore(new PlayStoreBillingService(RuntimeEnvironment.getApplication())
		{
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
			{
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", 7);
				return response;
			}
		});
		activity.setupIABHelper();
		idle();

		MyNativeActivity.performInAppPurchase("donation");
		idle();
		assertEquals("Error: Error purchasing: IabResult: Unable to buy item (response: Item Already Owned)", alert());
	}

	@Test
	public void consumingWhatIsNotOwnedAnswersFalse()
	{
		setUp();
		// The stub's getPurchases lists nothing and its consumePurchase answers item not owned, so
		// false follows.
		assertFalse(MyNativeActivity.consumeInAppPurchase("donation"));
	}

	@Test
	public void resultMessagesNameTheResponse()
	{
		// A code with a blank message gives only the response name. A code with a message appends
		// the name in brackets, and an unknown code with a null message gives code:Unknown.
		assertEquals("User cancelled", new IabResult(-1005, " ").getMessage());
		assertEquals("Boom (response: Error)", new IabResult(6, "Boom").getMessage());
		assertEquals("42:Unknown", new IabResult(42, null).getMessage());
		assertTrue(new IabResult(0, "").isSuccess());
	}
}

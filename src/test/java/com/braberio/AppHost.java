package com.braberio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The host's part of starting the app, as a device does it: the Play Store's billing service is
 * there to bind, and MyNativeActivity starts in a fresh process.
 */
public class AppHost
{
	public static MyNativeActivity start()
	{
		return start(null);
	}

	/** Starts the app with another versionName than the manifest's, when one is given. */
	public static MyNativeActivity start(String versionName)
	{
		Application app = RuntimeEnvironment.getApplication();
		// Installed before the activity is built, so a bind made while starting finds the service.
		installPlayStore(new PlayStoreBillingService(app));
		if (versionName != null)
		{
			// Changes the installed package's versionName in place, before the activity reads it.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
		}
		freshProcess();
		// setup runs create, start and resume. The idle below then runs what those steps posted.
		MyNativeActivity activity = Robolectric.buildActivity(MyNativeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The service that binds for the billing intent, as the Play Store is on a device. */
	public static void installPlayStore(IInAppBillingService.Stub billing)
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
	}

	/** The app's static state starts over, as in a new process. */
	private static void freshProcess()
	{
		try
		{
			// Static fields keep their values across tests in one JVM, so they are reset here.
			for (String name : new String[] {"bFreeVersion", "bNoGoogleVersion", "m_bRateShown"})
			{
				Field field = MyNativeActivity.class.getDeclaredField(name);
				field.setAccessible(true);
				field.setBoolean(null, false);
			}
			// firstAd starts as true.
			MyNativeActivity.firstAd = true;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

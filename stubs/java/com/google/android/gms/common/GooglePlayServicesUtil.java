// Stand-in for Google Play services: the stand-ins beside it are the Play services this app has.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		// Always succeeds, unlike the real check.
		return ConnectionResult.SUCCESS;
	}
}

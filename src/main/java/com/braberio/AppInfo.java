/*
 * Holds app-wide settings as package-private statics: resource ids from the generated R class, the
 * display name, and keys for ads, leaderboards and billing.
 */
package com.braberio;

import com.braberio.zetrixtetrimino.free.R;

public class AppInfo
{
	/**
	 * Runs once, when the class is first initialized, so the Zetrix2 native library is loaded
	 * before any field here is read.
	 */
	static
	{
		System.loadLibrary("Zetrix2");
	}

	static int global_tracker = R.xml.global_tracker;
	static int main_layout = R.layout.main;
	static int icon = R.drawable.icon;
	static String appName = "Droppy Blocks";
	static String interstitialID = "YOUR_ADMOB_INTERSTITIAL_ID";
	static String bannerID = "YOUR_ADMOB_BANNER_ID";
	static String bannerID2 = "YOUR_ADMOB_BANNER_ID_2";
	
	static String adBuddizID = "YOUR_ADBUDDIZ_PUBLISHER_KEY";
	
	static String openKitAppKey = "YOUR_OPENKIT_APP_KEY";
	static String openKitSecretKey = "YOUR_OPENKIT_SECRET_KEY";

	static String appodealKey = "YOUR_APPODEAL_APP_KEY";
	
	static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
}

// Stand-in for Google Play services ads: a banner's size.
package com.google.android.gms.ads;

public final class AdSize
{
	/** As wide as the screen, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	private final int height;

	AdSize(int heightDp)
	{
		height = heightDp;
	}

	public int getHeight()
	{
		return height;
	}
}

package com.caltaro.santavoice.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens store pages: the market: link first, the alternative store when no app takes it.
 */
public class RateHelper
{
	private static RateHelper instance;

	/**
	 * The context is not kept; every call after the first returns the same object.
	 */
	public static RateHelper getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new RateHelper();
		}
		return instance;
	}

	public static boolean isPackageInstalled(String packageName, Context context)
	{
		try
		{
			// Flags 0 is enough to learn whether the package exists; a missing one throws
			// NameNotFoundException.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public void openMarket(Activity activity, String packageName, String alternativePackageName)
	{
		try
		{
			// When no installed app handles market: links, startActivity throws and the
			// alternative store is tried.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch(ActivityNotFoundException e)
		{
			try
			{
				// The alternative store takes its own package name, which may differ from
				// packageName.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + alternativePackageName)));
			}
			catch(ActivityNotFoundException e2)
			{
				// no store app on this device
			}
		}
	}

	/**
	 * The callers pass this app's own package names, so this opens its store page.
	 */
	public void openRating(Activity activity, String packageName, String alternativePackageName)
	{
		// Rating uses the same store page as openMarket, with the same fallback.
		openMarket(activity, packageName, alternativePackageName);
	}
}

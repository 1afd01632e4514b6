/*
 * Holds a promoted app's number, its installed flag and the view showing it; the number selects an
 * "apps_" drawable by name.
 */
package com.caltaro.santavoice.promo;

import android.content.Context;

public class PromoItem
{
	int viewId;
	boolean installed;
	int appIndex;
	
	public PromoItem(int appIndex)
	{
		this.appIndex = appIndex;
	}
	
	public int getIconResId(Context context)
	{
		return context.getResources().getIdentifier("apps_" + appIndex, "drawable",   context.getPackageName());
	}
}

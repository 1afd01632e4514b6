/*
 * Shows promotion icons in a fixed set of ImageViews for listed apps the device lacks, rotating
 * which apps come first. init must run before refreshPromos, which reads the static view ids and
 * store. refreshPromos marks each APPS entry installed or not, and advances a stored rotation
 * index once more than two minutes have passed since the stored time. It then fills the views in
 * order with uninstalled apps, starting from that index. Tapping an icon opens the store with both
 * package names known for that app number.
 */
package com.caltaro.santavoice.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class MarketLinks
{
	/**
	 * Array order is the rotation order; each number keys the package switches below and the icon
	 * name.
	 */
	public static final PromoItem[] APPS = new PromoItem[] {
		new PromoItem(402), //Transparent phone
		new PromoItem(409), //Fake call		
		new PromoItem(400), //MegaZoomCamera
		new PromoItem(408), //MetalDetector
		new PromoItem(404), // Night vision camera
		new PromoItem(405), // Anti mosquito
		new PromoItem(401), // Whistle find phone
		new PromoItem(1),   //SnakeOnScreen	
		new PromoItem(403), // Thermal camera
		new PromoItem(407), // thermometre
		new PromoItem(410), // Sound meter
		new PromoItem(411), // Fireworks
		new PromoItem(201)  // catwalk
	};
	
	/**
	 * Filled in order by refreshPromos, and their count sets how far the rotation advances.
	 */
	static int[] viewIds;
	static RateHelper store;
	/**
	 * Rebuilt on each refreshPromos call with the items shown.
	 */
	static ArrayList<PromoItem> displayedApps;
	
	
	public static void init(Context context, int[] viewIds)
	{
		MarketLinks.viewIds = viewIds;		
		store = RateHelper.getInstance(context);
		
	}
	
	/**
	 * Marks an item installed when either of its two package names is installed.
	 */
	private static int countUnavailable(Context context)
	{
		int count = 0;
		for(int i = 0; i < APPS.length; i++)
		{
			// Sets installed on every item; refreshPromos uses that flag, not the returned count.
			APPS[i].installed = RateHelper.isPackageInstalled(getLocalPackage(APPS[i].appIndex), context);
			
			if(!APPS[i].installed)
				APPS[i].installed = RateHelper.isPackageInstalled(getSamPackage(APPS[i].appIndex), context); // search for the alternative package
			
			if(!APPS[i].installed)
				count++;
		}		
		
		return count;
	}
	
	public static void refreshPromos(final Activity activity) 
	{
		long lastRotation = MarketLinks.getLastRotationTime(activity);
		// No stored time (the Long.MIN_VALUE default) means a first run: the clock starts now, so
		// nothing rotates on this call.
		boolean forceRotate = lastRotation == Long.MIN_VALUE;
		
		if(forceRotate)
		{
			lastRotation = System.currentTimeMillis();
			MarketLinks.saveLastRotationTime(activity);
		}
			
		int rotationIndex = getRotationIndex(activity);
		
		if((System.currentTimeMillis() - lastRotation) > 2 * 60 * 1000)
		{
			// Advances by one less than the slot count and restarts at 0 once past the end instead
			// of wrapping: with 13 apps and 4 views, index 11 becomes 14 and then 0.
			rotationIndex += viewIds.length - 1; // replace displayed apps as one unavailable
			
			if(rotationIndex > APPS.length - 1)
				rotationIndex = 0;
			
			saveRotationIndex(activity, rotationIndex);
			saveLastRotationTime(activity);		
		}				
		
		
		countUnavailable(activity);
		MarketLinks.displayedApps = new ArrayList<PromoItem>();

		// All slots are hidden first, so slots left unfilled stay hidden when fewer apps are
		// missing than there are views.
		for(int i = 0; i < viewIds.length; i++)
		{
			ImageView icon = (ImageView) activity.findViewById(viewIds[i]);
			if(icon != null)
				icon.setVisibility(View.GONE);
		}		
		
		// i limits the walk to one pass over APPS, so each app is considered at most once; j
		// counts used slots.
		for(int i = 0, j = 0; i < APPS.length; i++)
		{
			if(j >= viewIds.length)
				break;
			
			if(rotationIndex > APPS.length - 1)
				rotationIndex = 0;
			
			final PromoItem item = APPS[rotationIndex]; // search for app			
			
			if(!item.installed) // no installed copies detected
			{
				final ImageView icon = (ImageView) activity.findViewById(viewIds[j]);
				if(icon != null)
				{
					displayedApps.add(item);
					icon.setImageResource(item.getIconResId(activity));
									
					icon.setVisibility(View.VISIBLE);
					
					icon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							store.openMarket(activity, getLocalPackage(item.appIndex), getSamPackage(item.appIndex));							
						}
					});

					item.viewId = viewIds[j]; 
				}
				
				// A slot is used up even when its view is not found, which leaves that slot empty.
				j++;
			}		
			rotationIndex++;
		}
	}
	

	
	public static final long getLastRotationTime(Context context)
	{
		return context.getSharedPreferences("thermalcamera.shared.name", Context.MODE_PRIVATE).getLong("thermalcamera.othergamesrotationtime", Long.MIN_VALUE);
	}
	
	public static final void saveLastRotationTime(Context context)
	{
		SharedPreferences.Editor e = context.getSharedPreferences("thermalcamera.shared.name", Context.MODE_PRIVATE).edit();
		e.putLong("thermalcamera.othergamesrotationtime", System.currentTimeMillis());
		e.commit();
	}
	
	public static final int getRotationIndex(Context context)
	{
		return context.getSharedPreferences("thermalcamera.shared.name", Context.MODE_PRIVATE).getInt("thermalcamera.othergamesrotationindex", 0);
	}
	
	public static final void saveRotationIndex(Context context, int index)
	{
		SharedPreferences.Editor e = context.getSharedPreferences("thermalcamera.shared.name", Context.MODE_PRIVATE).edit();
		e.putInt("thermalcamera.othergamesrotationindex", index);
		e.commit();
	}
	
	/**
	 * Maps an app number to its package name; 406 and 416 have no entry in APPS, and an unknown
	 * number returns the text "null" rather than a null reference.
	 */
	public static final String getLocalPackage(int index)
	{
		switch(index)
		{
			case 402:
				return "com.caltaro.transparentphone";
			case 409:
				return "com.caltaro.fakecall";
			case 400:
				return "com.caltaro.megazoomcamera";
			case 408:
				return "com.caltaro.metaldetectorhd";
			case 404:
				return "com.caltaro.nightvisioncamera";
			case 405:
				return "com.caltaro.antimosquitoprank";
			case 401:
				return "com.caltaro.whistlephonefinder";
			case 406:
				return "com.caltaro.claphandsphonefinder";
			case 1:
				return "com.just4fun.snakeonscreen";
			case 403:
				return "com.caltaro.thermalcamera";
			case 407:
				return "com.caltaro.thermometer";
			case 410:
				return "com.caltaro.soundmeterhd";
			case 411:
				return "com.caltaro.fireworks2015";
			case 201:
				return "com.just4funmobile.catwalksinphone";
			case 416:
				return "com.caltaro.santavoice";
		}
					
		return "null";
	}
	
	
	
	/**
	 * Alternative package for the same number, checked when the first is not installed and passed
	 * with it to the store; some numbers give the same name as getLocalPackage.
	 */
	public static final String getSamPackage(int index)
	{
		switch(index)
		{
			case 402:
				return "com.sam.transparentphone";
			case 409:
				return "com.caltaro.fakecall";
			case 400:
				return "com.sam.megazoomcamera";
			case 408:
				return "com.samsung.metaldetectorhd";
			case 404:
				return "com.sam.nightvisioncamera";
			case 405:
				return "com.sam.antimosquito";
			case 401:
				return "com.sam.whistlephonefinder";
			case 406:
				return "com.caltaro.claphandsphonefinder";
			case 1:
				return "com.just4fun.snakeonscreen";
			case 403:
				return "com.sam.thermalcamera";
			case 407:
				return "com.samsung.thermometer";
			case 410:
				return "com.sam.soundmeterhd";
			case 411:
				return "com.sam.fireworks2015";
			case 201:
				return "com.just4funmobile.catwalksinphone";
			case 416:
				return "com.sam.santavoice";
		}
					
		return "null";
	}
}

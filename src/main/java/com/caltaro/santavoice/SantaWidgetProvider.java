/*
 * On each update, makes every listed widget instance open SantaActivity when its image is tapped.
 * Each PendingIntent uses request code 0 and an equal intent, so all instances share the same
 * pending intent.
 */
package com.caltaro.santavoice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class SantaWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int w : appWidgetIds) {
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, 
					SantaActivity.class), 0);

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.santa_appwidget);
			views.setOnClickPendingIntent(R.id.iv_widget, pendingIntent);
			
			appWidgetManager.updateAppWidget(w, views);
		}
	}
}

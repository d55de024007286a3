/*
 * Gives each home-screen widget instance a layout whose R.id.widget_id view opens MainActivity
 * when tapped, then pushes that layout through AppWidgetManager. The delete, enable and disable
 * callbacks only log.
 */
package com.smart.mobile.lin.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.star.keypad.locker.R;

public class LockerAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d("LockerAppWidgetProvider", "onUpdate");

		// An empty id array updates nothing; each instance gets the same layout and the same click
		// action.
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			Log.d("LockerAppWidgetProvider", "updateAppWidget appWidgetId="
					+ appWidgetId);
			// Create an Intent to launch the main activity
			Intent intent = new Intent(context, MainActivity.class);
			// Every instance uses the same intent and request code 0, so all of them share one
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);

			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			updateViews.setOnClickPendingIntent(R.id.widget_id, pendingIntent);

			// Replaces the whole layout of this widget instance with updateViews.
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d("LockerAppWidgetProvider", "onDeleted");
	}

	@Override
	public void onEnabled(Context context) {
		Log.d("LockerAppWidgetProvider", "onEnabled");
	}

	@Override
	public void onDisabled(Context context) {
		Log.d("LockerAppWidgetProvider", "onDisabled");
	}
}

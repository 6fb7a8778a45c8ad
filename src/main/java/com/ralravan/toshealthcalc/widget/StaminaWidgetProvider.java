/*
 * Drives the stamina home-screen widget from the launcher side. On each update request it lays out
 * the widget_stamina views. It wires a tap on the stamina text to a refresh broadcast and a tap on
 * the app icon to launching the app. It pushes those views, then broadcasts a refresh so the
 * receiver fills in the numbers. Its static helpers build the same PendingIntents and push views,
 * and StaminaWidgetReceiver reuses them; it also reports widget enable and disable events to
 * analytics.
 */
package com.ralravan.toshealthcalc.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralravan.toshealthcalc.R;
import com.ralravan.toshealthcalc.SettingsActivity;
import com.ralravan.toshealthcalc.debug.Log;

public class StaminaWidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget actions to onUpdate and the other
		// callbacks; the checks below only add event tracking on top of that.
		super.onReceive(context, intent);

		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
			// track widget created
			EasyTracker.getInstance(context).send(MapBuilder.createEvent("Widget", "ACTION_APPWIDGET_ENABLED", null, null).build());
		}
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
			// track widget destroyed
			EasyTracker.getInstance(context).send(MapBuilder.createEvent("Widget", "ACTION_APPWIDGET_DISABLED", null, null).build());
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("kelvin", "onUpdate");

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_stamina);

		// adding click listener to refresh button
		updateViews.setOnClickPendingIntent(R.id.widget_stamina_hp_info,buildRefreshPendingIntent(context,true));

		// adding click listener to launch the app
		updateViews.setOnClickPendingIntent(R.id.widget_stamina_app_icon,buildLaunchAppPendingIntent(context));

		// This first push only installs the click handlers; the stamina numbers are filled in
		// later by the receiver, after the broadcast below reaches it.
		pushWidgetUpdate(context.getApplicationContext(), updateViews);

		// sending broadcast to start update widget
		WidgetUtils.sendUpdateStaminaWidgetBroadcast(context,SettingsActivity.getWidgetAutoCalc(context));
	}

	public static PendingIntent buildRefreshPendingIntent(Context context,boolean autoCalc) {

		Intent i = null;
		// The two actions make distinct intents, so each flag value gets its own PendingIntent
		// even though both use request code 0; FLAG_UPDATE_CURRENT reuses an existing one instead
		// of creating another.
		if (autoCalc) {
			i = new Intent(WidgetUtils.UPDATE_STAMINA_WIDGET_AUTOCALC);
		} else {
			i = new Intent(WidgetUtils.UPDATE_STAMINA_WIDGET);
		}
		return PendingIntent.getBroadcast(context, 0, i,PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent buildLaunchAppPendingIntent(Context context) {

		// the launch intent may be null if the package is not found
		PackageManager manager = context.getPackageManager();
		Intent i = manager.getLaunchIntentForPackage("com.ralravan.toshealthcalc");
		return PendingIntent.getActivity(context, 0, i,PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		// Targets every instance of this provider, so one call updates all placed stamina widgets
		// at once.
		ComponentName myWidget = new ComponentName(context,StaminaWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		Log.d("kelvin", "pushWidgetUpdate");
		manager.updateAppWidget(myWidget, remoteViews);

	}
}

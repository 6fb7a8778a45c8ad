/*
 * Turns a "remind" broadcast into a status-bar notification, then deletes the matching reminder
 * row from TimeDB. The extras carry the reminder's time in millis, its health, max health and row
 * id. Tapping the notification opens the package stored through SettingsActivity.getTosPackage, or
 * SettingsActivity itself when none is set or it can't be launched. An extra action button opens
 * this app. Light, vibration and sound follow the SettingsActivity flags, and every notification
 * is posted under one fixed id, so a new one replaces the one shown.
 */
package com.ralravan.toshealthcalc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.Time;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralravan.toshealthcalc.datatype.TimeHealthData;

public class ReminderReceiver extends BroadcastReceiver {
	
	/**
	 * Rebuilt from scratch on each matching broadcast; nothing from an earlier call is reused.
	 */
	NotificationCompat.Builder noti;
	
	/**
	 * Shared by every reminder, so only the latest reminder's notification is ever visible.
	 */
	public static final int NOTI_UNIQUE_ID = 5125;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bData = intent.getExtras();
		// Only broadcasts whose "msg" extra equals "remind" do anything; all other messages fall
		// through with no effect.
		if (bData.get("msg").equals("remind")) {
			Intent next = new Intent(context, Main.class);
			Time time = new Time();
			int health = bData.getInt("health");
			int maxHealth = bData.getInt("maxHealth");
			// The "time" extra is epoch milliseconds, loaded into a Time for TimeHealthData.
			time.set(bData.getLong("time"));
			
			final TimeHealthData thd = new TimeHealthData(time, health, maxHealth);
			
			PendingIntent pi;
			// "undefined" is the stored value meaning no package has been chosen yet.
			if (!SettingsActivity.getTosPackage(context).equals("undefined")) {
				PackageManager pm = context.getPackageManager();
				Intent targetIntent = pm.getLaunchIntentForPackage(SettingsActivity.getTosPackage(context));
				if (targetIntent == null) {
					EasyTracker.getInstance(context).send(MapBuilder.createEvent("Error", "ReminderReceiver", "targetIntent is null, SettingsActivity.getTosPackage(context) = " + SettingsActivity.getTosPackage(context), null).build());
					// The chosen game is gone or can't be launched: a tap opens the settings to choose it again.
					targetIntent = new Intent(context, SettingsActivity.class);
				}
				// Flags 0 means a matching PendingIntent that already exists is reused as it
				// stands rather than updated.
				pi = PendingIntent.getActivity(context, (int) thd.getId(), targetIntent, 0);
			}
			else {
				Intent targetIntent = new Intent(context, SettingsActivity.class);
				// Tells SettingsActivity it was opened because no package is set.
				targetIntent.putExtra("tos_loc", "undefined");
				// The synthetic back stack makes Back from SettingsActivity go to its declared
				// parent activity instead of leaving the app.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addParentStack(SettingsActivity.class);
				stackBuilder.addNextIntent(targetIntent);
				pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			
			// setWhen uses the posting moment, not the reminder's stored time, and setAutoCancel
			// removes the notification once it is tapped.
			noti = new NotificationCompat.Builder(context)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(context.getResources().getString(R.string.clicktoopentos))
				.setContentInfo(context.getResources().getString(R.string.health) + ": " + thd.getHealthString())
				.setTicker(context.getResources().getString(R.string.app_name))
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_noti);
			
			if (SettingsActivity.getIsLight(context)) {
				noti.setLights(Color.WHITE, 1000, 1000);
			}
			if (SettingsActivity.getIsVibrate(context)) {
				// Android reads the pattern as alternating off/on spans: wait 100 ms, vibrate 200
				// ms, wait 100 ms, vibrate 500 ms.
				long[] vibrationPattern = {100, 200, 100, 500}; // milisecond
				noti.setVibrate(vibrationPattern);
			}
			if (SettingsActivity.getIsSound(context)) {
				// setDefaults replaces the default set with sound only; lights and vibration come
				// from the explicit calls above.
				noti.setDefaults(Notification.DEFAULT_SOUND);
			}
			
			Intent toshcIntent = context.getPackageManager().getLaunchIntentForPackage("com.ralravan.toshealthcalc");
			// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across all
			// reminders, refreshing its intent each time.
			PendingIntent pendingToshcIntent = PendingIntent.getActivity(context, 12423, toshcIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			noti.addAction(android.R.drawable.ic_media_play, context.getResources().getString(R.string.app_name), pendingToshcIntent);
			
			// Below Honeycomb the health value is also folded into the content text, e.g. "<open
			// text> (<health label>: <health string>)".
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				noti.setContentText(context.getResources().getString(R.string.clicktoopentos) + " ("+ context.getResources().getString(R.string.health) + ": " + thd.getHealthString() + ")");
			
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);			
			mNotificationManager.notify(NOTI_UNIQUE_ID, noti.build()); // NOTI_UNIQUE_ID = every time call this, discard old noti.
			
			
			// Delete reminder from DB
			TimeDB timeDBHelper = new TimeDB(context);
			// open() creates or upgrades the database on first use, so it must come before
			// deleteReminder.
			timeDBHelper.open();
			// When the "_id" extra is absent getLong returns 0; autoincrement ids start at 1, so
			// nothing is deleted in that case.
			timeDBHelper.deleteReminder(bData.getLong("_id"));
			timeDBHelper.close();
		}
		
	}
}

package com.ralravan.toshealthcalc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.Time;

import com.ralravan.toshealthcalc.datatype.TimeHealthData;
import com.ralravan.toshealthcalc.debug.Log;
import com.ralravan.toshealthcalc.widget.WidgetUtils;

/**
 * Registers the alarms for all stored reminders again after boot, then refreshes the stamina
 * widget.
 */
public class OnBootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
    	TimeHealthData timeToRemindAfter;

    	TimeDB dbHelper = new TimeDB(context);
    	dbHelper.open();
    	Cursor cursor = dbHelper.fetchAllReminder();
    	if (cursor != null){
	    	cursor.moveToFirst();
	    	int iROWID = cursor.getColumnIndex("_id");
	    	int iDATE_TIME = cursor.getColumnIndex("reminder_date_time");
	    	int iHEALTH = cursor.getColumnIndex("health");
	    	int iMAX_HEALTH = cursor.getColumnIndex("maxHealth");
	    	while (!cursor.isAfterLast()){
	    		Long rowId = cursor.getLong(iROWID);
	
	    		Log.d("OnBootReceiver", "Adding alarm from boot.");
	    		Log.d("OnBootReceiver", "Row Id Column Index - "+ iROWID);
	    		// The reminder time is stored as a string of epoch milliseconds. A non-numeric
	    		// value throws NumberFormatException.
	    		long alarmTimeMillis = Long.parseLong(cursor.getString(iDATE_TIME));
	    		int health = cursor.getInt(iHEALTH);
	    		int maxHealth = cursor.getInt(iMAX_HEALTH);
	    		Time t = new Time();
	    		// toMillis(false) below returns this same instant, so the alarm fires at the
	    		// stored time.
	    		t.set(alarmTimeMillis);
	    		
	    		timeToRemindAfter = new TimeHealthData(t, health, maxHealth);
	    		
	    		/* Sending a broadcast */
	    	    Intent i = new Intent(context,
	    	    		ReminderReceiver.class);
	    	    
	            // Carries the health values and row id so ReminderReceiver can build the
	            // notification.
	            i.putExtra("msg", "remind");
	            i.putExtra("health", timeToRemindAfter.getHealth());
	            i.putExtra("maxHealth", timeToRemindAfter.getMaxHealth());
	            i.putExtra("time", timeToRemindAfter.getTime().toMillis(false));
	            i.putExtra("_id", rowId);
	    	    
	            //FLAG_CANCEL_CURRENT will create a new pendingIntent so that old one will not interfere.
	            //This flag allow every pendingIntent to have unique extra
	    	    // The row id is the request code, as when the reminder was added, so each reminder
	    	    // keeps its own alarm and ViewReminder can cancel it.
	    	    PendingIntent pi = PendingIntent.getBroadcast(context, rowId.intValue(), i,
	    	    		PendingIntent.FLAG_CANCEL_CURRENT);
	    	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	    // RTC_WAKEUP wakes the device. A time already in the past fires right away.
	    	    am.set(AlarmManager.RTC_WAKEUP, timeToRemindAfter.getTime().toMillis(false), pi);
	    	    
	    		cursor.moveToNext();
	    	}
    	// Closed only when a cursor was returned; the database is closed in either case.
    	cursor.close();
    	}
    	dbHelper.close();
        WidgetUtils.sendUpdateStaminaWidgetBroadcast(context, true);
	}
}

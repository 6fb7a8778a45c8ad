/*
 * Checks reminders from end to end: making one from a row of the health page, the receiver that
 * fires it, the ViewReminder screen that deletes by tap, menu or swipe, and the boot receiver that
 * sets the alarms again. addReminder lets most checks start from stored reminders without the
 * page. Its alarms carry the row id as both request code and "_id" extra. Alarms and rows are read
 * back through the alarm manager's shadow and a fresh TimeDB on each call.
 */
package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralravan.toshealthcalc.datatype.TimeHealthData;
import com.ralravan.toshealthcalc.widget.WidgetUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReminderTest extends AppTestCase {

    ShadowAlarmManager alarms() {
        // The shadow lists the alarms currently set through the system AlarmManager, and cancelled
        // ones drop out.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarms of reminders, leaving out the widget's refresh. */
    List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Reminder intents name ReminderReceiver as their component, while the widget refresh
            // intent names none, and that difference separates them.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent() != null) {
                list.add(alarm);
            }
        }
        return list;
    }

    List<TimeHealthData> stored() {
        // Opens a new TimeDB on each call and closes it after reading, so each check sees the rows
        // as stored at that moment.
        TimeDB db = new TimeDB(context).open();
        List<TimeHealthData> list = db.getAllReminder();
        db.close();
        return list;
    }

    /** Stores a reminder and sets its alarm with its row id, as the health page does. */
    long addReminder(long timeMillis, int health) {
        // Time.set takes epoch milliseconds.
        Time t = new Time();
        t.set(timeMillis);
        TimeDB db = new TimeDB(context).open();
        // createReminder returns the new row id, which keys the alarm below and travels as "_id".
        long id = db.createReminder(new TimeHealthData(t, health, 50));
        db.close();
        Intent intent = new Intent(context, ReminderReceiver.class).putExtra("msg", "remind")
                .putExtra("health", health).putExtra("maxHealth", 50).putExtra("time", timeMillis).putExtra("_id", id);
        // The row id is the request code, so each reminder gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces one already set for the same id.
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, timeMillis, pi);
        return id;
    }

    @Test
    public void rowOfHealthPageBecomesReminderWithAlarm() throws Exception {
        Main main = startMain().get();
        View page = page(main, 1).getView();
        ((EditText) page.findViewById(R.id.etCurHp)).setText("45");
        ((EditText) page.findViewById(R.id.etMaxHp)).setText("50");
        ((Spinner) page.findViewById(R.id.sTimeMin)).setSelection(3);
        ((Spinner) page.findViewById(R.id.sTimeSec)).setSelection(2);
        page.findViewById(R.id.bConfirm).performClick();
        ListView list = (ListView) page.findViewById(R.id.lvTimeHealth);
        // Adapter position 2 counts the list's header row, so it holds health 47, the second point
        // after 45.
        TimeHealthData row = (TimeHealthData) list.getAdapter().getItem(2);

        // Tapping a row asks for confirmation. The positive button stores the reminder and sets
        // its alarm.
        list.performItemClick(list, 2, list.getAdapter().getItemId(2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<TimeHealthData> stored = stored();
        assertEquals(1, stored.size());
        assertEquals(47, stored.get(0).getHealth());
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarms().get(0);
        // The alarm fires exactly at the row's time and carries the stored row's id.
        assertEquals(row.getTime().toMillis(false), alarm.getTriggerAtMs());
        assertEquals(stored.get(0).getId(), shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", -1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.string_builder_init)));
    }

    @Test
    public void firedReminderNotifiesAndDeletesItsRow() throws Exception {
        long id = addReminder(System.currentTimeMillis() + 60000, 48);
        // The intent the alarm would deliver, passed straight to the receiver as firing would pass
        // it.
        Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        new ReminderReceiver().onReceive(context, fired);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(ReminderReceiver.NOTI_UNIQUE_ID);
        // no game set: the notification opens the settings
        assertEquals(SettingsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("com.ralravan.toshealthcalc", shadowOf(n.actions[0].actionIntent).getSavedIntent().getPackage());
        // With default settings the notification has a white light, a vibration pattern whose
        // fourth entry is 500 ms, and the default sound.
        assertEquals(Color.WHITE, n.ledARGB);
        assertEquals(500, n.vibrate[3]);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
        // Firing deletes the reminder's row.
        assertTrue(stored().isEmpty());

        // with a game set and the light, vibration and sound off
        installGame("com.madhead.tosgame");
        SettingsActivity.setTosPackage(context, "com.madhead.tosgame");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SettingsActivity.KEY_LIGHT, false)
                .putBoolean(SettingsActivity.KEY_VIBRATE, false).putBoolean(SettingsActivity.KEY_SOUND, false).commit();
        // Reuses the same fired intent. Its row is already gone, yet the notification is rebuilt
        // under the same id.
        new ReminderReceiver().onReceive(context, fired);
        n = shadowOf(nm).getNotification(ReminderReceiver.NOTI_UNIQUE_ID);
        assertEquals("com.madhead.tosgame", shadowOf(n.contentIntent).getSavedIntent().getComponent().getPackageName());
        // Vibration, sound and light follow the three settings just turned off.
        assertNull(n.vibrate);
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals(0, n.ledARGB);

        // the chosen game is gone: the notification opens the settings to choose another
        SettingsActivity.setTosPackage(context, "com.madhead.tos.removed");
        new ReminderReceiver().onReceive(context, fired);
        n = shadowOf(nm).getNotification(ReminderReceiver.NOTI_UNIQUE_ID);
        assertEquals(SettingsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void manageListsTodayDeletesOnConfirmAndClearsAll() throws Exception {
        long now = System.currentTimeMillis();
        // One reminder is a minute from now and two fall on later days.
        long today = addReminder(now + 60000, 46);
        addReminder(now + 2 * 86400000L, 47);
        addReminder(now + 3 * 86400000L, 48);
        ViewReminder view = Robolectric.buildActivity(ViewReminder.class).setup().visible().get();
        ListView list = (ListView) view.findViewById(R.id.lvViewReminder);
        assertEquals(3, list.getAdapter().getCount());
        String date = ((TextView) list.getChildAt(0).findViewById(R.id.tvDateReminderRow)).getText().toString();
        // Only the reminder due today gets the "today" label in parentheses after its date; a
        // later one has no parentheses.
        assertTrue(date.endsWith("(" + context.getString(R.string.today) + ")"));
        assertTrue(!((TextView) list.getChildAt(1).findViewById(R.id.tvDateReminderRow)).getText().toString().contains("("));

        // Passes the row id as the click id, which the tap uses to delete the right reminder.
        list.performItemClick(list.getChildAt(0), 0, today);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stored().size());
        assertEquals(2, list.getAdapter().getCount());
        // The tapped reminder's alarm is cancelled along with its row, leaving two.
        assertEquals(2, alarms().getScheduledAlarms().size());

        // Clear all, once confirmed, removes every row, every alarm and every list entry.
        shadowOf(view).clickMenuItem(R.id.action_clear_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored().isEmpty());
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, list.getAdapter().getCount());

        // the up button returns to Main
        assertTrue((view.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(view).clickMenuItem(android.R.id.home);
        assertEquals(Main.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    /** Drags the list's first row sideways in steps of an eighth of its width, then lets go. */
    void swipe(ListView list, int steps, long stepMillis) {
        View row = list.getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // Touches 10 px inside the row's left edge, at its vertical middle.
        float x = at[0] + 10, y = at[1] + row.getHeight() / 2f;
        // All events share this down time. Each move comes stepMillis after the last, which sets
        // the drag speed.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            // Step i puts the finger i eighths of the list width to the right, so 2 steps stop at
            // a quarter and 5 steps at five eighths.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * stepMillis, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 8f, y, 0));
        }
        long up = down + (steps + 1) * stepMillis;
        // Lets go where the last move ended.
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x + steps * list.getWidth() / 8f, y, 0));
        // Moves the looper clock one second forward so that whatever the swipe posted has run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipedRowIsDeletedWithItsAlarm() throws Exception {
        long now = System.currentTimeMillis();
        addReminder(now + 60000, 46);
        long kept = addReminder(now + 120000, 47);
        ViewReminder view = Robolectric.buildActivity(ViewReminder.class).setup().visible().get();
        ListView list = (ListView) view.findViewById(R.id.lvViewReminder);

        // dragged slowly and let go short of half the width: the row comes back, and it was no tap
        swipe(list, 2, 300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, stored().size());
        assertEquals(0f, list.getChildAt(0).getTranslationX(), 0f);

        // Five fast steps carry the row past half the width, and it is deleted with its alarm
        // without any confirmation.
        swipe(list, 5, 20);
        List<TimeHealthData> stored = stored();
        assertEquals(1, stored.size());
        // The earlier reminder, first in the list, is the one removed.
        assertEquals(kept, stored.get(0).getId());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void bootSetsEachReminderItsOwnAlarm() throws Exception {
        long now = System.currentTimeMillis();
        long first = addReminder(now + 60000, 46);
        long second = addReminder(now + 120000, 47);
        // Cancelling every alarm leaves only the stored rows, as after a reboot.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }

        // The boot broadcast alone must bring back both alarms from the stored rows.
        new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(2, set.size());
        long a = shadowOf(set.get(0).operation).getSavedIntent().getLongExtra("_id", -1);
        long b = shadowOf(set.get(1).operation).getSavedIntent().getLongExtra("_id", -1);
        // Distinct ids, in either order, show that each reminder got its own alarm and neither
        // overwrote the other.
        assertNotEquals(a, b);
        assertTrue((a == first && b == second) || (a == second && b == first));
        // Boot also sends the widget's auto-calc update as its first broadcast.
        assertEquals(WidgetUtils.UPDATE_STAMINA_WIDGET_AUTOCALC,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }
}

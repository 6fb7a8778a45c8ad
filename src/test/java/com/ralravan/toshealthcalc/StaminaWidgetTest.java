/*
 * Tests the stamina home-screen widget under Robolectric. Before each test a widget is created;
 * stamina values are then written through StaminaCounterHelper, and refreshes come from onUpdate,
 * a tap on the widget or broadcasts to StaminaWidgetReceiver. The checks read the widget's
 * TextViews from the shadow widget manager and the refresh alarm from the shadow alarm manager.
 * Each step waits for the next-stamina line to show its label before it reads the views.
 */
package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ralravan.toshealthcalc.widget.StaminaWidgetProvider;
import com.ralravan.toshealthcalc.widget.StaminaWidgetReceiver;
import com.ralravan.toshealthcalc.widget.WidgetUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The custom shadow makes a provider-wide update reach the created widget, whose views the tests
 * read back.
 */
@Config(shadows = ShadowProviderWidgetManager.class)
public class StaminaWidgetTest extends AppTestCase {
    ShadowAppWidgetManager widgets;
    ShadowAlarmManager alarms;
    /**
     * Id of the widget made in addWidget; text() always reads this one.
     */
    int widgetId;

    @Before
    public void addWidget() throws Exception {
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        widgetId = widgets.createWidget(StaminaWidgetProvider.class, R.layout.widget_stamina);
        // the refresh that the widget's first update asks for
        waitFor(() -> text(R.id.widget_stamina_next_sta).startsWith(context.getString(R.string.next_sta)));
    }

    String text(int id) {
        View view = widgets.getViewFor(widgetId);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The last recharge is placed sinceRechargeMillis before now, so 60000 puts it one minute
     * back.
     */
    void setStamina(int cur, int max, long sinceRechargeMillis) {
        StaminaCounterHelper.setCurHp(context, cur);
        StaminaCounterHelper.setMaxHp(context, max);
        StaminaCounterHelper.setLastRechargeMillis(context, System.currentTimeMillis() - sinceRechargeMillis);
    }

    /**
     * Sends the action directly to StaminaWidgetReceiver, then waits until the next-stamina line
     * shows its label again.
     */
    void refresh(String action) throws Exception {
        context.sendBroadcast(new Intent(action).setClass(context, StaminaWidgetReceiver.class));
        waitFor(() -> text(R.id.widget_stamina_next_sta).startsWith(context.getString(R.string.next_sta)));
    }

    @Test
    public void updateShowsStaminaAndNextPointAndTapsRefresh() throws Exception {
        setStamina(30, 50, 60000);
        new StaminaWidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[] { widgetId });
        waitFor(() -> text(R.id.widget_stamina_hp_info).equals("30/50"));
        assertTrue(text(R.id.widget_stamina_last_update).startsWith("Updated: "));
        assertTrue(text(R.id.widget_stamina_next_sta).startsWith("Next: "));
        // At 30/50 a next point is due, so the line shows a time and not N/A.
        assertTrue(!text(R.id.widget_stamina_next_sta).endsWith("N/A"));

        // Stamina is set to full and the stamina text is tapped to refresh; with nothing left to
        // recharge, the next-stamina line ends in N/A.
        setStamina(50, 50, 60000);
        widgets.getViewFor(widgetId).findViewById(R.id.widget_stamina_hp_info).performClick();
        waitFor(() -> text(R.id.widget_stamina_hp_info).equals("50/50"));
        assertTrue(text(R.id.widget_stamina_next_sta).endsWith("N/A"));
    }

    @Test
    public void nextRefreshFollowsTheInterval() throws Exception {
        setStamina(30, 50, 60000);
        long now = System.currentTimeMillis();
        // The expected time is the interval plus ten seconds after now, with two seconds of slack
        // for the refresh itself; for 15 that is now + 910000 ms.
        assertEquals(now + 15 * 60000 + 10000, nextRefresh("15"), 2000);
        // In this state (30/50, last recharge one minute back), auto is expected at 7 minutes, the
        // unrecognised x at 8, and never sets no alarm.
        assertEquals(now + 7 * 60000 + 10000, nextRefresh("auto"), 2000);
        assertEquals(now + 8 * 60000 + 10000, nextRefresh("x"), 2000);
        assertEquals(0, nextRefresh("never"));
        // At full stamina, auto sets no alarm either.
        setStamina(50, 50, 60000);
        assertEquals(0, nextRefresh("auto"));
    }

    /** Refreshes with the interval; the time of the refresh alarm it sets, or 0 for none. */
    long nextRefresh(String interval) throws Exception {
        // getNextScheduledAlarm removes the alarm it returns, so the empty loop clears every
        // earlier alarm, and the peek below sees only the one this refresh sets.
        while (alarms.getNextScheduledAlarm() != null) {
            // drop the alarms set so far
        }
        setInterval(interval);
        refresh(WidgetUtils.UPDATE_STAMINA_WIDGET);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        return alarm == null ? 0 : alarm.getTriggerAtMs();
    }

    void setInterval(String interval) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SettingsActivity.KEY_WIDGET_UPDATE_INTERVAL, interval).commit();
    }

    @Test
    public void autoCalcVariantReadsTheGameFile() throws Exception {
        setStamina(10, 50, 60000);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SettingsActivity.KEY_AUTO_CALC, true).commit();
        refresh(WidgetUtils.UPDATE_STAMINA_WIDGET_AUTOCALC);
        // An auto-calc refresh before any game package is chosen shows the setb4use toast.
        assertEquals(context.getString(R.string.setb4use), ShadowToast.getTextOfLatestToast());
        SettingsActivity.setTosPackage(context, "com.madhead.tosgame");
        // The file's time is in epoch seconds, 100 s in the past.
        writeGameFile("com.madhead.tosgame", 40, 50, System.currentTimeMillis() / 1000 - 100);

        // The plain refresh keeps the stored 10/50; only the auto-calc refresh takes 40/50 from
        // the game file, and it also writes that value to StaminaCounterHelper.
        refresh(WidgetUtils.UPDATE_STAMINA_WIDGET);
        assertEquals("10/50", text(R.id.widget_stamina_hp_info));
        refresh(WidgetUtils.UPDATE_STAMINA_WIDGET_AUTOCALC);
        assertEquals("40/50", text(R.id.widget_stamina_hp_info));
        assertEquals(40, StaminaCounterHelper.getCurHp(context));
    }
}

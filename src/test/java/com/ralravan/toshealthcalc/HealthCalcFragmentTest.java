/*
 * Drives the health page of Main, page 1 of its pager: current and max stamina, spinners for the
 * minutes and tens of seconds until the next point, and the list of times at which each point
 * returns. calculate fills the inputs, confirms and runs the main looper. rows reads the data rows
 * past the list's headers and returns none while no adapter is set. Further checks cover the
 * extra-rows setting, input errors, reset, the countdown clock, and auto-calc reading the game
 * file that writeGameFile writes.
 */
package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralravan.toshealthcalc.datatype.TimeHealthData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HealthCalcFragmentTest extends AppTestCase {
    Main main;
    EditText cur, max;
    Spinner min, sec;

    void open() throws Exception {
        // startMain waits for Main's login sync. The fields are held per Main, so a second open
        // replaces them with the new Main's views.
        main = startMain().get();
        cur = (EditText) view(R.id.etCurHp);
        max = (EditText) view(R.id.etMaxHp);
        min = (Spinner) view(R.id.sTimeMin);
        sec = (Spinner) view(R.id.sTimeSec);
    }

    View view(int id) {
        return page(main, 1).getView().findViewById(id);
    }

    /**
     * Spinner positions are indexes: minutes 3 with tens 2 means 3 min 20 s, which is 200000 ms to
     * the next point.
     */
    void calculate(String curHp, String maxHp, int minutes, int tensOfSeconds) {
        cur.setText(curHp);
        max.setText(maxHp);
        min.setSelection(minutes);
        sec.setSelection(tensOfSeconds);
        view(R.id.bConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<TimeHealthData> rows() {
        ListView list = (ListView) view(R.id.lvTimeHealth);
        List<TimeHealthData> rows = new ArrayList<TimeHealthData>();
        // Starts after the header views and stops at once when no adapter is set, so a failed
        // calculation yields an empty list.
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add((TimeHealthData) list.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void listsTheTimeEachPointComesBack() throws Exception {
        open();
        long now = System.currentTimeMillis();
        // 45 of 50 with 200 s to the next point gives five rows, health 46 to 50.
        calculate("45", "50", 3, 2);

        List<TimeHealthData> rows = rows();
        assertEquals(5, rows.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(46 + i, rows.get(i).getHealth());
            // Row i comes back 200000 ms plus i recharge periods after now. The 2 s of slack
            // covers the time between reading now and calculating.
            long expected = now + 200000 + i * HealthCalcFragment.RECHARGE_MILLIS;
            assertTrue(Math.abs(rows.get(i).getTime().toMillis(false) - expected) < 2000);
        }
        // Confirming also saves the current and max stamina.
        assertEquals(45, StaminaCounterHelper.getCurHp(context));
        assertEquals(50, StaminaCounterHelper.getMaxHp(context));
    }

    @Test
    public void extraRowsGoPastFull() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SettingsActivity.KEY_EXTRA_ROWS, "2").commit();
        open();
        calculate("45", "50", 3, 2);
        List<TimeHealthData> rows = rows();
        // The two extra rows go past full: 5 + 2 = 7.
        assertEquals(7, rows.size());
        // Row 5 reports health -1, and row 6 shows that it is 2 past the maximum of 50, at 52.
        assertEquals(-1, rows.get(5).getHealth());
        assertEquals("(+2, 52)", rows.get(6).getHealthString());
    }

    @Test
    public void emptyFieldTakesFocusAndFullGivesToast() throws Exception {
        open();
        calculate("", "50", 3, 2);
        assertTrue(cur.hasFocus());
        calculate("45", "", 3, 2);
        assertTrue(max.hasFocus());
        // No adapter is set while an input is missing.
        assertNull(((ListView) view(R.id.lvTimeHealth)).getAdapter());

        // When current equals max there is nothing to list, so a toast appears in place of the
        // list.
        calculate("50", "50", 3, 2);
        assertEquals(context.getString(R.string.full_hp), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) view(R.id.lvTimeHealth)).getAdapter());
    }

    @Test
    public void resetClearsFieldsAndSpinners() throws Exception {
        open();
        cur.setText("45");
        max.setText("50");
        min.setSelection(2);
        view(R.id.bReset).performClick();
        assertEquals("", cur.getText().toString());
        assertEquals("", max.getText().toString());
        // Reset puts the spinners at positions 7 and 5, not at 0.
        assertEquals(7, min.getSelectedItemPosition());
        assertEquals(5, sec.getSelectedItemPosition());
    }

    @Test
    public void clockCountsDownRefillsOnTapAndHidesOnLongPress() throws Exception {
        open();
        // 20 / 10 = 2 is the tens-of-seconds position for 20 s.
        calculate("45", "50", 3, 20 / 10);
        TextView text = (TextView) view(R.id.sta_clock_text);
        TextView timer = (TextView) view(R.id.sta_clock_timer);
        assertEquals("45/50", text.getText().toString());
        int before = seconds(timer.getText().toString());
        // The timer shows the 200 s just set, less any seconds already counted down.
        assertTrue(before > 190 && before <= 200);
        // idleFor moves the looper clock 10 s forward, which runs the clock's posted ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(seconds(timer.getText().toString()) < before);

        view(R.id.bReset).performClick();
        // After reset, a tap on the countdown view refills the fields from the saved 45/50 and the
        // 3-minute setting.
        view(R.id.sta_clock_countdown_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("45", cur.getText().toString());
        assertEquals("50", max.getText().toString());
        assertEquals(3, min.getSelectedItemPosition());

        // A long press hides the clock. A new Main started by open keeps it hidden and shows the
        // hint, so the choice outlives the activity.
        view(R.id.sta_clock_container).performLongClick();
        assertEquals(View.INVISIBLE, view(R.id.sta_clock_countdown_view).getVisibility());
        open();
        assertEquals(View.INVISIBLE, view(R.id.sta_clock_countdown_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sta_clock_countdown_hint).getVisibility());
    }

    /**
     * Turns "m:ss" text into seconds, for example "3:15" gives 3 × 60 + 15 = 195.
     */
    static int seconds(String mmss) {
        String[] parts = mmss.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    @Test
    public void autoCalcFillsFromTheGameFileAndMarksSoulStoneStages() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SettingsActivity.KEY_AUTO_CALC, true).commit();
        SettingsActivity.setTosPackage(context, "com.madhead.tosgame");
        open();
        // With auto-calc on, the reset button is gone.
        assertEquals(View.GONE, view(R.id.bReset).getVisibility());
        // Current 40 of 50, with the game's last recharge 95 s in the past.
        writeGameFile("com.madhead.tosgame", 40, 50, System.currentTimeMillis() / 1000 - 95);

        view(R.id.bAutoCalc).performClick();
        // Auto-calc reads the file in the background, so the check waits until rows appear.
        waitFor(() -> !rows().isEmpty());
        assertEquals("40", cur.getText().toString());
        assertEquals("50", max.getText().toString());
        // Positions 6 and 2 follow from the 95 s since the last recharge.
        assertEquals(6, min.getSelectedItemPosition());
        assertEquals(2, sec.getSelectedItemPosition());
        // The first row is tagged with stage 40, the soul-stone stage running now.
        assertEquals(40, rows().get(0).getTosStageId());
        // by start time: the stage that began 40 days ago comes first
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Soul Stone Old("));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\nSoul Stone Monday("));
    }

    @Test
    public void autoCalcWithoutGameOrFileSaysSo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SettingsActivity.KEY_AUTO_CALC, true).commit();
        open();
        view(R.id.bAutoCalc).performClick();
        // With no game package chosen, auto-calc asks for that setting first.
        waitFor(() -> context.getString(R.string.setb4use).equals(ShadowToast.getTextOfLatestToast()));

        SettingsActivity.setTosPackage(context, "com.madhead.tos.nofile");
        view(R.id.bAutoCalc).performClick();
        // With a package chosen but no file for it, reading fails with its own toast.
        waitFor(() -> context.getString(R.string.fail_obtain_data).equals(ShadowToast.getTextOfLatestToast()));
    }
}

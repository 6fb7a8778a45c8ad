/*
 * Starts Main while the shadow package manager holds one or two launcher activities for the game,
 * and checks its first-run work: the copied database, the two pager pages with Health shown first,
 * the stored game package and the login sync. The menu check steps the open-game entry through no
 * package chosen, a package that is not installed and an installed one. It then opens the
 * reminders and the settings.
 */
package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTestCase {

    @Test
    public void startCopiesDatabaseShowsPagesStoresGameAndLogsIn() throws Exception {
        installGame("com.madhead.tosgame");
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // A non-empty database file under the app's database path shows that the copy ran during
        // start.
        assertTrue(context.getDatabasePath(SqliteCopier.DB_NAME).length() > 0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Position 1, the Health page, is shown first.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Exp", pager.getAdapter().getPageTitle(0));
        assertEquals("Health", pager.getAdapter().getPageTitle(1));
        // With exactly one installed match, start stores it as the game package.
        assertEquals("com.madhead.tosgame", SettingsActivity.getTosPackage(context));
        // The login runs in the background, so the tower count is awaited.
        waitFor(() -> CachedDetails.getInstance(context).getTowerMap().size() == 3);
    }

    @Test
    public void startLeavesGameUnsetWhenSeveralMatch() throws Exception {
        installGame("com.madhead.tosgame");
        installGame("com.madhead.tosgame.other");
        Robolectric.buildActivity(Main.class).setup();
        // With two matches, start stores neither and the setting stays "undefined".
        assertEquals("undefined", SettingsActivity.getTosPackage(context));
    }

    @Test
    public void menuLaunchesGameOpensRemindersAndSettings() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_open_tos);
        // No package chosen: a toast asks for the setting.
        assertEquals(context.getString(R.string.setb4use), ShadowToast.getTextOfLatestToast());

        SettingsActivity.setTosPackage(context, "com.madhead.tosgame");
        shadowOf(main).clickMenuItem(R.id.action_open_tos);
        // A package chosen but not installed has no launch intent, so a sorry toast appears.
        assertEquals(context.getString(R.string.null_tos_intent_sorry), ShadowToast.getTextOfLatestToast());

        installGame("com.madhead.tosgame");
        shadowOf(main).clickMenuItem(R.id.action_open_tos);
        assertEquals("com.madhead.tosgame", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        shadowOf(main).clickMenuItem(R.id.action_manageReminder);
        Intent reminders = shadowOf(main).getNextStartedActivity();
        // resolveActivity finds the activity the intent leads to, whether or not the intent names
        // its class.
        assertEquals(ViewReminder.class.getName(), context.getPackageManager().resolveActivity(reminders, 0).activityInfo.name);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), context.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
    }
}

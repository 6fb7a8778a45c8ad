package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTestCase {

    @Test
    public void startCopiesDatabaseShowsPagesStoresGameAndLogsIn() throws Exception {
        installGame("com.madhead.tosgame");
        final Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertTrue(context.getDatabasePath(SqliteCopier.DB_NAME).length() > 0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Exp", pager.getAdapter().getPageTitle(0));
        assertEquals("Health", pager.getAdapter().getPageTitle(1));
        assertEquals("com.madhead.tosgame", SettingsActivity.getTosPackage(context));
        waitFor(() -> CachedDetails.getInstance(context).getTowerMap().size() == 3);
    }
}

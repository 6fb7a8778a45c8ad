/*
 * Drives SettingsActivity's preferences through Robolectric and checks that each change shows up
 * in the matching static accessor, which reads the value back through the context and not through
 * the activity. The second test checks that a chosen language reaches Main's page titles and
 * button labels when Main is next started.
 */
package com.ralravan.toshealthcalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestCase {

    @SuppressWarnings("deprecation")
    @Test
    public void eachSettingChangesItsAccessor() throws Exception {
        // With one game installed, the game list offers that package as its only entry value.
        installGame("com.madhead.tosgame");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ListPreference game = (ListPreference) settings.findPreference(SettingsActivity.KEY_TOS_PACKAGE);
        assertArrayEquals(new CharSequence[] { "com.madhead.tosgame" }, game.getEntryValues());
        game.setValue("com.madhead.tosgame");
        assertEquals("com.madhead.tosgame", SettingsActivity.getTosPackage(context));

        ((ListPreference) settings.findPreference(SettingsActivity.KEY_LANGUAGE)).setValue("zh_TW");
        // setLanguage applies the stored language to the context's resources, and the assert reads
        // the locale back from their configuration.
        SettingsActivity.setLanguage(context);
        assertEquals(new Locale("zh", "TW"), context.getResources().getConfiguration().locale);

        ((CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_USE_12H)).setChecked(true);
        assertTrue(SettingsActivity.use12h(context));
        ((CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_SOUND)).setChecked(false);
        assertFalse(SettingsActivity.getIsSound(context));
        ((CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_VIBRATE)).setChecked(false);
        assertFalse(SettingsActivity.getIsVibrate(context));
        ((CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_LIGHT)).setChecked(false);
        assertFalse(SettingsActivity.getIsLight(context));
        ((CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_AUTO_CALC)).setChecked(true);
        assertTrue(SettingsActivity.getIsAutoCalc(context));
        ((EditTextPreference) settings.findPreference(SettingsActivity.KEY_EXTRA_ROWS)).setText("3");
        // The extra-rows value is entered as text, and getExtraRows gives it back as the int 3.
        assertEquals(3, SettingsActivity.getExtraRows(context));
        ((ListPreference) settings.findPreference(SettingsActivity.KEY_WIDGET_UPDATE_INTERVAL)).setValue("15");
        // The widget interval, unlike the extra rows, comes back as the stored string.
        assertEquals("15", SettingsActivity.getWidgetUpdateInterval(context));
        ((CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_WIDGET_AUTO_CALC)).setChecked(true);
        assertTrue(SettingsActivity.getWidgetAutoCalc(context));
    }

    @Test
    public void chosenLanguageShowsMainInIt() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference language = (ListPreference) settings.findPreference(SettingsActivity.KEY_LANGUAGE);
        language.setValue("zh_TW");
        // Main is started after the change, so it builds its pages with the zh_TW strings.
        Main main = startMain().get();
        assertEquals("體力", main.mSectionsPagerAdapter.getPageTitle(1));
        assertEquals("計算", ((TextView) page(main, 1).getView().findViewById(R.id.bConfirm)).getText().toString());

        language.setValue("en");
        // Switching back to en and starting a new Main gives the English title again, so the
        // setting is not stuck on the first choice.
        assertEquals("Health", startMain().get().mSectionsPagerAdapter.getPageTitle(1));
    }
}

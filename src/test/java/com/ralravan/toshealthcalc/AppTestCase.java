package com.ralravan.toshealthcalc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.ApiServer;

/**
 * Runs each test against a fresh replacement server that the app is pointed at, with the app's
 * static state cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {
    protected Context context;
    protected ApiServer server;

    @Before
    public void setUpApp() throws Exception {
        setStatic(CachedDetails.class, "mInstance", null);
        setStatic(LoginAsync.class, "sUpdateDialogShown", false);
        ExpCalcFragment.sNeedReloadTowerAdapter = false;
        context = RuntimeEnvironment.getApplication();
        // the framework's clock starts at 1970 under Robolectric; a device's shows the time now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = ApiServer.start("stubs/server/data.json");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SettingsActivity.KEY_API_ADDRESS, server.getAddress()).commit();
    }

    @After
    public void tearDownApp() {
        server.stop();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, for background tasks to post back. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Runs the login sync against the replacement server until its reply is handled. */
    static void login(Context context) throws Exception {
        ExpCalcFragment.sLastUploadTime = -1;
        new LoginAsync(context).execute();
        waitFor(() -> ExpCalcFragment.sLastUploadTime == 0);
    }

    /** Starts Main as the launcher does and waits for its login sync to finish. */
    static ActivityController<Main> startMain() throws Exception {
        ExpCalcFragment.sLastUploadTime = -1;
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup().visible();
        waitFor(() -> ExpCalcFragment.sLastUploadTime == 0);
        return controller;
    }

    /** The pager's page at the position: 0 exp, 1 health. */
    static Fragment page(Main main, int position) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Installs a package as the game, with a launcher activity. */
    void installGame(String packageName) throws Exception {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Launcher");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Writes the game's preferences file where the root shell stand-in maps the device's /data,
     * with the player's stamina and one soul-stone stage running now, in url-encoded lines.
     */
    static void writeGameFile(String packageName, int curHp, int maxHp, long lastRechargeSec) throws Exception {
        File file = new File(System.getenv("SU_DATA_DIR"), "data/" + packageName + "/shared_prefs/"
                + packageName + ".v2.playerprefs.xml");
        file.getParentFile().mkdirs();
        long now = System.currentTimeMillis() / 1000;
        String user = "{\"user\":{\"currentStamina\":\"" + curHp + "\",\"maxStamina\":\"" + maxHp
                + "\",\"lastStaminaRecharge\":\"" + lastRechargeSec + "\",\"servertime\":\"" + now + "\"}}";
        String stages = "[\"40|||6|3|||" + (now - 3600) + "|" + (now + 3600) + "|Soul Stone Monday||4\","
                + "\"101|||1|1|||" + (now - 3600) + "|" + (now + 3600) + "|Water Cave||1\","
                + "\"41|||6|3|||" + (now - 40 * 86400) + "|" + (now + 60) + "|Soul Stone Old||4\"]";
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>");
            out.println("<map>");
            out.println("    <string name=\"MH_CACHE_RUNTIME_USER_JSON\">" + URLEncoder.encode(user, "UTF-8") + "</string>");
            out.println("    <string name=\"MH_CACHE_API_DATA_STAGE_JSON\">" + URLEncoder.encode(stages, "UTF-8") + "</string>");
            out.println("</map>");
        }
    }
}

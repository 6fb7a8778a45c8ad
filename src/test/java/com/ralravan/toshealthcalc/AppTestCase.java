package com.ralravan.toshealthcalc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        setStatic(LoginAsync.class, "FIRST_LOGIN", false);
        ExpCalcFragment.sNeedReloadTowerAdapter = false;
        context = RuntimeEnvironment.getApplication();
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

    /** Installs a package as the game, with a launcher activity. */
    void installGame(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = "Game";
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}

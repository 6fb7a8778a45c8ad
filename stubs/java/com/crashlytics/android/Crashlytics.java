package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash reporting service, which no registry serves: it reports nothing.
 */
public class Crashlytics {
    public static void start(Context context) {
    }
}

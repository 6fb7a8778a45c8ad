package com.ralravan.toshealthcalc;

import android.text.format.Time;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Under Robolectric, Time.setToNow leaves the time at 0; a device sets the current time.
 */
@Implements(Time.class)
public class ShadowTimeNow {
    @RealObject
    private Time time;

    @Implementation
    protected void setToNow() {
        time.set(System.currentTimeMillis());
    }
}

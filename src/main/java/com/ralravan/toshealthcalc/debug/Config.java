/*
 * Compile-time switches; DEBUG decides whether Log.d writes anything.
 */
package com.ralravan.toshealthcalc.debug;

public class Config {
    public static final boolean DEBUG = false;
    public static final boolean STAGING = false;
}

package com.ralravan.toshealthcalc.util;

import android.content.Context;
import android.provider.Settings;

import com.ralravan.toshealthcalc.HealthCalcFragment;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

    /**
     * Parses a long, returning the default for an empty or non-numeric string.
     */
    public static long getLong(String str, long defaultValue) {
        try {
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses an int, returning the default for an empty or non-numeric string.
     */
    public static int getInt(String str, int defaultValue) {
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Lower-case hex md5 of the string's UTF-8 bytes; the server compares list hashes in this form.
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device's locale, e.g. "zh_TW", as the server groups players by it.
     */
    public static String getLocation(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.toString();
    }

    public static boolean isSoulStoneStage(long id) {
        for (int i : HealthCalcFragment.TOS_SOULSTONE_ID_ZH) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }
}

package com.ralravan.toshealthcalc.util;

import android.content.Context;

import com.ralravan.toshealthcalc.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class TosJson {

    /**
     * The suggested exp values stored from the login reply (a JSON array), or null when there are
     * none.
     */
    public static String[] getSuggestedExpList(Context context) {
        try {
            JSONArray array = new JSONArray(SettingsActivity.getSuggestedExpList(context));
            if (array.length() == 0) {
                return null;
            }
            String[] exps = new String[array.length()];
            for (int i = 0; i < exps.length; i++) {
                exps[i] = array.getString(i);
            }
            return exps;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}

package com.ralravan.toshealthcalc;

import android.app.Activity;

/**
 * Target of Main.onFeedback, which nothing calls.
 */
public class Feedback extends Activity {
}

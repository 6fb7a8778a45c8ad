package com.qwerjk.better_text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Small replacement for the MagicTextView library: a TextView whose outer shadow is drawn with
 * the text paint's shadow layer.
 */
public class MagicTextView extends TextView {

    public MagicTextView(Context context) {
        super(context);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOuterShadow(float r, float dx, float dy, int color) {
        // a radius of 0 would remove the shadow layer, so a sharp shadow gets the smallest blur
        setShadowLayer(Math.max(r, 0.01f), dx, dy, color);
    }
}

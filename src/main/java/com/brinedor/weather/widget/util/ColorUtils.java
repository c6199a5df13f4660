package com.brinedor.weather.widget.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * The widget's text colour, readable on its dark background.
     */
    public static int getTextColor() {
        return Color.WHITE;
    }
}

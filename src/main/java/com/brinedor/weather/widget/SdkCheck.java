/*
 * Compares the running API level with MIN_SDK; isSupported is true at MIN_SDK and above.
 */
package com.brinedor.weather.widget;

import android.os.Build;

public class SdkCheck {
    /**
     * The manifest's minSdkVersion.
     */
    public static final int MIN_SDK = 21;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= MIN_SDK;
    }
}

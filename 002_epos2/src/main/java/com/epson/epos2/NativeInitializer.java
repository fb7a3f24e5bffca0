package com.epson.epos2;

import android.content.Context;

/**
 * Prepares the native environment before a device handle is created. The device classes reach
 * it by reflection.
 */
public class NativeInitializer {
    /**
     * The native layer needs only its library to be loaded, in the class loader of the device
     * classes, which is this class's own.
     *
     * @param context Application Context
     */
    public static void initializeNativeEnv(Context context) {
        System.loadLibrary("epos2");
    }
}

package com.epson.epos2.storage;

import android.content.Context;

/**
 * Where the library keeps what it stores about connections: the application's files folder.
 */
public class ConnectionInfo {
    private static String sStoragePath = "";

    public static void setStoragePath(Context context) {
        if (context != null) {
            sStoragePath = context.getFilesDir().getPath();
        }
    }
}

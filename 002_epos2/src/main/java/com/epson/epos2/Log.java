/*
 * Passes logging settings to the native epos2 library: setLogSettings finds the app's external
 * files directory to use as the save path and forwards it with the caller's values, and any
 * nonzero native status becomes an Epos2Exception.
 */
package com.epson.epos2;

import android.content.Context;

public class Log {
    static {
        try {
            System.loadLibrary("epos2");
        } catch (NoClassDefFoundError e) {
        }
    }

    public static final int PERIOD_TEMPORARY = 0;
    public static final int PERIOD_PERMANENT = 1;
    
    public static final int OUTPUT_DISABLE = 0;
    public static final int OUTPUT_STORAGE = 1;
    public static final int OUTPUT_TCP = 2;
    
    public static final int LOGLEVEL_LOW = 0;

    private native static int nativeEpos2SetLogSettings(String savePath, int period,
    												final int output, final String ipAddress, final int port,
    												final int logsize, final int loglevel);
    public static void setLogSettings(Context context, int period, int output, String ipAddress,
                                      int port, int maxLogSize, int logLevel) throws Epos2Exception {
        String savepath = "";
        
        try {
            // A null context or a null external files directory makes this throw, so the save path
            // falls back to an empty string instead.
            savepath = context.getExternalFilesDir(null).toString();
        } catch (Exception e) {
            savepath = "";
        }
        
        int status = nativeEpos2SetLogSettings( savepath, period, output, ipAddress, port, maxLogSize, logLevel );

        if( status != 0 ) {
            throw new Epos2Exception(status);
        }
    }
}

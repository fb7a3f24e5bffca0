/*
 * Runs one device search at a time over static state: start hands the context and filter to the
 * native library, stores the listener and marks the search running, and stop asks the native side
 * to end the search and clears both. onDiscovery passes each reported device to the stored
 * listener while one is set. start and stop are synchronized on the class, so their checks of
 * mRunning and their native calls do not interleave; onDiscovery is not synchronized. Every step
 * is logged through a class looked up by reflection, and a missing or failing logger is silently
 * ignored.
 */
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.lang.reflect.Method;

/**
 * Print devices will be detected based on the search criteria.<br>
 *
 */

public class Discovery
{
    /**
     * Reflected handles into the logging class. They stay null if the lookup in
     * initializeOutputLogFunctions fails, and each output helper then swallows the resulting
     * exception, so logging becomes a no-op.
     */
    private static Class<?> mClassOutputLog = null;
    private static Method mOutputLogCallFunctionMethod = null;
    private static Method mOutputLogReturnFunctionMethod = null;
    private static Method mOutputExceptionMethod = null;
    private static Method mOutputLogEventMethod = null;

    /**
     * Native status for success; any other value a native call returns is rethrown as an
     * Epos2Exception carrying that value.
     */
    private static final int NO_EXCEPTION = 0;

    //
    // Device-Type
    //
    static public final int TYPE_ALL                 = 0;
    static public final int TYPE_PRINTER             = 1;
    static public final int TYPE_DISPLAY             = 2;
    static public final int TYPE_KEYBOARD            = 3;
    static public final int TYPE_SCANNER             = 4;
    static public final int TYPE_SERIAL              = 5;

    //
    // Port-Type
    //
    static public final int PORTTYPE_ALL              = 0;
    static public final int PORTTYPE_TCP              = 1;
    static public final int PORTTYPE_BLUETOOTH        = 2;
    static public final int PORTTYPE_USB              = 3;

    //
    // Device Model
    //
    static public final int MODEL_ALL                 = 0;
    static private final int MODEL_TM_PRINTER         = 1;  // Not public
    static private final int MODEL_TM_INTELLIGENT     = 2;  // Not public

    //
    // Filter
    //
    static public final int FILTER_NONE               = 1;
    static public final int FILTER_NAME               = 0;

    static {
        // Loading the library before the log lookup lets the native methods link; a
        // NoClassDefFoundError is caught so class initialization still completes.
        try {
            System.loadLibrary("epos2");
            initializeOutputLogFunctions();
        }
        catch (NoClassDefFoundError e) {
            // Do nothing
        }
    }
    /**
     * Shared by start, stop and onDiscovery; it is non-null only between a successful start and a
     * successful stop.
     */
    private static DiscoveryListener mDiscoveryListener = null;
    private static boolean mRunning = false;

    /**
     *  Returns whether a search is running. <br>
     *
     * @return true: Running   false: Not running
     */
    public static boolean isRunning()
    {
        return mRunning;
    }

    /**
     * Sets whether a search is running.
     *
     * @param run true: Running   false: Not running
     */
    public static void setRunning(boolean run)
    {
        mRunning = run;
    }

    private static final native int nativeEpos2DiscoveryStart(Object context, FilterOption filter);
    private static final native int nativeEpos2DiscoveryStop();

    /**
     *
     * Searches print device with search condition.
     * @param context                Context
     * @param filter                 Search condition
     * @param discoveryListener      Event listener
     * @throws Epos2Exception if a search has already been started, an argument is null or the search cannot be started
     */
    static public synchronized void start(Context context, FilterOption filter, DiscoveryListener discoveryListener) throws Epos2Exception
    {
        // The log call spreads the filter's fields, which would fail on a null filter, so a null
        // filter is logged as is and rejected further down.
        if (filter == null) {
            outputLogCallFunction("start", context, null, discoveryListener);
        } else {
            outputLogCallFunction("start", context, filter.getPortType(), filter.getBroadcast(), filter.getDeviceModel(), filter.getEpsonFilter(), filter.getDeviceType(), discoveryListener);
        }

        try {

            // The running check comes first, so a second start throws status 5 even when its
            // arguments are also null.
            if (mRunning) {
                throw new Epos2Exception(5);
            }

            if (context == null || filter == null || discoveryListener == null) {
                throw new Epos2Exception(1);
            }

            // The listener is stored before the native start and reset if that start fails, so a
            // failed start leaves neither a listener nor the running flag set.
            mDiscoveryListener = discoveryListener;

            int bufEposErrorStatus = nativeEpos2DiscoveryStart(context, filter);

            if (bufEposErrorStatus != NO_EXCEPTION) {
                mDiscoveryListener = null;
                throw new Epos2Exception(bufEposErrorStatus);
            }

            mRunning = true;
        }
        catch (Epos2Exception e) {
            // Every failure is logged as an exception and as a return carrying its status, then
            // rethrown unchanged to the caller.
            outputException("start", e);
            outputLogReturnFunction("start", e.getErrorStatus());
            throw e;
        }
        // filter is known to be non-null here, since a null filter threw above.
        outputLogReturnFunction("start", NO_EXCEPTION, context, filter.getPortType(), filter.getBroadcast(), filter.getDeviceModel(), filter.getEpsonFilter(), filter.getDeviceType(), discoveryListener);
    }

    /**
     *
     * Cancels print device search.<br>
     * If search is not started, return error.
     * @throws Epos2Exception if no search is running or the search cannot be stopped
     */
    static public synchronized void stop() throws Epos2Exception
    {
        outputLogCallFunction("stop");

        try {

            // Status 5 again, here when no search is running.
            if (!mRunning) {
                throw new Epos2Exception(5);
            }

            int bufEposErrorStatus = nativeEpos2DiscoveryStop();

            // On a native failure the listener and the running flag are kept, so the search still
            // counts as running and stop can be called again.
            if (bufEposErrorStatus != NO_EXCEPTION) {
                throw new Epos2Exception(bufEposErrorStatus);
            }

            mDiscoveryListener = null;
            mRunning = false;
        }
        catch (Epos2Exception e) {
            outputException("stop", e);
            outputLogReturnFunction("stop", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("stop", NO_EXCEPTION);
    }

    static protected void onDiscovery(DeviceInfo deviceInfo) {
        outputLogCallFunction("onDiscovery", deviceInfo.getDeviceType(), deviceInfo.getTarget(), deviceInfo.getDeviceName(), deviceInfo.getIpAddress(), deviceInfo.getMacAddress(), deviceInfo.getBdAddress());
        // Read once, so a stop on another thread cannot clear it between the check and the call.
        DiscoveryListener listener = mDiscoveryListener;
        if (listener != null) {
            outputLogEvent("onDiscovery", deviceInfo);
            listener.onDiscovery(deviceInfo);
        }
        outputLogReturnFunction("onDiscovery", NO_EXCEPTION, deviceInfo.getDeviceType(), deviceInfo.getTarget(), deviceInfo.getDeviceName(), deviceInfo.getIpAddress(), deviceInfo.getMacAddress(), deviceInfo.getBdAddress());
    }

    /**
     * Looks up four static methods by name and parameter types; any failure is printed and leaves
     * the handles not yet assigned null.
     */
    private static void initializeOutputLogFunctions() {
        try {
            mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");

            mOutputLogCallFunctionMethod = mClassOutputLog.getDeclaredMethod("outputLogCallFunction", new Class<?>[] {String.class, long.class, Object[].class});
            mOutputLogCallFunctionMethod.setAccessible(true);
            mOutputLogReturnFunctionMethod = mClassOutputLog.getDeclaredMethod("outputLogReturnFunction", new Class<?>[] {String.class, long.class, int.class, Object[].class});
            mOutputLogReturnFunctionMethod.setAccessible(true);

            mOutputExceptionMethod = mClassOutputLog.getDeclaredMethod("outputException", new Class<?>[] {String.class, long.class, Exception.class});
            mOutputExceptionMethod.setAccessible(true);

            mOutputLogEventMethod = mClassOutputLog.getDeclaredMethod("outputLogEvent", new Class<?>[] {String.class, long.class, Object[].class});
            mOutputLogEventMethod.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void outputLogCallFunction(String funcName, Object... params) {
        try {
            // 0L fills the handle slot of the log signature, since discovery has no per-instance
            // handle.
            mOutputLogCallFunctionMethod.invoke(mClassOutputLog, new Object[] {funcName, 0L, params});
        } catch (Exception e) {
            // do nothing.
        }
    }

    private static void outputLogReturnFunction(String funcName, int errCode, Object... params) {
        try {
            mOutputLogReturnFunctionMethod.invoke(mClassOutputLog, new Object[] {funcName, 0L, errCode, params});
        } catch (Exception e) {
            // do nothing.
        }
    }

    private static void outputException(String funcName, Exception e) {
        try {
            mOutputExceptionMethod.invoke(mClassOutputLog, new Object[] {funcName, 0L, e});
        } catch (Exception e2) {
            // do nothing.
        }
    }

    private static void outputLogEvent(String funcName, Object... params) {
        try {
            mOutputLogEventMethod.invoke(mClassOutputLog, new Object[] {funcName, 0L, params});
        } catch (Exception e) {
            // do nothing.
        }
    }
}

package com.epson.epos2.barcodescanner;

import android.content.Context;

import com.epson.epos2.ConnectionListener;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.HandleCleaner;
import com.epson.epos2.storage.ConnectionInfo;

import java.lang.reflect.Method;

/*******************************************************
 * barcode scanner
 * 
 *******************************************************/
public class BarcodeScanner {
    //------------------------------------------
    // Variables
    //------------------------------------------
    /** Scanner object ID */
    private long mScannerHandle                                         = 0;

    /** Application Context */
    private Context mContext                                            = null;

    /** Scanner event listener */
    private ScanListener mScanListener                                  = null;

    /** Connection event listener */
    private ConnectionListener mConnectionListener                      = null;

    /**
     * OutputLog methods found by reflection. Any that are not found stay null, and the output
     * helpers below then swallow the resulting exception, so logging stops without error.
     */
    private Class<?> mClassOutputLog                                    = null;
    private Method mOutputLogCallFunctionMethod                         = null;
    private Method mOutputLogReturnFunctionMethod                       = null;
    private Method mOutputExceptionMethod                               = null;
    private Method mOutputLogEventMethod                                = null;
    private Method mReadLogSettingsMethod                               = null;

    /**
     * Result codes used only in log entries, never returned to callers.
     */
    private final static int NO_EXCEPTION                               = 0;
    private final static int RETURN_NULL_CHARACTER                      = 0x100;
    private final static int RETURN_NULL                                = 0x101;

    static {
        try {
            /** Load Epos library */
            System.loadLibrary("epos2");
        }
        catch (NoClassDefFoundError e) {
            // does nothing.
        }
    }

    /**
     * Create scanner handle
     *
     * @param bufHandle            Scanner object ID
     *
     * @return                    Response code
     */
    private native int nativeEpos2CreateHandle(long[] bufHandle);

    /**
     * Delete Scanner object
     * 
     * @param scannerHandle         Scanner object ID
     * 
     * @return                      Response code
     */
    private native int nativeEpos2DestroyHandle(long scannerHandle);

    /**
     * Set To buffering enabled or disabled
     *
     * @param scannerHandle       Scanner object ID
     * @param enabled             Buffering ON/OFF
     *
     * @return                    Response code
     */
    private native int nativeEpos2SetBufferingEnabled(long scannerHandle,
                                                      int enabled);

    /**
     * Connect Scanner Device
     *
     * @param scannerHandle         Scanner object ID
     * @param target                Target specification
     * @param timeout               Timeout duration
     * @param context               Application Context
     *
     * @return  Response code
     */
    private native int nativeEpos2Connect(long scannerHandle,
                                          String target,
                                          long timeout,
                                          Object context);

    /**
     * Disconnect Scanner Device
     *
     * @param scannerHandle         Scanner object ID
     *
     * @return  Response code
     */
    private native int nativeEpos2Disconnect(long scannerHandle);

    /**
     * Obtain scanner status information
     *
     * @param scannerHandle         Scanner object ID
     *
     * @return    scanner status information
     */
    protected native ScannerStatusInfo nativeEpos2GetStatus(long scannerHandle);

    /**
     * Get Target admin
     *
     * @param scannerHandle         Scanner object ID
     *
     * @return                      admin
     */
    protected native String nativeEpos2GetAdmin(long scannerHandle);

    /**
     * Get Target location
     *
     * @param scannerHandle         Scanner object ID
     *
     * @return                      location
     */
    protected native String nativeEpos2GetLocation(long scannerHandle);

    //------------------------------------------
    // Static Constant
    //------------------------------------------
    public static final int TRUE                                        = 1;

    public static final int FALSE                                       = 0;

    public static final int PARAM_DEFAULT                               = -2;

    /** Reconnecting State(Event) */
    public static final int EVENT_RECONNECTING                          = 0;
    /** Re-connect completion state(Event) */
    public static final int EVENT_RECONNECT                             = 1;
    /** Disconnect state(Event) */
    public static final int EVENT_DISCONNECT                            = 2;

    /** The connection state of barcodescanner. */
    private static int connection = 0;

    //------------------------------------------
    // Method (constructor)
    //------------------------------------------
    /**
     * Constructor of BarcodeScanner class
     * 
     * @param context           Application Context(required)
     * 
     * @exception Epos2Exception    if the scanner object could not be created
     * @see Epos2Exception
     */
    public BarcodeScanner(Context context) throws Epos2Exception {
        // Must run before any output helper. mScannerHandle is still 0 here, so the entries
        // written during construction carry handle 0.
        initializeOutputLogFunctions(context);
        outputLogCallFunction("BarcodeScanner", context);
        ConnectionInfo.setStoragePath(context);
        try {
            // Native environment set-up through reflection. Any failure is logged and printed, and
            // construction continues anyway.
            Class<?> classNativeInitializer = Class.forName("com.epson.epos2.NativeInitializer");
            Method methodNativeInitializer = classNativeInitializer.getDeclaredMethod("initializeNativeEnv", Context.class);
            methodNativeInitializer.setAccessible(true);
            methodNativeInitializer.invoke(classNativeInitializer, context);
        } catch (Exception e) {
            outputException("BarcodeScanner", e);
            e.printStackTrace();
        }

        // Save Application Context
        mContext = context;

        // Scanner object created
        initializeScannerInstance();
        // Reached only when the handle was created. A create failure propagates out of the
        // constructor with no return entry logged.
        outputLogReturnFunction("BarcodeScanner", NO_EXCEPTION, context);
    }

    /**
     * Create Scanner object
     * 
     * @exception Epos2Exception    if the native layer returns an error code
     * @see Epos2Exception
     */
    protected void initializeScannerInstance() throws Epos2Exception {
        // Create buffer to save the scanner's object ID
        long[] bufHandle = new long[1];

        // Create the scanner object
        int errStatus = nativeEpos2CreateHandle(bufHandle);
        // Any nonzero code is a failure. mScannerHandle then stays 0, and checkHandle rejects
        // later calls with 255.
        if (0 != errStatus) {
            throw new Epos2Exception(errStatus);
        }
        mScannerHandle = bufHandle[0];
        // From here on only mScannerHandle holds the handle.
        bufHandle[0] = 0;
    }

    /**
     * GC processing
     * 
     */
    @Override
    protected void finalize() throws Throwable {
        // The handle is not closed here. It is queued to HandleCleaner, so the finalizer thread
        // does not wait on the native close. mScannerHandle keeps its value, so the entries logged
        // here still show it.
        outputLogCallFunction("finalize");
        // Cancellation of the event listener
        mScanListener = null;
        mConnectionListener = null;
        try {
            // Hand the Scanner object over to the cleaner thread for closing
            if (mScannerHandle != 0) {
                // 0 means creation never succeeded, so there is nothing to close.
                HandleCleaner.getInstance().enqueueBarcodeScanner(mScannerHandle);
            }
        } finally {
            // Runs even if enqueueing throws.
            super.finalize();
        }
        // Skipped when enqueue or super.finalize throws.
        outputLogReturnFunction("finalize", NO_EXCEPTION);
    }

    //------------------------------------------
    // Method
    //------------------------------------------
    /**
     * Set to buffering enabled or disabled
     *
     * @param bufferingEnabled    Buffering setting
     *                                                          <ul>
     *                                                          <li>BarcodeScanner.TRUE: on</li>
     *                                                          <li>BarcodeScanner.FALSE: off</li>
     *                                                          </ul>
     *
     * @exception    Epos2Exception    if the handle is released or the native layer returns an error code
     * @see Epos2Exception
     */
    public void setBufferingEnabled(int bufferingEnabled) throws Epos2Exception {
        // The value goes to native unchecked. TRUE and FALSE are 1 and 0.
        outputLogCallFunction("setBufferingEnabled", bufferingEnabled);
        try {
            // Handle Check
            checkHandle();
            // Sets to buffering enabled or disabled
            int errStatus = nativeEpos2SetBufferingEnabled(mScannerHandle, bufferingEnabled);

            // Error judgment of return value.
            if (0 != errStatus) {
                throw new Epos2Exception(errStatus);
            }
        } catch (Epos2Exception ex) {
            // Each failure is logged twice, once as the exception and once as a return entry with
            // the same status, and then the same instance is rethrown.
            outputException("setBufferingEnabled", ex);
            outputLogReturnFunction("setBufferingEnabled", ex.getErrorStatus(), bufferingEnabled);
            throw ex;
        }
        outputLogReturnFunction("setBufferingEnabled", NO_EXCEPTION, bufferingEnabled);
    }
    
    /**
     * Connect to Scanner Device
     * 
     * @param target                connection destination(Target)
     * @param timeout               timeout
     *
     * @exception Epos2Exception    if target is null, the handle is released or the native layer returns an error code
     * @see Epos2Exception
     */
    public void connect(String target, int timeout) throws Epos2Exception {
        outputLogCallFunction("connect", target, timeout);
        try {
            // Null is not allowed to target parameter
            if (null == target) {
                // A null target is rejected with code 1, before the handle check and without
                // calling native.
                throw new Epos2Exception(1);
            }
            // Handle Check
            checkHandle();
            // Connect scanner
            int errStatus = nativeEpos2Connect(mScannerHandle, target, timeout, mContext);

            // Error judgment of return value.
            if (0 != errStatus) {
                throw new Epos2Exception(errStatus);
            }
        } catch (Epos2Exception ex) {
            outputException("connect", ex);
            outputLogReturnFunction("connect", ex.getErrorStatus(), target, timeout);
            throw ex;
        }
        outputLogReturnFunction("connect", NO_EXCEPTION, target, timeout);
    }

    /**
     * Disconnect Scanner Device
     * 
     * @exception Epos2Exception    if the handle is released or the native layer returns an error code
     * @see Epos2Exception
     */
    public void disconnect() throws Epos2Exception {
        outputLogCallFunction("disconnect");
        try {
            // Handle Check
            checkHandle();
            // Disconnect scanner
            int errStatus = nativeEpos2Disconnect(mScannerHandle);

            // Error judgment of return value.
            if (0 != errStatus) {
                throw new Epos2Exception(errStatus);
            }
        } catch (Epos2Exception ex) {
            outputException("disconnect", ex);
            outputLogReturnFunction("disconnect", ex.getErrorStatus());
            throw ex;
        }
        outputLogReturnFunction("disconnect", NO_EXCEPTION);
    }

    /**
     * Handle check
     * 
     * @exception Epos2Exception    if the Scanner object is already released
     * @see Epos2Exception
     */
    protected void checkHandle() throws Epos2Exception {
        // Code 255 is thrown whenever the handle is 0.
        if (mScannerHandle == 0) {
            throw new Epos2Exception(255);
        }
    }

    /**
     * Set Scanner Event Listener
     * 
     * @param l    Event Listener
     * 
     */
    public void setScanEventListener(ScanListener l) {
        outputLogCallFunction("setScanEventListener", l);
        // Without a handle the call is ignored, and any listener set earlier stays. Both branches
        // below store l as given.
        if (mScannerHandle != 0) {
            if (l != null) {
                mScanListener = l;
            }
            else {
                mScanListener = null;
            }
        }
    }

    /**
     * Obtain the status of scanner
     * 
     * @return Scanner status
     */
    public ScannerStatusInfo getStatus() {
        outputLogCallFunction("getStatus");
        // No handle check: a handle of 0 goes to native as is, and a null result is returned to
        // the caller unchanged.
        ScannerStatusInfo status = nativeEpos2GetStatus(mScannerHandle);
        if (status != null) {
            // connection is static, so the last status read by any instance overwrites it.
            connection = status.getConnection();
            outputLogReturnFunction("getStatus", NO_EXCEPTION, "connection->" + connection);
        }
        else {
            outputLogReturnFunction("getStatus", RETURN_NULL);
        }
        return status;
    }

    /**
     * Event to Scanner Event Listener
     */
    protected void onScanData(String scanData) {
        // The listener runs on the calling thread. The event entry is written only after the
        // listener returns, and only when one is set.
        outputLogCallFunction("onScanData", scanData, this);
        if (null != mScanListener) {
            mScanListener.onScanData(this, scanData);
            outputLogEvent("onScanData", "scanData->", scanData);
        }
        outputLogReturnFunction("onScanData", NO_EXCEPTION, scanData, this);
    }

    /**
     * Get Target admin
     * 
     * @return                      admin
     */
    public String getAdmin() {
        String ret = null;
        outputLogCallFunction("getAdmin");
        // A missing handle gives "", but a null from native is returned as null while both are
        // logged with RETURN_NULL_CHARACTER. Callers can get either.
        if (mScannerHandle == 0) {
            outputLogReturnFunction("getAdmin", RETURN_NULL_CHARACTER);
            return ("");
        }
        ret = nativeEpos2GetAdmin(mScannerHandle);
        if (ret != null) {
            outputLogReturnFunction("getAdmin", NO_EXCEPTION, ret);
        }
        else {
            outputLogReturnFunction("getAdmin", RETURN_NULL_CHARACTER);
        }
        return ret;
    }

    /**
     * Get Target location
     * 
     * @return                      location
     */
    public String getLocation() {
        String ret = null;
        outputLogCallFunction("getLocation");
        // Same as getAdmin: "" without a handle, or a null passed through from native.
        if (mScannerHandle == 0) {
            outputLogReturnFunction("getLocation", RETURN_NULL_CHARACTER);
            return ("");
        }
        ret = nativeEpos2GetLocation(mScannerHandle);
        if (ret != null) {
            outputLogReturnFunction("getLocation", NO_EXCEPTION, ret);
        }
        else {
            outputLogReturnFunction("getLocation", RETURN_NULL_CHARACTER);
        }
        return ret;
    }

    /**
     * Set Scanner Connection Event Listener
     * 
     * @param l    Connect Event Listener 
     * 
     */
    public void setConnectionEventListener(ConnectionListener l) {
        outputLogCallFunction("setConnectionEventListener", l);
        // Without a handle the call is ignored, and any listener set earlier stays.
        if (mScannerHandle != 0) {
            if (l != null) {
                mConnectionListener = l;                
            }
            else {
                mConnectionListener = null;
            }
        }
    }

    /**
     * Event to Connection Event Listener
     */
    private void onConnection(int eventType) {
        // eventType reaches the listener unchanged. EVENT_RECONNECTING, EVENT_RECONNECT and
        // EVENT_DISCONNECT are the defined values.
        outputLogCallFunction("onConnection", eventType, this);
        if (null != mConnectionListener) {
            mConnectionListener.onConnection(this, eventType);
            outputLogEvent("onConnection", "eventType->", eventType);
        }
        outputLogReturnFunction("onConnection", NO_EXCEPTION, eventType, this);
    }

    /**
     * Lookups stop at the first failure. Methods found before it stay set and the later ones stay
     * null. readLogSettings runs only if every lookup succeeded. Nothing is rethrown.
     */
    private void initializeOutputLogFunctions(Context context) throws Epos2Exception {
        try {
            mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
            mOutputLogCallFunctionMethod = mClassOutputLog.getDeclaredMethod("outputLogCallFunction", String.class, long.class, Object[].class);
            mOutputLogCallFunctionMethod.setAccessible(true);
            mOutputLogReturnFunctionMethod = mClassOutputLog.getDeclaredMethod("outputLogReturnFunction", String.class, long.class, int.class, Object[].class);
            mOutputLogReturnFunctionMethod.setAccessible(true);
            mOutputExceptionMethod = mClassOutputLog.getDeclaredMethod("outputException", String.class, long.class, Exception.class);
            mOutputExceptionMethod.setAccessible(true);
            mOutputLogEventMethod = mClassOutputLog.getDeclaredMethod("outputLogEvent", String.class, long.class, Object[].class);
            mOutputLogEventMethod.setAccessible(true);
            mReadLogSettingsMethod = mClassOutputLog.getDeclaredMethod("readLogSettings", Context.class);
            mReadLogSettingsMethod.setAccessible(true);
            mReadLogSettingsMethod.invoke(mClassOutputLog, context);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All logging errors, including a null Method, are swallowed, so logging never changes a
     * call's result.
     */
    private void outputLogCallFunction(String methodName, Object... param) {
        try {
            // param is passed as a single Object[] argument, matching the Object[] parameter
            // looked up above.
            mOutputLogCallFunctionMethod.invoke(mClassOutputLog, methodName, mScannerHandle, param);
        }
        catch (Exception e) {
        }
    }

    private void outputLogReturnFunction(String methodName, int result, Object... param) {
        try {
            mOutputLogReturnFunctionMethod.invoke(mClassOutputLog, methodName, mScannerHandle, result, param);
        }
        catch (Exception e) {
        }
    }

    private void outputException(String methodName, Exception exception) {
        try {
            mOutputExceptionMethod.invoke(mClassOutputLog, methodName, mScannerHandle, exception);
        }
        catch (Exception e) {
        }
    }

    private void outputLogEvent(String methodName, Object... param) {
        try {
            mOutputLogEventMethod.invoke(mClassOutputLog, methodName, mScannerHandle, param);
        }
        catch (Exception e) {
        }
    }
}

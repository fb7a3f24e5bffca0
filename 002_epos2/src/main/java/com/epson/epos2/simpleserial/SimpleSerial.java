/*
 * Wraps one native serial handle per instance: the constructor prepares logging and the native
 * environment, then creates the handle. connect, disconnect and sendCommand pass that handle with
 * their arguments to native code and turn a non-zero status into an Epos2Exception. Receive and
 * connection events reach the instance through onSimpleSerialReceive and onConnection, which
 * forward them to listeners that can only be set while a handle exists. The status and text
 * getters call native code directly and log a special code when nothing useful comes back, and
 * finalize disconnects and destroys the handle.
 */
package com.epson.epos2.simpleserial;

import android.content.Context;

import com.epson.epos2.ConnectionListener;
import com.epson.epos2.Epos2Exception;

import java.lang.reflect.Method;

/**
 * A class for the serial printer and other serial peripheral devices.
 */

public class SimpleSerial
{


    /**
     * Native handle; 0 means none, either before initializeSerialInstance succeeds or after
     * finalize, and checkHandle rejects 0 with status 255.
     */
    private long mSerialHandle = 0;
    private Context mContext = null;
    private ReceiveListener mReceiveListener = null;
    private ConnectionListener mConnectionListener = null;

    /**
     * Reflected logging methods; they are left null if the lookup fails, which makes every output
     * helper a silent no-op.
     */
    private Class<?> mClassOutputLog = null;
    private Method mOutputLogCallFunctionMethod = null;
    private Method mOutputLogReturnFunctionMethod = null;
    private Method mOutputExceptionMethod = null;
    private Method mOutputLogEventMethod = null;
    private Method mReadLogSettingsMethod = null;

    private static final int NO_EXCEPTION = 0;
    /**
     * Log-only status codes: RETURN_NULL_CHARACTER marks a text getter that returned an empty or
     * null string, RETURN_NULL a null status object.
     */
    private final static int RETURN_NULL_CHARACTER = 256;
    private final static int RETURN_NULL = 257;

    public static final int TRUE  = 1;
    public static final int FALSE = 0;
    public static final int PARAM_DEFAULT = -2;
    public static final int EVENT_RECONNECTING     = 0;
    public static final int EVENT_RECONNECT        = 1;
    public static final int EVENT_DISCONNECT       = 2;


    /**
     * Static, so it is shared by every instance and holds the connection value from whichever
     * instance last got a non-null status.
     */
    private static int connection = FALSE;

    static {
        try {
            System.loadLibrary("epos2");
        } catch (NoClassDefFoundError e) {
            // Do nothing
        }
    }

    private native int nativeEpos2CreateHandle(long[] bufHandle);
    private native int nativeEpos2DestroyHandle(long handle);
    private native int nativeEpos2Connect(long Handle, String target, long timeout, Object context);
    private native int nativeEpos2Disconnect(long Handle);
    protected native int nativeEpos2SendCommand(long Handle, byte[] command);
    protected native SerialStatusInfo nativeEpos2GetStatus(long Handle);
    protected native String nativeEpos2GetAdmin(long Handle);
    protected native String nativeEpos2GetLocation(long Handle);
    
    /**
     * Logging is prepared first so the constructor call itself can be logged; the handle is still
     * 0 then, so that entry carries handle 0.
     */
    public SimpleSerial(Context context) throws Epos2Exception {
        initializeOutputLogFunctions(context);
        outputLogCallFunction("SimpleSerial", context);
        try {
            // The native environment is initialized through a reflected static method; any failure
            // is logged and printed but does not stop construction.
            Class<?> classNativeInitializer = Class.forName("com.epson.epos2.NativeInitializer");
            Method methodInitializeNativeEnv = classNativeInitializer.getDeclaredMethod("initializeNativeEnv", new Class<?>[] {Context.class});
            methodInitializeNativeEnv.setAccessible(true);
            methodInitializeNativeEnv.invoke(classNativeInitializer, new Object[] {context});
        } catch (Exception e) {
            outputException("SimpleSerial", e);
            e.printStackTrace();
        }
        mContext = context;

        // If handle creation fails, its Epos2Exception leaves the constructor and no return is
        // logged.
        initializeSerialInstance();
        outputLogReturnFunction("SimpleSerial", NO_EXCEPTION, context);
    }

    /**
     * Create lib handle for device access
     *
     */
    protected void initializeSerialInstance() throws Epos2Exception {
        // A one-element array serves as an out-parameter that the native call writes the new
        // handle into.
        long[] bufHandle = new long[1];

        int bufEposErrorStatus = nativeEpos2CreateHandle(bufHandle);

        if(bufEposErrorStatus != NO_EXCEPTION) {
            throw new Epos2Exception(bufEposErrorStatus);
        }

        mSerialHandle = bufHandle[0];
        // Clearing the slot leaves the handle held only in mSerialHandle.
        bufHandle[0] = 0;
    }

    protected void finalize() throws Throwable
    {
        // Listeners are dropped first so no callback reaches them while the handle is torn down.
        mReceiveListener = null;
        mConnectionListener = null;

        try
        {
            if(mSerialHandle != 0)
            {
                outputLogCallFunction("finalize");
                // Status codes from disconnect and destroy are ignored; the handle is zeroed
                // afterwards so later handle checks fail.
                nativeEpos2Disconnect(mSerialHandle);
                nativeEpos2DestroyHandle(mSerialHandle);
                mSerialHandle = 0;
            }
        }
        finally
        {
            // super.finalize runs in finally, so it is reached even when a native call throws.
            super.finalize();
        }
    }

    /**
     * Connects to the device having connection-target.
     *
     * @param target Device to connect
     * @param timeout   waiting time for the connection attempt
     * @throws Epos2Exception if the target is null, the lib handle is 0 or the connection fails
     */
    public void connect(String target, int timeout) throws Epos2Exception
    {
        outputLogCallFunction("connect", target, timeout);
        try {
            // The null-target check comes before the handle check, so a null target reports status
            // 1 even when there is no handle.
            if (target == null) {
                throw new Epos2Exception(1);
            }

            checkHandle();

            // mContext, kept from the constructor, is passed along with the target and timeout.
            int bufEposErrorStatus = nativeEpos2Connect(mSerialHandle, target, timeout, mContext);

            if (bufEposErrorStatus != NO_EXCEPTION) {
                throw new Epos2Exception(bufEposErrorStatus);
            }
        }
        catch (Epos2Exception e) {
            // Failures are logged with their status and the call's arguments, then rethrown
            // unchanged.
            outputException("connect", e);
            outputLogReturnFunction("connect", e.getErrorStatus(), target, timeout);
            throw e;
        }
        outputLogReturnFunction("connect", NO_EXCEPTION, target, timeout);
    }

    /**
     * Disconnects the device.<br>
     * To continue communication with the device after disconnection, call connect again.
     * @throws Epos2Exception if the lib handle is 0 or the disconnection fails
     */

    public void disconnect() throws Epos2Exception
    {
        outputLogCallFunction("disconnect");
        try {

            checkHandle();

            int bufEposErrorStatus = nativeEpos2Disconnect(mSerialHandle);

            if (bufEposErrorStatus != NO_EXCEPTION) {
                throw new Epos2Exception(bufEposErrorStatus);
            }
        }
        catch (Epos2Exception e) {
            outputException("disconnect", e);
            outputLogReturnFunction("disconnect", e.getErrorStatus());
            throw e;
        }
        outputLogReturnFunction("disconnect", NO_EXCEPTION);
    }

    protected void checkHandle() throws Epos2Exception
    {
        if(mSerialHandle == 0){
            throw new Epos2Exception(255);
        }
    }

    /**
     * Sends the command to the device.
     *
     * @param data command data
     * @throws Epos2Exception if data is null, the lib handle is 0 or sending fails
     */
    public void sendCommand(byte[] data) throws Epos2Exception
    {
        outputLogCallFunction("sendCommand", data);
        try {
            // Here the handle check comes first: with handle 0 and null data the caller gets
            // status 255, not 1.
            checkHandle();

            if (data == null) {
                throw new Epos2Exception(1);
            }

            int bufEposErrorStatus = nativeEpos2SendCommand(mSerialHandle, data);

            if (bufEposErrorStatus != NO_EXCEPTION) {
                throw new Epos2Exception(bufEposErrorStatus);
            }
        }
        catch (Epos2Exception e) {
            outputException("sendCommand", e);
            outputLogReturnFunction("sendCommand", e.getErrorStatus(), data);
            throw e;
        }
        outputLogReturnFunction("sendCommand", NO_EXCEPTION, data);
    }

    /**
     *
     * Set the ReceiveListener used to get the results of simple-serial reception.<br>
     * @param target ReceiveListener
     */
    public void setReceiveEventListener(ReceiveListener target)
    {
        // With no handle the listener is left unchanged; otherwise target replaces it, and null
        // clears it.
        if(mSerialHandle == 0)
        {

        }
        else
        {
            if(target != null)
            {
                mReceiveListener = target;
            }
            else
            {
                mReceiveListener = null;
            }
        }
    }

    /**
     * Callback that notifies serial receipt. Call the method set on ReceiveListener.
     *
     * @param data received data
     */
    protected void onSimpleSerialReceive(byte[] data)
    {

        outputLogCallFunction("onSimpleSerialReceive", data);

        // Nothing is forwarded while no listener is set, but the call and return are still logged.
        if(mReceiveListener != null)
        {
        	outputLogEvent("onSimpleSerialReceive", data);
            mReceiveListener.onSimpleSerialReceive(this, data);
        }
        outputLogReturnFunction("onSimpleSerialReceive", NO_EXCEPTION, data);
    }


    /**
     * Gets the device status information by Object SerialStatusInfo.
     * @return the device status information
     */
    public SerialStatusInfo getStatus()
    {

        outputLogCallFunction("getStatus");
        // There is no handle check here; the native call receives mSerialHandle even when it is 0,
        // and its result, possibly null, is returned as is.
        SerialStatusInfo status = nativeEpos2GetStatus(mSerialHandle);

        if (status != null) {
            connection = status.getConnection();
            outputLogReturnFunction("getStatus", NO_EXCEPTION, "connection->" + connection);
        }
        else {
            outputLogReturnFunction("getStatus", RETURN_NULL);
        }
        return status;
    }

    /**
     * Returns the administrator-name.
     * @return the administrator-name
     */
    public String getAdmin()
    {
        String str = null;
        outputLogCallFunction("getAdmin");

        // With no handle an empty string is returned without calling native code, while a null
        // from native code is returned as null; both cases are logged with RETURN_NULL_CHARACTER.
        if (mSerialHandle == 0) {
            outputLogReturnFunction("getAdmin", RETURN_NULL_CHARACTER);
            return "";
        }
        str = nativeEpos2GetAdmin(mSerialHandle);

        if (str != null) {
            outputLogReturnFunction("getAdmin", NO_EXCEPTION, str);
        }
        else {
            outputLogReturnFunction("getAdmin", RETURN_NULL_CHARACTER);
        }
        return str;
    }

    /**
     * Return the location.
     * @return the location
     */
    public String getLocation()
    {
        String str = null;
        outputLogCallFunction("getLocation");
        // Same handling as getAdmin: an empty string without a handle, and a native null passed
        // through.
        if (mSerialHandle == 0) {
            outputLogReturnFunction("getLocation", RETURN_NULL_CHARACTER);
            return "";
        }
        str = nativeEpos2GetLocation(mSerialHandle);

        if (str != null) {
            outputLogReturnFunction("getLocation", NO_EXCEPTION, str);
        }
        else {
            outputLogReturnFunction("getLocation", RETURN_NULL_CHARACTER);
        }
        return str;
    }

    /**
     *
     * Set the Listener used to get connection events.<br>
     *
     * @param target  the Listener
     */
    public void setConnectionEventListener(ConnectionListener target)
    {
        // Ignored while there is no handle, as with setReceiveEventListener.
        if(mSerialHandle == 0)
        {
            return;

        }
        if(target != null)
        {
            mConnectionListener = target;

        }
        else
        {
            mConnectionListener = null;

        }
    }

    private void onConnection(int eventType)
    {
        outputLogCallFunction("onConnection", eventType);
        // eventType is forwarded unchanged to the listener along with this instance.
        if(mConnectionListener != null)
        {
        	outputLogEvent("onConnection", eventType);
            mConnectionListener.onConnection(this, eventType);
        }

        outputLogReturnFunction("onConnection", eventType);
    }

    private void  initializeOutputLogFunctions(Context context) throws  Epos2Exception {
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

            // This logger also reads log settings from the context before the constructor logs
            // anything; a failure anywhere in this block is printed, and the handles not yet
            // assigned stay null.
            mReadLogSettingsMethod = mClassOutputLog.getDeclaredMethod("readLogSettings", new Class<?>[] {Context.class});
            mReadLogSettingsMethod.setAccessible(true);

            mReadLogSettingsMethod.invoke(mClassOutputLog, new Object[] {context});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void outputLogCallFunction(String funcName, Object... params) {
        try {
            // Each entry carries the current mSerialHandle, so entries from different instances
            // can be told apart, and entries logged before the handle exists or after finalize
            // carry 0.
            mOutputLogCallFunctionMethod.invoke(mClassOutputLog, new Object[] {funcName, mSerialHandle, params});
        } catch (Exception e) {
            // do nothing.
        }
    }

    private void outputLogReturnFunction(String funcName, int errCode, Object... params) {
        try {
            mOutputLogReturnFunctionMethod.invoke(mClassOutputLog, new Object[] {funcName, mSerialHandle, errCode, params});
        } catch (Exception e) {
            // do nothing.
        }
    }

    private void outputException(String funcName, Exception e) {
        try {
            mOutputExceptionMethod.invoke(mClassOutputLog, new Object[] {funcName, mSerialHandle, e});
        } catch (Exception e2) {
            // do nothing.
        }
    }

    private void outputLogEvent(String funcName, Object... params) {
        try {
            mOutputLogEventMethod.invoke(mClassOutputLog, new Object[] {funcName, mSerialHandle, params});
        } catch (Exception e) {
            // do nothing.
        }
    }
}

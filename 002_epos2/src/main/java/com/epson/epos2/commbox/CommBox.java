/*
 * Wraps one native communication-box handle from the epos2 library and exposes connect,
 * disconnect, message sending, history retrieval and status queries over it. The constructor first
 * resolves logging hooks by reflection, then initializes the native environment, then creates the
 * handle. Every handle-based operation passes mCommBoxHandle to a native function and turns a
 * nonzero status into an Epos2Exception. Results of history and send requests reach the caller
 * through per-request adapter objects handed to the native call, while received messages and
 * connection events go to listeners stored on the instance. finalize disconnects and destroys the
 * handle once it is nonzero.
 */
package com.epson.epos2.commbox;

import android.content.Context;

import com.epson.epos2.ConnectionListener;
import com.epson.epos2.Epos2Exception;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class CommBox {

    static{
        try {
            // A NoClassDefFoundError raised while loading is swallowed, so class initialization
            // still reaches the assignment below.
            System.loadLibrary("epos2");
        }
        catch (java.lang.NoClassDefFoundError e) {
        }
        // connection is static, so every CommBox instance shares it. It starts at 0 and changes
        // only in getStatus.
        connection = 0;
    }

    /**
     * Zero means no native handle exists. The value is set once by initializeCommBoxInstance and
     * reset to zero in finalize, and the public calls test it before reaching native code.
     */
    private long mCommBoxHandle = 0L;
    private Context mContext = null;

    private ReceiveListener mReceiveListener = null;
    private ConnectionListener mConnectionListener = null;

    /**
     * These fields are filled by initializeOutputLogFunctions. If that lookup fails they stay
     * null, and the output helpers swallow the resulting exception, so logging quietly does
     * nothing.
     */
    private Class<?> mClassOutputLog = null;
    private Method mOutputLogCallFunctionMethod = null;
    private Method mOutputLogReturnFunctionMethod = null;
    private Method mOutputExceptionMethod = null;
    private Method mOutputLogEventMethod = null;
    private Method mReadLogSettingsMethod = null;

    /**
     * NO_EXCEPTION is the success status that every native call is compared against.
     */
    private static final int NO_EXCEPTION = 0;
    private static final int RETURN_NULL_CHARACTER = 0x0100;
    /**
     * RETURN_NULL is logged only by getStatus, when the native status query returns null.
     */
    private static final int RETURN_NULL = 0x0101;
    public static final int TRUE = 1;
    public static final int FALSE = 0;
    public static final int PARAM_DEFAULT = -2;
    public static final int EVENT_RECONNECTING = 0;
    public static final int EVENT_RECONNECT = 1;
    public static final int EVENT_DISCONNECT = 2;
    private static int connection;

    //
    // Method: native
    //
    //! @cond private
    private native int nativeEpos2CreateHandle(long[] handle);
    /**
     * Called only from finalize, after a disconnect, so the handle is released once.
     */
    private native int nativeEpos2DestroyHandle(long handle);
    //! @endcond
    private native int nativeEpos2Connect(long handle, String host, long timeout, String set_my_id, Object context);
    private native int nativeEpos2Disconnect(long handle);
    //! @cond private
    protected native CommBoxStatusInfo nativeEpos2GetStatus(long handle);
    //! @endcond
    protected native int nativeEpos2GetCommHistory(long handle, CommBoxHistoryCallbackAdapter adapter);
    /**
     * Returns an immediate status only; the outcome of the send is delivered later through the
     * adapter argument.
     */
    protected native int nativeEpos2SendMessage(long handle, String message, String targetId, CommBoxSendMessageCallbackAdapter adapter);

    //
    // Constructor:
    //
    public CommBox(Context context) throws Epos2Exception {

        // Logging is set up before anything else so the constructor call itself is recorded; at
        // this point mCommBoxHandle is still 0, and that value is logged with it.
        initializeOutputLogFunctions(context);
        outputLogCallFunction("CommBox", context);

        try {
            // Failures here are logged and printed but not rethrown, so construction continues on
            // to handle creation.
            Class<?> classNativeInitializer = Class.forName("com.epson.epos2.NativeInitializer");
            Method methodInitializeNativeEnv = classNativeInitializer.getDeclaredMethod("initializeNativeEnv", Context.class);
            methodInitializeNativeEnv.setAccessible(true);
            methodInitializeNativeEnv.invoke(classNativeInitializer, context);
        } catch (Exception e){
            outputException("CommBox", e);
            e.printStackTrace();
        }

        // The context is kept because connect passes it to nativeEpos2Connect.
        mContext = context;
        // If handle creation fails, the Epos2Exception leaves the constructor and the success
        // return log below is skipped.
        initializeCommBoxInstance();

        outputLogReturnFunction("CommBox", NO_EXCEPTION, context);
    }

    //
    // Method: initializeCommBoxInstance
    //
    protected void initializeCommBoxInstance() throws Epos2Exception {
        // A one-element array serves as the out-parameter through which native code returns the
        // new handle.
        long[] bufHandle = new long[1];

        int errStatus = nativeEpos2CreateHandle(bufHandle);

        // On failure mCommBoxHandle keeps 0, so later calls fail their handle checks.
        if (errStatus != NO_EXCEPTION) {
            throw new Epos2Exception(errStatus);
        }

        mCommBoxHandle = bufHandle[0];

        // Only the local buffer is cleared; the field keeps the handle.
        bufHandle[0] = 0L;
    }

    //
    // Method: finalize
    //
    @Override
    protected void finalize() throws Throwable {
        // Listeners are cleared first, so receive or connection events arriving during teardown
        // are not passed to user code.
        mReceiveListener = null;
        mConnectionListener = null;
        try {
            if (mCommBoxHandle != 0L) {
                outputLogCallFunction("finalize");
                // The disconnect status is ignored because the handle is destroyed regardless.
                nativeEpos2Disconnect(mCommBoxHandle);
                nativeEpos2DestroyHandle(mCommBoxHandle);
                // Zeroing the handle makes any later finalize skip the native calls.
                mCommBoxHandle = 0L;
            }
        }
        finally {
            // Runs even if a native call throws.
            super.finalize();
        }
    }

    //
    // Method: connect
    //
    public void connect(String host, int timeout,String set_my_id) throws Epos2Exception {

        outputLogCallFunction("connect", host, timeout, set_my_id);
        try{
            // The null-host check comes before the handle check, so a null host on a handle-less
            // object reports status 1, not 255.
            if (host == null) {
                throw new Epos2Exception(1);
            }

            checkHandle();

            String paramMyId;
            // A null id becomes an empty string, so native code always receives a non-null id.
            if (set_my_id != null) {
                paramMyId = set_my_id;
            } else {
                paramMyId = "";
            }

            int errStatus = nativeEpos2Connect(mCommBoxHandle, host, timeout, paramMyId, mContext);

            if (errStatus != NO_EXCEPTION) {
                throw new Epos2Exception(errStatus);
            }
            }catch (Epos2Exception ex) {
            outputException("connect", ex);
            outputLogReturnFunction("connect", ex.getErrorStatus(), host, timeout, set_my_id);
            throw ex;
        }
        outputLogReturnFunction("connect", NO_EXCEPTION, host, timeout, set_my_id);
    }

    //
    // Method: disconnect
    //
    public void disconnect() throws Epos2Exception {
        outputLogCallFunction("disconnect");
        try{
            // A zero handle fails here with status 255.
            checkHandle();

            int errStatus = nativeEpos2Disconnect(mCommBoxHandle);

            if (errStatus != NO_EXCEPTION) {
                throw new Epos2Exception(errStatus);
            }
        } catch (Epos2Exception ex) {
            outputException("disconnect", ex);
            outputLogReturnFunction("disconnect", ex.getErrorStatus());
            throw ex;
        }
        outputLogReturnFunction("disconnect", NO_EXCEPTION);
    }

    //
    // Method: checkHandle
    //
    protected void checkHandle() throws Epos2Exception {
        // Shared by connect and disconnect. getCommHistory and sendMessage test the handle
        // themselves and report status 5 instead.
        if (mCommBoxHandle == 0L) {
            throw new Epos2Exception(255);
        }
    }

    //
    // Method: getCommHistory
    //
    public void getCommHistory(GetCommHistoryCallback target)
            throws Epos2Exception {

        outputLogCallFunction("getCommHistory", target);
        try {
            // Because this check runs first, a null target on a zero handle yields 5, not 1.
            if (mCommBoxHandle == 0L) {
                throw new Epos2Exception(5);
            }

            if (target == null) {
                throw new Epos2Exception(1);
            }

            // A new adapter is built for each request, capturing the current handle, the callback
            // and this instance; the history list itself is delivered later through the adapter's
            // onCommBoxHistory.
            int errstatus = nativeEpos2GetCommHistory(mCommBoxHandle, 
                new CommBoxHistoryCallbackAdapter(mCommBoxHandle, target, this));

            if (errstatus != NO_EXCEPTION) {
                throw new Epos2Exception(errstatus);
            }
        }
        catch (Epos2Exception ex) {
            outputException("getCommHistory", ex);
            outputLogReturnFunction("getCommHistory", ex.getErrorStatus(), target);
            throw ex;
        }
        outputLogReturnFunction("getCommHistory", NO_EXCEPTION, target);
    }

    //
    // Method: sendMessage
    //
    public void sendMessage(
        String message, String targetId, SendMessageCallback target
    )
            throws Epos2Exception {

        String paramTargetId = null;

        outputLogCallFunction("sendMessage", message, targetId, target);
        try {
            if (mCommBoxHandle == 0L) {
                throw new Epos2Exception(5);
            }

            // message and target are required, but a null targetId is accepted and replaced by an
            // empty string below.
            if (message == null || target == null) {
                throw new Epos2Exception(1);
            }

            if (targetId != null) {
                paramTargetId = targetId;
            }
            else {
                paramTargetId = "";
            }

            int errstatus = nativeEpos2SendMessage(
                mCommBoxHandle, message, paramTargetId, 
                new CommBoxSendMessageCallbackAdapter(mCommBoxHandle, target, this)
            );

            if (errstatus != NO_EXCEPTION) {
                throw new Epos2Exception(errstatus);
            }
        }
        catch (Epos2Exception ex) {
            outputException("sendMessage", ex);
            outputLogReturnFunction("sendMessage", ex.getErrorStatus(), message, targetId, target);
            throw ex;
        }
        outputLogReturnFunction("sendMessage", NO_EXCEPTION, message, targetId, target);
    }

    //
    // Method: setReceiveEventListener
    //
    public void setReceiveEventListener(ReceiveListener target) {
        // Calls are ignored while no handle exists, for example after finalize. Otherwise the
        // field simply takes the argument, and null clears it.
        if (mCommBoxHandle == 0L) {
            return;
        }

        if (target != null) {
            mReceiveListener = target;
        }
        else {
            mReceiveListener = null;
        }
    }

    //
    // Method: onCommBoxReceive
    //
    protected void onCommBoxReceive(
        long commBoxHandle, final String senderId, final String receiverId, final String message
    ) {
        // The event is forwarded with this instance as source and dropped when no listener is set.
        if (mReceiveListener != null) {
            mReceiveListener.onCommBoxReceive(this, senderId, receiverId, message);
        }
    }

    //
    // Class: CommBoxHistoryCallbackAdapter
    //
    protected class CommBoxHistoryCallbackAdapter {

        private long mAdapterCommBoxHandle = 0L;
        private GetCommHistoryCallback mCallback = null;
        private CommBox mCommBoxObj = null;
        /**
         * Filled entry by entry through addHistory. Each entry maps the keys senderId, receiverId
         * and message, and the whole list is handed to the callback on success.
         */
        private ArrayList<HashMap<String, String>> mHistoryList = new ArrayList<HashMap<String, String>>();

        //
        // Method: CommBoxHistoryCallbackAdapter
        //
        public CommBoxHistoryCallbackAdapter(
            long handle, GetCommHistoryCallback target, CommBox commboxObj
        ) {
            mAdapterCommBoxHandle = handle;
            mCallback = target;
            mCommBoxObj = commboxObj;
        }

        public long getAdapterCommBoxHandle() {
            return mAdapterCommBoxHandle;
        }

        //
        // Method: onCommBoxHistory
        //
        public void onCommBoxHistory(long commBoxHandle, int code){

            // The call is logged even when no callback is present, but the event log and dispatch
            // happen only with one.
            outputLogCallFunction("onCommBoxHistory", commBoxHandle, code);

            if (mCallback != null) {
                outputLogEvent("onCommBoxHistory", commBoxHandle, code);

                // For example, code 0 passes the accumulated list, which is empty if addHistory
                // never ran, and a code such as 3 passes null instead.
                if (code == NO_EXCEPTION) {
                    mCallback.onGetCommHistory(mCommBoxObj, code, mHistoryList);
                }
                else {
                    mCallback.onGetCommHistory(mCommBoxObj, code, null);
                }
            }

            outputLogReturnFunction("onCommBoxHistory", NO_EXCEPTION, commBoxHandle, code);
        }

        /**
         * A fresh map is built for each call, so entries do not share state; the list keeps
         * insertion order.
         */
        public void addHistory(String senderId, String receiverId, String message) {
            HashMap<String, String> history = new HashMap<String, String>();
            history.put("senderId", senderId);
            history.put("receiverId", receiverId);
            history.put("message", message);
            mHistoryList.add(history);
        }
    }

    //
    // Class: CommBoxSendMessageCallbackAdapter
    //
    protected class CommBoxSendMessageCallbackAdapter {
        private long mAdapterCommBoxHandle = 0L;
        private SendMessageCallback mListener = null;
        private CommBox mCommBoxObj = null;

        //
        // Method: CommBoxSendMessageCallbackAdapter
        //
        public CommBoxSendMessageCallbackAdapter(
                long handle, SendMessageCallback target, CommBox commboxObj
        ) {
            mAdapterCommBoxHandle = handle;
            mListener = target;
            mCommBoxObj = commboxObj;
        }

        public long getAdapterCommBoxHandle() {
            return mAdapterCommBoxHandle;
        }

        //
        // Method: onCommBoxSendMessage
        //
        public void onCommBoxSendMessage(long commBoxHandle, int code, long taskId) {

            outputLogCallFunction("onCommBoxSendMessage", commBoxHandle, code, taskId);

            if (mListener != null) {
                outputLogEvent("onCommBoxSendMessage", commBoxHandle, code, taskId);

                // taskId is narrowed from long to int, so 2147483648 arrives as -2147483648.
                mListener.onCommBoxSendMessage(mCommBoxObj, code, (int)taskId);
            }

            outputLogReturnFunction("onCommBoxSendMessage", NO_EXCEPTION, commBoxHandle, code, taskId);
        }
    }

    //
    // Method: getStatus()
    //
    public CommBoxStatusInfo getStatus() {

        outputLogCallFunction("getStatus");

        // Whatever value the handle holds is passed on, including 0; the native result alone
        // decides what is returned.
        CommBoxStatusInfo statusInfo = nativeEpos2GetStatus(mCommBoxHandle);

        if (statusInfo != null) {
            // The shared connection field changes only on a non-null result, so a null result
            // leaves the last known value in place.
            connection = statusInfo.getConnection();
            outputLogReturnFunction("getStatus", NO_EXCEPTION, "connection->" + connection);
        }else{
            outputLogReturnFunction("getStatus", RETURN_NULL);
        }

        return statusInfo;
    }

    //
    // Method: getAdmin()
    //
    public String getAdmin() {

        // No native call is made; an empty string is always returned and logged as success.
        outputLogCallFunction("getAdmin");

        outputLogReturnFunction("getAdmin", NO_EXCEPTION);

        return "";
    }

    //
    // Method: getLocation()
    //
    public String getLocation() {

        // Like getAdmin, this always returns an empty string without any native call.
        outputLogCallFunction("getLocation");

        outputLogReturnFunction("getLocation", NO_EXCEPTION);

        return "";
    }

    //
    // Method: setConnectionEventListener
    //
    public void setConnectionEventListener(ConnectionListener listener) {

        // The same rule as setReceiveEventListener applies: ignored without a handle, otherwise
        // replaced by the argument.
        if (mCommBoxHandle == 0) {
            return;
        }

        if (listener != null) {
            mConnectionListener = listener;
        } else {
            mConnectionListener = null;
        }
    }

    //
    // Method: onConnection
    //
    private void onConnection(int eventtype) {

        // The event is logged on every call, but forwarded only when a listener is set.
        outputLogCallFunction("onConnection", eventtype);

        if (mConnectionListener != null) {
            outputLogEvent("onConnection", eventtype);

            mConnectionListener.onConnection(this, eventtype);
        }
        // The event type is logged in the status-code position, not NO_EXCEPTION.
        outputLogReturnFunction("onConnection", eventtype);
    }


    //////////////////////////////////////////////////////////////
    //Reflection method
    //////////////////////////////////////////////////////////////
    private void initializeOutputLogFunctions(Context context) throws Epos2Exception{
        try{
            mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
            // Each logging method is resolved by exact parameter types. A mismatch throws here and
            // leaves that method and every later one null.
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

            // The log settings are read with the caller's context before the first log call is
            // made.
            mReadLogSettingsMethod.invoke(mClassOutputLog, context);
        }catch(Exception e){
            // The exception is printed and not rethrown, so construction continues without
            // logging.
            e.printStackTrace();
        }
    }

    /**
     * Each helper tags the entry with the current mCommBoxHandle and swallows every exception,
     * including a null Method, so logging never affects the caller's result.
     */
    private void outputLogCallFunction(String functionName, Object... params){
        try{
            mOutputLogCallFunctionMethod.invoke(mClassOutputLog, functionName, mCommBoxHandle, params);
        }catch(Exception e){
        }
    }

    private void outputLogReturnFunction(String functionName, int code, Object... params){
        try{
            mOutputLogReturnFunctionMethod.invoke(mClassOutputLog, functionName, mCommBoxHandle, code, params);
        }catch(Exception e){
        }
    }

    private void outputException(String functionName, Exception e){
        try{
            mOutputExceptionMethod.invoke(mClassOutputLog, functionName, mCommBoxHandle, e);
        }catch(Exception ex){
        }
    }

    private void outputLogEvent(String functionName, Object... params){
        try{
            mOutputLogEventMethod.invoke(mClassOutputLog, functionName, mCommBoxHandle, params);
        }catch(Exception e){
        }
    }

}

/*
 * Wraps a native barcode scanner handle. The constructor first sets up reflective logging, then
 * initializes the native environment and creates the handle. connect and disconnect act on that
 * handle and turn a nonzero native status into Epos2Exception, and finalize disconnects and
 * destroys it. Scan data and connection events go through onScanData and onConnection to listeners
 * registered by the setters. Each step is bracketed by entry and return records sent to OutputLog
 * through cached Method objects, and logging failures are swallowed.
 */
package com.epson.epos2.barcodescanner;

import android.content.Context;

import com.epson.epos2.ConnectionListener;
import com.epson.epos2.Epos2Exception;

import java.lang.reflect.Method;

public
class BarcodeScanner{

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Var

  private long mScannerHandle = 0L;
  /**
   * Kept for the native connect call, which receives it as its context argument.
   */
  private Context mContext = null;

  private ScanListener mScanListener = null;
  private ConnectionListener mConnectionListener = null;

  // OutputLog Class Methods.
  private Class<?> mClassOutputLog = null;
  /**
   * Set once by initializeOutputLogFunctions; if the lookup fails they stay null, each wrapper's
   * invoke then throws, and the wrapper swallows it, so logging stops silently.
   */
  private Method mOutputLogCallFunctionMethod = null;
  private Method mOutputLogReturnFunctionMethod = null;
  private Method mOutputExceptionMethod = null;
  private Method mOutputLogEventMethod = null;
  private Method mReadLogSettingsMethod = null;

  private static final int NO_EXCEPTION = 0;
  /**
   * Codes used only in return records: RETURN_NULL_CHARACTER for string getters that give back ""
   * or null, and RETURN_NULL when getStatus gets null.
   */
  private static final int RETURN_NULL_CHARACTER = 0x0100;
  private static final int RETURN_NULL = 0x0101;

  public static final int TRUE = 1;
  public static final int FALSE = 0;
  public static final int PARAM_DEFAULT = -2;

  public static final int EVENT_RECONNECTING     = 0;
  public static final int EVENT_RECONNECT        = 1;
  public static final int EVENT_DISCONNECT       = 2;

  // Last connection state reported by getStatus.
  private static int connection = 0;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Define native functions.
  private native int nativeEpos2CreateHandle(long[] handle);
  private native int nativeEpos2DestroyHandle(long handle);
  private native int nativeEpos2Connect(long handle, String target, long timeout,
                                        Object context);
  private native int nativeEpos2Disconnect(long handle);
  protected native ScannerStatusInfo nativeEpos2GetStatus(long handle);
  protected native String nativeEpos2GetAdmin(long handle);
  protected native String nativeEpos2GetLocation(long handle);

  static {
    try {
      System.loadLibrary("epos2");
    } catch(NoClassDefFoundError e) {
    }
  }

  /**
   * Logging is set up first so the constructor itself is logged, with handle 0 since none exists
   * yet. Native environment failures are logged and printed but not rethrown. Only a failed handle
   * creation makes the constructor throw.
   */
  public BarcodeScanner(Context context) throws Epos2Exception {
    // Method initialization.
    initializeOutputLogFunctions(context);

    // OutputLog settings.
    outputLogCallFunction("BarcodeScanner", context);

    try {
      // Initialize Native Environment.
      Class<?> classInitializer = Class.forName("com.epson.epos2.NativeInitializer");
      Method initializeMethod = classInitializer.getDeclaredMethod("initializeNativeEnv",
                                                                   Context.class);
      initializeMethod.setAccessible(true);
      initializeMethod.invoke(classInitializer, context);
    }catch (Exception e) {
      outputException("BarcodeScanner", e);
      e.printStackTrace();
    }

    mContext = context;
    initializeScannerInstance();

    // OutputLog settings.
    outputLogReturnFunction("BarcodeScanner", NO_EXCEPTION, context);
  }

  protected void initializeScannerInstance() throws Epos2Exception {
    long[] bufHandle = new long[1];

    // The native call writes the new handle into slot 0; a nonzero result throws before
    // mScannerHandle is assigned, so it stays 0.
    int result = nativeEpos2CreateHandle(bufHandle);
    
    if (result != 0) {
      throw new Epos2Exception(result);
    }

    mScannerHandle = bufHandle[0];

    bufHandle[0] = 0L;
  }

  /**
   * Clears both listeners. For a live handle it disconnects before destroying, ignores the native
   * results, and zeroes the field so the release cannot run twice.
   */
  protected void finalize () throws Throwable {
    // Initialize instance variables.
    mScanListener = null;
    mConnectionListener = null;

    try {
      if (mScannerHandle != 0L) {
        outputLogCallFunction("finalize");

        nativeEpos2Disconnect(mScannerHandle);

        nativeEpos2DestroyHandle(mScannerHandle);

        mScannerHandle = 0L;
      }
    }
    finally {
      super.finalize();
    }
  }

  public void connect(String target, int timeout) throws Epos2Exception {
    outputLogCallFunction("connect", target, timeout);

    try {
      // A null target is rejected with status 1 before the handle or the native layer is touched.
      if (target == null) {
        throw new Epos2Exception(1);
      }

      // Check Handle
      checkHandle();

      int result = nativeEpos2Connect(mScannerHandle,
                                      target,
                                      timeout,
                                      mContext);

      if (result != 0) {
        throw new Epos2Exception(result);
      }
    }
    catch (Epos2Exception ex) {
      // OutputLog settings.
      outputException("connect", ex);
      // A failure is logged twice, as a stack trace and as a return record with the error status,
      // and then the same exception is rethrown to the caller.
      outputLogReturnFunction("connect", ex.getErrorStatus(), target, timeout);
      throw ex;
    }

    // OutputLog settings.
    outputLogReturnFunction("connect", NO_EXCEPTION, target, timeout);
  }

  public void disconnect() throws Epos2Exception {
    outputLogCallFunction("disconnect");

    try {
      // Check Handle
      checkHandle();

      int result = nativeEpos2Disconnect(mScannerHandle);

      if (result != 0) {
        throw new Epos2Exception(result);
      }
    }
    catch (Epos2Exception ex) {
      outputException("disconnect", ex);
      outputLogReturnFunction("disconnect", ex.getErrorStatus());
      throw ex;
    }

    // OutputLog settings.
    outputLogReturnFunction("disconnect", NO_EXCEPTION);
  }

  /**
   * A zero handle means none was created or finalize already released it, and it is reported as
   * status 255.
   */
  protected void checkHandle() throws Epos2Exception {
    if (mScannerHandle == 0L) {
      throw new Epos2Exception(255);
    }
  }

  /**
   * Ignored when there is no handle; passing null clears the listener.
   */
  public void setScanEventListener(ScanListener target) {
    if (mScannerHandle != 0L) {
      if (target != null) {
        mScanListener = target;
      } else {
        mScanListener = null;
      }
    }
  }

  public ScannerStatusInfo getStatus() {
    outputLogCallFunction("getStatus");
    // No handle check is made here, and a null native result is returned as is. The connection
    // value goes into a static field, so it holds whatever the most recently queried scanner of
    // any instance reported.
    ScannerStatusInfo status =  nativeEpos2GetStatus(mScannerHandle);

    if(status != null) {
      // OutputLog settings.
      connection = status.getConnection();
      outputLogReturnFunction("getStatus", NO_EXCEPTION, "connection->"+connection);
    }
    else {
      // OutputLog settings.
      outputLogReturnFunction("getStatus", RETURN_NULL);
    }

    return status;
  }

  /**
   * The scan text reaches the listener only if one is set, but the return record is written either
   * way.
   */
  protected void onScanData(String data){
    outputLogCallFunction("onScanData", data);

    if(mScanListener != null) {
      // OutputLog settings.
      outputLogEvent("onScanData", data);
      mScanListener.onScanData(this, data);
    }

    // OutputLog settings.
    outputLogReturnFunction("onScanData", NO_EXCEPTION, data);
  }

  public String getAdmin() {
    String admin = null;

    // OutputLog settings.
    outputLogCallFunction("getAdmin");

    // With no handle the result is "" rather than null, while a null from the native call is
    // passed back as null; both are logged with RETURN_NULL_CHARACTER.
    if (mScannerHandle == 0L) {
      // OutputLog settings.
      outputLogReturnFunction("getAdmin", RETURN_NULL_CHARACTER);

      return "";
    }

    admin = nativeEpos2GetAdmin(mScannerHandle);

    if (admin == null) {
      // OutputLog settings.
      outputLogReturnFunction("getAdmin", RETURN_NULL_CHARACTER);
    }else {
      // OutputLog settings.
      outputLogReturnFunction("getAdmin", NO_EXCEPTION, admin);
    }

    return admin;
  }

  public String getLocation() {
    String location = null;

    // OutputLog settings.
    outputLogCallFunction("getLocation");

    if (mScannerHandle == 0L) {
      // OutputLog settings.
      outputLogReturnFunction("getLocation", RETURN_NULL_CHARACTER);

      return "";
    }

    location = nativeEpos2GetLocation(mScannerHandle);

    if (location == null) {
      // OutputLog settings.
      outputLogReturnFunction("getLocation", RETURN_NULL_CHARACTER);
    }else {
      // OutputLog settings.
      outputLogReturnFunction("getLocation", NO_EXCEPTION, location);
    }

    return location;
  }

  public void setConnectionEventListener(ConnectionListener listener) {
    if (mScannerHandle != 0L) {
      if (listener != null) {
        mConnectionListener = listener;
      } else {
        mConnectionListener = null;
      }
    }
  }

  /**
   * The return record puts connectType in the return-code slot and carries no parameter list.
   */
  private void onConnection(int connectType){

    // OutputLog settings.
    outputLogCallFunction("onConnection", connectType);

    if(mConnectionListener != null) {
      outputLogEvent("onConnection", connectType);
      mConnectionListener.onConnection(this, connectType);
    }

    // OutputLog settings.
    outputLogReturnFunction("onConnection", connectType);
  }

  /**
   * Looks up the five OutputLog methods, makes them accessible, and runs readLogSettings once with
   * the context. Any exception along the way is printed and swallowed, which leaves the remaining
   * Method fields null.
   */
  private void initializeOutputLogFunctions(Context context) throws Epos2Exception {
    try {
      mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
      mOutputLogCallFunctionMethod  =
          mClassOutputLog.getDeclaredMethod("outputLogCallFunction", String.class, long.class, Object[].class);
      mOutputLogCallFunctionMethod.setAccessible(true);
      mOutputLogReturnFunctionMethod =
          mClassOutputLog.getDeclaredMethod("outputLogReturnFunction",
              String.class, long.class, int.class, Object[].class);
      mOutputLogReturnFunctionMethod.setAccessible(true);
      mOutputExceptionMethod =
          mClassOutputLog.getDeclaredMethod("outputException",
              String.class, long.class, Exception.class);
      mOutputExceptionMethod.setAccessible(true);
      mOutputLogEventMethod =
          mClassOutputLog.getDeclaredMethod("outputLogEvent", String.class, long.class, Object[].class);
      mOutputLogEventMethod.setAccessible(true);
      mReadLogSettingsMethod =
          mClassOutputLog.getDeclaredMethod("readLogSettings", new Class[] {Context.class});
      mReadLogSettingsMethod.setAccessible(true);
      mReadLogSettingsMethod.invoke(mClassOutputLog, context);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each logging wrapper adds the current handle to the record and swallows any exception from the
   * reflective call.
   */
  private void outputLogCallFunction(String methodName, Object... param) {
    try {
      mOutputLogCallFunctionMethod.invoke(mClassOutputLog, methodName, mScannerHandle, param);
    } catch (Exception e) {}
  }

  private void outputLogReturnFunction(String methodName, int ret, Object... param) {
    try {
      mOutputLogReturnFunctionMethod.invoke(mClassOutputLog, methodName, mScannerHandle, ret, param);
    } catch (Exception e) {}
  }

  private void outputException(String methodName, Exception exception) {
    try {
      mOutputExceptionMethod.invoke(mClassOutputLog, methodName, mScannerHandle, exception);
    } catch (Exception e) {}
  }

  private void outputLogEvent(String methodName, Object... param) {
    try {
      mOutputLogEventMethod.invoke(mClassOutputLog, methodName, mScannerHandle, param);
    } catch (Exception e) {}
  }

}

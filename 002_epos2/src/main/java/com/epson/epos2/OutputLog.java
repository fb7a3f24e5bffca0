/*
 * Formats SDK trace records and hands them to the native logger. Entry, return, exception and
 * event calls each choose a record type, then use one of three builders. Argument lists become a
 * parenthesized string, return records also carry a status code, and exception records carry the
 * stack trace. Every record ends in nativeLogOutput with the caller's handle. readLogSettings
 * collects device and storage details for the native side, and BarcodeScanner reaches all of these
 * public methods through reflection.
 */
package com.epson.epos2;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

class OutputLog {
	/**
	 * LOGIF_RETURN_NONE fills the return-code slot of records that have no result; it shares the
	 * value 0 with LOGIF_FUNC_IN, which is a record type, not a code.
	 */
	private static final int LOGIF_RETURN_NONE = 0x0;
	private static final int LOGIF_FUNC_IN = 0x0;
	private static final int LOGIF_FUNC_OUT_WITH_RET = 0x1;
	private static final int LOGIF_FUNC_OUT_WITHOUT_RET = 0x2;
	private static final int LOGIF_FUNC_CB_EVENT = 0x3;

	protected static native int nativeReadLogSettings(String libPath, String osname, String osver,
													  String hostname, String ipaddr, String lastlogpath,
													  String saveoption, String savesize);

	protected static native void nativeLogOutput(int logType, long handle, String methodName, int retcode,
												 String logdata);
	
	public static void outputLogCallFunction(String methodName, long handle, Object... param) {
		processOutputLogData(LOGIF_FUNC_IN, handle, methodName, param);
	}

	public static void outputLogReturnFunction(String methodName, long handle, int ret, Object... param) {
		processOutputLogDataWithResult(LOGIF_FUNC_OUT_WITH_RET, handle, methodName, ret, param);
	}

	public static void outputException(String methodName, long handle, Exception ex) {
		processOutputExceptionLog(LOGIF_FUNC_OUT_WITHOUT_RET, handle, methodName, ex);
	}

	public static void outputLogEvent(String methodName, long handle, Object... param) {
		processOutputLogData(LOGIF_FUNC_CB_EVENT, handle, methodName, param);
	}

	public static void readLogSettings(Context context) {
		String libPath = "";
		String osname = "Android";
		String osver = Build.VERSION.RELEASE;
		String hostname = Build.MODEL;
		long totalRamSize = 0;
		long freeRamSize = 0;
		long freeStorageSize = 0;
		String ramSize = "";
		String storageSize = "";

		if(context != null) {
			try {
				// Same fallback as in Log: a null context or external files directory leaves the
				// path empty instead of failing.
				libPath = context.getExternalFilesDir(null).toString();
			} catch (Exception e) {
				libPath = "";
			}
		}
		
		// Sizes are in bytes from StatFs over each directory's file system, and -1 marks a path
		// that StatFs rejects.
		totalRamSize = getTotalMemorySize(Environment.getDataDirectory());
		freeRamSize = getFreeMemorySize(Environment.getDataDirectory());
		freeStorageSize = getFreeMemorySize(Environment.getExternalStorageDirectory());
		
		// For example, 2000 free bytes out of 8000 gives "2000/8000".
		ramSize = String.format("%d/%d", freeRamSize, totalRamSize);
		storageSize = String.format("%d", freeStorageSize);

		try {
			nativeReadLogSettings(libPath, "NOT_USE", "NOT_USE", osname,
								  osver, hostname, ramSize, storageSize);
		} catch (Exception e) {
		}
	}

	private static void processOutputLogData(int logType, long handle, String methodName, Object[] param) {
		// sep is empty before the first item, so no leading comma appears: parameters "abc", 5 and
		// null give "(abc, 5, null)", and a null or empty array gives "()".
		String str = "(";
		String sep = "";
		int i = 0;

		if (param != null) {
			for (i = 0; i < param.length; i++) {

				str = str + sep;

				if (param[i] == null) {
					str = str + "null";
				} else if (param[i] instanceof String) {
					str = str + param[i];
				} else
					str = str + param[i].toString();

				sep = ", ";
			}
		}

		str = str + ")";

		OutputLog.nativeLogOutput(logType, handle, methodName, LOGIF_RETURN_NONE, str);
	}

	private static void processOutputLogDataWithResult(int logType, long handle, String methodName,
													   int ret, Object[] param) {
		String str = "(";
		String sep = "";
		int i = 0;

		if (param != null) {
			for (i = 0; i < param.length; i++) {

				str = str + sep;

				if (param[i] == null) {
					str = str + "null";
				} else if (param[i] instanceof String) {
					str = str + param[i];
				} else
					str = str + param[i].toString();

				sep = ", ";
			}
		}

		str = str + ")";

		OutputLog.nativeLogOutput(logType, handle, methodName, ret, str);
	}

	private static void processOutputExceptionLog(int logType, long handle, String methodName, Exception ex) {

		StringWriter messageBuf = new StringWriter();
		PrintWriter pw = new PrintWriter(messageBuf);
		
		// Writes the whole stack trace, including causes, into the buffer, so the log keeps the
		// full text rather than just the message.
		ex.printStackTrace(pw);

		pw.flush();

		OutputLog.nativeLogOutput(logType, handle, methodName, LOGIF_RETURN_NONE, messageBuf.toString());
	}

	private static long getTotalMemorySize(File path) {
		long     ts = 0;

		try {
			StatFs fs = new StatFs(path.getAbsolutePath());

			// The count is cast to long before multiplying, so 4096-byte blocks times 1,000,000
			// blocks gives 4,096,000,000 instead of overflowing int.
			ts = fs.getBlockSize() * (long)fs.getBlockCount();
		} catch (IllegalArgumentException e) {
			ts = -1;
		}

		return ts;
	}

	private static long getFreeMemorySize(File path) {
		long     fs = 0;

		try {
			StatFs stat = new StatFs( path.getAbsolutePath() );

			fs = stat.getBlockSize() * (long)stat.getAvailableBlocks();
		} catch (IllegalArgumentException e) {
			fs = -1;
		}

		return fs;
	}
}

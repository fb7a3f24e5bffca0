/*
 * Checks Log.setLogSettings through the records it produces: storage output to epos2.log in the
 * external files folder, TCP output to a local server, the size cap, bad arguments and saved
 * permanent settings. A record is a tab-separated line with its kind (CALL, RETURN or EXCEPTION),
 * a number, the method name, a status and the arguments in parentheses. The @After method turns
 * output off after each test.
 */
package com.epson.epos2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.epson.epos2.barcodescanner.BarcodeScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class LogTest extends DeviceTest {
    private static File logFile() {
        return new File(context().getExternalFilesDir(null), "epos2.log");
    }

    @After
    public void disableLog() throws Exception {
        Log.setLogSettings(context(), Log.PERIOD_TEMPORARY, Log.OUTPUT_DISABLE, "", 0, 1, Log.LOGLEVEL_LOW);
    }

    @Test
    public void storageRecordsCallsReturnsAndExceptions() throws Exception {
        Log.setLogSettings(context(), Log.PERIOD_TEMPORARY, Log.OUTPUT_STORAGE, "", 0, 100, Log.LOGLEVEL_LOW);
        BarcodeScanner scanner = new BarcodeScanner(context());
        scanner.connect("TCP:127.0.0.1[log1]", 3000);
        // A null target fails with status 1, and the log must show that as an EXCEPTION record
        // plus a RETURN record with status 1 and "(null, 3000)".
        assertStatus(1, () -> scanner.connect(null, 3000));
        scanner.disconnect();
        String log = new String(Files.readAllBytes(logFile().toPath()));
        // (?s) lets .* cross line breaks, so each pattern finds its record anywhere in the file,
        // and the \n pins the argument list to the end of that record.
        assertTrue(log, log.matches("(?s).*\tCALL\t[1-9][0-9]*\tconnect\t0\t\\(TCP:127.0.0.1\\[log1\\], 3000\\)\n.*"));
        assertTrue(log, log.matches("(?s).*\tRETURN\t[1-9][0-9]*\tconnect\t0\t\\(TCP:127.0.0.1\\[log1\\], 3000\\)\n.*"));
        assertTrue(log, log.matches("(?s).*\tEXCEPTION\t[1-9][0-9]*\tconnect\t0\tcom.epson.epos2.Epos2Exception.*"));
        assertTrue(log, log.matches("(?s).*\tRETURN\t[1-9][0-9]*\tconnect\t1\t\\(null, 3000\\)\n.*"));
    }

    @Test
    public void storageKeepsWithinSize() throws Exception {
        Log.setLogSettings(context(), Log.PERIOD_TEMPORARY, Log.OUTPUT_STORAGE, "", 0, 1, Log.LOGLEVEL_LOW);
        for (int i = 0; i < 20; i++) {
            new BarcodeScanner(context()).getStatus();
        }
        // With size 1 the file must stay within 1024 bytes, however many records the 20
        // constructions and getStatus calls produce.
        assertTrue(logFile().length() <= 1024);
    }

    @Test
    public void tcpSendsRecords() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The server was bound to port 0, so the system chose a free port, and the log is
            // pointed at it.
            Log.setLogSettings(context(), Log.PERIOD_TEMPORARY, Log.OUTPUT_TCP, "127.0.0.1", server.getLocalPort(), 100,
                               Log.LOGLEVEL_LOW);
            new BarcodeScanner(context());
            try (Socket s = server.accept()) {
                String record = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                // The constructor's CALL is the first record sent, so creating one scanner is
                // enough to make the log connect.
                assertTrue(record, record.matches(".*\tCALL\t0\tBarcodeScanner\t0\t\\(.*"));
            }
        }
    }

    @Test
    public void disabledWritesNothing() throws Exception {
        new BarcodeScanner(context()).getStatus();
        assertFalse(logFile().exists());
    }

    @Test
    public void badValuesThrow() throws Exception {
        // Period 7, and TCP output to port 0, must each be refused with status 1.
        assertStatus(1, () -> Log.setLogSettings(context(), 7, Log.OUTPUT_STORAGE, "", 0, 100, Log.LOGLEVEL_LOW));
        assertStatus(1, () -> Log.setLogSettings(context(), Log.PERIOD_TEMPORARY, Log.OUTPUT_TCP, "127.0.0.1", 0, 100,
                                                 Log.LOGLEVEL_LOW));
    }

    @Test
    public void permanentSettingsAreSavedAndReadBack() throws Exception {
        File saved = new File(context().getExternalFilesDir(null), "epos2_log_settings");
        // PERIOD_PERMANENT must write epos2_log_settings, and a scanner created afterwards must
        // log to storage.
        Log.setLogSettings(context(), Log.PERIOD_PERMANENT, Log.OUTPUT_STORAGE, "", 0, 100, Log.LOGLEVEL_LOW);
        assertTrue(saved.exists());
        new BarcodeScanner(context());
        assertTrue(logFile().exists());
    }
}

/*
 * Checks BarcodeScanner against one DeviceStandIn shared by the whole class: connected() opens a
 * scanner on a named device, and the tests drive the device with send() and read its records with
 * waitFor(). Each test uses its own device name, so one test's "close scanner <name>" record
 * cannot satisfy another test's wait. Barcodes arrive on another thread, so they go through a
 * blocking queue that is polled with a timeout.
 */
package com.epson.epos2.barcodescanner;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.epson.epos2.Epos2Exception;

import devicestub.DeviceStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    /**
     * Started before the first test and closed after the last; the admin and location given here
     * are what getAdmin and getLocation must return.
     */
    private static DeviceStandIn device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStandIn("Admin1", "Counter1");
    }

    @AfterClass
    public static void stopDevice() {
        device.close();
    }

    private static BarcodeScanner connected(String name) throws Exception {
        BarcodeScanner scanner = new BarcodeScanner(RuntimeEnvironment.getApplication());
        scanner.connect("TCP:127.0.0.1[" + name + "]", BarcodeScanner.PARAM_DEFAULT);
        return scanner;
    }

    @Test
    public void scannerReceivesBarcodesWithBuffering() throws Exception {
        BarcodeScanner scanner = connected("scan1");
        BlockingQueue<String> codes = new LinkedBlockingQueue<>();
        scanner.setScanEventListener((obj, data) -> codes.add(data));
        scanner.setBufferingEnabled(BarcodeScanner.TRUE);
        device.send("4901234567894");
        device.send("ABC-123");
        assertEquals("4901234567894", codes.poll(5, SECONDS));
        assertEquals("ABC-123", codes.poll(5, SECONDS));
        scanner.setBufferingEnabled(BarcodeScanner.FALSE);
        assertEquals(BarcodeScanner.TRUE, scanner.getStatus().getConnection());
        assertEquals("Admin1", scanner.getAdmin());
        assertEquals("Counter1", scanner.getLocation());
        scanner.disconnect();
        // The device records the close on its own thread, so the test waits up to 5 s for that
        // record before checking the connection status.
        assertTrue(device.waitFor("close scanner scan1", 5000));
        assertEquals(BarcodeScanner.FALSE, scanner.getStatus().getConnection());
    }

    @Test
    public void finalizedScannerIsClosedInTheBackground() throws Exception {
        connected("scan5");
        // Nothing holds the scanner, so each pass asks for collection and finalization and then
        // waits 100 ms for the close record, for at most 50 passes.
        for (int i = 0; i < 50 && !device.waitFor("close scanner scan5", 100); i++) {
            System.gc();
            System.runFinalization();
        }
        assertTrue(device.waitFor("close scanner scan5", 100));
    }

    @Test
    public void badBufferingValueAndReleasedHandle() throws Throwable {
        BarcodeScanner scanner = connected("scan6");
        try {
            // 2 is neither TRUE nor FALSE, so the call must fail with status 1.
            scanner.setBufferingEnabled(2);
            fail("no Epos2Exception");
        } catch (Epos2Exception e) {
            assertEquals(1, e.getErrorStatus());
        }
        // Calling finalize directly releases the handle but leaves the object usable, so the calls
        // after it show how a released scanner answers: null status and admin, and status 1 on
        // connect.
        scanner.finalize();
        assertTrue(device.waitFor("close scanner scan6", 5000));
        assertNull(scanner.getStatus());
        assertNull(scanner.getAdmin());
        try {
            scanner.connect("TCP:127.0.0.1[scan6]", 3000);
            fail("no Epos2Exception");
        } catch (Epos2Exception e) {
            assertEquals(1, e.getErrorStatus());
        }
    }
}

/*
 * Checks BarcodeScanner against the device shared through DeviceTest. It covers barcodes, admin
 * and location on a working connection, the statuses that connect and disconnect fail with, and
 * how a scanner answers after its handle is released. Each test connects under its own device
 * name, so the close records it waits for are its own.
 */
package com.epson.epos2.barcodescanner;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.epson.epos2.DeviceTest;

import devicestub.DeviceStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class BarcodeScannerTest extends DeviceTest {
    @Test
    public void scannerReceivesBarcodesFromDevice() throws Exception {
        BarcodeScanner scanner = new BarcodeScanner(context());
        BlockingQueue<String> codes = new LinkedBlockingQueue<>();
        scanner.setScanEventListener((obj, data) -> codes.add(data));
        scanner.connect("TCP:127.0.0.1[scan2]", BarcodeScanner.PARAM_DEFAULT);
        device.send("4901234567894");
        device.send("ABC-123");
        assertEquals("4901234567894", codes.poll(5, SECONDS));
        assertEquals("ABC-123", codes.poll(5, SECONDS));
        assertEquals(BarcodeScanner.TRUE, scanner.getStatus().getConnection());
        assertEquals("Admin2", scanner.getAdmin());
        assertEquals("Counter2", scanner.getLocation());
        scanner.disconnect();
        assertTrue(device.waitFor("close scanner scan2", 5000));
        assertEquals(BarcodeScanner.FALSE, scanner.getStatus().getConnection());
    }

    @Test
    public void connectErrors() throws Exception {
        BarcodeScanner scanner = new BarcodeScanner(context());
        assertStatus(1, () -> scanner.connect(null, 1000));
        // A "BT:" target is refused with status 1, the same as a null target or a negative
        // timeout.
        assertStatus(1, () -> scanner.connect("BT:00:01:90:00:00:01", 1000));
        assertStatus(1, () -> scanner.connect("TCP:127.0.0.1[scan]", -5));
        scanner.connect("TCP:127.0.0.1[scan3]", 3000);
        // A second connect on a connected scanner fails with status 5, and so does a second
        // disconnect.
        assertStatus(5, () -> scanner.connect("TCP:127.0.0.1[scan3]", 3000));
        scanner.disconnect();
        assertStatus(5, scanner::disconnect);
        // With the device closed, connect fails with status 255; the finally block starts a new
        // device so the later tests still find one.
        device.close();
        try {
            assertStatus(255, () -> scanner.connect("TCP:127.0.0.1[scan3]", 3000));
        } finally {
            device = new DeviceStandIn("Admin2", "Counter2");
        }
    }

    @Test
    public void releasedHandleIsRejected() throws Throwable {
        BarcodeScanner scanner = new BarcodeScanner(context());
        scanner.connect("TCP:127.0.0.1[scan4]", 3000);
        // After a direct finalize, connect fails with 255, getStatus returns null and getAdmin
        // returns an empty string.
        scanner.finalize();
        assertTrue(device.waitFor("close scanner scan4", 5000));
        assertStatus(255, () -> scanner.connect("TCP:127.0.0.1[scan4]", 3000));
        assertNull(scanner.getStatus());
        assertEquals("", scanner.getAdmin());
    }
}

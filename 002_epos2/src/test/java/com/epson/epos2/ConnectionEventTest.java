/*
 * Checks that a scanner, a serial device and a comm box connected to the same device each get
 * EVENT_DISCONNECT when the device drops its clients. A single listener serves all three objects
 * and stores the last event type under each object. A latch of 3 lets the test wait for three
 * events before it checks them.
 */
package com.epson.epos2;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epson.epos2.barcodescanner.BarcodeScanner;
import com.epson.epos2.commbox.CommBox;
import com.epson.epos2.simpleserial.SimpleSerial;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ConnectionEventTest extends DeviceTest {
    @Test
    public void droppedConnectionsGiveDisconnectEvents() throws Exception {
        Map<Object, Integer> events = new ConcurrentHashMap<>();
        CountDownLatch dropped = new CountDownLatch(3);
        ConnectionListener listener = (obj, type) -> {
            events.put(obj, type);
            dropped.countDown();
        };
        BarcodeScanner scanner = new BarcodeScanner(context());
        scanner.setConnectionEventListener(listener);
        scanner.connect("TCP:127.0.0.1[drop]", 3000);
        SimpleSerial serial = new SimpleSerial(context());
        serial.setConnectionEventListener(listener);
        serial.connect("TCP:127.0.0.1[drop]", 3000);
        CommBox box = new CommBox(context());
        box.setConnectionEventListener(listener);
        box.connect("TCP:127.0.0.1[drop]", 3000, "A");

        // dropClients shuts down each socket from the device side, so each object learns of the
        // loss from its own connection and not from a disconnect call.
        device.dropClients();
        assertTrue(dropped.await(5, SECONDS));
        assertEquals(Integer.valueOf(BarcodeScanner.EVENT_DISCONNECT), events.get(scanner));
        assertEquals(Integer.valueOf(SimpleSerial.EVENT_DISCONNECT), events.get(serial));
        assertEquals(Integer.valueOf(CommBox.EVENT_DISCONNECT), events.get(box));
        // After the event, the objects must also report that they are no longer connected.
        assertEquals(BarcodeScanner.FALSE, scanner.getStatus().getConnection());
        assertEquals(CommBox.FALSE, box.getStatus().getConnection());
    }
}

/*
 * Checks SimpleSerial in both directions. Bytes from sendCommand show up in the device's records
 * as "serial ser1: <text>", and each line from device.send reaches the listener with its newline.
 * It also checks status, admin and location while connected, and the status for a null command and
 * for a send after disconnect.
 */
package com.epson.epos2.simpleserial;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epson.epos2.DeviceTest;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class SimpleSerialTest extends DeviceTest {
    @Test
    public void bytesGoBothWays() throws Exception {
        SimpleSerial serial = new SimpleSerial(context());
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        serial.setReceiveEventListener((obj, data) -> received.add(data));
        serial.connect("TCP:127.0.0.1[ser1]", SimpleSerial.PARAM_DEFAULT);
        serial.sendCommand("AB".getBytes(StandardCharsets.UTF_8));
        // Each command is awaited before the next, because the device records whatever one read
        // returns, and two quick sends could be recorded together as "serial ser1: ABCD".
        assertTrue(device.waitFor("serial ser1: AB", 5000));
        serial.sendCommand("CD".getBytes(StandardCharsets.UTF_8));
        assertTrue(device.waitFor("serial ser1: CD", 5000));
        device.send("x1");
        // The device appends "\n" to each line it sends, so "x1" arrives as three bytes.
        assertArrayEquals("x1\n".getBytes(StandardCharsets.UTF_8), received.poll(5, SECONDS));
        device.send("y2");
        assertArrayEquals("y2\n".getBytes(StandardCharsets.UTF_8), received.poll(5, SECONDS));
        assertEquals(SimpleSerial.TRUE, serial.getStatus().getConnection());
        assertEquals("Admin2", serial.getAdmin());
        assertEquals("Counter2", serial.getLocation());
        assertStatus(1, () -> serial.sendCommand(null));
        serial.disconnect();
        assertTrue(device.waitFor("close serial ser1", 5000));
        assertStatus(5, () -> serial.sendCommand(new byte[] {1}));
    }
}

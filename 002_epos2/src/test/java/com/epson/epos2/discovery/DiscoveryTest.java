package com.epson.epos2.discovery;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.epson.epos2.DeviceTest;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DiscoveryTest extends DeviceTest {
    private final BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void announce() {
        device.announce(Discovery.TYPE_SCANNER, "scan9", "Scanner9", "00:11:22:33:44:55");
        device.announce(Discovery.TYPE_SERIAL, "", "Serial9", "00:11:22:33:44:66");
    }

    private static FilterOption filter(int deviceType) {
        FilterOption filter = new FilterOption();
        filter.setBroadcast("127.0.0.1");
        filter.setDeviceType(deviceType);
        return filter;
    }

    private static String describe(DeviceInfo d) {
        return d.getDeviceType() + " " + d.getTarget() + " " + d.getDeviceName() + " " + d.getIpAddress() + " "
               + d.getMacAddress() + " [" + d.getBdAddress() + "]";
    }

    @Test
    public void findsAnnouncedDevices() throws Exception {
        Discovery.start(context(), filter(Discovery.TYPE_ALL), found::add);
        assertTrue(Discovery.isRunning());
        Set<String> devices = new TreeSet<>();
        devices.add(describe(found.poll(5, SECONDS)));
        devices.add(describe(found.poll(5, SECONDS)));
        Discovery.stop();
        assertFalse(Discovery.isRunning());
        assertEquals(Set.of("4 TCP:127.0.0.1[scan9] Scanner9 127.0.0.1 00:11:22:33:44:55 []",
                            "5 TCP:127.0.0.1 Serial9 127.0.0.1 00:11:22:33:44:66 []"), devices);
    }

    @Test
    public void deviceTypeFilterKeepsItsType() throws Exception {
        Discovery.start(context(), filter(Discovery.TYPE_SERIAL), found::add);
        assertEquals("Serial9", found.poll(5, SECONDS).getDeviceName());
        // Nothing more may arrive within 1.5 s, which shows that the scanner was filtered out.
        assertNull(found.poll(1500, MILLISECONDS));
        Discovery.stop();
    }

    @Test
    public void startAndStopErrors() throws Exception {
        // stop without a running search fails with status 5. A null filter, a null listener or
        // device type 9 fail with status 1 and leave nothing running. A second start while a
        // search runs fails with status 5.
        assertStatus(5, Discovery::stop);
        assertStatus(1, () -> Discovery.start(context(), null, found::add));
        assertStatus(1, () -> Discovery.start(context(), filter(Discovery.TYPE_ALL), null));
        assertStatus(1, () -> Discovery.start(context(), filter(9), found::add));
        assertFalse(Discovery.isRunning());
        Discovery.start(context(), filter(Discovery.TYPE_ALL), found::add);
        assertStatus(5, () -> Discovery.start(context(), filter(Discovery.TYPE_ALL), found::add));
        Discovery.stop();
        assertStatus(5, Discovery::stop);
    }
}

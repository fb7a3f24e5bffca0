package com.epson.epos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import devicestub.DeviceStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs a test class in the host against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    /**
     * Protected and not final, because a test may close the device and start a new one, as
     * connectErrors does.
     */
    protected static DeviceStandIn device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new DeviceStandIn("Admin2", "Counter2");
    }

    @AfterClass
    public static void stopDevice() {
        device.close();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected interface Call {
        void run() throws Exception;
    }

    protected static void assertStatus(int status, Call call) throws Exception {
        try {
            call.run();
            fail("no Epos2Exception");
        } catch (Epos2Exception e) {
            assertEquals(status, e.getErrorStatus());
        }
    }
}

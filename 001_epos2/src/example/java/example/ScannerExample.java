package example;

import android.content.Context;

import com.epson.epos2.barcodescanner.BarcodeScanner;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.FilterOption;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: the library used as an app uses it, with Robolectric as the Android host. It finds a
 * scanner on this machine, connects to it, prints each barcode that it receives for a while
 * (seconds as the first argument, 60 by default) and disconnects. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample {
    public static void main(String[] args) {
        System.setProperty("example.seconds", args.length > 0 ? args[0] : "60");
        Result result = new JUnitCore().run(ScannerExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long seconds = Long.parseLong(System.getProperty("example.seconds", "60"));

        FilterOption filter = new FilterOption();
        filter.setBroadcast("127.0.0.1");
        filter.setDeviceType(Discovery.TYPE_SCANNER);
        BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
        Discovery.start(context, filter, found::add);
        DeviceInfo info = found.poll(10, TimeUnit.SECONDS);
        Discovery.stop();
        if (info == null) {
            System.out.println("No scanner found: start the device stand-in with announce=4,...");
            return;
        }
        System.out.println("Found " + info.getDeviceName() + " at " + info.getTarget());

        BarcodeScanner scanner = new BarcodeScanner(context);
        scanner.setScanEventListener((obj, data) -> System.out.println("Barcode: " + data));
        scanner.connect(info.getTarget(), BarcodeScanner.PARAM_DEFAULT);
        System.out.println("Connected (admin " + scanner.getAdmin() + ", location " + scanner.getLocation()
                           + "); printing barcodes for " + seconds + " s");
        Thread.sleep(seconds * 1000);
        scanner.disconnect();
        System.out.println("Disconnected");
    }
}

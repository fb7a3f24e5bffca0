/*
 * STAND-IN for the network device that the library's targets name ("TCP:127.0.0.1[<device>]").
 * No such device can be had here. It listens on 127.0.0.1 at the device port (environment
 * variable EPOS2_DEVICE_PORT, default 19100, shared with the native stand-in), over TCP for
 * connections and over UDP for discovery queries:
 *  - a client's first line is "OPEN\t<kind>\t<device>\t<id>"; the device answers
 *    "<admin>\t<location>" (its settings);
 *  - each line of its standard input, or of send(), goes to the scanner and serial clients;
 *  - what the clients send is printed and recorded; a comm box line "<sender>\t<receiver>\t<text>"
 *    is relayed to the other clients of the same box;
 *  - a "DISCOVER" datagram is answered with one "DEVICE\t<type>\t<id>\t<name>\t<mac>" datagram
 *    per announced device.
 * Start: java -cp stubs/target/classes devicestub.DeviceStandIn [admin=A] [location=L]
 *        [announce=TYPE,ID,NAME,MAC ...]
 */
package devicestub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn implements Closeable {
    private final ServerSocket server = new ServerSocket();
    private final DatagramSocket udp;
    private final String admin;
    private final String location;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String> announced = new CopyOnWriteArrayList<>();
    private final List<String> seen = new ArrayList<>();
    private final Thread[] listeners;

    private static final class Client {
        final Socket socket;
        String kind = "";
        String device = "";

        Client(Socket socket) {
            this.socket = socket;
        }
    }

    public static int port() {
        String value = System.getenv("EPOS2_DEVICE_PORT");
        return value == null || value.isEmpty() ? 19100 : Integer.parseInt(value);
    }

    public DeviceStandIn(String admin, String location) throws IOException {
        this.admin = admin;
        this.location = location;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback, port()));
        udp = new DatagramSocket(new InetSocketAddress(loopback, port()));
        // Waits that time out, so that close() ends them without relying on a signal.
        server.setSoTimeout(200);
        udp.setSoTimeout(200);
        listeners = new Thread[] {start(this::accept), start(this::answerQueries)};
    }

    private static Thread start(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Announces a device to discovery queries. */
    public void announce(int type, String deviceId, String name, String mac) {
        announced.add("DEVICE\t" + type + "\t" + deviceId + "\t" + name + "\t" + mac);
    }

    /** Sends one line to every scanner and serial client. */
    public void send(String line) {
        for (Client c : clients) {
            if (!c.kind.equals("commbox")) {
                write(c, line);
            }
        }
    }

    /** Drops every connection, as a device that goes away. */
    public void dropClients() {
        for (Client c : clients) {
            try {
                // Ends the connection at once, even while its thread is in a read.
                c.socket.shutdownOutput();
                c.socket.shutdownInput();
            } catch (IOException e) {
                // already closed
            }
            closeQuietly(c.socket);
        }
    }

    /** Waits until the device has recorded the given entry, as "open scanner dev", "serial dev:
     *  text" or "close scanner dev". */
    public boolean waitFor(String entry, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (seen) {
            while (!seen.contains(entry) && System.currentTimeMillis() < end) {
                seen.wait(50);
            }
            return seen.contains(entry);
        }
    }

    private void record(String entry) {
        System.out.println(entry);
        synchronized (seen) {
            seen.add(entry);
            seen.notifyAll();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Client c = new Client(server.accept());
                start(() -> serve(c));
            } catch (IOException e) {
                // timed out, or closed
            }
        }
    }

    private void serve(Client c) {
        try {
            InputStream in = c.socket.getInputStream();
            String[] open = (readLine(in) + "\t\t\t").split("\t", -1);
            if (!open[0].equals("OPEN")) {
                return;
            }
            c.kind = open[1];
            c.device = open[2];
            clients.add(c);
            record("open " + c.kind + " " + c.device + " " + open[3]);
            write(c, admin + "\t" + location);
            byte[] buf = new byte[4096];
            int n;
            String line;
            if (c.kind.equals("commbox")) {
                while ((line = readLine(in)) != null) {
                    record("commbox " + c.device + ": " + line);
                    for (Client other : clients) {
                        if (other != c && other.kind.equals("commbox") && other.device.equals(c.device)) {
                            write(other, line);
                        }
                    }
                }
            } else {
                while ((n = in.read(buf)) > 0) {
                    record(c.kind + " " + c.device + ": " + new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            clients.remove(c);
            closeQuietly(c.socket);
            record("close " + c.kind + " " + c.device);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        return b < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static void write(Client c, String line) {
        try {
            c.socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            closeQuietly(c.socket);
        }
    }

    private void answerQueries() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                udp.receive(query);
                if (new String(buf, 0, query.getLength(), StandardCharsets.UTF_8).startsWith("DISCOVER")) {
                    for (String device : announced) {
                        byte[] answer = device.getBytes(StandardCharsets.UTF_8);
                        udp.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // timed out, or closed
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void close() {
        closeQuietly(server);
        udp.close();
        dropClients();
        for (Thread t : listeners) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        String admin = "admin";
        String location = "location";
        List<String[]> devices = new ArrayList<>();
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("admin=")) {
                admin = value;
            } else if (arg.startsWith("location=")) {
                location = value;
            } else if (arg.startsWith("announce=")) {
                devices.add(value.split(",", 4));
            }
        }
        DeviceStandIn device = new DeviceStandIn(admin, location);
        for (String[] d : devices) {
            device.announce(Integer.parseInt(d[0]), d[1], d[2], d[3]);
        }
        System.out.println("device stand-in on 127.0.0.1:" + port() + "; type lines to send them");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            device.send(line);
        }
        device.close();
    }
}

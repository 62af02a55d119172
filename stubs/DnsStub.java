/*
 * Stand-in for the public resolvers that GuardService forwards queries to (1.1.1.1 and 1.1.1.3 on
 * port 53), which this machine can't reach: a UDP DNS resolver on the loopback address that
 * answers A queries from a hosts file of its own and NXDOMAIN for every other name.
 * Run: java stubs/DnsStub.java stubs/hosts.txt 5353, then point "upstream" (127.0.0.1) and
 * "upstreamPort" (5353) in the app's "settings" preferences at it.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DnsStub implements Runnable {
    private final Map<String, byte[]> hosts = new HashMap<>();
    private final DatagramSocket socket;

    /** Reads "address name..." lines; port 0 takes any free port. */
    public DnsStub(Path hostsFile, int port) throws IOException {
        for (String line : Files.readAllLines(hostsFile)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            byte[] address = InetAddress.getByName(parts[0]).getAddress();
            for (int i = 1; i < parts.length; i++) hosts.put(parts[i].toLowerCase(Locale.ROOT), address);
        }
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public int port() { return socket.getLocalPort(); }

    public void close() { socket.close(); }

    @Override public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                byte[] reply = answer(Arrays.copyOf(buffer, query.getLength()));
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (IOException closed) { }
        }
    }

    /** A reply for a one-question query, or null for a packet that is no such query. */
    byte[] answer(byte[] query) {
        if (query.length < 17 || (query[2] & 0x80) != 0 || ((query[4] & 255) << 8 | query[5] & 255) != 1) return null;
        StringBuilder name = new StringBuilder();
        int at = 12;
        while (at < query.length && query[at] != 0) {
            int length = query[at] & 255;
            if (length > 63 || at + 1 + length > query.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, at + 1, length, java.nio.charset.StandardCharsets.US_ASCII));
            at += 1 + length;
        }
        if (at + 5 > query.length) return null;
        int type = (query[at + 1] & 255) << 8 | query[at + 2] & 255;
        byte[] address = hosts.get(name.toString().toLowerCase(Locale.ROOT));
        boolean found = address != null && address.length == 4 && type == 1;
        byte[] reply = Arrays.copyOf(query, at + 5 + (found ? 16 : 0));
        // Response bit, the query's opcode and recursion-desired bit, recursion available, and
        // reply code 0 for a known name or 3 (NXDOMAIN) for an unknown one.
        reply[2] = (byte) (0x80 | query[2] & 0x79);
        reply[3] = (byte) (0x80 | (address == null ? 3 : 0));
        for (int i = 6; i < 12; i++) reply[i] = 0;
        if (found) {
            reply[7] = 1;
            byte[] record = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 1, 44, 0, 4};
            System.arraycopy(record, 0, reply, at + 5, 12);
            System.arraycopy(address, 0, reply, at + 17, 4);
        }
        return reply;
    }

    /** Answers on a daemon thread until close. */
    public DnsStub start() {
        Thread thread = new Thread(this, "DnsStub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public static void main(String[] args) throws IOException {
        DnsStub stub = new DnsStub(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("DNS stub on 127.0.0.1:" + stub.port());
        stub.run();
    }
}

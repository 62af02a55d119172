/*
 * Tests the DNS guard and its blocklists under Robolectric. A shadow VpnService.Builder hands the
 * service a temporary file as its tunnel, so the tests write raw IPv4 UDP DNS queries into it and
 * read the replies the loop appends, while a local DNS stub answers forwarded names. Other tests
 * check how the bundled and cached lists are parsed, the error and notification when no tunnel is
 * given, and that a downloaded list is cached only when it is long enough.
 */
package com.valnodor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import stubs.DnsStub;
import stubs.ListServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GuardServiceTest.Tunnel.class, GuardServiceTest.Protecting.class})
public class GuardServiceTest {
    private final Application app = Device.app();

    /** The OS's part of establishing the VPN: the tunnel is a file, or none without consent. */
    @Implements(VpnService.Builder.class)
    public static class Tunnel {
        /**
         * The file establish() opens; null makes establish return null, as when the user has not
         * given VPN consent.
         */
        static File file;
        @RealObject VpnService.Builder real;
        /**
         * These builder calls just return the builder, so the service's chain runs without a real
         * network.
         */
        @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return real; }
        @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return real; }
        @Implementation protected VpnService.Builder addDnsServer(String address) { return real; }
        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            return file == null ? null : ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(VpnService.class)
    public static class Protecting extends ShadowVpnService {
        /**
         * Reports every socket as protected, so forwarding to the local upstream stub goes ahead.
         */
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }

    /** A DNS A query for host in UDP to port 53 in IPv4, as an app's resolver sends it. */
    static byte[] query(String host) {
        // 12 header bytes, the name plus 2, and 4 for type and class: "mail.example" (12 chars)
        // takes 5 + 8 length-prefixed bytes plus a 0 terminator, and 14 = 12 + 2.
        byte[] dns = new byte[12 + host.length() + 2 + 4];
        dns[0] = 0x12; dns[1] = 0x34; dns[2] = 1; dns[5] = 1;
        int at = 12;
        for (String label : host.split("\\.")) {
            dns[at++] = (byte) label.length();
            for (char c : label.toCharArray()) dns[at++] = (byte) c;
        }
        // at is on the terminating 0, so these set the low bytes of the query type and class,
        // giving an A record of class IN.
        dns[at + 2] = 1; dns[at + 4] = 1;
        // 28 bytes precede the DNS message: a 20-byte IPv4 header and an 8-byte UDP header.
        byte[] p = new byte[28 + dns.length];
        // Fills the IPv4 header fields, with the whole packet's length at offset 2; the next line
        // sets the two addresses.
        p[0] = 0x45; DnsPacket.put(p, 2, p.length); p[8] = 64; p[9] = 17;
        p[12] = 10; p[13] = 83; p[15] = 1; p[16] = 10; p[17] = 83; p[19] = 2;
        // UDP header: source port 40000, which the reply must come back to, destination port 53,
        // and a length of 8 plus the message.
        DnsPacket.put(p, 20, 40000); DnsPacket.put(p, 22, 53); DnsPacket.put(p, 24, 8 + dns.length);
        System.arraycopy(dns, 0, p, 28, dns.length);
        return p;
    }

    /** Appends a query to the tunnel and returns the reply packet that the loop writes after it. */
    static byte[] ask(String host) throws Exception {
        // The tunnel file holds both queries and replies, so the reply starts where this query
        // ends.
        long before = Tunnel.file.length();
        try (OutputStream out = new FileOutputStream(Tunnel.file, true)) { out.write(query(host)); }
        long sent = Tunnel.file.length();
        // Waits until the loop appends, then pauses 50 ms so that a reply still being written is
        // complete.
        Device.until(() -> Tunnel.file.length() > sent);
        Thread.sleep(50);
        byte[] all = Files.readAllBytes(Tunnel.file.toPath());
        assertTrue(before < sent);
        return Arrays.copyOfRange(all, (int) sent, all.length);
    }

    @Test public void dnsLoopDeniesListedAndCustomDomainsAndForwardsTheRest() throws Exception {
        // A local DNS stub on a free port, answering from stubs/hosts.txt, serves as the upstream
        // for names that are not blocked.
        DnsStub upstream = new DnsStub(Paths.get("stubs/hosts.txt"), 0).start();
        app.getSharedPreferences("settings", 0).edit().putString("upstream", "127.0.0.1")
                .putInt("upstreamPort", upstream.port()).putString("domains", "blocked.example").commit();
        // The porn list reads this cache file, so an empty one exists before the service starts.
        new File(app.getFilesDir(), "adult-hosts-v1.txt").createNewFile();
        new LockState(app, "porn").enable();
        new LockState(app, "escort").enable();
        Tunnel.file = File.createTempFile("tunnel", ".bin");
        ServiceController<GuardService> guard = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        try {
            // Bundled names, a www subdomain, an escort-list name, a subdomain of the custom
            // domain and mail.example must each get a name error.
            for (String host : new String[]{"pornhub.com", "www.pornhub.com", "www.eros.com", "ads.blocked.example", "mail.example"}) {
                byte[] reply = ask(host);
                // Offset 31 (28 + 3) is the DNS header's second flags byte, whose low 4 bits are
                // the response code, 3 meaning a name error; bytes 22 and 23 hold the UDP
                // destination port.
                assertEquals(host, 3, reply[31] & 15);
                assertEquals(40000, DnsPacket.u16(reply, 22));
            }
            assertTrue(GuardService.active);
            byte[] reply = ask("news.test");
            assertEquals(0, reply[31] & 15);
            // news.test is forwarded: response code 0, the last 4 bytes carry the address the stub
            // gave, and the reply is IPv4.
            assertArrayEquals(new byte[]{(byte) 192, 0, 2, 10}, Arrays.copyOfRange(reply, reply.length - 4, reply.length));
            assertEquals(4, reply[0] >> 4);
        } finally {
            guard.destroy();
            upstream.close();
        }
        // After destroy the loop stops on its own thread; the test waits for active to clear and
        // then expects an empty error.
        Device.until(() -> !GuardService.active);
        assertEquals("", GuardService.error);
    }

    @Test public void withoutConsentTheLoopReportsTheError() throws Exception {
        new LockState(app, "porn").enable();
        // With no file, establish() returns null, which the loop reports as the error below.
        Tunnel.file = null;
        Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        Device.until(() -> "VPN permission is required".equals(GuardService.error));
        // Notification id 13 is the one the service posts here, and protection stays inactive.
        Device.until(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(13) != null);
        assertFalse(GuardService.active);
    }

    @Test public void bundledListsSkipCommentsMalformedAndAllowedNamesAndPornReadsTheCache() throws Exception {
        // Cache lines: a comment, a mixed-case name, a name with an underscore, an allowed name,
        // and a bare host without an address.
        Files.write(new File(app.getFilesDir(), "adult-hosts-v1.txt").toPath(), Arrays.asList(
                "# cached", "0.0.0.0 Cached.Example", "0.0.0.0 bad_name.example", "0.0.0.0 www.youtube.com", "plain.example"));
        Set<String> porn = BlocklistStore.bundled(app, "porn.txt");
        // Names are lowercased and a bare host line counts, while the comment, the invalid name
        // and the allowed name are dropped.
        assertTrue(porn.contains("pornhub.com") && porn.contains("cached.example") && porn.contains("plain.example"));
        assertFalse(porn.contains("bad_name.example") || porn.contains("www.youtube.com") || porn.contains("# cached"));
        Set<String> escort = BlocklistStore.bundled(app, "escort.txt");
        assertTrue(escort.contains("eros.com"));
        // The escort list reads neither the porn cache nor the porn names.
        assertFalse(escort.contains("cached.example") || escort.contains("pornhub.com"));
    }

    @Test public void listUpdateWritesTheCacheAndRejectsAShortList() throws Exception {
        Path list = Files.createTempFile("hosts", ".txt");
        List<String> lines = new ArrayList<>();
        // A list of 1200 names is kept; the 999-line list below is not.
        for (int i = 0; i < 1200; i++) lines.add("0.0.0.0 site" + i + ".example");
        Files.write(list, lines);
        ListServer server = new ListServer(list, 0, File.createTempFile("store", ".p12"));
        server.trust();
        app.getSharedPreferences("settings", 0).edit().putString("listUrl", server.url()).commit();
        File cache = new File(app.getFilesDir(), "adult-hosts-v1.txt");
        AtomicReference<Set<String>> changed = new AtomicReference<>();
        try {
            // The refresh reports the new set through the callback, which the test waits for.
            BlocklistStore.refreshPorn(app, changed::set);
            Device.until(() -> changed.get() != null);
            assertEquals(1200, changed.get().size());
            assertTrue(BlocklistStore.bundled(app, "porn.txt").containsAll(changed.get()));

            Files.write(list, lines.subList(0, 999));
            // The cache is dated 13 hours back before the second refresh, and its bytes are kept
            // to compare.
            cache.setLastModified(System.currentTimeMillis() - 13 * 3_600_000L);
            byte[] kept = Files.readAllBytes(cache.toPath());
            changed.set(null);
            BlocklistStore.refreshPorn(app, changed::set);
            // Joins each thread named "Valnodor list update" so the refresh has finished before
            // the asserts, since a rejected list gives no callback to wait for.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Valnodor list update")) t.join();
            // The 999-line list is rejected: no callback, and the cache is unchanged byte for
            // byte.
            assertNull(changed.get());
            assertArrayEquals(kept, Files.readAllBytes(cache.toPath()));
        } finally {
            server.stop();
        }
    }
}

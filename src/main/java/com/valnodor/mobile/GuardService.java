/*
 * Runs a local VPN that captures only DNS traffic. The tunnel routes only the virtual DNS address
 * and a fixed list of public resolver addresses, so queries sent to them arrive here as raw IP
 * packets. A worker thread started from onStartCommand reads each packet and pulls out the queried
 * host. It then either answers with a denial built by DnsPacket, or forwards the query over a
 * protected UDP socket and writes the answer back into the tunnel. The static active and error
 * fields publish status, and onDestroy ends the loop by clearing running and closing the tunnel.
 */
package com.valnodor.mobile;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GuardService extends VpnService {
    public static volatile boolean active;
    public static volatile String error = "";
    /**
     * The set is replaced as a whole, including by the refreshPorn callback, and never changed in
     * place, so the loop always reads one complete set.
     */
    private volatile Set<String> porn = Collections.emptySet();
    private final Set<String> escort = new HashSet<>();
    private ParcelFileDescriptor tunnel;
    private Thread worker;
    private volatile boolean running;
    public int onStartCommand(Intent i, int f, int s) {
        if (!new LockState(this, "porn").enabled() && !new LockState(this, "escort").enabled()) { stopSelf(); return START_NOT_STICKY; }
        startForeground(11, Notices.make(this, "Valnodor protection", "Local DNS filtering is active", true));
        // Repeated start commands reuse the running worker, and run's finally clears worker so a
        // later start can begin a new loop.
        if (worker == null) { running = true; worker = new Thread(this::run, "Valnodor DNS"); worker.start(); }
        return START_STICKY;
    }
    /**
     * Strips one leading label per pass, so "a.b.example.com" checks itself, then "b.example.com",
     * "example.com" and "com", and returns false once no dot remains.
     */
    private boolean listed(String host, Set<String> set) { while (!set.contains(host)) { int dot = host.indexOf('.'); if (dot < 0) return false; host = host.substring(dot + 1); } return true; }
    private void run() {
        try {
            porn = BlocklistStore.bundled(this, "porn.txt");
            escort.addAll(BlocklistStore.bundled(this, "escort.txt"));
            Builder b = new Builder().setSession("Valnodor • content protection").addAddress("10.83.0.1", 32).addAddress("fd53:bad1:1::1", 128)
                    .addDnsServer("10.83.0.2").addDnsServer("fd53:bad1:1::2").addRoute("10.83.0.2", 32).addRoute("fd53:bad1:1::2", 128)
                    .setMtu(1500).setBlocking(true);
            // Routing these resolvers into the tunnel makes apps that query them directly still
            // pass through the filter.
            for (String a : new String[]{"1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4", "9.9.9.9", "149.112.112.112", "94.140.14.14", "94.140.15.15", "208.67.222.222", "208.67.220.220"}) b.addRoute(a, 32);
            for (String a : new String[]{"2606:4700:4700::1111", "2606:4700:4700::1001", "2001:4860:4860::8888", "2001:4860:4860::8844", "2620:fe::fe", "2620:fe::9", "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff", "2620:119:35::35", "2620:119:53::53"}) b.addRoute(a, 128);
            // establish returns null without user VPN consent, and the exception sends control to
            // the catch that reports the error.
            tunnel = b.establish(); if (tunnel == null) throw new IOException("VPN permission is required");
            active = true; error = "";
            BlocklistStore.refreshPorn(this, s -> porn = s);
            try (FileInputStream in = new FileInputStream(tunnel.getFileDescriptor()); FileOutputStream out = new FileOutputStream(tunnel.getFileDescriptor())) {
                byte[] p = new byte[32767];
                while (running) {
                    int n = in.read(p); if (n < 1) continue;
                    int version = p[0] >> 4, ihl;
                    if (version == 4) {
                        // 28 is a 20-byte IPv4 header plus an 8-byte UDP header, and protocol 17
                        // at offset 9 means UDP.
                        if (n < 28 || p[9] != 17) continue;
                        // IHL counts 32-bit words, so a first byte of 0x45 gives 5 * 4 = 20 bytes.
                        ihl = (p[0] & 15) * 4;
                        // only unfragmented UDP packets to port 53
                        if (ihl < 20 || n < ihl + 8 || DnsPacket.u16(p, ihl + 2) != 53 || (DnsPacket.u16(p, 6) & 0x3fff) != 0) continue;
                    } else {
                        // Takes only a fixed 40-byte header with UDP as next header, so the
                        // destination port sits at 40 + 2 = 42.
                        if (version != 6 || n < 48 || p[6] != 17 || DnsPacket.u16(p, 42) != 53) continue;
                        ihl = 40;
                    }
                    // The UDP length includes its 8-byte header, so a length of 41 leaves a
                    // 33-byte query, which must hold the 12-byte DNS header and fit in the bytes
                    // read.
                    int udp = DnsPacket.u16(p, ihl + 4) - 8; if (udp < 12 || ihl + 8 + udp > n) continue;
                    byte[] q = Arrays.copyOfRange(p, ihl + 8, ihl + 8 + udp);
                    String host = DnsPacket.host(q); if (host.isEmpty()) continue;
                    byte[] reply;
                    // Lock states are read for each query so toggles apply at once, and these
                    // locals shadow the fields, hence this.porn below.
                    boolean porn = new LockState(this, "porn").enabled(), escort = new LockState(this, "escort").enabled();
                    if ((porn && listed(host, this.porn)) || (escort && listed(host, this.escort)) || custom(host)) reply = DnsPacket.denied(q);
                    else {
                        try (DatagramSocket ds = new DatagramSocket()) {
                            // Without protect the socket would route back into this tunnel,
                            // because the upstream addresses are routed here.
                            if (!protect(ds)) throw new IOException("Could not bypass DNS tunnel");
                            ds.setSoTimeout(2500); ds.connect(InetAddress.getByName(getSharedPreferences("settings", MODE_PRIVATE).getString("upstream", porn ? "1.1.1.3" : "1.1.1.1")), getSharedPreferences("settings", MODE_PRIVATE).getInt("upstreamPort", 53));
                            ds.send(new DatagramPacket(q, q.length)); byte[] r = new byte[4096]; DatagramPacket d = new DatagramPacket(r, r.length); ds.receive(d);
                            // drop replies that are too short or don't match the query id
                            if (d.getLength() < 12 || r[0] != q[0] || r[1] != q[1]) continue;
                            reply = Arrays.copyOf(r, d.getLength());
                        } catch (IOException e) { reply = DnsPacket.denied(q); }
                    }
                    // IPv6 needs no ihl because its header length is fixed at 40.
                    out.write(version == 4 ? DnsPacket.ipv4(p, ihl, reply) : DnsPacket.ipv6(p, reply));
                }
            }
        } catch (Exception e) {
            // running is false after onDestroy, so closing the tunnel on purpose sends no error
            // notice.
            if (running) {
                error = e.getMessage() == null ? "DNS service stopped" : e.getMessage();
                Notices.send(this, 13, "Protection needs attention", error + ". Open Valnodor to reconnect.");
            }
        } finally { active = false; running = false; worker = null; stopSelf(); }
    }
    /**
     * Re-read for each query from whitespace-separated settings, so "example.org" blocks
     * "ads.example.org" but not "badexample.org".
     */
    private boolean custom(String host) { for (String d : getSharedPreferences("settings", MODE_PRIVATE).getString("domains", "").split("\\s+")) if (!d.isEmpty() && (host.equals(d) || host.endsWith("." + d))) return true; return false; }
    public void onRevoke() { error = "VPN permission was revoked or another VPN connected. Reconnect protection."; active = false; Notices.send(this, 13, "Protection disconnected", error); super.onRevoke(); stopSelf(); }
    /**
     * Closing the tunnel makes the blocking read fail, which ends the loop through its exception
     * path.
     */
    public void onDestroy() { running = false; active = false; try { if (tunnel != null) tunnel.close(); } catch (IOException ignored) {} if (worker != null) worker.interrupt(); super.onDestroy(); }
}

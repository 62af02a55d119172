/*
 * Reads DNS query names and builds reply packets for DNS over UDP carried in raw IPv4 or IPv6
 * datagrams. host extracts the question name and denied turns a query into an NXDOMAIN reply. ipv4
 * and ipv6 wrap a DNS payload in IP and UDP headers, with addresses and ports swapped from the
 * query packet. Multi-byte fields are big-endian via u16 and put.
 */
package com.valnodor.mobile;

import java.util.Arrays;
import java.util.Locale;

public final class DnsPacket {

    public static int u16(byte[] packet, int offset) {
        return ((packet[offset] & 255) << 8) | (packet[offset + 1] & 255);
    }

    static void put(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    /** Parse the uncompressed query host from a single-question DNS packet. */
    public static String host(byte[] packet) {
        // 17 bytes covers the 12-byte header, a root name byte and 4 bytes of type and class;
        // offset 4 holds the question count.
        if (packet.length < 17 || u16(packet, 4) != 1) return "";
        StringBuilder out = new StringBuilder();
        int index = 12;
        while (index < packet.length) {
            int length = packet[index++] & 255;
            if (length == 0) {
                if (index + 4 > packet.length) return "";
                return out.toString().toLowerCase(Locale.US);
            }
            // Lengths above 63 include compression pointers (0xC0 and up), so compressed names
            // yield an empty string, as do overruns and names over 253 characters.
            if (length > 63 || index + length > packet.length ||
                    out.length() + length > 253) return "";
            if (out.length() > 0) out.append('.');
            for (int i = 0; i < length; i++) {
                int c = packet[index++] & 255;
                if (c < 33 || c > 126) return "";
                out.append((char) c);
            }
        }
        return "";
    }

    /** Return a standard NXDOMAIN response for the original DNS question. */
    public static byte[] denied(byte[] query) {
        byte[] response = Arrays.copyOf(query, query.length);
        // Flags 0x8183 mark a response with recursion desired and available and reply code 3;
        // bytes 6 to 11 zero the answer, authority and additional counts.
        response[2] = (byte) 0x81;
        response[3] = (byte) 0x83;
        for (int i = 6; i < 12; i++) response[i] = 0;
        return response;
    }

    public static byte[] ipv4(byte[] query, int headerLength, byte[] dns) {
        byte[] response = new byte[20 + 8 + dns.length];
        // 0x45 means version 4 with a 20-byte header, and the UDP checksum at offset 26 stays
        // zero, which IPv4 allows.
        response[0] = 0x45;
        put(response, 2, response.length);
        response[8] = 64;
        response[9] = 17;
        System.arraycopy(query, 16, response, 12, 4);
        System.arraycopy(query, 12, response, 16, 4);
        put(response, 20, u16(query, headerLength + 2));
        put(response, 22, u16(query, headerLength));
        put(response, 24, dns.length + 8);
        System.arraycopy(dns, 0, response, 28, dns.length);
        long sum = 0;
        for (int i = 0; i < 20; i += 2) sum += u16(response, i);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        put(response, 10, (int) ~sum);
        return response;
    }

    /** Build an IPv6 UDP response for the original DNS question. */
    public static byte[] ipv6(byte[] query, byte[] dns) {
        byte[] response = new byte[40 + 8 + dns.length];
        response[0] = 0x60;
        put(response, 4, dns.length + 8);
        response[6] = 17;
        response[7] = 64;
        System.arraycopy(query, 24, response, 8, 16);
        System.arraycopy(query, 8, response, 24, 16);
        put(response, 40, u16(query, 42));
        put(response, 42, u16(query, 40));
        put(response, 44, dns.length + 8);
        System.arraycopy(dns, 0, response, 48, dns.length);

        // IPv6 UDP checksums are mandatory: sum the pseudo-header and the UDP data.
        long sum = 0;
        for (int i = 8; i < 40; i += 2) sum += u16(response, i);
        sum += dns.length + 8;
        sum += 17;
        // Together with addresses, UDP length and next header 17 as the pseudo-header, this sums
        // the UDP header and data, padding an odd trailing byte with zero.
        for (int i = 40; i < response.length; i += 2) {
            sum += ((response[i] & 255) << 8);
            if (i + 1 < response.length) sum += (response[i + 1] & 255);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xffffL) + (sum >> 16);
        int checksum = (int) ~sum;
        // A computed zero is sent as 0xffff because zero here means no checksum.
        put(response, 46, checksum == 0 ? 0xffff : checksum);
        return response;
    }
}

/*
 * Unit tests of the pure rules, run as plain JUnit without Robolectric: AppBudget parsing, limits
 * and windows, TimePolicy countdowns and bounds, ForegroundClock merging overlapping sessions, and
 * DnsPacket reading names and building denied replies inside IPv4 and IPv6 packets. The DNS test
 * takes its query from GuardServiceTest and checks the reply checksums with the fold helper below.
 */
package com.valnodor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that timers, locks and the DNS loop rest on. */
public class RulesTest {
    private static final long MIN = 60_000L;

    @Test public void budgetsParseTheirTwoFormsAndRejectWhatCannotHold() {
        // A four-field budget keeps its window and anchor through encode and parse; three fields
        // carry no window, and both a minimum above the limit and null text parse to no limit.
        AppBudget window = AppBudget.parse(new AppBudget(5, 30, 60, 1_000L).encode());
        assertEquals(60, window.windowMinutes);
        assertEquals(1_000L, window.windowAnchor);
        assertEquals(0, AppBudget.parse("5,30,60").windowMinutes);
        assertEquals(30, AppBudget.parse("5,30,60").limitMinutes);
        assertEquals(0, AppBudget.parse("40,30").limitMinutes);
        assertEquals(0, AppBudget.parse(null).limitMinutes);
        // Construction rejects a minimum above the limit, a limit longer than its window, and a
        // window with no limit.
        assertThrows(IllegalArgumentException.class, () -> new AppBudget(40, 30));
        assertThrows(IllegalArgumentException.class, () -> new AppBudget(0, 90, 60, 0L));
        assertThrows(IllegalArgumentException.class, () -> new AppBudget(0, 0, 60, 0L));
        assertEquals("1h 30m", AppBudget.label(90));
        assertEquals("1 hour", AppBudget.label(60));
        assertEquals("2 hours", AppBudget.label(120));
        assertEquals("No daily limit", AppBudget.label(0));
    }

    @Test public void allowancesCountFromTheirWindowAndEndAtTheLimit() {
        AppBudget hourly = new AppBudget(0, 30, 60, 10 * MIN);
        // Windows of 60 minutes anchored at minute 10 start at 10, 70 and 130, so at minute 150
        // the current one began at 130; at minute 5, before the anchor, the current time comes
        // back, and with no window the day start passed in is used.
        assertEquals(130 * MIN, hourly.windowStart(150 * MIN, 0));
        assertEquals(5 * MIN, hourly.windowStart(5 * MIN, 0));
        assertEquals(7L, new AppBudget(0, 30).windowStart(150 * MIN, 7L));
        // A budget is spent once use reaches the limit, and a zero limit is never spent.
        assertFalse(hourly.exhausted(30 * MIN - 1));
        assertTrue(hourly.exhausted(30 * MIN));
        assertFalse(new AppBudget(0, 0).exhausted(Long.MAX_VALUE));
        // remaining is clamped to 0 past the limit, treats negative use as none, and is
        // Long.MAX_VALUE when there is no limit.
        assertEquals(0, hourly.remaining(40 * MIN));
        assertEquals(30 * MIN, hourly.remaining(-5));
        assertEquals(Long.MAX_VALUE, new AppBudget(10, 0).remaining(0));
    }

    @Test public void countdownsAdvanceOnlyWithinOneBootAndDelaysStayInBounds() {
        // With a 5000 ms delay started at 1000, at 3000 in the same boot 3000 ms remain; a
        // different boot count restores the full delay, a clock behind the start counts nothing,
        // and 8000 ms elapsed clamps to 0.
        assertEquals(3_000L, TimePolicy.remaining(5_000L, 1_000L, 3_000L, 4, 4));
        assertEquals(5_000L, TimePolicy.remaining(5_000L, 1_000L, 3_000L, 4, 5));
        assertEquals(5_000L, TimePolicy.remaining(5_000L, 3_000L, 1_000L, 4, 4));
        assertEquals(0L, TimePolicy.remaining(5_000L, 0L, 9_000L, 4, 4));
        // Days stay within 1 to 30, a lock delay is at least a day and a timer delay at least a
        // minute.
        assertEquals(1, TimePolicy.days(0));
        assertEquals(30, TimePolicy.days(31));
        assertEquals(86_400_000L, TimePolicy.delay(MIN));
        assertEquals(MIN, TimePolicy.timerDelay(1L));
        // 90_061_000 ms is 1 day, 1 hour, 1 minute and 1 second; a negative duration prints as
        // zero.
        assertEquals("1d 01:01:01", LockState.duration(90_061_000L));
        assertEquals("0d 00:00:00", LockState.duration(-5L));
    }

    @Test public void foregroundTimeCountsOverlapsOnceAndClipsToTheWindow() {
        // The window is 100 to 1000: a opens at 50 but counts from 100, a and b overlap so 100 to
        // 300 counts once as 200, a again from 400 to stopAll at 500 adds 100, the pause at 600
        // adds nothing, and b from 900 runs to the window end, 200 + 100 + 100.
        ForegroundClock clock = new ForegroundClock(100, 1_000);
        clock.resume("a", 50);
        clock.resume("b", 120);
        clock.pause("a", 200);
        clock.pause("b", 300);
        clock.resume("a", 400);
        clock.stopAll(500);
        clock.pause("a", 600);
        clock.resume("b", 900);
        assertEquals(200 + 100 + 100, clock.used());
    }

    @Test public void dnsNamesAreReadStrictlyAndRepliesCarryValidChecksums() {
        byte[] query = GuardServiceTest.query("WWW.Example.com");
        // Offset 28 skips the 20-byte IPv4 header and the 8-byte UDP header to reach the DNS
        // message.
        byte[] dns = java.util.Arrays.copyOfRange(query, 28, query.length);
        assertEquals("www.example.com", DnsPacket.host(dns));
        byte[] pointer = dns.clone();
        // Byte 12 starts the question name after the 12-byte DNS header; 0xC0 there makes a
        // compression pointer, which host rejects with an empty name, as it does a name cut short.
        pointer[12] = (byte) 0xC0;
        assertEquals("", DnsPacket.host(pointer));
        assertEquals("", DnsPacket.host(java.util.Arrays.copyOf(dns, dns.length - 2)));
        byte[] denied = DnsPacket.denied(dns);
        // The flags word is a response carrying rcode 3, name error, and the answer count at
        // offset 6 is 0.
        assertEquals(0x8183, DnsPacket.u16(denied, 2));
        assertEquals(0, DnsPacket.u16(denied, 6));

        byte[] v4 = DnsPacket.ipv4(query, 20, denied);
        // A correct IPv4 header checksum makes the ones' complement sum of all 20 header bytes
        // 0xffff; the reply's UDP source port is 53 and its destination 40000.
        assertEquals(0xffff, fold(v4, 0, 20, 0));
        assertEquals(53, DnsPacket.u16(v4, 20));
        assertEquals(40000, DnsPacket.u16(v4, 22));

        byte[] v6query = new byte[48 + dns.length];
        v6query[0] = 0x60;
        // Bytes 8 to 39 hold the source and destination addresses, filled with their own offsets
        // so that the swap shows: the reply's source starts with 24, the first byte of the query's
        // destination.
        for (int i = 8; i < 40; i++) v6query[i] = (byte) i;
        DnsPacket.put(v6query, 40, 40000);
        DnsPacket.put(v6query, 42, 53);
        byte[] v6 = DnsPacket.ipv6(v6query, java.util.Arrays.copyOf(denied, denied.length + 1));
        assertEquals(24, v6[8]);
        // The UDP checksum covers the pseudo-header (both addresses, next header 17 and the UDP
        // length), then the UDP header and payload; correct data sums to 0xffff.
        assertEquals(0xffff, fold(v6, 40, v6.length, fold(v6, 8, 40, 17 + v6.length - 40)));
    }

    /** The ones' complement sum of the 16-bit words in packet[from, to), added to start. */
    private static long fold(byte[] packet, int from, int to, long start) {
        long sum = start;
        // A trailing odd byte becomes the high half of a word whose low half is zero.
        for (int i = from; i < to; i += 2) sum += ((packet[i] & 255) << 8) | (i + 1 < to ? packet[i + 1] & 255 : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return sum;
    }
}

/*
 * Checks the native codec of Utils through round trips: a TCP packet built by cam is read back by
 * gtf, a UDP payload goes out through pdfc and back through pdfs, pdp parses a DNS reply made by
 * Packets, and d undoes e. Packets checks the checksums and endpoints of what the native methods
 * build.
 */
package com.pelmezo.freevpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packet codec of native-lib, under Robolectric like the rest, since it binds to one class loader. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final byte[] HEADER = {127, 0, 0, 2, 0, 53, (byte) 0x9c, 0x40};

    @Test
    public void tcpPacketOfCamIsReadBackByGtf() {
        // Room for both headers and the 2 bytes of "hi".
        byte[] packet = new byte[Utils.gihl() + Utils.gthl() + 2];
        // seqAck {100, 200, 5, 7} gives seq 100 + 5 = 105 and ack 200 + 7 = 207; a null service is
        // enough for cam here.
        int len = Utils.cam("hi".getBytes(), 2, HEADER, Packets.PSH | Packets.ACK,
                new int[] {100, 200, 5, 7}, packet, null);
        int[] fields = new int[5];

        // 42 is the 40 bytes of headers, the payload offset gtf reports, plus the 2 payload bytes.
        assertEquals(42, len);
        assertTrue(Utils.gtf(packet, len, fields));
        assertArrayEquals(new int[] {105, 207, 2, Packets.PSH | Packets.ACK, 40}, fields);
        assertTrue(Packets.checksumsHold(packet));
        assertEquals("127.0.0.2:53", Packets.endpoint(packet, 12));
        // The packet runs from the header's address and port to the interface address, port 40000.
        assertEquals(Utils.glis(null) + ":40000", Packets.endpoint(packet, 16));
        // Flags 0 build nothing and return 0.
        assertEquals(0, Utils.cam(null, 0, HEADER, 0, new int[4], new byte[40], null));
        // One byte short of the packet's length, gtf refuses it.
        assertFalse("truncated", Utils.gtf(packet, len - 1, fields));
    }

    @Test
    public void udpPayloadKeepsBytesAndPortsThroughPdfcAndPdfs() {
        byte[] request = Packets.udp(Utils.glis(null), 40000, "127.0.0.2", 53, "query".getBytes());
        byte[] payload = new byte[request.length];
        byte[] header = new byte[8];

        // Sent from the interface address to port 53, so it is UDP (17) and a DNS query for ids.
        assertEquals(17, Utils.gpn(request, request.length));
        assertTrue(Utils.ids(request, request.length));
        // pdfc returns the 5 bytes of "query" and fills the header with the destination first, so
        // it equals HEADER.
        assertEquals(5, Utils.pdfc(request, request.length, payload, header));
        assertArrayEquals(HEADER, header);

        byte[] reply = new byte[5 + 40];
        assertEquals(33, Utils.pdfs(payload, 5, header, reply));
        assertTrue(Packets.checksumsHold(reply));
        assertEquals("query", Packets.payload(reply));
        assertEquals("127.0.0.2:53", Packets.endpoint(reply, 12));
        assertEquals(Utils.glis(null) + ":40000", Packets.endpoint(reply, 16));
    }

    @Test
    public void pdpReadsNameAndAddressesPastCompressedCname() throws Exception {
        byte[] answer = Packets.dnsAnswer(Packets.dnsQuery("www.example.com"), "192.0.2.1", "192.0.2.2");
        byte[] packet = Packets.udp("127.0.0.2", 53, Utils.glis(null), 40000, answer);
        byte[] hostname = new byte[255];
        int[] addresses = new int[10];

        // The CNAME record is skipped: addresses holds the name's position at 0, the two A records
        // at 1 and 2 and the ending 0 at 3.
        assertTrue(Utils.pdp(packet, packet.length, hostname, addresses));
        assertEquals("www.example.com", Utils.cqn(hostname, addresses[0]));
        assertEquals("192.0.2.1", Utils.i2i(addresses[1]));
        assertEquals("192.0.2.2", Utils.i2i(addresses[2]));
        assertEquals(0, addresses[3]);
        byte[] query = Packets.udp(Utils.glis(null), 40000, "127.0.0.2", 53, Packets.dnsQuery("www.example.com"));
        // The same packet shape but a query, so pdp returns false.
        assertFalse("a query is no reply", Utils.pdp(query, query.length, hostname, addresses));
    }

    @Test
    public void dRestoresWhatEChanged() {
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            // All 256 byte values, so every value passes through e and d.
            data[i] = (byte) i;
        }
        byte[] stream = data.clone();

        // Encoded in place with the same a and b that both d calls use.
        Utils.e(stream, stream.length, 3, (byte) 0x0b, null);
        assertFalse(Arrays.equals(data, stream));
        // decoded in two pieces, as TCP may split the stream
        Utils.d(stream, 100, 3, (byte) 0x0b, null);
        // The second piece is decoded from the start of its own array, so d must restore it
        // without knowing it began at offset 100.
        byte[] rest = Arrays.copyOfRange(stream, 100, 256);
        Utils.d(rest, rest.length, 3, (byte) 0x0b, null);
        System.arraycopy(rest, 0, stream, 100, rest.length);
        assertArrayEquals(data, stream);
    }
}

/*
 * Builds raw IPv4 TCP and UDP packets and DNS messages for the tests and reads fields back out of
 * the service's replies. The builders share ip, which writes a 20-byte IPv4 header with a zero
 * checksum, so the packets sent carry no valid checksums; the readers use fixed offsets that
 * assume the same 20-byte header. checksumsHold recomputes both checksums of a received packet.
 * dnsQuery and dnsAnswer pair up: an answer copies its query's id and question.
 */
package com.pelmezo.freevpn;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Makes the IPv4 packets and DNS messages of the tests, and reads the ones that come back. */
final class Packets {
    /**
     * TCP flag bits as they sit in byte 33 of a packet, 13 bytes into the TCP header.
     */
    static final int FIN = 0x01;
    static final int SYN = 0x02;
    static final int RST = 0x04;
    static final int PSH = 0x08;
    static final int ACK = 0x10;

    static byte[] udp(String from, int fromPort, String to, int toPort, byte[] payload) {
        // Protocol 17 is UDP; the UDP length counts its 8-byte header plus the payload, and a zero
        // UDP checksum means none in IPv4.
        ByteBuffer p = ip(17, from, to, 8 + payload.length);
        p.putShort((short) fromPort).putShort((short) toPort).putShort((short) (8 + payload.length)).putShort((short) 0);
        return p.put(payload).array();
    }

    static byte[] tcp(String from, int fromPort, String to, int toPort, int seq, int ack, int flags, byte[] payload) {
        // 0x50 puts 5 in the data offset, a 20-byte TCP header; the window is 0xffff and the final
        // putInt zeroes the checksum and the urgent pointer.
        ByteBuffer p = ip(6, from, to, 20 + payload.length);
        p.putShort((short) fromPort).putShort((short) toPort).putInt(seq).putInt(ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) 0xffff).putInt(0);
        return p.put(payload).array();
    }

    private static ByteBuffer ip(int protocol, String from, String to, int length) {
        ByteBuffer p = ByteBuffer.allocate(20 + length);
        // 0x45 is version 4 with a 5-word header; the total length includes the 20 header bytes;
        // putInt(0) clears identification and fragment fields; TTL 64; the header checksum is left
        // 0.
        p.put((byte) 0x45).put((byte) 0).putShort((short) (20 + length)).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0);
        return p.put(address(from)).put(address(to));
    }

    private static byte[] address(String dotted) {
        try {
            return InetAddress.getByName(dotted).getAddress();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static int flags(byte[] p) {
        // 20 bytes of IP header plus 13 into the TCP header.
        return p[33] & 0xff;
    }

    static int seq(byte[] p) {
        // Sequence number at 24 and acknowledgment at 28, 4 and 8 bytes into the TCP header.
        return ByteBuffer.wrap(p).getInt(24);
    }

    static int ack(byte[] p) {
        return ByteBuffer.wrap(p).getInt(28);
    }

    static String payload(byte[] p) {
        // For TCP the data offset nibble at byte 32 times 4 gives the header length, so 0x50 gives
        // 20 and a start of 40; UDP always starts at 28; the end comes from the IP total length,
        // so trailing buffer bytes are ignored.
        int start = p[9] == 6 ? 20 + (p[32] >> 4 & 0xf) * 4 : 28;
        return new String(p, start, (ByteBuffer.wrap(p).getShort(2) & 0xffff) - start);
    }

    /** "address:port" of the source (at 12) or the destination (at 16). */
    static String endpoint(byte[] p, int at) {
        return Utils.toIpString(Arrays.copyOfRange(p, at, at + 4)) + ":"
                + (ByteBuffer.wrap(p).getShort(at == 12 ? 20 : 22) & 0xffff);
    }

    /** Whether the IP header's checksum and the TCP or UDP checksum hold. */
    static boolean checksumsHold(byte[] p) {
        int length = ByteBuffer.wrap(p).getShort(2) & 0xffff;
        // The pseudo-header is 12 bytes, both addresses copied from offset 12, a zero, the
        // protocol and the TCP or UDP length, and the segment follows it.
        byte[] pseudo = new byte[12 + length - 20];
        System.arraycopy(p, 12, pseudo, 0, 8);
        pseudo[9] = p[9];
        ByteBuffer.wrap(pseudo).putShort(10, (short) (length - 20));
        System.arraycopy(p, 20, pseudo, 12, length - 20);
        // Summed with its checksum field included, a correct header or segment folds to 0xffff.
        return sum(Arrays.copyOf(p, 20)) == 0xffff && sum(pseudo) == 0xffff;
    }

    private static int sum(byte[] b) {
        int s = 0;
        for (int i = 0; i < b.length; i += 2) {
            // Big-endian 16-bit words; an odd last byte is padded with a zero.
            s += (b[i] & 0xff) << 8 | (i + 1 < b.length ? b[i + 1] & 0xff : 0);
        }
        // Carries above 16 bits are folded back in until none is left, as the ones-complement sum
        // requires.
        while (s >> 16 != 0) {
            s = (s & 0xffff) + (s >> 16);
        }
        return s;
    }

    static byte[] dnsQuery(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Id 0x1234, flags 0x0100 for recursion desired, one question and no other records.
        out.write(new byte[] {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            // Each label follows its length byte.
            out.writeByte(label.length());
            out.writeBytes(label);
        }
        // The zero ends the name, then type 1 (A) and class 1 (IN).
        out.write(new byte[] {0, 0, 1, 0, 1});
        return bytes.toByteArray();
    }

    /** The answer to a query: a CNAME with a compressed name, then one A record per address. */
    static byte[] dnsAnswer(byte[] query, String... addresses) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(query, 0, 2);
        // Flags 0x8180 mark a response with recursion desired and available; one question, and one
        // answer more than the addresses, for the CNAME.
        out.write(new byte[] {(byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) (1 + addresses.length), 0, 0, 0, 0});
        out.write(query, 12, query.length - 12);
        // The question follows, then the CNAME: 0xc0 12 points back to the question's name at
        // offset 12, type 5, class 1, TTL 60 and 6 bytes of data, the label cdn and another
        // pointer to 12.
        out.write(new byte[] {(byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 6, 3, 'c', 'd', 'n', (byte) 0xc0, 12});
        for (String address : addresses) {
            // Each A record again names offset 12, with type 1, class 1, TTL 60 and the 4 address
            // bytes.
            out.write(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
            out.write(address(address));
        }
        return bytes.toByteArray();
    }
}

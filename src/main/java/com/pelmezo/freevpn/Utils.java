package com.pelmezo.freevpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;

/**
 * The packet codec. The short-named methods are native (native-lib); a "header" is the 8 bytes
 * that gpo fills: destination IPv4 address, destination port, source port, all big-endian.
 */
public class Utils {
    static {
        System.loadLibrary("native-lib");
    }

    /** The IPv4 protocol number: 6 TCP, 17 UDP. */
    static native int gpn(byte[] packet, int len);

    static native void gpo(byte[] packet, int len, byte[] header);

    /** The same key for every packet of one connection, a different one across connections. */
    static native String gso(byte[] header, int len);

    /** The UDP packet goes to port 53. */
    static native boolean ids(byte[] packet, int len);

    /** Copies the UDP payload, fills the header as gpo does and returns the payload's length. */
    static native int pdfc(byte[] packet, int len, byte[] payload, byte[] header);

    /** Builds the IPv4/UDP reply to the device and returns its length, len + 28. */
    static native int pdfs(byte[] payload, int len, byte[] header, byte[] packet);

    /**
     * Parses the DNS reply in an IPv4/UDP packet: the queried name goes to hostname at answer[0],
     * the A records to answer[1] on, ended by 0. False for anything else.
     */
    static native boolean pdp(byte[] packet, int len, byte[] hostname, int[] answer);

    /** The name at pos in dotted form. */
    static native String cqn(byte[] hostname, int pos);

    /** The dotted form of a big-endian address. */
    static native String i2i(int ip);

    /** The interface's own address, the destination of every packet built here. */
    static native String glis(Context context);

    static native int gihl();

    static native int gthl();

    /**
     * Builds an IPv4/TCP packet to the device with seq = seqAck[0] + seqAck[2] and
     * ack = seqAck[1] + seqAck[3]; returns its length, or 0 when flags is 0.
     */
    static native int cam(byte[] data, int len, byte[] header, int flags, int[] seqAck,
                          byte[] packet, VpnService service);

    /** Fills seq, ack, payload length, flags and payload offset; false unless an IPv4 TCP packet. */
    static native boolean gtf(byte[] packet, int len, int[] fields);

    /** Encodes the proxy stream in place, byte by byte, so TCP may split it anywhere. */
    public static native void e(byte[] data, int len, int a, byte b, VpnService service);

    /** Undoes e. */
    public static native void d(byte[] data, int len, int a, byte b, VpnService service);

    static String toIpString(byte[] header) {
        return getUnsignedByte(header[0]) + "." + getUnsignedByte(header[1]) + "."
                + getUnsignedByte(header[2]) + "." + getUnsignedByte(header[3]);
    }

    static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Java has no unsigned int: the 32 bits stay as they are.
     */
    static int getUnsignedInt(int value) {
        return value;
    }

    static int getUnsignedByte(byte value) {
        return value & 0xff;
    }
}

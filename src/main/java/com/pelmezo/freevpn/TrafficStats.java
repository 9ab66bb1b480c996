package com.pelmezo.freevpn;

/**
 * Bytes read from and written to the VPN interface in one reporting interval.
 */
public class TrafficStats {
    final long read;
    final long written;

    TrafficStats(long read, long written) {
        this.read = read;
        this.written = written;
    }
}

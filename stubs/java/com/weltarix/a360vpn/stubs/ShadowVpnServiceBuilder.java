package com.weltarix.a360vpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the VPN interface (a device): establish() returns the descriptor of a DatagramChannel
 * bound on loopback and connected to the peer in the system property "vpn.peer" (host:port), so each
 * datagram carries one IPv4 packet, each way. The address setters record what they are given, since
 * the real ones reach a method that the JDK lacks.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the app configured, in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** The channel of the last establish(); its local address is the interface's. */
    public static volatile DatagramChannel channel;

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        calls.add("address " + address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        calls.add("route " + address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        calls.add("dns " + address);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        calls.add("establish");
        String peer = System.getProperty("vpn.peer", "127.0.0.1:9061");
        int colon = peer.lastIndexOf(':');
        DatagramChannel ch = DatagramChannel.open();
        ch.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ch.connect(new InetSocketAddress(peer.substring(0, colon), Integer.parseInt(peer.substring(colon + 1))));
        channel = ch;
        Field fd = Class.forName("sun.nio.ch.DatagramChannelImpl").getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(ch));
    }
}

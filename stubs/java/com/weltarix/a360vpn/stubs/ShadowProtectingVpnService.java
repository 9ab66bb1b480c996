package com.weltarix.a360vpn.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the device's socket protection: under Robolectric VpnService.protect(DatagramSocket)
 * reaches a method that the JDK lacks. Nothing here is routed through a VPN, so every socket counts
 * as protected.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    /** Every socket protected so far, for the tests to see what became of them. */
    public static final List<DatagramSocket> sockets = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        sockets.add(socket);
        return true;
    }
}

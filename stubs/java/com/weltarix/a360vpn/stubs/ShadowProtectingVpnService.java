package com.weltarix.a360vpn.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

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
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}

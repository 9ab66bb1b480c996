package com.pelmezo.freevpn;

import android.net.VpnService;
import android.os.Handler;

/**
 * A VPN service that also takes the messages of its tunnel: TunnelRunner hands them to
 * handleMessage directly.
 */
public abstract class BaseVpnService extends VpnService implements Handler.Callback {
}

/*
 * Chooses, for each TCP flow, whether traffic goes straight to its destination or through the
 * proxy server, and keeps one TcpRelay per flow. forwardPacket fills an 8-byte header from each
 * packet and derives a string key from it. The first packet of a flow picks its mode from the
 * domain name, falling back to CIDR routes read from the "routes" asset, and creates the relay
 * that handles this and every later packet of the flow. Relays leave the map through
 * removeSession, and changing the server stops and drops them all.
 */
package com.pelmezo.freevpn;

import android.net.VpnService;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class PacketRouter {
    /**
     * Boxed so they can be compared with equals against the Integer mode stored in each relay.
     */
    static final Integer MODE_DIRECT = 1;
    static final Integer MODE_PROXY = 2;

    private VpnService service;
    private SocketAddress serverAddress;
    private TunnelRunner vpnSession;
    private final ConcurrentHashMap<String, TcpRelay> sessions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> modeCache = new ConcurrentHashMap<>();
    /**
     * Matched as substrings anywhere in the name, so "google" matches "mail.google.com" and also
     * any other name containing those letters.
     */
    String[] proxiedDomains = {"snapchat.", "whatsapp.", "telegram.", "naver.jp", "instagram.",
            "twitter.", "twimg.com", "facebook.net", "facebook.com", "akamaihd.net", "fbcdn.net",
            "fb.me", "fbsbx.com", "google", "youtube", "ytimg.com",
            "ggpht.com", "youtu.be", "gstatic.com", "pki.goog", "admob.com",
            "goo.gl", "googl.com", "googil.com","gogole.com", "gmail.com", "gogle.com",
            "gvt1.com"};
    /**
     * One CIDR route: network is the address masked to its prefix, precomputed for matchesRoute.
     */
    class RouteEntry {
        int address;
        int mask;
        int network;
    }
    /**
     * Replaced with a fresh list on each loadRoutes call.
     */
    ArrayList<RouteEntry> routes;

    /**
     * Incremented once per new relay and passed to it as its session id.
     */
    int nextSessionId = 0;

    PacketRouter(VpnService service, SocketAddress serverAddress, TunnelRunner session) {
        this.service = service;
        this.serverAddress = serverAddress;
        this.vpnSession = session;

        loadRoutes();
    }

    /**
     * Reads one route per line in a.b.c.d/n form; lines without a slash are skipped. An
     * IOException is logged and leaves whatever routes were read so far.
     */
    public void loadRoutes() {
        routes = new ArrayList<>();
        InputStream in;
        try {
            in = service.getAssets().open("routes");
            if (in != null) {
                InputStreamReader ir = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(ir);
                String row;
                while ((row = br.readLine()) != null) {
                    row = row.trim();
                    if (!row.contains("/")) {
                        continue;
                    }
                    RouteEntry entry = new RouteEntry();
                    entry.mask = (0xffffffff) << (32 - Integer.parseInt(row.replaceAll(".*/", "")));
                    String ip = row.replaceAll("/.*", "");

                    String buf[] = ip.split("\\.");

                    entry.address = (Integer.parseInt(buf[0]) << 24) |
                            (Integer.parseInt(buf[1])<<16)  |
                            (Integer.parseInt(buf[2])<<8)   |
                            (Integer.parseInt(buf[3]));
                    // For the example, 0x0a010203 & 0xff000000 gives network 0x0a000000.
                    entry.network = entry.address & entry.mask;

                    routes.add(entry);
                }
                br.close();
                ir.close();
                in.close();

                Log.d("xxoo", routes.size() + " routes loaded");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void setServerAddress(SocketAddress address) {
        // Existing relays are stopped first; only relays created afterwards use the new address.
        closeSessions();
        serverAddress = address;
    }

    void removeSession(byte[] packetHeader) {
        // Must build the key exactly as forwardPacket does, or the relay would stay in the map.
        String sessionKey = Utils.gso(packetHeader, 8);
        sessions.remove(sessionKey);
    }

    void forwardPacket(byte[] packetData, int length, String domainName) {
        byte[] packetHeader = new byte[8];
        // The same 8-byte header is stored in the relay, which reads the destination port from
        // bytes 4 and 5.
        Utils.gpo(packetData, length, packetHeader);
        String sessionKey = Utils.gso(packetHeader, 8);

        TcpRelay handler = sessions.get(sessionKey);
        // Only the first packet of a flow chooses a mode; later packets reuse the relay and its
        // mode even if the domain name differs.
        if (handler == null) {
            Integer mode = classifyDomain(domainName);
            String ipStr = Utils.toIpString(packetHeader);

            // Route lookup runs only for names not already proxied, so a route match can only move
            // a flow to the proxy, never the reverse.
            if (mode.equals(MODE_DIRECT)) {
                long start = System.currentTimeMillis();
                if (matchesRoute(ipStr)) {
                    mode = MODE_PROXY;
                }
                long end = System.currentTimeMillis();
                Log.d("xxoo", "costs " + (end-start) + "ms to check ip " + ipStr + " and result:" + mode);
            }

            Log.d("xxoo", "checking connect mode for " + domainName + "(" + ipStr + ")," + mode);

            // nextSessionId gives each relay a sequential session id and grows by one per new
            // session.
            handler = new TcpRelay(service, serverAddress, packetHeader,
                    this, vpnSession, mode, nextSessionId);
            sessions.put(sessionKey, handler);
            nextSessionId++;
        }

        // Every packet, including the one that created the relay, goes to the relay.
        handler.handleClientPacket(packetData, length, domainName);
    }

    public boolean matchesRoute(String ipStr) {
        String buf[] = ipStr.split("\\.");
        int ip = (Integer.parseInt(buf[0]) << 24 |
                (Integer.parseInt(buf[1])<<16)  |
                (Integer.parseInt(buf[2])<<8)   |
                (Integer.parseInt(buf[3])));

        for (RouteEntry entry : routes) {
            if ((ip & entry.mask) == entry.network) {
                return true;
            }
        }

        return false;
    }

    int classifyDomain(String domain) {
        int i;
        // A null name is treated as direct and left to matchesRoute.
        if (domain != null) {
            for (i = 0; i < proxiedDomains.length; i++) {
                if (domain.contains(proxiedDomains[i])) {
                    return MODE_PROXY;
                }
            }
        }
        return MODE_DIRECT;
    }

    void closeSessions() {
        // Stopping a relay clears its running flag, so its worker's cleanup neither removes it
        // from the map nor sends the client a reset; the map is cleared here instead.
        synchronized(sessions) {
            for (TcpRelay handler : sessions.values()) {
                if (Utils.isDebug(service)) {
                    Log.d("xxoo", "cancelling handler " + handler.sessionId);
                }
                handler.stopWorker();
            }
            sessions.clear();
        }
    }
}

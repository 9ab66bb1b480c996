/*
 * Runs on its own thread to set up an Android VPN interface and shuttle IP packets between it and
 * the outside network. run checks connectivity, builds the interface, opens streams on its
 * descriptor, creates a PacketRouter, loads saved IP-to-host pairs from preferences and then
 * blocks in readPackets. TCP packets go to PacketRouter.forwardPacket with the host name known for
 * their destination IP. Each UDP packet gets its own thread that sends it over a protected socket
 * and writes the reply back through writeToTunnel, and DNS replies add entries to hostByIp.
 * writeLock guards the output stream and byte counter shared by those threads and the reading
 * loop, which reports traffic about once a second.
 */
package com.pelmezo.freevpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// establish vpn service, and serve as message loop,
// read IP/UDP packet from VPN and send to tunnel, read from tunnel and send back to VPN
public class TunnelRunner implements Runnable {
    /**
     * Used as Context, VpnService builder source, socket protector, broadcaster and message sink.
     */
    private final BaseVpnService service;
    private String session;
    private String host;
    private int port;

    private DescriptorCallback listener;
    private FileInputStream inputStream;
    /**
     * Grown only under writeLock by writeToTunnel, and read and reset by the reading loop.
     */
    private volatile long bytesWritten = 0;
    /**
     * Serialises writes from the concurrent UDP reply threads and from any other caller of
     * writeToTunnel, such as the PacketRouter that receives this runner.
     */
    private final Object writeLock = new Object();
    private FileOutputStream outputStream;
    private ParcelFileDescriptor descriptor;
    private PendingIntent configureIntent;
    private PacketRouter tunnel;

    /**
     * Static and rebuilt in each run. A concurrent map because UDP threads add entries while the
     * reading loop looks them up.
     */
    private static ConcurrentHashMap<String, String> hostByIp;

    static {
        // Loaded once, when the class is first initialised.
        System.loadLibrary("native-lib");
    }

    /**
     * Only stores values; nothing is opened until run.
     */
    public TunnelRunner(BaseVpnService service, String session, String host, int port) {
        this.service = service;
        this.session = session;
        this.host = host;
        this.port = port;
    }

    private void readPackets() {
        // Reused for every read. Its size is well above the 1452-byte MTU set in establishVpn, so
        // one read holds a whole packet.
        byte[] received = new byte[32767];

        long start = System.currentTimeMillis();
        long bytesRead = 0;

        try {
            while (true) {
                int len = inputStream.read(received);
                if (len > 0) {
                    // The result is matched against the IP protocol numbers 6 and 17.
                    int proto = Utils.gpn(received, len);
                    if (proto == 6) {  // TCP packet
                        // Filled by Utils.gpo; its text form is the lookup key for hostByIp.
                        byte[] meta = new byte[8];
                        Utils.gpo(received, len, meta);
                        String ip = Utils.toIpString(meta);
                        String domain = hostByIp.get(ip);
                        if (Utils.isDebug(service)) {
                            Log.e("xxoo", "processing message to  " + domain + ":" + ip);
                        }

                        // The shared buffer is passed straight on, so forwardPacket must finish with
                        // it before the next read overwrites it. domain is null when no DNS answer
                        // has mapped this IP yet.
                        tunnel.forwardPacket(received, len, domain);
                    } else if (proto == 17) { // UDP Packet
                        // UdpQueryTask copies the bytes in its constructor, on this thread, so
                        // later reads into the buffer cannot change them.
                        new Thread(new UdpQueryTask(received, len)).start();
                    } else {
                        Log.d("xxoo", "unknown message found:" + proto);
                    }
                } else {
                    // A read that returned nothing pauses the loop for 10 ms so it does not spin.
                    Thread.sleep(10);
                }

                bytesRead += len;
                long now = System.currentTimeMillis();
                // Counters cover roughly one second and are reset with each report, so read and
                // write are bytes per interval, not running totals.
                if (now - start >= 1000L) {
                    long written;
                    // Taken and reset under the write lock, so no reply's bytes fall between them.
                    synchronized (writeLock) {
                        written = bytesWritten;
                        bytesWritten = 0;
                    }

                    Intent intent = new Intent();
                    intent.setAction("_receiver");
                    intent.putExtra("read", bytesRead);
                    intent.putExtra("write", written);
                    service.sendBroadcast(intent);

                    // The same two counts also go to the service as message 0.
                    TrafficStats trafficStats = new TrafficStats(bytesRead, written);
                    Message message = new Message();
                    message.what = 0;
                    message.obj  = trafficStats;
                    service.handleMessage(message);

                    bytesRead = 0;
                    start = now;
                }
            }

        } catch (IOException e) {
            // Either exception ends the loop and falls through to the teardown below.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d("xxoo", "stop reading packets");
        // Router sessions are closed first, then both streams, then the descriptor.
        tunnel.closeSessions();
        try {
            inputStream.close();
            outputStream.close();
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private ParcelFileDescriptor establishVpn() {
        VpnService.Builder builder = service.new Builder();
        // Matches the 32767-byte read buffer in readPackets, which is far larger.
        builder.setMtu(1452);

        try {
            String localAddress = Utils.glis(service);
            // A /32 prefix gives the interface exactly one address.
            builder.addAddress(localAddress, 32);
            builder.addRoute("0.0.0.0", 0);
            // DNS queries to this server reach readPackets as UDP, which is how their answers fill
            // hostByIp.
            builder.addDnsServer("8.8.8.8");
            builder.setSession(session);
            if (Utils.isDebug(service)) {
                Log.d("xxoo", "dns host = 8.8.8.8" + "， session=" + session);
            }

            builder.setConfigureIntent(configureIntent);

            // The listener is told about the descriptor inside the lock, before run receives it.
            synchronized (service) {
                ParcelFileDescriptor descriptor = builder.establish();
                if (null != this.listener) {
                    this.listener.onEstablished(descriptor);
                }

                return descriptor;
            }
        } catch (Exception e) {
            Log.e("xxoo", "fails to configure");
            return null;
        }
    }

    /**
     * Must be set before run, because establishVpn reads it.
     */
    public void setConfigureIntent(PendingIntent configureIntent) {
        this.configureIntent = configureIntent;
    }

    /**
     * Must be set before run to be told when the interface is established.
     */
    public void setListener(DescriptorCallback listener) {
        this.listener = listener;
    }

    /**
     * tunnel is created in run, so this changes the server address of the router built there.
     */
    void connect(String host, int port) {
        InetSocketAddress tunnelAddress = new InetSocketAddress(host, port);
        tunnel.setServerAddress(tunnelAddress);
    }

    // writes a packet back to the VPN interface and counts the written bytes
    void writeToTunnel(byte[] udpPacket, int offset, int len) {
        try {
            // Write, flush and count happen as one step, so packets from parallel threads do not
            // interleave and the count matches what was written.
            synchronized (writeLock) {
                outputStream.write(udpPacket, offset, len);
                outputStream.flush();

                bytesWritten += len;
            }
        } catch (Exception e) {
            // A failed write is logged and dropped, and its bytes are not counted.
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Without an available network, message -1 goes to the service and no interface is built.
        ConnectivityManager connmgr = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connmgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            Log.d("xxoo", "network is available");
        } else {
            Log.d("xxoo", "network is not available");
            Message message = new Message();
            message.what = -1;
            message.obj  = "please connect to internet first";
            service.handleMessage(message);
            return;
        }

        InetSocketAddress tunnelAddr = new InetSocketAddress(host, port);

        descriptor = establishVpn();
        if (descriptor == null) {
            return;
        }

        FileDescriptor fd = descriptor.getFileDescriptor();
        if (fd == null) {
            return;
        }

        // Both streams share one descriptor: reads yield packets sent by apps, and writes inject
        // replies.
        inputStream = new FileInputStream(descriptor.getFileDescriptor());
        outputStream = new FileOutputStream(descriptor.getFileDescriptor());

        // build channel for communication with server
        tunnel = new PacketRouter(service, tunnelAddr, this);

        // fetch known hosts
        hostByIp = new ConcurrentHashMap<>();
        SharedPreferences sharedPrefs = service.getSharedPreferences("pref", Context.MODE_PRIVATE);
        Map allEntries = sharedPrefs.getAll();
        for (Object key : allEntries.keySet()) {
            String ipKey = key.toString();
            if (null != ipKey) {
                if (ipKey.startsWith("ip:")) {
                    ipKey = ipKey.substring(3);
                    hostByIp.put(ipKey, allEntries.get(key).toString());
                }
            }
        }

        // Blocks this thread until reading fails.
        readPackets();
    }

    /**
     * Handles one UDP packet on its own thread: forwards it, waits for one reply, writes that
     * reply back to the interface and, for DNS, records the answers.
     */
    class UdpQueryTask implements Runnable {
        byte[] udpRequest;

        UdpQueryTask(byte[] packet, int len) {
            this.udpRequest = new byte[len];
            System.arraycopy(packet, 0, this.udpRequest, 0, len);
        }

        @Override
        public void run() {
            DatagramSocket udpSocket = null;
            try {
                // Decided before forwarding. Only when it is true is the reply parsed for host
                // names.
                boolean isDns = Utils.ids(udpRequest, udpRequest.length);
                udpSocket = new DatagramSocket();
                // A protected socket bypasses the VPN, so its traffic is not routed back into this
                // interface. Without protection the packet is dropped.
                if (!service.protect(udpSocket)) {
                    Log.e("xxoo", "fails to protect the udp socket");
                    return;
                }

                byte[] udpForward = new byte[udpRequest.length];
                byte[] meta = new byte[8];
                // meta is filled here and reused by Utils.pdfs to build the reply packet.
                int udpForwardLen = Utils.pdfc(udpRequest, udpRequest.length, udpForward, meta);

                String ip = Utils.toIpString(meta);
                // Bytes 4 and 5 are read big-endian. For example, 0x01 and 0xBB give 1*256+187 =
                // 443.
                int port = (meta[4] & 0xFF) * 256 + (meta[5] & 0xFF);
                InetSocketAddress redirectAddr = new InetSocketAddress(ip, port);
                if (redirectAddr.isUnresolved()) {
                    return;
                }

                DatagramPacket forwardPacket = new DatagramPacket(udpForward, 0, udpForwardLen, redirectAddr);
                udpSocket.send(forwardPacket);

                // receive UDP response and forward to client
                byte[] responseBuffer = new byte[4096];
                DatagramPacket responsePacket = new DatagramPacket(responseBuffer, responseBuffer.length);
                // Waits up to 10 s for a single reply; each UDP packet has its own thread, so only
                // that query waits.
                udpSocket.setSoTimeout(10000);
                // On timeout an IOException is thrown; it is caught below and the socket is closed
                // in finally.
                udpSocket.receive(responsePacket);
                byte[] packet = new byte[responsePacket.getLength()+40];
                int packetLength = Utils.pdfs(responseBuffer, responsePacket.getLength(), meta, packet);
                // The reply is written before any DNS parsing, so the app does not wait on that
                // parsing.
                writeToTunnel(packet, 0, packetLength);

                if (isDns) {
                    // answer[0] holds the name position, and later slots hold addresses up to the
                    // first 0, so at most nine are read.
                    int [] answer = new int[10];
                    byte[] hostname = new byte[255];

                    // parse response
                    if (!Utils.pdp(packet, packetLength, hostname, answer)) {
                        System.out.println("xxoo dns fails to parse dns response");
                        return;
                    }

                    int hostnamePosition = answer[0];
                    for (int i = 1; i < answer.length; ++i) {
                        if (answer[i] == 0) {
                            break;
                        }

                        String resolvedIp = Utils.i2i(answer[i]);
                        String resolvedHost = Utils.cqn(hostname, hostnamePosition);
                        hostByIp.put(resolvedIp, resolvedHost);
                        SharedPreferences sharedPrefs = service.getSharedPreferences("pref", Context.MODE_PRIVATE);
                        // Saved with the "ip:" prefix that run strips when it reloads the map.
                        sharedPrefs.edit().putString("ip:"+resolvedIp, resolvedHost).apply();
                        if (Utils.isDebug(service)) {
                            Log.d("xxoo", "dns result: ip=["+resolvedIp+"] for " + resolvedHost + " by dns server:" + ip);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early returns.
                if (udpSocket != null) {
                    udpSocket.close();
                }
            }
        }
    }
}

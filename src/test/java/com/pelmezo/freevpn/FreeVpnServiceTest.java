/*
 * Runs FreeVpnService end to end under Robolectric, with real loopback sockets on both sides of
 * the tunnel. setUp opens a UDP socket that plays the device, points the vpn.peer property at it,
 * resets the static state shared through ShadowVpnServiceBuilder and FreeVpnService, and creates
 * the service. Packets built by Packets go from that socket to the channel ShadowVpnServiceBuilder
 * records, so send works only after connect has brought the tunnel up. The service's replies
 * arrive back on the same socket, and loopback servers on 127.0.0.x answer whatever the service
 * relays. tearDown removes the listener, destroys the service and releases both sockets.
 */
package com.pelmezo.freevpn;

import static com.pelmezo.freevpn.Packets.ACK;
import static com.pelmezo.freevpn.Packets.FIN;
import static com.pelmezo.freevpn.Packets.PSH;
import static com.pelmezo.freevpn.Packets.RST;
import static com.pelmezo.freevpn.Packets.SYN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.weltarix.a360vpn.stubs.ProxyServer;
import com.weltarix.a360vpn.stubs.ShadowProtectingVpnService;
import com.weltarix.a360vpn.stubs.ShadowVpnServiceBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Each job of the service from its start, through the interface stand-in: the test is the device,
 * sending and receiving one IPv4 packet per datagram.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeVpnServiceTest {
    /**
     * Each connection state the service reports to listeners, in order; the copy-on-write list
     * lets waitFor read it while another thread may be adding.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * The method reference is made once, so removeListener in tearDown gets the same object that
     * setUp added.
     */
    private final FreeVpnService.StateListener listener = states::add;
    private ServiceController<FreeVpnService> controller;
    private FreeVpnService service;
    /**
     * Plays the device: it sends the packets apps would write into the interface and receives the
     * ones the service writes back.
     */
    private DatagramSocket device;
    /**
     * The interface address from glis; the source of every packet the device sends here and the
     * expected destination of every reply.
     */
    private String local;
    /**
     * Raised before each startCommand so every start gets a new id, as Android gives them.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A receive that gets no packet within 5 seconds throws SocketTimeoutException and fails
        // the test instead of hanging it.
        device.setSoTimeout(5000);
        System.setProperty("vpn.peer", "127.0.0.1:" + device.getLocalPort());
        // These statics outlive a test, so each is reset; otherwise the builder calls and channel
        // of an earlier test would satisfy the assertions here.
        ShadowVpnServiceBuilder.calls.clear();
        ShadowVpnServiceBuilder.channel = null;
        // -1 is the disconnected value that stop and cancel leave behind, so the wait for 1 in
        // connect can only be met by this test's start.
        FreeVpnService.connectionState = -1;
        // Added before the service is created so the list sees every state change from the first
        // one.
        FreeVpnService.addListener(listener);
        controller = Robolectric.buildService(FreeVpnService.class).create();
        service = controller.get();
        // Taken with the service as context, so it matches the address the interface is configured
        // with, as connectEstablishesTheTunnel checks.
        local = Utils.glis(service);
    }

    @After
    public void tearDown() throws IOException {
        // Removed first, so later tests do not find this test's listener still registered.
        FreeVpnService.removeListener(listener);
        controller.destroy();
        // Null when no interface was established, as in noNetworkEstablishesNothing, where there
        // is nothing to wake or close.
        DatagramChannel channel = ShadowVpnServiceBuilder.channel;
        if (channel != null) {
            // an empty datagram wakes the interrupted reader
            device.send(new DatagramPacket(new byte[0], 0, channel.getLocalAddress()));
            channel.close();
        }
        device.close();
    }

    @Test
    public void connectEstablishesTheTunnel() {
        connect();

        // 1 is the connected state; states shows it was reported once, with no other state before
        // or after it.
        assertEquals(1, FreeVpnService.connectionState);
        assertEquals("Connected", notificationText());
        assertEquals(List.of(1), states);
        assertTrue(ShadowVpnServiceBuilder.calls.containsAll(
                List.of("address " + local + "/32", "route 0.0.0.0/0", "dns 8.8.8.8", "establish")));
    }

    @Test
    public void noNetworkEstablishesNothing() {
        // With no active network the service must not configure an interface.
        shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.startCommand(0, ++startId);

        // connect cannot be used, since state 1 never comes; any reported state shows the start
        // has been handled, and only then is the empty call list meaningful.
        waitFor(() -> !states.isEmpty());
        assertEquals(List.of(), ShadowVpnServiceBuilder.calls);
    }

    @Test
    public void udpIsRelayedAndDnsAnswersAreLearned() throws Exception {
        byte[] query = Packets.dnsQuery("www.google.com");
        byte[] answer = Packets.dnsAnswer(query, "127.0.0.3", "127.0.0.4");
        try (DatagramSocket dns = new DatagramSocket(53, InetAddress.getByName("127.0.0.2"))) {
            new Thread(() -> {
                DatagramPacket request = new DatagramPacket(new byte[512], 512);
                try {
                    dns.receive(request);
                    dns.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                } catch (IOException e) {
                    // closed
                }
            }).start();
            connect();
            // The device's query, from the interface address and port 40000; the service relays
            // its payload and wraps the answer in a new packet.
            send(Packets.udp(local, 40000, "127.0.0.2", 53, query));

            // 12 and 16 are the source and destination addresses of the IPv4 header, so the reply
            // swaps the query's endpoints; 28 is the 20-byte IP header plus the 8-byte UDP header,
            // where the DNS bytes follow unchanged.
            byte[] reply = receive();
            assertTrue(Packets.checksumsHold(reply));
            assertEquals("127.0.0.2:53", Packets.endpoint(reply, 12));
            assertEquals(local + ":40000", Packets.endpoint(reply, 16));
            assertArrayEquals(answer, Arrays.copyOfRange(reply, 28, reply.length));
        }
        // The service learns names from the DNS answers it relays: one "ip:ADDRESS" key per A
        // record, each mapped to the queried name rather than to the cdn alias of the CNAME.
        SharedPreferences prefs = service.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The names may be stored after the reply has arrived, so this waits for the second
        // address before checking both.
        waitFor(() -> prefs.contains("ip:127.0.0.4"));
        assertEquals("www.google.com", prefs.getString("ip:127.0.0.3", null));
        assertEquals("www.google.com", prefs.getString("ip:127.0.0.4", null));
        // The relay's sockets are expected to close once the answer is through; this waits until
        // every DatagramSocket in ShadowProtectingVpnService.sockets is closed.
        waitFor(() -> ShadowProtectingVpnService.sockets.stream().allMatch(DatagramSocket::isClosed));
    }

    @Test
    public void tcpIsRelayedDirect() throws Exception {
        // Backlog 1: serveOnce accepts just one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<String> requests = serveOnce(server);
            connect();
            // No proxy and no learned name are set in the preferences here, so the connection goes
            // straight to the server.
            byte[] answer = converse("127.0.0.1", server.getLocalPort(), 40001);

            assertEquals(List.of("hello"), requests);
            // serveOnce closes its socket after "world" and the service passes the close on as
            // FIN|ACK: its seq follows the 5 bytes of "world", and its ack is unchanged because
            // the device sent nothing after "hello".
            byte[] fin = receive();
            assertEquals(FIN | ACK, Packets.flags(fin));
            assertEquals(Packets.seq(answer) + 5, Packets.seq(fin));
            assertEquals(Packets.ack(answer), Packets.ack(fin));
            // the closed relay has left, so the same client port connects anew
            send(Packets.tcp(local, 40001, "127.0.0.1", server.getLocalPort(), 5000, 0, SYN, new byte[0]));
            assertEquals(SYN | ACK, Packets.flags(receive()));
        }
    }

    @Test
    public void tcpToAClosedPortIsReset() throws Exception {
        // Binding and closing at once leaves a port that nothing listens on.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        connect();
        // The SYN|ACK and the ACK of the data come although no server listens, so the service
        // completes the handshake and takes the data itself and only afterwards reports the failed
        // connection with a reset; +1 because the SYN takes one sequence number.
        send(Packets.tcp(local, 40005, "127.0.0.1", port, 1000, 0, SYN, new byte[0]));
        int serverSeq = Packets.seq(receive()) + 1;
        send(Packets.tcp(local, 40005, "127.0.0.1", port, 1001, serverSeq, ACK, new byte[0]));
        send(Packets.tcp(local, 40005, "127.0.0.1", port, 1001, serverSeq, PSH | ACK, "hello".getBytes()));
        assertEquals(ACK, Packets.flags(receive()));

        // Only the RST bit is checked, so the reset may carry other flags too.
        assertEquals(RST, Packets.flags(receive()) & RST);
        // A new SYN from the same client port, with a new sequence number, gets a fresh SYN|ACK,
        // so the reset connection is no longer kept.
        send(Packets.tcp(local, 40005, "127.0.0.1", port, 5000, 0, SYN, new byte[0]));
        assertEquals(SYN | ACK, Packets.flags(receive()));
    }

    @Test
    public void tcpGoesThroughTheProxyByNameOrRoute() throws Exception {
        try (ProxyServer proxy = new ProxyServer(0);
             ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.3"))) {
            serveOnce(server);
            usePreferences(proxy);
            connect();
            converse("127.0.0.3", server.getLocalPort(), 40002);

            // The proxy was asked for the learned name with the server's port, not for the address
            // 127.0.0.3.
            assertEquals(List.of("www.google.com:" + server.getLocalPort()), proxy.targets);
        }
        // Built with nulls beside the service; the calls below work without them.
        PacketRouter router = new PacketRouter(service, null, null);
        assertTrue(router.matchesRoute("149.154.167.51"));
        assertFalse(router.matchesRoute("127.0.0.3"));
        assertEquals((int) PacketRouter.MODE_PROXY, router.classifyDomain("mail.google.com"));
        assertEquals((int) PacketRouter.MODE_DIRECT, router.classifyDomain(null));
    }

    @Test
    public void switchPointsTheTunnelAtAnotherProxy() throws Exception {
        try (ProxyServer first = new ProxyServer(0); ProxyServer second = new ProxyServer(0);
             ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.3"))) {
            serveOnce(server);
            usePreferences(first);
            // The same switch intent is sent before connect and again while the tunnel runs.
            Intent switchIntent = new Intent(service, FreeVpnService.class)
                    .setAction("com.weltarix.common.SWITCH")
                    .putExtra("address", "127.0.0.1").putExtra("port", second.getPort());
            controller.withIntent(switchIntent).startCommand(0, ++startId);
            connect();
            // the SYN|ACK shows that the tunnel is up
            send(Packets.tcp(local, 40003, "127.0.0.3", server.getLocalPort(), 1000, 0, SYN, new byte[0]));
            assertEquals(SYN | ACK, Packets.flags(receive()));

            // After the second switch the first proxy, the one stored in the preferences, has seen
            // no target and the second has carried the conversation, so the switch's address and
            // port take the place of the stored server.
            controller.withIntent(switchIntent).startCommand(0, ++startId);
            converse("127.0.0.3", server.getLocalPort(), 40004);

            assertEquals(List.of(), first.targets);
            assertEquals(List.of("www.google.com:" + server.getLocalPort()), second.targets);
        }
    }

    @Test
    public void stopDisconnectsAndTellsListeners() {
        // A second reference to states::add is a different object; adding and removing it must
        // leave only the first listener, or states would hold every state twice.
        FreeVpnService.StateListener removed = states::add;
        FreeVpnService.addListener(removed);
        FreeVpnService.removeListener(removed);
        connect();
        // An action-only intent: withIntent hands it to onStartCommand without resolving a
        // component.
        controller.withIntent(new Intent("com.weltarix.common.STOP")).startCommand(0, ++startId);
        // Lets the main looper run any pending work before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, FreeVpnService.connectionState);
        assertEquals("Disconnected", notificationText());
        assertEquals(List.of(1, -1), states);
    }

    @Test
    public void cancelTearsDownOnlyALiveConnection() {
        Intent cancel = new Intent("com.weltarix.common.CANCEL");
        // Cancel with no live connection must report no state at all.
        controller.withIntent(cancel).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), states);

        connect();
        // Clearing the notifications first shows that cancel, unlike stop, posts none:
        // notificationText stays null rather than "Disconnected".
        notifications().cancelAll();
        controller.withIntent(cancel).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(1, -1), states);
        assertEquals(-1, FreeVpnService.connectionState);
        assertNull(notificationText());
    }

    @Test
    public void trafficIsReportedAboutOnceASecond() throws Exception {
        List<Intent> reports = new CopyOnWriteArrayList<>();
        // Reports arrive as broadcasts with the action "_receiver", carrying "read" and "write"
        // extras.
        service.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        }, new IntentFilter("_receiver"));
        connect();
        // 13 SYNs 100 ms apart keep traffic flowing for over a second, so a report covers packets
        // both read from and written to the interface, each SYN being answered as
        // tcpToAClosedPortIsReset shows.
        for (int port = 41000; port < 41013; port++) {
            send(Packets.tcp(local, port, "127.0.0.1", 9, 1000, 0, SYN, new byte[0]));
            Thread.sleep(100);
        }

        waitFor(() -> !reports.isEmpty());
        assertTrue(reports.get(0).getLongExtra("read", 0) > 0);
        assertTrue(reports.get(0).getLongExtra("write", 0) > 0);
    }

    /** SYN, ACK and "hello" from the device; returns the answer "world" after checking the replies. */
    private byte[] converse(String to, int port, int from) throws IOException {
        // A SYN takes one sequence number, so the SYN|ACK acknowledges 1001 and the device's data
        // starts at 1001; serverSeq is the service's first sequence number after its own SYN.
        send(Packets.tcp(local, from, to, port, 1000, 0, SYN, new byte[0]));
        byte[] synAck = receive();
        assertEquals(SYN | ACK, Packets.flags(synAck));
        assertEquals(1001, Packets.ack(synAck));
        int serverSeq = Packets.seq(synAck) + 1;
        send(Packets.tcp(local, from, to, port, 1001, serverSeq, ACK, new byte[0]));
        // "hello" is 5 bytes, so it is acknowledged with 1006; the answer starts at serverSeq,
        // being the first data the service sends, and still acknowledges 1006.
        send(Packets.tcp(local, from, to, port, 1001, serverSeq, PSH | ACK, "hello".getBytes()));

        byte[] ack = receive();
        assertEquals(ACK, Packets.flags(ack));
        assertEquals(1006, Packets.ack(ack));
        byte[] answer = receive();
        assertEquals(PSH | ACK, Packets.flags(answer));
        assertEquals(serverSeq, Packets.seq(answer));
        assertEquals(1006, Packets.ack(answer));
        assertEquals("world", Packets.payload(answer));
        assertTrue(Packets.checksumsHold(answer));
        return answer;
    }

    /** Accepts one connection, records its request and answers "world". */
    private static List<String> serveOnce(ServerSocket server) {
        List<String> requests = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            // The try-with-resources closes the socket right after "world", which makes the
            // service send the FIN that tcpIsRelayedDirect checks.
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                // readNBytes(5) blocks until exactly five bytes, the length of "hello", or the end
                // of the stream.
                requests.add(new String(in.readNBytes(5)));
                socket.getOutputStream().write("world".getBytes());
            } catch (IOException e) {
                // closed
            }
        }).start();
        // Returned at once and filled later by the thread, so callers read it only after the
        // conversation.
        return requests;
    }

    /** The proxy to use, and 127.0.0.3 learned as www.google.com, as a past DNS answer leaves them. */
    private void usePreferences(ProxyServer proxy) {
        // commit writes synchronously, so the values are in place before connect starts the
        // service.
        service.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putString("server.address", "127.0.0.1")
                .putInt("server.port", proxy.getPort())
                .putString("ip:127.0.0.3", "www.google.com")
                .commit();
    }

    private void connect() {
        // A component intent with no action is the plain start.
        controller.withIntent(new Intent(service, FreeVpnService.class)).startCommand(0, ++startId);
        // Returns only once state 1 is reported, or fails after the 10 seconds of waitFor.
        waitFor(() -> FreeVpnService.connectionState == 1);
    }

    private void send(byte[] packet) throws IOException {
        // Datagrams sent to the channel's local address are what the service reads as packets from
        // the device, one IPv4 packet per datagram.
        device.send(new DatagramPacket(packet, packet.length, ShadowVpnServiceBuilder.channel.getLocalAddress()));
    }

    private byte[] receive() throws IOException {
        // 2048 bytes is room for any reply here; a longer datagram would be cut short.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        device.receive(packet);
        // Trimmed to the datagram's length, so the lengths and offsets that Packets reads match
        // the packet.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private NotificationManager notifications() {
        return service.getSystemService(NotificationManager.class);
    }

    private String notificationText() {
        // Id 1 is the notification the tests look for; null when none is shown, as after
        // cancelAll.
        Notification notification = shadowOf(notifications()).getNotification(1);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for at most 10 seconds, idling the main looper on each round so work the service
        // posts there runs while the test waits.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }
}

/*
 * Terminates one client TCP connection inside the tunnel and relays its payload over a real
 * socket, either straight to the destination or to the proxy server. handleClientPacket runs a
 * small TCP state machine on the client's segments, answers with segments built from the stored
 * header and the sequence counters, and hands payload to a SocketWorker. The worker connects on
 * its own thread, sends the payload queued meanwhile, then turns each read from the server into a
 * PSH|ACK segment written to the tunnel. Counters and flags are shared between the packet thread
 * and the worker, hence the volatile fields and the relay's lock around the send queue.
 */
package com.pelmezo.freevpn;

import android.net.VpnService;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class TcpRelay {
    /**
     * TCP header flag bits with their standard values.
     */
    final int FLAG_URG = 0x20;
    final int FLAG_ECE = 0x40;
    final int FLAG_CWR = 0x80;
    /**
     * Relay connection states; handleClientPacket moves from INITIAL through SYN_RECEIVED and
     * ESTABLISHED to TIME_WAIT and CLOSED.
     */
    final int STATE_CLOSING = 0x3;
    final int STATE_CLOSE_WAIT = 0x4;
    final int STATE_FIN_SENT = 0x6;
    final int STATE_RESET = 0x8;

    private final int FLAG_FIN = 0x01;
    private final int FLAG_SYN = 0x02;
    private final int FLAG_RST = 0x04;
    private final int FLAG_PSH = 0x08;
    private final int FLAG_ACK = 0x10;

    private final int STATE_INITIAL = 0x0;
    private final int STATE_SYN_RECEIVED = 0x1;
    private final int STATE_ESTABLISHED = 0x2;
    private final int STATE_LAST_ACK = 0x5;
    private final int STATE_TIME_WAIT = 0x7;
    private final int STATE_CLOSED = 0x9;

    /**
     * Sequential id assigned by the router and used in log lines.
     */
    int sessionId;

    private Thread workerThread;
    private SocketWorker socketWorker;
    private VpnService vpnService;
    private PacketRouter router;
    private SocketAddress proxyAddress;
    private TunnelRunner sink;
    private byte[] packetHeader;
    private String domainName;

    /**
     * The client's first sequence number, taken from the first packet seen; remoteIsn plus
     * receivedCount is the next sequence number expected from the client.
     */
    private volatile int remoteIsn;
    private volatile int receivedCount;
    /**
     * Base of the relay's own sequence numbers: set from the first packet's ack field, then to 1
     * when a SYN is answered.
     */
    private volatile int localIsn;
    /**
     * Bytes sent to the client beyond localIsn, advanced by each server read.
     */
    private volatile int sentCount;
    private volatile int connState;
    /**
     * Proxy mode only: whether the address prefix has already gone out with the first payload.
     */
    private volatile boolean headerSent;
    /**
     * Cleared by stopWorker or when the worker ends; once false, client packets are dropped and
     * the read loop exits.
     */
    private volatile boolean running;
    /**
     * Set once the worker has tried to send the queued payload; until then new payload is queued
     * behind it.
     */
    private volatile boolean bufferFlushed = false;
    /**
     * Chosen from connectMode when the worker is created.
     */
    private volatile boolean directMode; // direct mode
    private volatile Integer connectMode;
    private SocketAddress targetAddress;
    /**
     * Payload received before the socket is connected and flushed, kept in arrival order and
     * guarded by the relay's lock.
     */
    private final List<byte[]> pendingPackets = new ArrayList<>();

    TcpRelay(VpnService service, SocketAddress proxyAddress,
             byte[] packetHeader, PacketRouter router,
             TunnelRunner sink, Integer connectMode, int sessionId) {
        this.vpnService = service;
        this.proxyAddress = proxyAddress;
        this.packetHeader = packetHeader;
        this.router = router;
        this.sink = sink;
        this.remoteIsn = 0;
        this.receivedCount = 0;
        this.localIsn = 0;
        this.sentCount = 0;
        this.connState = STATE_INITIAL;
        this.headerSent = false;
        this.running = true;
        this.sessionId = sessionId;
        this.connectMode = connectMode;
        // Destination from the header: its address, and the port from bytes 4 and 5 big-endian, so
        // 0x01, 0xBB gives 1*256 + 187 = 443.
        this.targetAddress = new InetSocketAddress(Utils.toIpString(this.packetHeader),
                (this.packetHeader[4] & 0xff) * 256 + (this.packetHeader[5] & 0xff));
    }

    private void sendControlPacket(int ctrl) {
        // A segment with the given flags and no payload, stamped with the current counters.
        byte control[] = new byte[Utils.gihl() + Utils.gthl()];
        int controlLen = Utils.cam(null, 0,
                this.packetHeader, ctrl,
                currentSeqAck(),
                control, this.vpnService);

        sink.writeToTunnel(control, 0, controlLen);
    }

    private void sendToServer(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return;
        }

        // Direct mode writes payload unchanged; proxy mode prepends the target to the first buffer
        // only.
        if (!directMode) {
            if (!headerSent) {
                byte buf[];
                int off = 0;
                // With no domain the prefix is type 1 plus the first six header bytes, ending with
                // the port, 7 bytes in all. With a domain it is type 3, a length byte, the name
                // and the two port bytes, in the layout of a SOCKS5 address field. For "a.com" on
                // port 443 that is 03 05 'a' '.' 'c' 'o' 'm' 01 BB, domain length + 4 = 9 bytes.
                if (domainName == null) { // has only ip
                    buf = new byte[packet.length + 7];
                    buf[off++] = 1;
                    System.arraycopy(packetHeader, 0, buf, off, 6);
                    off += 6;
                } else {
                    buf = new byte[packet.length + domainName.length() + 4];
                    buf[off++] = 3;
                    buf[off++] = (byte)domainName.length();
                    System.arraycopy(domainName.getBytes(), 0, buf, off, domainName.length());
                    off += domainName.length();
                    System.arraycopy(packetHeader, 4, buf, off, 2);
                    off += 2;
                }
                System.arraycopy(packet, 0, buf, off, packet.length);
                packet = buf;
                // Set even when the prefix goes out with a queued payload, so only the first
                // buffer carries it.
                headerSent = true;
            }

            Utils.e(packet, packet.length, 3, (byte)0x0b, vpnService);
        }

        // Writes through the worker's streams, so this must run only after connect; queued payload
        // reaches here from flushPendingPackets once the streams exist.
        socketWorker.write(packet);
    }

    private void sendToClient(byte[] packet, int length) {
        if (!directMode) {
            Utils.d(packet, length, 3, (byte)0x0b, vpnService);
        }

        byte[] responsePacket = new byte[Utils.gihl() + Utils.gthl() + length];

        int responseLen = Utils.cam(packet, length,
                this.packetHeader, FLAG_PSH | FLAG_ACK,
                currentSeqAck(),
                responsePacket, this.vpnService);

        // The segment is stamped before sentCount grows, so it starts where the last one ended:
        // with sentCount 100 and a 50-byte read it goes out at offset 100, and the next at 150.
        this.sentCount += length;
        sink.writeToTunnel(responsePacket, 0, responseLen);

        if (Utils.isDebug(vpnService)) {
            Log.d("xxoo", "writing " + responseLen + " bytes to packet flow handleServerMessage");
        }
    }

    private int[] currentSeqAck() {
        // Utils.cam gets them in this order: local base, client base, bytes sent, bytes received.
        int seq = Utils.getUnsignedInt(this.localIsn);
        int ack = Utils.getUnsignedInt(this.remoteIsn);
        int sentCount = Utils.getUnsignedInt(this.sentCount);
        int receivedCount = Utils.getUnsignedInt(this.receivedCount);
        return new int[]{seq, ack, sentCount, receivedCount};
    }

    private void closeSession() {
        // Stops the worker first, so its cleanup sees running false and neither removes the
        // session a second time nor sends a reset. Removal lets a later packet with the same key
        // start a fresh relay.
        stopWorker();
        router.removeSession(packetHeader);
    }

    /**
     * Runs on the worker thread right after connecting. bufferFlushed is set in finally, even when
     * a send throws, so later packets stop waiting. It holds the relay's lock, as
     * handleClientPacket does, so no payload is queued while the queue is being sent.
     */
    private synchronized void flushPendingPackets() {
        // Sends by index and clears the queue only after every send succeeds; an exception leaves
        // the queue as it is but still marks it flushed.
        int idx = 0;
        try {
            while (idx < pendingPackets.size()) {
                byte[] bufferedPacket = pendingPackets.get(idx);
                sendToServer(bufferedPacket);
                idx++;
            }
            pendingPackets.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bufferFlushed = true;
        }
    }

    void stopWorker() {
        // Interrupting the worker can end a blocked read on its channel-backed socket with
        // ClosedByInterruptException, which run catches.
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
        }

        workerThread = null;
        running = false;
    }

    synchronized void handleClientPacket(byte[] packet, int length, String domainName) {
        // Drops everything once the relay is stopped, including late packets of the same flow.
        if (!this.running)
            return;

        // The proxy prefix uses the name from the latest packet.
        this.domainName = domainName;

        int tcpPos[] = new int[5];
        // tcpPos receives sequence, acknowledgment, payload length, flags and payload offset, in
        // that order; a packet that fails the check is ignored.
        boolean validTCP = Utils.gtf(packet, length, tcpPos);
        if (!validTCP) {
            return;
        }

        int seq = Utils.getUnsignedInt(tcpPos[0]);
        int ack = Utils.getUnsignedInt(tcpPos[1]);
        int tcpDataLength = tcpPos[2];
        int flags = Utils.getUnsignedByte((byte)tcpPos[3]);
        int tcpDataOffset = tcpPos[4];

        // The first packet fixes both bases, and later packets never reset them.
        if (this.remoteIsn == 0) {
            this.remoteIsn = seq;
            this.localIsn = ack;
        }

        // Anything before the next expected sequence number counts as a retransmission and is
        // dropped: after a SYN with seq 1000, receivedCount is 1, so a repeated SYN at 1000 falls
        // below 1001.
        if (seq < this.remoteIsn + receivedCount) {
            return;
        }

        // A client reset closes the relay without a reply.
        if ((flags & FLAG_RST) != 0) {
            closeSession();
            return;
        }

        int respFlags = 0;
        if (this.connState == STATE_INITIAL) {
            // The SYN counts as one sequence number, and the reply is SYN|ACK.
            if ((flags & FLAG_SYN) != 0) {
                this.receivedCount++;
                this.localIsn = 1;
                this.connState = STATE_SYN_RECEIVED;
                respFlags = FLAG_SYN | FLAG_ACK;
            } else if ((flags & FLAG_ACK) != 0) {
                // An ACK without a SYN belongs to a connection this relay never saw open, so the
                // client gets a reset.
                sendControlPacket(FLAG_RST);
                closeSession();
                return;
            }
        } else if (this.connState == STATE_SYN_RECEIVED) {
            if ((flags & FLAG_ACK) != 0) {
                this.connState = STATE_ESTABLISHED;
                // The sent count starts at how far the client's ack lies past localIsn.
                this.sentCount = ack - this.localIsn;
            }
        } else if (this.connState == STATE_ESTABLISHED) {
            // The FIN counts as one sequence number and is answered with FIN|ACK at once.
            if ((flags & FLAG_FIN) != 0) {
                this.connState = STATE_TIME_WAIT;
                this.receivedCount++;
                respFlags = FLAG_FIN | FLAG_ACK;
            } else if ((flags & FLAG_ACK) != 0) {
                // Pure acknowledgments need no reply.
                if (tcpDataLength == 0) {
                    return;
                }
                respFlags = FLAG_ACK;
            }
        } else if (this.connState == STATE_LAST_ACK) {
            // ignore
        } else if (this.connState == STATE_TIME_WAIT) {
            // The client's ack of the relay's FIN ends the relay.
            if ((flags & FLAG_ACK) != 0) {
                this.connState = STATE_CLOSED;
                closeSession();
                return;
            }
        } else if (this.connState == STATE_CLOSED) {
            // In CLOSED only data is answered, and with no flags set.
            if (tcpDataLength == 0) {
                return;
            }
        }

        // Counted before the reply is built, so the reply's ack covers this payload: with
        // receivedCount 1 and 200 bytes, the ack moves to remoteIsn + 201.
        this.receivedCount += tcpDataLength;

        byte[] responsePacket = new byte[Utils.gthl() + Utils.gihl() + tcpDataLength];

        int responseLen = Utils.cam(null, 0,
                this.packetHeader, respFlags,
                currentSeqAck(),
                responsePacket, this.vpnService);

        // A zero length means Utils.cam produced nothing to send.
        if (responseLen > 0) {
            sink.writeToTunnel(responsePacket, 0, responseLen);
        }

        // Control-only segments end here; only payload goes on to the socket.
        if (tcpDataLength == 0) {
            return;
        }

        final byte[] tcpData = new byte[tcpDataLength];
        // Copied so queued or later-sent payload does not depend on the caller's array.
        System.arraycopy(packet, tcpDataOffset, tcpData, 0, tcpDataLength);

        try {
            // Until the socket connects and the queue is flushed, payloads are queued in order.
            // The worker thread is started only once per relay.
            if (socketWorker == null || !socketWorker.isConnected() || !bufferFlushed) {
                pendingPackets.add(tcpData);
                // The first payload creates the worker: direct mode dials the target itself, proxy
                // mode dials the proxy server.
                if (workerThread == null) {
                    if (connectMode.equals(PacketRouter.MODE_DIRECT)) {
                        this.directMode = true;
                        socketWorker = new SocketWorker(targetAddress);
                    } else {
                        this.directMode = false;
                        socketWorker = new SocketWorker(proxyAddress);
                    }
                    workerThread = new Thread(socketWorker);
                    workerThread.start();
                }
                if (Utils.isDebug(vpnService)) {
                    Log.d("xxoo", "tcp message (" + tcpDataLength + " bytes) buffered to:" +
                            domainName + ", " + socketWorker.address +
                            ", from " + ((packetHeader[6] & 0xff) * 256 +
                            (packetHeader[7] & 0xff)));
                }
            } else {
                // Payloads come here only after the queue is flushed, so bufferFlushed holds and
                // they are sent in order; the helper thread below, which waits for the flush, is
                // not reached.
                if (bufferFlushed) {
                    if (Utils.isDebug(vpnService)) {
                        Log.d("xxoo", sessionId + ": tcp send message (" + tcpDataLength + " bytes) to:" +
                                domainName + ", " + socketWorker.address +
                                ", from " + ((packetHeader[6] & 0xff) * 256 +
                                (packetHeader[7] & 0xff)));
                    }
                    sendToServer(tcpData);
                } else {
                    if (Utils.isDebug(vpnService)) {
                        Log.d("xxoo", "tcp socket is sending data in buffer to:" +
                                domainName + ", " + socketWorker.address);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Polls at most 20 times at 10 ms, about 200 ms, then sends whether or
                            // not the flush has finished.
                            int retry = 0;
                            try {
                                // if indeed not finished
                                while (!bufferFlushed && retry < 20) {
                                    Thread.sleep(10);
                                    retry++;
                                }
                                if (Utils.isDebug(vpnService)) {
                                    retry++;
                                    Log.d("xxoo", "tcp socket send data after waiting " + (retry * 10) + " ms:" +
                                            TcpRelay.this.domainName + ", " + socketWorker.address);
                                }
                                sendToServer(tcpData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Owns the socket for this relay: run sets the socket and streams on the worker thread, and
     * the packet thread writes directly only after isConnected and the flush.
     */
    class SocketWorker implements Runnable {
        SocketAddress address;
        Socket socket;
        OutputStream output;
        InputStream input;

        SocketWorker(SocketAddress address) {
            this.address = address;
        }

        void write(byte[] data) {
            try {
                // Each buffer is flushed so it leaves at once instead of waiting for more data.
                output.write(data);
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // ends the worker's read, which then resets the client
                closeSocket();
            }
        }

        /**
         * Socket.isConnected stays true after close, so this reports whether a connection was ever
         * made, not whether it is still open.
         */
        boolean isConnected() {
            if (this.socket != null) {
                return this.socket.isConnected();
            } else {
                return false;
            }
        }

        /**
         * Closing the socket also ends a read blocked in run; failures are only logged.
         */
        void closeSocket() {
            try {
                if (socket != null) {
                    this.socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // set when the remote side ends the stream
            boolean remoteClosed = false;
            try {
                int byteRead;
                // Taken from a SocketChannel, so interrupting this thread can close it and raise
                // ClosedByInterruptException.
                socket = SocketChannel.open().socket();

                // Protect prevent looping
                if (!vpnService.protect(socket)) {
                    if (Utils.isDebug(vpnService)) {
                        Log.d("xxoo", "fails to protect socket");
                    }
                    // Returning here still runs the cleanup below: running is still set, so the
                    // relay leaves the router and the client gets a reset.
                    return;
                }
                if (Utils.isDebug(vpnService)) {
                    Log.d("xxoo", "connecting to " + address.toString());
                }
                // Connect timeout of 3000 ms; a failure lands in the catch and then resets the
                // client the same way.
                socket.connect(address, 3000);

                output = socket.getOutputStream();
                input = socket.getInputStream();

                // Must follow the stream setup because sendToServer writes through output.
                flushPendingPackets();

                // Each read becomes one segment carrying at most 1500 payload bytes.
                byte[] readBuffer = new byte[1500];

                while (running) {
                    byteRead = input.read(readBuffer);
                    if (Utils.isDebug(vpnService)) {
                        Log.d("xxoo", "socket input-stream reads " + byteRead + " bytes, from " + address.toString());
                    }
                    // read returns -1 at end of stream, which marks a remote close that the
                    // cleanup answers with FIN|ACK.
                    if (byteRead > 0) {
                        sendToClient(readBuffer, byteRead);
                    } else {
                        remoteClosed = true;
                        break;
                    }
                }
            } catch (ClosedByInterruptException e) {
                // Raised when stopWorker's interrupt closes the channel; it is only logged.
                if (Utils.isDebug(vpnService)) {
                    Log.d("xxoo", "handler " + sessionId + "ClosedByInterruptException:" +
                            address.toString() +
                            ", exception=" + e.toString());
                }
            } catch (Exception e) {
                if (Utils.isDebug(vpnService)) {
                    Log.d("xxoo", "handler " + sessionId + "exception:" +
                            address.toString() +
                            ", exception=" + e.toString());
                }
            } finally {
                closeSocket();
                // Still set unless the relay was stopped: a relay that ended by itself leaves the
                // router before the client hears of it.
                boolean ended = running;
                // After stopWorker, running is already false, so ended is false and only a remote
                // close or the CLOSED state sends anything to the client.
                running = false;
                if (ended) {
                    router.removeSession(packetHeader);
                }
                // FIN|ACK goes to the client when the server closed the stream or the session is
                // already closed, RST when the socket failed. Stops close the socket without
                // either.
                if (remoteClosed || connState == STATE_CLOSED) {
                    sendControlPacket(FLAG_FIN | FLAG_ACK);
                    connState = STATE_CLOSED;
                } else if (ended) {
                    sendControlPacket(FLAG_RST);
                }
            }
        }
    }
}

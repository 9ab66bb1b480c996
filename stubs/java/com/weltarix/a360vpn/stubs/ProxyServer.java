package com.weltarix.a360vpn.stubs;

import com.pelmezo.freevpn.Utils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the proxy server, on loopback: every byte it receives is decoded with Utils.d, the
 * stream starts with the target (type 1: IPv4 address and port; type 3: a length byte, the name and
 * a port), and the rest is relayed to that target both ways, encoded with Utils.e on the way back.
 */
public class ProxyServer implements Closeable {
    private static final int A = 3;
    private static final byte B = 0x0b;

    private final ServerSocket server;
    /** Each target it connected to, as "host:port", in order. */
    public final List<String> targets = new CopyOnWriteArrayList<>();

    public ProxyServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startThread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    startThread(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (Socket c = client; InputStream in = c.getInputStream()) {
            DataInputStream header = new DataInputStream(in);
            String host;
            int type = read(header, 1)[0];
            if (type == 1) {
                host = InetAddress.getByAddress(read(header, 4)).getHostAddress();
            } else if (type == 3) {
                host = new String(read(header, read(header, 1)[0] & 0xff));
            } else {
                return;
            }
            byte[] portBytes = read(header, 2);
            int port = (portBytes[0] & 0xff) << 8 | (portBytes[1] & 0xff);
            targets.add(host + ":" + port);
            try (Socket t = new Socket(host, port)) {
                OutputStream toClient = c.getOutputStream();
                OutputStream toTarget = t.getOutputStream();
                startThread(() -> pump(in, toTarget, false));
                pump(t.getInputStream(), toClient, true);
            }
        } catch (IOException e) {
            System.out.println("proxy: " + e);
        }
    }

    private static byte[] read(DataInputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        Utils.d(bytes, n, A, B, null);
        return bytes;
    }

    /** Copies until the stream ends, then ends the output too. */
    private static void pump(InputStream from, OutputStream to, boolean encode) {
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = from.read(buffer)) > 0; ) {
                if (encode) {
                    Utils.e(buffer, n, A, B, null);
                } else {
                    Utils.d(buffer, n, A, B, null);
                }
                to.write(buffer, 0, n);
                to.flush();
            }
            to.close();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void startThread(Runnable task) {
        Thread thread = new Thread(task, "proxy");
        thread.setDaemon(true);
        thread.start();
    }
}

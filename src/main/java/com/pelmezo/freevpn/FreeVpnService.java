/*
 * Runs the VPN as an Android service: intent actions start a tunnel session from saved
 * preferences, switch its server, or stop it, and a shared static connection state is reported to
 * registered listeners. State changes travel as Handler messages whose what is a string resource
 * id; handleMessage updates connectionState, refreshes the notification and calls every listener.
 * The thread still connecting and the established thread with its descriptor sit in atomic
 * references, so starting, establishing and stopping each swap in a new value and interrupt or
 * close the one they replace.
 */
package com.pelmezo.freevpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import com.weltarix.a360vpn.MainActivity;
import com.weltarix.a360vpn.R;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class FreeVpnService extends BaseVpnService {
    /**
     * Used as a concurrent set: only the keys are read, and the value is a placeholder. Being
     * static, registrations outlive a single service instance.
     */
    private static ConcurrentHashMap<StateListener, Object> listeners = new ConcurrentHashMap<>();
    /**
     * 1 once a connection is established, -1 after disconnect or cancel.
     */
    public static int connectionState = -1;

    /**
     * Keeps the tunnel thread and its descriptor together so closeConnection can interrupt one and
     * close the other.
     */
    private static class ThreadPfdPair extends Pair<Thread, ParcelFileDescriptor> {
        public ThreadPfdPair(Thread thread, ParcelFileDescriptor pfd) {
            super(thread, pfd);
        }
    }

    private Handler handler;
    /**
     * Thread started by startSession that has not yet reported an established connection; null
     * otherwise.
     */
    private final AtomicReference<Thread> connectingThread = new AtomicReference<>();
    /**
     * Thread and descriptor of the live connection; null when there is none.
     */
    private final AtomicReference<ThreadPfdPair> activeConnection = new AtomicReference<>();
    /**
     * Set only when a runner reports its connection, and used by switchServer.
     */
    private TunnelRunner session;
    private PendingIntent contentIntent;

    /**
     * A listener already present is not added again, so each one gets a single callback per state
     * change.
     */
    public static void addListener(StateListener listener) {
        if (listeners.containsKey(listener)) {
            return;
        }

        listeners.put(listener, 1);
    }

    public static void removeListener(StateListener listener) {
        if (listeners.containsKey(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // what 0 only refreshes the notification. Any other unknown value still shows a
        // notification and notifies listeners with the unchanged state.
        switch (message.what) {
            case 0:
                showNotification(message);
                return true;
            case R.string.connected:
                connectionState = 1;
                break;
            case R.string.disconnected:
                connectionState = -1;
                break;
            case R.string.cancelled:
                connectionState = -1;
                stopForeground(true);
                break;
            default:
                break;
        }

        // After a cancel the foreground notification was just removed, so none is posted again.
        if (message.what != R.string.cancelled) {
            showNotification(message);
        }

        notifyListeners();
        return true;
    }

    void notifyListeners() {
        for (Map.Entry<StateListener, Object> listener : listeners.entrySet()) {
            listener.getKey().onStateChanged(connectionState);
        }
    }

    interface StateListener {
        void onStateChanged(int state);
    }

    private void showNotification(Message message) {
        String text;
        // Connected and disconnected show their resource text; any other code, such as 0, shows
        // the fixed connected text.
        if (message.what == R.string.connected || message.what == R.string.disconnected) {
            text = getText(message.what).toString();
        } else {
            text = "360 VPN CONNECTED";
        }

        Bitmap contentIconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);

        Notification.Builder builder = new Notification.Builder(this)
                .setLargeIcon(contentIconBitmap)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(text)
                .setContentTitle("360 VPN Service")
                .setTicker("360 VPN service running")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Fixed id 1, so each call replaces the previous notification rather than adding one.
        notificationManager.notify(1, builder.build());
    }

    @Override
    public void onCreate() {
        // Created once; the service itself receives the messages through handleMessage.
        if (handler == null) {
            handler = new Handler(this);
        }

        // Opens MainActivity; the same intent is also handed to each runner through
        // setConfigureIntent.
        contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        // Stops as a cancel, so the foreground notification is removed without a disconnected
        // notice.
        stopVpn(true);
        System.out.println("xxoo service on destroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are checked in order: STOP, SWITCH, CANCEL. Anything else, including a null
        // intent from a sticky restart, starts a new session from preferences.
        if (intent != null && "com.weltarix.common.STOP".equals(intent.getAction())) {
            stopVpn(false);
            return Service.START_NOT_STICKY;
        }

        if (intent != null && "com.weltarix.common.SWITCH".equals(intent.getAction())) {
            // The port defaults to 9060 when the extra is absent.
            switchServer(intent.getStringExtra("address"), intent.getIntExtra("port", 9060));
            return Service.START_STICKY;
        }

        if (intent != null && "com.weltarix.common.CANCEL".equals(intent.getAction())) {
            // When not connected there is nothing to tear down beyond the foreground state.
            if (FreeVpnService.connectionState == 1) {
                stopVpn(true);
            } else {
                stopForeground(true);
            }

            return Service.START_NOT_STICKY;
        }

        startFromPreferences();
        return START_STICKY;
    }

    private void closeConnection(ThreadPfdPair connection) {
        // Swaps the new pair in first, then interrupts and closes the old one; passing null just
        // tears down the current connection. A failed close is logged and the new pair stays in
        // place.
        ThreadPfdPair pair = activeConnection.getAndSet(connection);
        if (pair != null) {
            pair.first.interrupt();
            try {
                pair.second.close();
            } catch (IOException e) {
                Log.e("oops", "Closing VPN interface", e);
            }
        }
    }

    private void startSession(TunnelRunner runner) {
        // Any runner still connecting is interrupted before this one is registered, so at most one
        // connect attempt is tracked.
        final Thread thread = new Thread(runner, "ToyVpnThread");

        replaceConnectingThread(thread);

        runner.setConfigureIntent(contentIntent);
        // Fires from the runner once its interface is up, which is why the listener is set before
        // the thread starts.
        runner.setListener(new DescriptorCallback() {
            @Override
            public void onEstablished(ParcelFileDescriptor pfd) {
                handler.sendEmptyMessage(R.string.connected);
                session = runner;
                // Clears the connecting slot only if it still holds this thread, so a newer
                // attempt started meanwhile is not forgotten.
                connectingThread.compareAndSet(thread, null);
                // Makes this the active connection and closes whichever connection it replaces.
                closeConnection(new ThreadPfdPair(thread, pfd));
            }
        });

        thread.start();
    }

    private void switchServer(String host, int port) {
        // A switch is ignored unless a connection is active and a runner has been recorded;
        // otherwise host and port go to that runner's connect.
        if (activeConnection.get() == null) {
            System.out.println("xxoo connecting thread is null");
            return;
        }

        if (session == null) {
            System.out.println("xxoo vpn thread is null");
            return;
        }

        session.connect(host, port);
    }

    private void replaceConnectingThread(Thread thread) {
        Thread t = connectingThread.getAndSet(thread);
        if (t != null) {
            t.interrupt();
        }
    }

    private void stopVpn(boolean cancelled) {
        // Only queued on the handler, so the state change and listener calls happen after this
        // method returns.
        if (!cancelled) {
            handler.sendEmptyMessage(R.string.disconnected);
        } else {
            handler.sendEmptyMessage(R.string.cancelled);
        }

        // Interrupts any pending connect, then interrupts and closes the active connection,
        // leaving both slots null.
        replaceConnectingThread(null);
        closeConnection(null);
        stopForeground(true);
    }

    private void startFromPreferences() {
        SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
        // Missing preferences give an empty host, port 9060 and a default service name.
        String host = prefs.getString("server.address", "");
        int port = prefs.getInt("server.port", 9060);
        String serviceName = prefs.getString("service.name", "360 VPN");
        startSession(new TunnelRunner(this, serviceName, host, port));
    }
}

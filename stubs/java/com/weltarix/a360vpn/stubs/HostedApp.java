package com.weltarix.a360vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelmezo.freevpn.FreeVpnService;
import com.weltarix.a360vpn.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Hosts the app under Robolectric as Android would (not a test: RunHost runs it). It launches
 * MainActivity, gives the VPN consent, creates the FreeVpnService that the activity started, starts
 * the proxy stand-in on the default server port and keeps the main looper idling. Lines on standard
 * input become intents to the service: stop, cancel, switch ADDRESS PORT, start.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedApp {
    /** Queued after the last line; compared by identity, so no typed line equals it. */
    private static final String END = new String("end of input");

    @Test
    public void host() throws Exception {
        ShadowLog.stream = System.out;
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 600) * 1000;
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line.trim());
                }
            } catch (IOException e) {
                System.out.println("run: " + e);
            }
            commands.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        ShadowActivity activity = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent start = activity.getNextStartedService();
        try (ProxyServer proxy = new ProxyServer(Integer.getInteger("proxy.port", 9060))) {
            System.out.println("run: proxy stand-in on port " + proxy.getPort());
            ServiceController<FreeVpnService> service = Robolectric.buildService(FreeVpnService.class, start)
                    .create().startCommand(0, 1);
            Context context = service.get();
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            DatagramChannel shownChannel = null;
            CharSequence shownText = null;
            int startId = 1;
            for (String line = ""; line != END && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                DatagramChannel channel = ShadowVpnServiceBuilder.channel;
                if (channel != null && channel != shownChannel) {
                    shownChannel = channel;
                    System.out.println("run: interface " + ShadowVpnServiceBuilder.calls
                            + ", its packets to " + channel.getLocalAddress() + ", from " + channel.getRemoteAddress());
                    ShadowVpnServiceBuilder.calls.clear();
                }
                Notification notification = shadowOf(notifications).getNotification(1);
                CharSequence text = notification == null ? null
                        : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text != null && !text.equals(shownText)) {
                    System.out.println("run: notification " + text);
                }
                shownText = text;

                line = commands.poll(100, TimeUnit.MILLISECONDS);
                Intent intent = line == null || line == END ? null : toIntent(context, line);
                if (intent != null) {
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            }
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("run: ended");
    }

    private static Intent toIntent(Context context, String line) {
        String[] words = line.split("\\s+");
        Intent intent = new Intent(context, FreeVpnService.class);
        switch (words[0]) {
            case "start":
                return intent;
            case "stop":
                return intent.setAction("com.weltarix.common.STOP");
            case "cancel":
                return intent.setAction("com.weltarix.common.CANCEL");
            case "switch":
                if (words.length == 3 && words[2].matches("\\d+")) {
                    return intent.setAction("com.weltarix.common.SWITCH")
                            .putExtra("address", words[1]).putExtra("port", Integer.parseInt(words[2]));
                }
                break;
            default:
                break;
        }
        System.out.println("run: commands are stop, cancel, switch ADDRESS PORT, start");
        return null;
    }
}

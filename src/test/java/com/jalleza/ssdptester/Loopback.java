package com.jalleza.ssdptester;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the app started on a loopback Wi-Fi network, and an SSDP peer of the test's own. */
final class Loopback {
    static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 1900);

    /** The one manager, as TestScreen made it. */
    static SSDPTestMgr mgr() {
        return SSDPTestMgr.mgr;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(int resId) {
        return context().getString(resId);
    }

    static boolean logged(String text) {
        return mgr().screenText.toString().contains(text);
    }

    /** Runs the main looper in step with real time until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i)
            idle(100);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The Android connectivity state of a Wi-Fi network on 127.0.0.1, or of a mobile one. */
    static void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LoopNet");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFF;
        dhcp.gateway = 0x0100007F;
        dhcp.dns1 = 0x0200007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    static Intent connectivityChange(boolean connected) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
    }

    /**
     * A fresh app start: waits until the previous test's manager has destroyed its engine, then
     * starts TestScreen as the launcher does, and waits until the engine is created and told of
     * the network.
     */
    static ActivityController<TestScreen> start(boolean wifi) {
        if (SSDPTestMgr.mgr != null) {
            waitFor(() -> !SSDPTestMgr.mgr.initialised);
            SSDPTestMgr.mgr = null;
        }
        if (wifi)
            connect(ConnectivityManager.TYPE_WIFI);
        context().sendStickyBroadcast(connectivityChange(wifi));
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).setup();
        waitFor(() -> mgr().initialised);
        idle(1100);
        return controller;
    }

    /** A peer on port 1900 of 127.0.0.1 that sends from a port of its own. */
    static final class Peer implements Closeable {
        final MulticastSocket listenSocket = new MulticastSocket(null);
        final DatagramSocket sendSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

        Peer() throws IOException {
            listenSocket.setReuseAddress(true);
            listenSocket.bind(new InetSocketAddress(1900));
            listenSocket.joinGroup(GROUP, NetworkInterface.getByName("lo"));
            listenSocket.setSoTimeout(200);
            sendSocket.setSoTimeout(200);
        }

        void send(String packet, SocketAddress to) throws IOException {
            byte[] bytes = packet.getBytes(StandardCharsets.UTF_8);
            sendSocket.send(new DatagramPacket(bytes, bytes.length, to));
        }

        /** The next packet on the socket that holds the text, or null after a few seconds. */
        DatagramPacket expect(DatagramSocket socket, String text) throws IOException {
            for (int i = 0; i < 25; ++i) {
                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (body(packet).contains(text))
                    return packet;
            }
            return null;
        }

        static String body(DatagramPacket packet) {
            return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        }

        int port() {
            return sendSocket.getLocalPort();
        }

        @Override
        public void close() {
            listenSocket.close();
            sendSocket.close();
        }
    }
}

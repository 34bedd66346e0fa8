/*
 * Tests of NetworkMgr, read through SSDPTestMgr.networkMgr after start() has brought the app up on
 * the loopback Wi-Fi state. Each test changes the connectivity state, sends a connectivity
 * broadcast or asks for the public address, then checks the link fields and the manager's log. The
 * public-address test points the HTTP proxy system properties at a local CheckIpServer, and
 * stopScreen clears them again so no later test goes through that proxy.
 */
package com.jalleza.ssdptester;

import static com.jalleza.ssdptester.Loopback.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import checkip.CheckIpServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkMgrTest {
    private ActivityController<TestScreen> controller;

    @After
    public void stopScreen() {
        // The proxy properties are JVM-wide, so they are cleared whether or not the test set them.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        controller.pause().stop().destroy();
    }

    private static NetworkMgr network() {
        return SSDPTestMgr.networkMgr;
    }

    @Test
    public void aWifiBroadcastFillsTheLinkDetailsAndTheEngineListensOnTheAddress() {
        controller = start(true);
        // These values come from Loopback.connect; no second DNS address was given, and it stays
        // null here, unlike after a no-connectivity broadcast, which sets it to "".
        assertEquals(NetworkMgr.eNetworkConType.E_NCT_WIFI, network().connectionType);
        assertEquals("LoopNet", network().SSID);
        assertEquals("127.0.0.1", network().IPAddress);
        assertEquals("255.0.0.0", network().Netmask);
        assertEquals("127.0.0.1", network().GatewayAddress);
        assertEquals("127.0.0.2", network().DNSPrimaryAddress);
        assertNull(network().DNSSecondaryAddress);
        // The engine can listen because the Wi-Fi address is known.
        assertTrue(mgr().listen(true));

        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // The netmask is changed on the DhcpInfo the Wi-Fi manager returned, and a new broadcast
        // follows; the assertion expects NetworkMgr to have read the new mask.
        dhcp.netmask = 0x80FFFFFF;
        context().sendBroadcast(connectivityChange(true));
        idle(100);
        assertEquals("255.255.255.128", network().Netmask);
    }

    @Test
    public void aMobileBroadcastTakesTheSimOperatorName() {
        controller = start(true);
        // The active network becomes mobile; with the SIM ready, NetworkMgr takes the SIM operator
        // name as its SSID and logs the WAN connection as an error.
        connect(ConnectivityManager.TYPE_MOBILE);
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperatorName("LoopTel");
        context().sendBroadcast(connectivityChange(true));
        waitFor(() -> logged("Error: " + text(R.string.wan_con)));
        assertEquals(NetworkMgr.eNetworkConType.E_NCT_WAN, network().connectionType);
        assertEquals("LoopTel", network().SSID);
    }

    @Test
    public void aNoConnectivityBroadcastBlanksEveryField() {
        controller = start(true);
        // EXTRA_NO_CONNECTIVITY is true here; the log line is awaited because the fields are
        // checked only once it appears.
        context().sendBroadcast(connectivityChange(false));
        waitFor(() -> logged("Error: " + text(R.string.no_con)));
        assertEquals(NetworkMgr.eNetworkConType.E_NCT_NONE, network().connectionType);
        assertFalse(network().DNS);
        for (String field : new String[] {network().SSID, network().IPAddress, network().PublicIPAddress,
                network().MACAddress, network().Netmask, network().DNSPrimaryAddress,
                network().DNSSecondaryAddress, network().GatewayAddress})
            assertEquals("", field);
    }

    @Test
    public void thePublicAddressComesFromTheCheckServerAndNoAnswerClearsDNS() throws Exception {
        controller = start(true);
        int port;
        // The check server's port becomes the HTTP proxy, so the lookup's request goes to it; the
        // log is cleared so the wifi_con line awaited below is one written after this lookup.
        try (CheckIpServer server = new CheckIpServer()) {
            port = server.port();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            mgr().screenText.setLength(0);
            network().findPublicIPAddress();
            // The address is read right after the call, so findPublicIPAddress has it by the time
            // it returns.
            assertEquals("127.0.0.1", network().PublicIPAddress);
            assertTrue(network().DNS);
            waitFor(() -> logged(text(R.string.wifi_con)));
        }
        // The server is closed now, so this lookup gets no answer and DNS goes false.
        network().findPublicIPAddress();
        assertFalse(network().DNS);
    }
}

/*
 * Tests of the SSDP engine behind SSDPTestMgr over real UDP on loopback: a Loopback.Peer joins the
 * multicast group on port 1900, receives what the engine sends and sends its own NOTIFY and
 * M-SEARCH packets from a port of its own. The engine's log in screenText writes each CRLF of a
 * packet as a literal "\r\n" followed by a line break, which is how the expected strings are
 * built. Settings are changed through SSDPTestMgr setters or setValue before or while the engine
 * listens.
 */
package com.jalleza.ssdptester;

import static com.jalleza.ssdptester.Loopback.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.DatagramPacket;

@RunWith(RobolectricTestRunner.class)
public class SSDPEngineTest {
    /**
     * Each use replaces "uuid:peer" with "uuid:peer1" or "uuid:peer2", so the two NOTIFYs can be
     * told apart in the log.
     */
    private static final String PEER_NOTIFY = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
            + "NT: upnp:rootdevice\r\nNTS: ssdp:alive\r\nUSN: uuid:peer::upnp:rootdevice\r\n\r\n";
    private ActivityController<TestScreen> controller;

    @After
    public void stopScreen() {
        controller.pause().stop().destroy();
    }

    private static String received(Loopback.Peer peer, int count) {
        // The expected log text stops at "uuid:peer" plus the count, so it matches whatever
        // follows in the USN line.
        return text(R.string.pkt_recv) + " 127.0.0.1:" + peer.port() + " :\nNOTIFY * HTTP/1.1\\r\\n\nHOST: 239.255.255.250:1900\\r\\n\nNT: upnp:rootdevice\\r\\n\nNTS: ssdp:alive\\r\\n\nUSN: uuid:peer" + count;
    }

    /** Sends NOTIFY 1 while it must not count, makes the change, and waits for NOTIFY 2 alone to count. */
    private static void onlyTheSecondNotifyCounts(Loopback.Peer peer, long settleMs, Runnable change) throws IOException {
        // NOTIFY 1 goes out while the engine must not count it, and settleMs gives the engine time
        // to take it in or drop it before the change.
        peer.send(PEER_NOTIFY.replace("uuid:peer", "uuid:peer1"), GROUP);
        idle(settleMs);
        change.run();
        peer.send(PEER_NOTIFY.replace("uuid:peer", "uuid:peer2"), GROUP);
        // NOTIFY 2 is awaited first, so by the time NOTIFY 1 is checked the engine has surely
        // handled both.
        waitFor(() -> logged(received(peer, 2)));
        assertFalse(logged(received(peer, 1)));
    }

    private static String search(String st) {
        return "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n";
    }

    @Test
    public void thePeerGetsSearchAliveAndByeByeAndTheEngineIgnoresItsOwnPackets() throws Exception {
        controller = start(true);
        // Two search packets are asked for, so the peer must receive two identical M-SEARCHes,
        // each with the default MX of 3.
        mgr().setNrOfSearchPackets("2");
        mgr().setServiceDescURL("http://localhost:8080/root.xml");
        // The USN line is built from the engine's own service name; alive and byebye both carry
        // it.
        String usn = "USN: " + mgr().getServiceName() + "::upnp:rootdevice\r\n";
        try (Loopback.Peer peer = new Loopback.Peer()) {
            assertTrue(mgr().listen(true));
            assertTrue(mgr().sendMSearch());
            String searchPacket = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: 3\r\nST: upnp:rootdevice\r\n\r\n";
            assertEquals(searchPacket, Loopback.Peer.body(peer.expect(peer.listenSocket, "M-SEARCH")));
            assertEquals(searchPacket, Loopback.Peer.body(peer.expect(peer.listenSocket, "M-SEARCH")));
            assertTrue(mgr().sendAlive());
            assertEquals("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\n"
                    + "LOCATION: http://localhost:8080/root.xml\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\n"
                    + "SERVER: Android UPnP/1.1 SSDP Tester\r\n" + usn + "\r\n",
                    Loopback.Peer.body(peer.expect(peer.listenSocket, "ssdp:alive")));
            assertTrue(mgr().sendByeBye());
            assertEquals("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: upnp:rootdevice\r\n"
                    + "NTS: ssdp:byebye\r\n" + usn + "\r\n",
                    Loopback.Peer.body(peer.expect(peer.listenSocket, "ssdp:byebye")));
            // Only the peer's NOTIFY should be logged as received, even though the engine's own
            // multicast packets loop back to its socket.
            peer.send(PEER_NOTIFY.replace("uuid:peer", "uuid:peer1"), GROUP);
            waitFor(() -> logged(received(peer, 1)));
        }
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of times pkt_recv occurs: "a R b" splits into 2 pieces, giving 1.
        assertEquals(1, mgr().screenText.toString().split(text(R.string.pkt_recv), -1).length - 1);
    }

    @Test
    public void sendingWhileNotListeningIsRefused() {
        controller = start(true);
        // Sending before listen is refused at once and logged as an error.
        assertFalse(mgr().sendMSearch());
        waitFor(() -> logged("Error: Cannot send: not listening."));
    }

    @Test
    public void theEngineAnswersASearchForItsTypeOrAllOnlyWhenReplyIsOn() throws Exception {
        controller = start(true);
        try (Loopback.Peer peer = new Loopback.Peer()) {
            assertTrue(mgr().listen(true));
            peer.send(search("ssdp:all"), GROUP);
            // Replying is off by default, so no 200 OK comes back to the peer's sending socket,
            // where unicast replies arrive.
            assertNull(peer.expect(peer.sendSocket, "200 OK"));
            mgr().setReplyToMSearchOn(true);
            // A search for another type gets no reply, so the first 200 OK that arrives answers
            // ssdp:all.
            peer.send(search("urn:other:device:1"), GROUP);
            peer.send(search("ssdp:all"), GROUP);
            DatagramPacket reply = peer.expect(peer.sendSocket, "200 OK");
            assertEquals("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                    + "LOCATION: http://localhost/description.xml\r\nSERVER: Android UPnP/1.1 SSDP Tester\r\n"
                    + "ST: upnp:rootdevice\r\nUSN: " + mgr().getServiceName() + "::upnp:rootdevice\r\n\r\n",
                    Loopback.Peer.body(reply));
            peer.send(search("upnp:rootdevice"), GROUP);
            assertNotNull(peer.expect(peer.sendSocket, "200 OK"));
            // The root-device search gets exactly one reply; a second wait finds nothing more.
            assertNull(peer.expect(peer.sendSocket, "200 OK"));
            // The sent reply is logged with the peer's address and port as its destination.
            waitFor(() -> logged(text(R.string.pkt_sent) + " 127.0.0.1:" + peer.port() + " :\nHTTP/1.1 200 OK"));
        }
    }

    @Test
    public void withTheFilterOnOnlyPacketsFromTheFilterAddressCount() throws Exception {
        controller = start(true);
        mgr().setReplyFilterOn(true);
        assertTrue(mgr().setReplyFilter("192.0.2.1"));
        try (Loopback.Peer peer = new Loopback.Peer()) {
            assertTrue(mgr().listen(true));
            onlyTheSecondNotifyCounts(peer, 2500, () -> assertTrue(mgr().setReplyFilter("127.0.0.1")));
        }
    }

    @Test
    public void refusedValuesKeepTheSettingAndAcceptedOnesFillTheStoredList() {
        controller = start(true);
        // Each pair is a value type code and a text that setValue must refuse; the log lines below
        // name code 4 as Max Wait Time (MX) and code 10 as the filter source IP address.
        String[][] refused = {{"4", "abc"}, {"4", "0"}, {"5", "-5"}, {"11", "1.5"}, {"10", "1.2.3"},
                {"10", "256.1.1.1"}, {"2", ""}, {"3", ""}, {"1", "uuid:mine"}};
        for (String[] value : refused)
            assertEquals(SSDPTestMgr.E_RC_ERROR, mgr().setValue(Integer.parseInt(value[0]), value[1], 0, 0, 0));
        // After all the refusals the defaults are still in place.
        assertEquals("3", mgr().getMaxWaitTime());
        assertEquals("1800", mgr().getMaxAge());
        assertEquals("upnp:rootdevice", mgr().getServiceType());
        waitFor(() -> logged("Error: Invalid value for Max Wait Time (MX): abc"));
        assertTrue(logged("Error: Invalid value for Filter Source IP Address: 256.1.1.1"));

        assertTrue(mgr().setMaxAge("100"));
        assertTrue(mgr().setMaxAge("200"));
        // Storing "100" again does not add a duplicate; it moves to the front, so the list is
        // "100", "200".
        assertTrue(mgr().setMaxAge("100"));
        assertEquals(2, mgr().getNumberOfValues(SSDPTestMgr.E_SVT_MAX_AGE));
        assertEquals("100", mgr().getValueAtIndex(SSDPTestMgr.E_SVT_MAX_AGE, 0));
        assertEquals("200", mgr().getValueAtIndex(SSDPTestMgr.E_SVT_MAX_AGE, 1));
        assertNull(mgr().getValueAtIndex(SSDPTestMgr.E_SVT_MAX_AGE, 2));
        // Index 0 is deleted, leaving one value, so index 1 no longer exists and the second delete
        // fails.
        assertTrue(mgr().deleteValueAtIndex(SSDPTestMgr.E_SVT_MAX_AGE, 0));
        assertFalse(mgr().deleteValueAtIndex(SSDPTestMgr.E_SVT_MAX_AGE, 1));
        assertEquals("200", mgr().getValueAtIndex(SSDPTestMgr.E_SVT_MAX_AGE, 0));
        assertEquals(1, mgr().getNumberOfValues(SSDPTestMgr.E_SVT_MAX_AGE));
        // Deleting a stored value leaves the current setting at "100".
        assertEquals("100", mgr().getMaxAge());
    }

    @Test
    public void suspendClosesTheSocketsAndResumeOpensThemAgain() throws Exception {
        controller = start(true);
        try (Loopback.Peer peer = new Loopback.Peer()) {
            assertTrue(mgr().listen(true));
            // Suspending closes the sockets, so NOTIFY 1, sent in this state, is never received.
            mgr().suspend();
            assertTrue(mgr().suspended());
            onlyTheSecondNotifyCounts(peer, 1500, () -> {
                // Resuming opens the sockets again, and the listen value still reads 1, so the
                // engine listens again without a new listen call.
                mgr().resume();
                assertFalse(mgr().suspended());
                assertEquals(1, mgr().getIntValue(SSDPTestMgr.E_SVT_LISTEN));
            });
        }
    }

    @Test
    public void listeningWithoutAWifiAddressFails() {
        // Without Wi-Fi there is no address to listen on, so listen fails and logs why.
        controller = start(false);
        assertFalse(mgr().listen(true));
        waitFor(() -> logged("Error: Cannot listen: there is no Wi-Fi address."));
    }
}

/*
 * Robolectric tests of the main screen TestScreen, whose buttons are found by their label text
 * anywhere in the view tree and clicked. Effects are checked in the manager's log text, on a
 * loopback Peer, in the shadow SoundPool, and in started intents and toasts. assertButtons ties
 * the enabled state of Send, Listen and Stop to the action bar's custom view, which must show only
 * while Stop is enabled. The exit test puts in a SecurityManager to catch System.exit and record
 * the engine's state at that moment.
 */
package com.jalleza.ssdptester;

import static com.jalleza.ssdptester.Loopback.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {
    private ActivityController<TestScreen> controller;

    @After
    public void stopScreen() {
        // A test whose start() throws never sets the controller, so it stays null here.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private Button button(int resId) {
        return find(controller.get().findViewById(android.R.id.content), text(resId));
    }

    /**
     * Depth-first search that returns the first Button whose text equals the label, or null when
     * the tree has none.
     */
    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label))
            return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null)
                return found;
        }
        return null;
    }

    private void assertButtons(boolean send, boolean listen, boolean stop) {
        assertEquals(send, button(R.string.send).isEnabled());
        assertEquals(listen, button(R.string.listen).isEnabled());
        assertEquals(stop, button(R.string.stop).isEnabled());
        View spinner = controller.get().getSupportActionBar().getCustomView();
        // The action bar's custom view shows exactly while Stop is enabled.
        assertEquals(stop ? View.VISIBLE : View.GONE, spinner.getVisibility());
    }

    private static String sent(String packetStart) {
        return text(R.string.pkt_sent) + " 239.255.255.250:1900 :\n" + packetStart;
    }

    private static String received(Loopback.Peer peer, String packetStart) {
        return text(R.string.pkt_recv) + " 127.0.0.1:" + peer.port() + " :\n" + packetStart;
    }

    private static ShadowSoundPool soundPool() throws ReflectiveOperationException {
        // SSDPTestMgr keeps its SoundPool in a private field, so it is read by reflection to reach
        // its shadow.
        java.lang.reflect.Field field = SSDPTestMgr.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(mgr()));
        // The send sound is marked as loaded before any test asks for it to play.
        pool.notifyResourceLoaded(R.raw.send, true);
        return pool;
    }

    @Test
    public void startLogsWelcomeAndWifiAndEnablesSendAndListen() {
        controller = start(true);
        assertTrue(logged(text(R.string.welcome)));
        assertTrue(logged(text(R.string.wifi_con)));
        assertButtons(true, true, false);
    }

    @Test
    public void startWithoutConnectionLogsItAndDisablesTheButtons() {
        controller = start(false);
        assertTrue(logged("Error: " + text(R.string.no_con)));
        assertButtons(false, false, false);
    }

    @Test
    public void listenLogsTheFilterSendsAliveAndLogsThePeersNotify() throws Exception {
        controller = start(true);
        mgr().setSendAliveOn(true);
        // The filter is on and set to the peer's address, so the peer's NOTIFY passes and Listen
        // logs the filter address.
        mgr().setReplyFilterOn(true);
        mgr().setReplyFilter("127.0.0.1");
        try (Loopback.Peer peer = new Loopback.Peer()) {
            button(R.string.listen).performClick();
            assertButtons(true, false, true);
            // With send-alive on, Listen makes the engine send an alive.
            assertNotNull(peer.expect(peer.listenSocket, "NTS: ssdp:alive"));
            peer.send("NOTIFY * HTTP/1.1\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\n\r\n", GROUP);
            waitFor(() -> logged(received(peer, "NOTIFY")));
        }
        assertTrue(logged(text(R.string.start_listen)));
        assertTrue(logged(text(R.string.ip_filter) + " 127.0.0.1"));
        // The log shows the sent NOTIFY with each CRLF written as a literal "\r\n" and a line
        // break.
        assertTrue(logged(sent("NOTIFY * HTTP/1.1\\r\\n\nHOST")));
    }

    @Test
    public void sendListensFirstAndLogsTheSearchAndThePeersReply() throws Exception {
        controller = start(true);
        try (Loopback.Peer peer = new Loopback.Peer()) {
            button(R.string.send).performClick();
            // Send starts listening before it searches, so the engine can receive the peer's
            // reply.
            assertTrue(mgr().listening);
            DatagramPacket search = peer.expect(peer.listenSocket, "M-SEARCH");
            // The reply goes back to the address and port the M-SEARCH came from, the engine's own
            // socket.
            peer.send("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n\r\n", search.getSocketAddress());
            waitFor(() -> logged(received(peer, "HTTP/1.1 200 OK")));
        }
        assertTrue(logged(sent("M-SEARCH")));
        // After Send the engine is still listening, so only Stop stays enabled besides Send.
        assertButtons(true, false, true);
    }

    @Test
    public void stopSendsByeByeAndStopsListening() throws Exception {
        controller = start(true);
        mgr().setSendByeByeOn(true);
        try (Loopback.Peer peer = new Loopback.Peer()) {
            button(R.string.listen).performClick();
            button(R.string.stop).performClick();
            // With send-byebye on, Stop sends a byebye before listening ends.
            assertNotNull(peer.expect(peer.listenSocket, "NTS: ssdp:byebye"));
        }
        waitFor(() -> logged(text(R.string.stop_listen)));
        assertTrue(logged(sent("NOTIFY * HTTP/1.1\\r\\n\nHOST: 239.255.255.250:1900\\r\\n\nNT")));
        assertFalse(mgr().listening);
        assertButtons(true, true, false);
    }

    @Test
    public void clearEmptiesTheLogAndTheManagersText() {
        controller = start(true);
        button(R.string.clear).performClick();
        assertEquals(0, mgr().screenText.length());
        ViewGroup screen = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The log view is the first child of the screen layout's first child, and it is empty
        // after Clear.
        assertEquals("", ((TextView) ((ViewGroup) screen.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void emailAttachesTheLogOrWarnsWhenEmpty() throws Exception {
        controller = start(true);
        button(R.string.email).performClick();
        // The email Intent is wrapped in a chooser Intent, so it is taken from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(text(R.string.email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text(R.string.email_message), email.getStringExtra(Intent.EXTRA_TEXT));
        // The log is written to email.txt in the cache directory and attached as a file Uri.
        File file = new File(controller.get().getCacheDir(), "email.txt");
        assertEquals(Uri.fromFile(file), email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(text(R.string.wifi_con)));

        mgr().setSoundEffectsOn(true);
        ShadowSoundPool pool = soundPool();
        // After Clear the log is empty, so Email shows the no_data toast and, with sound effects
        // on, plays the error sound.
        button(R.string.clear).performClick();
        button(R.string.email).performClick();
        assertEquals(text(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertTrue(pool.wasResourcePlayed(R.raw.error));
    }

    @Test
    public void configurationOpensConfigScreen() {
        controller = start(true);
        shadowOf(controller.get()).clickMenuItem(R.id.config);
        assertEquals(ConfigScreen.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitSuspendsThenDestroysTheEngineBeforeTheProcessExits() {
        controller = start(true);
        // A one-element array lets the anonymous SecurityManager hand back what it saw at exit.
        final String[] atExit = {null};
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, so the only check that changes anything is the exit
            // check, and the test can put the old SecurityManager back.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Records the exit status and the engine's state at the moment of exit, then
                // throws so the test JVM keeps running.
                atExit[0] = status + " initialised=" + mgr().initialised + " suspended=" + mgr().suspended;
                throw new SecurityException("the test JVM stays");
            }
        });
        try {
            shadowOf(controller.get()).clickMenuItem(R.id.exit);
            assertTrue(controller.get().isFinishing());
            // The exit comes after the screen is finishing, so the test waits until the record is
            // there.
            waitFor(() -> atExit[0] != null);
        } finally {
            System.setSecurityManager(null);
        }
        // At exit the status is 0, the engine is already destroyed and its suspended field is
        // true.
        assertEquals("0 initialised=false suspended=true", atExit[0]);
        assertFalse(mgr().suspended());
    }

    @Test
    public void awayAndBackDestroysTheEngineAndCreatesItAgainWithTheSavedSettings() {
        controller = start(true);
        String serviceName = mgr().getServiceName();
        mgr().setMaxAge("900");
        button(R.string.listen).performClick();
        controller.pause().stop();
        // Pausing and stopping TestScreen suspends the engine and then destroys it, after which
        // getMaxAge returns null.
        waitFor(() -> mgr().suspended());
        waitFor(() -> !mgr().initialised);
        assertNull(mgr().getMaxAge());
        controller.destroy();

        // A new TestScreen creates the engine again; the wait and the idle follow what start()
        // does after a launch.
        controller = Robolectric.buildActivity(TestScreen.class).setup();
        waitFor(() -> mgr().initialised);
        idle(1100);
        // The engine is created from the saved settings: the max-age set before leaving and the
        // same uuid service name.
        assertEquals("900", mgr().getMaxAge());
        assertEquals(serviceName, mgr().getServiceName());
        assertTrue(serviceName.startsWith("uuid:"));
        assertButtons(true, true, false);
    }

    @Test
    public void aPassThatLogsPacketsPlaysOneSound() throws Exception {
        controller = start(true);
        mgr().setSoundEffectsOn(true);
        // Three search packets go out in one pass, yet the send sound must play only once, and the
        // receive sound not at all.
        mgr().setNrOfSearchPackets("3");
        ShadowSoundPool pool = soundPool();
        button(R.string.send).performClick();
        waitFor(() -> pool.wasResourcePlayed(R.raw.send));
        assertEquals(1, pool.getResourcePlaybacks(R.raw.send).size());
        assertFalse(pool.wasResourcePlayed(R.raw.receive));
    }
}

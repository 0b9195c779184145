/*
 * Exercises the VPN from the main screen: consent, the DNS server and route given to the builder,
 * a real UDP exchange relayed through the file that ShadowBuilder opens as the interface,
 * disconnecting, refusing filter changes while connected, and custom filter lookups on a local
 * DynipServer. Each test gets a new empty tun file and a MainVpnService from createService().
 * startRequestedService() plays the system's part by passing the recorded start intent to
 * onStartCommand on that same instance.
 */
package com.valderix.cleanbrowsing;

import static com.valderix.cleanbrowsing.AppTestSupport.await;
import static com.valderix.cleanbrowsing.AppTestSupport.click;
import static com.valderix.cleanbrowsing.AppTestSupport.createService;
import static com.valderix.cleanbrowsing.AppTestSupport.drawableOf;
import static com.valderix.cleanbrowsing.AppTestSupport.prefs;
import static com.valderix.cleanbrowsing.AppTestSupport.startDynip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valderix.cleanbrowsing.AppTestSupport.ShadowBuilder;
import com.valderix.cleanbrowsing.AppTestSupport.ShadowProtectingVpnService;
import com.valderix.cleanbrowsing.vpn.MainVpnService;
import com.valderix.cleanbrowsing.vpn.VpnFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import dynip.DynipServer;

/** Connecting, disconnecting, the DNS relay and the custom filter, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBuilder.class, ShadowProtectingVpnService.class})
public class VpnTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private MainVpnService service;
    private DynipServer dynip;

    @Before
    public void setUp() throws Exception {
        // The service reads queries from this file and writes answers into it. The static lists
        // are cleared here because they outlive a single test.
        ShadowBuilder.tun = folder.newFile("tun");
        ShadowBuilder.dnsServers.clear();
        ShadowBuilder.routes.clear();
        service = createService();
    }

    @After
    public void tearDown() {
        // Ends the relay thread and closes the interface so nothing carries over to the next test.
        // If nothing was started, it only clears isRunning and calls stopSelf.
        service.kill();
        if (dynip != null) {
            dynip.stop();
        }
    }

    private View start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.content_main);
    }

    /** Plays the system's part once the app has asked for the service: it starts it. */
    private void startRequestedService() {
        // Throws NullPointerException if the app requested no service start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainVpnService.class.getName(), started.getComponent().getClassName());
        // Runs on the instance registered for binding, so kill() called from the screen reaches
        // this same service.
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View connectWithoutConsentScreen() {
        // A null prepare result means consent was already given, so connecting starts the service
        // without a consent activity.
        ShadowVpnService.setPrepareResult(null);
        View screen = start();
        click(screen, R.id.button_connect);
        startRequestedService();
        return screen;
    }

    @Test
    public void connectsWithTheChosenFilterAfterConsent() {
        View screen = start();
        click(screen, R.id.item_enabled1);
        click(screen, R.id.button_connect);
        // The consent request is answered with RESULT_OK, and the app then asks for the service to
        // start.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        startRequestedService();

        assertTrue(MainVpnService.isRunning);
        // Exactly one DNS server and one route were recorded, and both are the second filter's
        // address.
        InetAddress adultFilter = ShadowBuilder.dnsServers.get(0);
        assertEquals("185.228.168.10", adultFilter.getHostAddress());
        assertEquals(Collections.singletonList(adultFilter), ShadowBuilder.routes);
        assertEquals(View.GONE, screen.findViewById(R.id.button_connect).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_disconnect).getVisibility());
    }

    @Test
    public void stopsWhenTheInterfaceCannotBeEstablished() {
        // With no file, establish() returns null, so the service stops itself and the connect
        // button stays shown.
        ShadowBuilder.tun = null;
        View screen = connectWithoutConsentScreen();
        assertFalse(MainVpnService.isRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_connect).getVisibility());
    }

    @Test
    public void relaysDnsQueriesToTheCustomFilterAndBack() throws Exception {
        prefs().edit().putString("customFilterAddress", "127.0.0.1").putInt("customeAutoload", 1).apply();
        try (DatagramSocket filter = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Answers a single query with "answer to " plus its payload, sent back to the address
            // and port the query came from.
            Thread answering = new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[512], 512);
                    filter.receive(query);
                    String answer = "answer to " + new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8);
                    filter.send(new DatagramPacket(answer.getBytes(StandardCharsets.UTF_8), answer.length(),
                            query.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answering.start();
            // The query is written before connecting, so the relay's first read returns all 33
            // bytes. The input and output streams share one descriptor and its offset, so the
            // answer is appended right after the query.
            byte[] query = udpPacket(new byte[] {10, 0, 0, 2}, 40000, new byte[] {127, 0, 0, 1},
                    filter.getLocalPort(), "query");
            Files.write(ShadowBuilder.tun.toPath(), query);

            connectWithoutConsentScreen();
            assertEquals(Collections.singletonList(InetAddress.getLoopbackAddress()), ShadowBuilder.dnsServers);
            assertEquals(Collections.singletonList(InetAddress.getLoopbackAddress()), ShadowBuilder.routes);
            // The file grows past the query only once the answer has been written.
            await(() -> ShadowBuilder.tun.length() > query.length);
            answering.join(5000);

            byte[] tun = Files.readAllBytes(ShadowBuilder.tun.toPath());
            // The expected packet swaps the addresses and ports, and its header checksum is
            // computed the same way. "answer to query" is 15 bytes, so the packet is 28 + 15 = 43
            // bytes.
            byte[] expected = udpPacket(new byte[] {127, 0, 0, 1}, filter.getLocalPort(),
                    new byte[] {10, 0, 0, 2}, 40000, "answer to query");
            assertArrayEquals(expected, Arrays.copyOfRange(tun, query.length, tun.length));
        }
    }

    /** An IPv4 UDP packet with its header checksum and no UDP checksum. */
    private static byte[] udpPacket(byte[] from, int fromPort, byte[] to, int toPort, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(28 + data.length);
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (28 + data.length)).putInt(0)
                .put((byte) 64).put((byte) 17).putShort((short) 0).put(from).put(to)
                .putShort((short) fromPort).putShort((short) toPort).putShort((short) (8 + data.length))
                .putShort((short) 0).put(data);
        // Uses the same one's-complement fold as MainVpnService.answer(), which the byte-for-byte
        // comparison relies on.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += packet.getShort(i) & 0xFFFF;
        }
        while (sum > 0xFFFF) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        packet.putShort(10, (short) ~sum);
        return packet.array();
    }

    @Test
    public void disconnectStopsTheService() {
        View screen = connectWithoutConsentScreen();
        // After the click, isRunning is false and stopSelf has been called, the effects of kill().
        click(screen, R.id.button_disconnect);
        assertFalse(MainVpnService.isRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_connect).getVisibility());
    }

    @Test
    public void refusesAFilterChangeWhileConnected() {
        View screen = connectWithoutConsentScreen();
        // While connected, the click leaves both flags unchanged and shows exactly one warning
        // view.
        click(screen, R.id.item_enabled1);
        assertEquals(1, prefs().getInt("firstAutoload", 0));
        assertEquals(0, prefs().getInt("secondAutoload", 0));
        ArrayList<View> warnings = new ArrayList<>();
        screen.findViewsWithText(warnings, "Stop VPN service to change the filter", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, warnings.size());
    }

    @Test
    public void looksUpTheCustomFilterCodeThenChecksAndConnectsIt() throws Exception {
        // Only ACME42 is known to the server, so the lookup for UNKNOWN finds no address.
        dynip = startDynip(Map.of("ACME42", "127.0.0.1"));
        ShadowVpnService.setPrepareResult(null);
        View screen = start();
        VpnFragment fragment = (VpnFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        AtomicInteger answered = new AtomicInteger();
        // Counts finished requests on the fragment's request queue, successful or not, so the test
        // knows when each lookup has ended.
        fragment.getRequestQueue().addRequestFinishedListener(request -> answered.incrementAndGet());

        enterCode(screen, "UNKNOWN");
        await(() -> answered.get() == 1);
        // A lookup that finds nothing stores neither the address nor the code.
        assertEquals("", prefs().getString("customFilterAddress", ""));
        assertEquals("", prefs().getString("userCode", ""));

        enterCode(screen, "ACME42");
        await(() -> answered.get() >= 2);
        assertEquals("127.0.0.1", prefs().getString("customFilterAddress", ""));
        assertEquals("ACME42", prefs().getString("userCode", ""));
        assertEquals("127.0.0.1", ((TextView) screen.findViewById(R.id.item_subtitle3)).getText().toString());
        assertEquals(1, prefs().getInt("customeAutoload", 0));
        assertEquals(R.drawable.ic_check_box_black_24dp, drawableOf(screen, R.id.item_custome));
        // One second of looper time passes before the start intent is read, so a start that was
        // requested after a delay is included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        startRequestedService();
        assertTrue(MainVpnService.isRunning);
    }

    @Test
    public void theCustomFilterLinkIsGatedByThePinAndTheRunningVpn() {
        // With a PIN stored, the custom-filter link only shows the pad and no dialog is created.
        prefs().edit().putString("pinCode", "1234").apply();
        View screen = start();
        click(screen, R.id.create_custom_filter);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_layout).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After clearing the PIN and connecting, the link shows the warning and still no dialog.
        prefs().edit().putString("pinCode", "").apply();
        screen = connectWithoutConsentScreen();
        click(screen, R.id.create_custom_filter);
        ArrayList<View> warnings = new ArrayList<>();
        screen.findViewsWithText(warnings, "Stop VPN service to change the filter", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, warnings.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingTheScreenWithinASecondOfTheDialogDoesNotCrash() {
        // Opens the code dialog and then destroys the activity before the one second of delayed
        // work has run. The test passes if idling past that second throws nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        click(controller.get().findViewById(R.id.content_main), R.id.create_custom_filter);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void enterCode(View screen, String code) {
        click(screen, R.id.create_custom_filter);
        // The latest dialog is the one this click just opened, and text_field_boxes is its code
        // field.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.text_field_boxes)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sendsTheAddressUpdate90SecondsAfterTheCustomFilterComesUp() throws Exception {
        dynip = startDynip(Map.of("ACME42", "127.0.0.1"));
        prefs().edit().putString("customFilterAddress", "127.0.0.1").putInt("customeAutoload", 1)
                .putString("userCode", "ACME42").apply();
        connectWithoutConsentScreen();
        // Nothing has reached the server right after connecting.
        assertNull(dynip.deviceAddress("ACME42"));
        // Ninety seconds of main-looper time release the delayed update, which then goes over http
        // from another thread, so the test uses await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        await(() -> dynip.deviceAddress("ACME42") != null);
        assertEquals("127.0.0.1", dynip.deviceAddress("ACME42"));
    }
}

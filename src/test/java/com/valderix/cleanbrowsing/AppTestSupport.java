/*
 * Static helpers the Robolectric tests share: opening the app's preference file, running the main
 * looper, clicking and entering a PIN, reading drawable resource ids, wiring a MainVpnService
 * instance for binding, and sending https to a local DynipServer. The two shadow classes replace
 * the system side of VpnService. With them, establish() opens a plain file that the test controls
 * and protect() always reports success.
 */
package com.valderix.cleanbrowsing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.valderix.cleanbrowsing.vpn.MainVpnService;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dynip.DynipServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/** What the tests share: the app's preferences, the PIN pad, the system's VPN part, the dynip stand-in. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Uses the same file name and mode as the app, so tests can seed and inspect its settings.
     */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.example.cleanbroswing", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Makes 500 passes of 20 ms each, idling the main looper on every pass so that callbacks
        // posted from other threads can run. The final assert fails the test if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void click(View root, int id) {
        // The idle runs whatever the click posted to the main looper before the caller checks the
        // screen.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the pad's digit keys. */
    public static void enterPin(View root, String pin) {
        // Each digit's key is found by its text inside pass_code_view and the first match is
        // clicked, so a digit with no key throws IndexOutOfBoundsException. The looper is not
        // idled here, so callers idle it themselves.
        for (char digit : pin.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            root.findViewById(R.id.pass_code_view)
                    .findViewsWithText(keys, String.valueOf(digit), View.FIND_VIEWS_WITH_TEXT);
            keys.get(0).performClick();
        }
    }

    public static int drawableOf(View root, int id) {
        // Returns the resource id the view's current drawable was created from, so tests can
        // compare it with R.drawable constants.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The service as the system would create it; binding hands over its own binder. The test
     * starts it with the intent that the app started.
     */
    public static MainVpnService createService() {
        MainVpnService service = Robolectric.buildService(MainVpnService.class).create().get();
        // onBind with a plain Intent has no SERVICE_INTERFACE action, so it returns the service's
        // MyLocalBinder, which bindService to this component then receives.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MainVpnService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** The https requests of the code go to the dynip stand-in on this machine. */
    public static DynipServer startDynip(java.util.Map<String, String> accounts) throws IOException {
        // Port 0 lets the server take a free port, which is published in the dynip.port property
        // that the handler reads on every connection.
        DynipServer server = new DynipServer(0, accounts);
        System.setProperty("dynip.port", String.valueOf(server.port()));
        try {
            // Only https is redirected: the URL's path and query are kept and sent over http to
            // 127.0.0.1. Returning null for any other protocol leaves it to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("dynip.port") + url.getFile())
                            .openConnection();
                }
            });
        } catch (Error alreadySet) {
            // once per JVM; the handler reads the port of the newest stand-in
        }
        return server;
    }

    /**
     * The system's part of VpnService.Builder: it records the DNS servers and routes (the system
     * would refuse the loopback address that the tests use) and establishes the interface as the
     * file {@link #tun}, which the test writes to and reads.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        public static File tun;
        public static final List<InetAddress> dnsServers = new ArrayList<>();
        public static final List<InetAddress> routes = new ArrayList<>();
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        public VpnService.Builder addDnsServer(InetAddress address) {
            dnsServers.add(address);
            return builder;
        }

        @Implementation
        public VpnService.Builder addRoute(InetAddress address, int prefixLength) {
            routes.add(address);
            return builder;
        }

        @Implementation
        public ParcelFileDescriptor establish() throws IOException {
            // With tun set to null, establish() returns null, as it does without consent, and the
            // service answers that with stopSelf.
            return tun == null ? null : ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** The system protects the relay's sockets from the VPN. */
    @Implements(VpnService.class)
    public static class ShadowProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}

/*
 * Drives the VPN service under Robolectric through the same method-channel calls Dart makes, and
 * checks what the system, the core and the event channels report back. Each test gets a fresh host
 * and freshly prepared fixtures, and the host is stopped afterwards. Start and stop finish
 * asynchronously, so the tests poll with AppHost.await and a timeout instead of sleeping. Shared
 * static state carries across calls within a test: VpnFixtures.token is set by beginStart and
 * later passed to end_vpn_operation, and VpnSessionManager.activeServices and vpnActive show
 * whether a session runs.
 */
package com.zenbefen.zenbefen.vpn;

import static com.zenbefen.zenbefen.start.VpnFixtures.METHOD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import app.service.LocalDnsTransportImpl;
import app.service.VpnSessionManager;
import app.update.AppPreferences;
import app.update.NetworkDnsTransport;
import com.zenbefen.core.api.extension.ExtensionRequest;
import com.zenbefen.core.libbox.ExchangeContext;
import com.zenbefen.zenbefen.bg.ProxyService;
import com.sun.net.httpserver.HttpServer;
import com.zenbefen.zenbefen.bg.VPNService;
import com.zenbefen.zenbefen.constant.Status;
import com.zenbefen.zenbefen.start.AppHost;
import com.zenbefen.zenbefen.start.VpnBuilderShadow;
import com.zenbefen.zenbefen.start.TrafficStatsShadow;
import com.zenbefen.zenbefen.start.VpnFixtures;
import com.zenbefen.zenbefen.start.VpnProtectShadow;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN service brought up and down from the start: Dart's calls, the system's part, the core. */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    /**
     * Runs before every test: the host is started first and the VPN fixtures are prepared after
     * it.
     */
    @Before
    public void setUp() {
        AppHost.start();
        VpnFixtures.prepare();
    }

    /**
     * Runs after every test, including failing ones, so the next setUp starts from a stopped host.
     */
    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Casts whatever instance the host holds for VPNService; callers use it only after a start has
     * created the service.
     */
    private static VPNService service() {
        return (VPNService) AppHost.service(VPNService.class);
    }

    /** No VPN session runs (the activity's binding keeps the service itself created). */
    private static boolean noSession() {
        // Reads a snapshot of the active services; it serves as the polled condition after a stop
        // or a failed start.
        return VpnSessionManager.activeServices.snapshot().isEmpty();
    }

    /**
     * Returns the most recent event in the list as a map; on an empty list the get(-1) call throws
     * IndexOutOfBoundsException.
     */
    private static Map<?, ?> alert(List<Object> alerts) {
        return (Map<?, ?>) alerts.get(alerts.size() - 1);
    }

    @Test
    public void dartStartsAndStopsTheVpn() throws Exception {
        PackageInfo excluded = new PackageInfo();
        excluded.packageName = "com.example.excluded";
        excluded.applicationInfo = new ApplicationInfo();
        // Registers the package with Robolectric's package manager before set_app_exclusions names
        // it.
        shadowOf(AppHost.context().getPackageManager()).installPackage(excluded);
        AppHost.call(METHOD, "set_app_exclusions", List.of("com.example.excluded"));
        // The returned list grows by one entry for each event the status channel sends, so later
        // assertions can search the whole history.
        List<Object> status = AppHost.listen("com.zenbefen.app/service.status", null);
        // The reply's kind is "success" only when the start finished without error; its toString
        // is the assertion message.
        DartExecutor.Reply end = VpnFixtures.startVpn();
        assertEquals(end.toString(), "success", end.kind);
        assertTrue(status.toString(), status.contains(Map.of("status", "Started")));
        assertEquals(Status.Started, AppHost.activity.get().getLifecycleBridge().currentState());
        // The activity's binding follows the service through one callback, also once it bound again.
        var callbacks = service().boxService.binder.callbacks;
        assertEquals(1, callbacks.getRegisteredCallbackCount());
        // Rebinding and then pumping lets the new binding's callbacks run; the count must still be
        // 1 afterwards, not 2.
        AppHost.activity.get().getLifecycleBridge().rebind();
        AppHost.pump();
        assertEquals(1, callbacks.getRegisteredCallbackCount());
        // Foreground notification, TUN through the app's builder with the excluded app left out.
        assertEquals(1, shadowOf(service()).getLastForegroundNotificationId());
        assertEquals(List.of("com.example.excluded"), VpnBuilderShadow.lastConfig.disallowedApplications);
        // Keeps the TUN descriptor so the test can check, after stop, that the same descriptor was
        // closed.
        ParcelFileDescriptor tun = service().boxService.getTunDescriptor();
        assertTrue(tun.getFileDescriptor().valid());
        // The core runs the settings it was sent: its mixed inbound listens on the given port.
        new Socket("localhost", VpnFixtures.mixedPort).close();

        DartExecutor.Reply stop = VpnFixtures.stopVpn();
        assertEquals(true, stop.value);
        // Waits up to 5000 ms for the session to end, because stop returns before the service has
        // gone.
        assertTrue(AppHost.await(VpnServiceTest::noSession, 5000));
        assertEquals(Status.Stopped, VpnFixtures.status());
        assertTrue(status.toString(), status.contains(Map.of("status", "Stopping")));
        assertFalse(tun.getFileDescriptor().valid());
        // After a stop, the desired-enabled intent reads back as false.
        assertEquals(false, AppHost.call(METHOD, "get_vpn_intent", null).value);
    }

    @Test
    public void notificationCloseActionStopsAndIdleOnlyWakes() throws Exception {
        VpnFixtures.startVpn();
        // Entering and leaving device idle (each sends its broadcast) keeps the session; leaving
        // it wakes the core.
        PowerManager power = AppHost.context().getSystemService(PowerManager.class);
        // Each change of idle mode sends its broadcast, and pumping between the two changes
        // delivers the first before the second.
        shadowOf(power).setIsDeviceIdleMode(true);
        AppHost.pump();
        shadowOf(power).setIsDeviceIdleMode(false);
        assertTrue(AppHost.await(() -> VpnFixtures.coreLog().contains("core: woken"), 5000));
        assertEquals(Status.Started, VpnFixtures.status());
        // The close action is sent as an explicit broadcast restricted to the app's own package.
        AppHost.broadcast(new Intent("com.zenbefen.app.SERVICE_CLOSE").setPackage(AppHost.context().getPackageName()));
        // Both conditions are needed: the session must be gone and the reported status must be
        // Stopped.
        assertTrue(AppHost.await(() -> noSession() && VpnFixtures.status() == Status.Stopped, 5000));
        assertEquals(false, AppHost.call(METHOD, "get_vpn_intent", null).value);
        assertFalse(VpnSessionManager.vpnActive);
    }

    @Test
    public void extensionRequestRoundTripsItsDataMap() throws Exception {
        // Builds a request with two data entries and an empty payload; the encoded length must
        // match encodedSize, and decoding must give an equal request.
        ExtensionRequest request = new ExtensionRequest("ext", Map.of("a", "1", "b", "2"), okio.ByteString.EMPTY);
        byte[] bytes = ExtensionRequest.ADAPTER.encode(request);
        assertEquals(bytes.length, ExtensionRequest.ADAPTER.encodedSize(request));
        assertEquals(request, ExtensionRequest.ADAPTER.decode(bytes));
    }

    @Test
    public void serviceStartedWithoutDartSendsTheCachedSettingsItself() throws Exception {
        // A tile click starts the service with no Dart call, so the service uses the cached
        // settings; the 15000 ms wait allows for that slower path.
        AppHost.tile(com.zenbefen.zenbefen.bg.TileService.class, "click");
        assertTrue(AppHost.await(() -> VpnSessionManager.vpnActive && VpnFixtures.status() == Status.Started, 15000));
        new Socket("localhost", VpnFixtures.mixedPort).close();
        // The cached profile name is written to the Flutter preferences under
        // "flutter.active_profile_name".
        assertEquals("Test mode", AppPreferences.getPreferences().getString("flutter.active_profile_name", null));
    }

    @Test
    public void startWaitsForVpnConsent() {
        // A non-null prepare result makes the service ask for VPN consent before it starts.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        List<Object> alerts = AppHost.listen("com.zenbefen.app/service.alerts", null);
        // Refused: the start fails with the RequestVPNPermission alert.
        DartExecutor.Reply start = beginStart();
        // pendingStartRetry becomes non-null only once the activity waits on the consent result,
        // so the result is not delivered too early.
        assertTrue(AppHost.await(() -> AppHost.activity.get().pendingStartRetry != null, 5000));
        AppHost.activityResult(Activity.RESULT_CANCELED);
        assertTrue(AppHost.await(start::isDone, 5000));
        assertEquals(false, start.value);
        assertEquals("RequestVPNPermission", alert(alerts).get("alert"));
        // Ends the refused operation with its token before beginStart opens a new one.
        AppHost.call(METHOD, "end_vpn_operation", Map.of("token", VpnFixtures.token));
        // Granted: the start goes on.
        start = beginStart();
        assertTrue(AppHost.await(() -> AppHost.activity.get().pendingStartRetry != null, 5000));
        AppHost.activityResult(Activity.RESULT_OK);
        assertTrue(AppHost.await(start::isDone, 5000));
        assertEquals(true, start.value);
        assertTrue(AppHost.await(() -> VpnFixtures.status() == Status.Started, 15000));
    }

    @Test
    public void startWaitsForTheNotificationPrompt() {
        // With notifications disabled, the start stops at the notification permission prompt, and
        // no session exists until the result arrives.
        shadowOf(AppHost.context().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        DartExecutor.Reply start = beginStart();
        assertTrue(AppHost.await(() -> AppHost.activity.get().getPendingNotificationStart() != null, 5000));
        assertNotNull(shadowOf(AppHost.activity.get()).getLastRequestedPermission());
        assertTrue(noSession());
        AppHost.permissionResult(true);
        assertTrue(AppHost.await(start::isDone, 5000));
        assertEquals(true, start.value);
        assertTrue(AppHost.await(() -> VpnFixtures.status() == Status.Started, 15000));
    }

    @Test
    public void failedStartReachesTheAlertStream() {
        // Deleting the cached mode file makes the start fail, which must reach the alert stream as
        // a StartService alert.
        new File(VpnFixtures.modePath()).delete();
        List<Object> alerts = AppHost.listen("com.zenbefen.app/service.alerts", null);
        DartExecutor.Reply start = beginStart();
        assertTrue(AppHost.await(() -> start.isDone() && !alerts.isEmpty() && noSession(), 15000));
        assertEquals("StartService", alert(alerts).get("alert"));
        assertEquals("Missing cached VPN configuration", alert(alerts).get("message"));
        assertEquals(Status.Stopped, VpnFixtures.status());
    }

    @Test
    public void logsAndStatsStream() {
        int uid = android.os.Process.myUid();
        // Sets the baseline counters for this app's uid at 1000 and 2000 before the stats channel
        // is listened to.
        TrafficStatsShadow.set(uid, 1000, 2000);
        List<Object> logs = AppHost.listen("com.zenbefen.app/service.logs", null);
        List<Object> stats = AppHost.listen("com.zenbefen.app/stats", null);
        VpnFixtures.startVpn();
        assertTrue(AppHost.await(() -> logs.toString().contains("core: tun opened"), 5000));
        // A second after the counters moved on, the rates and totals since listening follow them.
        int seen = stats.size();
        // Moving the counters to 3000 and 6000 gives deltas of 3000-1000=2000 up and
        // 6000-2000=4000 down; totals since listening equal those deltas after this single step.
        TrafficStatsShadow.set(uid, 3000, 6000);
        assertTrue(AppHost.await(() -> stats.size() > seen, 5000));
        assertEquals(Map.of("uplink", 2000L, "downlink", 4000L, "uplinkTotal", 2000L, "downlinkTotal", 4000L), stats.get(seen));
        AppHost.dart.cancel("com.zenbefen.app/stats", null);
        int cancelled = stats.size();
        // Sleeps 1.5 s with a condition that is never met, long enough for one more tick, to show
        // that cancelling stopped the events.
        AppHost.await(() -> false, 1500);
        assertEquals(cancelled, stats.size());
    }

    @Test
    public void coreResolvesNamesThroughTheAppsDns() throws Exception {
        VpnFixtures.startVpn();
        // Port 0 gives an ephemeral port; the handler answers 204 with a length of -1, meaning no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            // The mixed inbound resolves "localhost" through LocalDnsTransportImpl (a raw exchange).
            OkHttpClient client = new OkHttpClient.Builder()
                    .proxy(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("localhost", VpnFixtures.mixedPort)))
                    .build();
            try (Response response = client.newCall(new Request.Builder()
                    .url("http://localhost:" + server.getAddress().getPort() + "/").build()).execute()) {
                assertEquals(204, response.code());
            }
            // The core protected the socket it dialed, so it bypasses the tunnel.
            assertFalse(VpnProtectShadow.protectedFds.isEmpty());
            // A name under .invalid cannot resolve, so the proxy answers with a server error,
            // which is checked as any code of 500 or above.
            try (Response response = client.newCall(new Request.Builder().url("http://no-such-name.invalid/").build()).execute()) {
                assertTrue(response.code() >= 500);
            }
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void proxyModeRunsTheCoreWithoutTun() throws Exception {
        // commit writes the mode synchronously, so cacheOptions and the start both see proxy mode.
        AppPreferences.getPreferences().edit().putString("flutter.service-mode", "proxy").commit();
        try {
            VpnFixtures.cacheOptions();
            assertEquals("success", VpnFixtures.startVpn().kind);
            assertTrue(AppHost.service(ProxyService.class) != null);
            // Proxy mode runs ProxyService, so no VPN is marked active.
            assertFalse(VpnSessionManager.vpnActive);
            new Socket("localhost", VpnFixtures.mixedPort).close();
            assertEquals(true, VpnFixtures.stopVpn().value);
        } finally {
            // Removes the mode so later tests fall back to the default service mode.
            AppPreferences.getPreferences().edit().remove("flutter.service-mode").commit();
        }
    }

    @Test
    public void dnsTransportsLookUpNames() throws Exception {
        ExchangeContext local = new ExchangeContext();
        LocalDnsTransportImpl.INSTANCE.lookup(local, "ip", "localhost");
        // The local transport returns its addresses separated by newlines, and each one must be a
        // loopback address.
        for (String address : local.getAddresses().split("\n")) assertTrue(address, java.net.InetAddress.getByName(address).isLoopbackAddress());
        ConnectivityManager connectivity = AppHost.context().getSystemService(ConnectivityManager.class);
        NetworkDnsTransport transport = new NetworkDnsTransport(connectivity.getActiveNetwork());
        ExchangeContext found = new ExchangeContext();
        transport.lookup(found, "ip4", "localhost");
        // With "ip4", every newline-separated address must be dotted digits only.
        assertTrue(found.getAddresses(), found.getAddresses().matches("[0-9.]+(\n[0-9.]+)*"));
        ExchangeContext missing = new ExchangeContext();
        transport.lookup(missing, "ip6", "no-such-name.invalid");
        // A name that cannot be found is reported through the error code rather than by throwing.
        assertEquals(3, missing.getErrorCode());
        assertFalse(transport.raw());
        // The network transport is not raw, so a raw exchange call throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> transport.exchange(new ExchangeContext(), new byte[12]));
    }

    /** set_vpn_intent, begin_vpn_operation, then "start" without waiting for its reply. */
    private static DartExecutor.Reply beginStart() {
        // The revision returned by set_vpn_intent must be passed to begin_vpn_operation, which
        // returns the token that start and end_vpn_operation need.
        String revision = (String) AppHost.call(METHOD, "set_vpn_intent", Map.of("desiredEnabled", true)).value;
        VpnFixtures.token = (String) AppHost.call(METHOD, "begin_vpn_operation",
                Map.of("intentRevision", revision, "desiredEnabled", true)).value;
        DartExecutor.Reply reply = AppHost.dart.invokeMethod(METHOD, "start", Map.of("operationToken", VpnFixtures.token));
        // Pumping runs the queued work so the start moves on to its first wait while the returned
        // reply is still pending.
        AppHost.pump();
        return reply;
    }
}

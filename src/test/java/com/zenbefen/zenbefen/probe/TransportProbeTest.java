/*
 * Tests transport probing end to end and the rules beneath it. Starting a probe core goes through
 * the transport-quality channel, and the probe service's message protocol and socket protection
 * are checked directly. ImprovementEvaluator's switch decision and the bounds on recorded
 * observations are tested through direct calls to the Kotlin objects. A local ProbeCheckServer
 * from ProbeFixtures answers checks with scripted status codes and delays, and counting its
 * requests shows how far a switch has gone. The integration tests read the session and pending
 * observations on the system-control channel after AppHost.reopen(). Each test gets a fresh check
 * server and app, and TransportProbeManager's last probe time is cleared first.
 */
package com.zenbefen.zenbefen.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Network;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import app.core.ImprovementEvaluator;
import app.update.CheckResult;
import app.update.Decision;
import app.update.NetworkProbe;
import app.update.ProbeConnection;
import app.update.ProbeRequest;
import app.update.ProbeSelection;
import app.update.ProbeSocketAction;
import app.update.Round;
import app.update.SwitchReason;
import app.update.TransportObservations;
import com.zenbefen.zenbefen.BarkTransportProbeService;
import com.zenbefen.zenbefen.TransportProbeManager;
import com.zenbefen.zenbefen.constant.Status;
import com.zenbefen.zenbefen.start.AppHost;
import com.zenbefen.zenbefen.start.ProbeFixtures;
import com.zenbefen.zenbefen.start.VpnProtectShadow;
import com.zenbefen.zenbefen.start.VpnFixtures;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import kotlin.Unit;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import servers.ProbeCheckServer;

/** the transport probe, the automatic transport switch and the transport-quality channels. */
@RunWith(RobolectricTestRunner.class)
public class TransportProbeTest {
    static final String QUALITY = "app.example.vpn/transport-quality";
    static final String NETWORK_STREAM = "app.example.vpn/transport-quality-network";
    static final String CONTROL = "com.example.barkvpn/system-control";
    /**
     * Owner id for transport preferences and for recorded observations.
     */
    static final String USER = VpnFixtures.USER_ID;
    static final String VLESS_FP = ProbeFixtures.VLESS_FP;
    static final String SS_FP = ProbeFixtures.SS_FP;
    static final String VLESS_LEAF = ProbeFixtures.VLESS_LEAF;
    static final String SS_LEAF = ProbeFixtures.SS_LEAF;

    /**
     * Replaced in every setUp; the integration tests script its answers and count its requests.
     */
    ProbeCheckServer checks;
    /**
     * Network handle for the Wi-Fi network, used to build a ProbeConnection directly.
     */
    Network wifi;

    @Before
    public void setUp() throws IOException {
        checks = ProbeFixtures.serve();
        // The JVM outlives each test's app: a switch time left by an earlier test would hold the
        // cooldown, as no restarted process would.
        TransportProbeManager.INSTANCE.setLastProbeTime(null);
        AppHost.start();
        wifi = AppHost.network("wifi");
    }

    @After
    public void tearDown() throws IOException {
        // A test may end with the activity destroyed; reopening gives the later teardown steps a
        // live activity.
        if (AppHost.activity.get().isDestroyed()) AppHost.reopen();
        if (VpnFixtures.status() == Status.Started) VpnFixtures.stopVpn();
        AppHost.stop();
        // Closed only after the app has stopped.
        ProbeFixtures.close();
    }

    // ---- the jobs ----

    @Test
    public void probeServiceRunsAProbeCoreForAVariant() throws IOException {
        ProbeFixtures.startVpn();
        checks.serve("/generate_204", 204);
        // As Dart does, the probe is asked for again until the VPN's underlying network is known.
        Map<String, String> ss = Map.of("transport", "ss2022", "outbound", SS_LEAF);
        DartExecutor.Reply[] start = new DartExecutor.Reply[1];
        // The one-element array lets the lambda keep the last reply; the call repeats until it
        // succeeds, for up to 5 s.
        assertTrue(AppHost.await(() -> (start[0] = AppHost.call(QUALITY, "start", ss)).kind.equals("success"), 5000));
        Map<?, ?> probe = (Map<?, ?>) start[0].value;
        // The returned map holds the local proxy's port and its credentials, with user "probe".
        assertEquals("probe", probe.get("username"));
        assertNotNull(AppHost.service(BarkTransportProbeService.class));
        // The probe core's local proxy takes the probe's user only, and reaches the check server.
        assertEquals(204, fetchThrough((Integer) probe.get("port"), "probe", (String) probe.get("password")));
        // The probe core's socket was bound to the probed network and protected by the VPN service.
        assertFalse(VpnProtectShadow.protectedFds.isEmpty());
        // A wrong password is answered with 407 Proxy Authentication Required.
        assertEquals(407, fetchThrough((Integer) probe.get("port"), "probe", "wrong-password-0123"));
        assertEquals(true, ok(QUALITY, "ping", null));
        // Once the VPN runs over another network (its monitor hears of it on its own thread), the
        // probe no longer counts as running.
        AppHost.network("cellular");
        // Awaited, since the network change reaches the monitor on its own thread.
        assertTrue(AppHost.await(() -> Boolean.FALSE.equals(ok(QUALITY, "ping", null)), 5000));
        assertEquals(true, ok(QUALITY, "stop", null));
        // stop answers true at once; the service goes away asynchronously.
        assertTrue(AppHost.await(() -> AppHost.service(BarkTransportProbeService.class) == null, 5000));
    }

    @Test
    public void probingSwitchesToTheFasterVariantAndRecordsIt() throws IOException {
        ProbeFixtures.startVpn();
        // Turns automatic switching on, with vless-ws as the preferred transport for USER.
        preferAutomaticSwitch();
        // Two rounds in which vless-ws (the running variant) answers 400 ms slower than ss2022;
        // then the switch's check through the VPN's local proxy passes.
        for (int round = 0; round < 2; round++) {
            // Per round, vless-ws's three checks are answered after 400 ms and then ss2022's with
            // no delay: two rounds give 2 × 2 × 3 = 12 scripted answers.
            answerRound(400);
            answerRound(0);
        }
        checks.serve("/generate_204", 204);
        AppHost.leave();
        // 13 requests are the 12 round answers plus the switch's check through the VPN's local
        // proxy.
        assertTrue("switch check", AppHost.await(() -> checks.requests.size() >= 13, 90000));
        // Cores start in order: the running vless-ws variant first, then ss2022 for the switch.
        assertTrue(AppHost.await(() -> ProbeFixtures.coreStarts().equals(List.of(ProbeFixtures.path(VLESS_FP), ProbeFixtures.path(SS_FP))), 10000));
        AppHost.reopen();
        // The session on the control channel now reports ss2022 as the active transport.
        assertEquals("ss2022", ((Map<?, ?>) ok(CONTROL, "session", null)).get("activeTransport"));
        List<String> observed = observations();
        assertTrue(observed.toString(), observed.contains("wifi vless-ws:3/3 ss2022:3/3"));
        assertTrue(observed.toString(), observed.contains("wifi ss2022 fastest"));
    }

    @Test
    public void failingSwitchCheckRestoresThePreviousVariant() throws IOException {
        ProbeFixtures.startVpn();
        preferAutomaticSwitch();
        for (int round = 0; round < 2; round++) {
            answerRound(400);
            answerRound(0);
        }
        // The check after the switch fails; the one after the restore passes.
        checks.next(503, 0);
        checks.serve("/generate_204", 204);
        AppHost.leave();
        assertTrue("restore check", AppHost.await(() -> checks.requests.size() >= 14, 90000));
        // A third core start returns to vless-ws.
        assertTrue(AppHost.await(() -> ProbeFixtures.coreStarts().equals(List.of(ProbeFixtures.path(VLESS_FP), ProbeFixtures.path(SS_FP), ProbeFixtures.path(VLESS_FP))), 10000));
        AppHost.reopen();
        assertEquals("vless-ws", ((Map<?, ?>) ok(CONTROL, "session", null)).get("activeTransport"));
        assertTrue(observations().toString(), observations().contains("wifi vless-ws recovery"));
    }

    @Test
    public void qualityChannelAnswersWithoutAVpn() {
        // The monitor reads the network on its own thread once the system reports it.
        assertTrue(AppHost.await(() -> "wifi".equals(((Map<?, ?>) ok(QUALITY, "networkState", null)).get("type")), 3000));
        Map<?, ?> state = (Map<?, ?>) ok(QUALITY, "networkState", null);
        assertEquals("wlan0", state.get("interface"));
        assertEquals(false, state.get("metered"));
        // Without a running VPN there is no underlying path to probe over.
        DartExecutor.Reply start = AppHost.call(QUALITY, "start", Map.of("transport", "ss2022", "outbound", SS_LEAF));
        // Refused with the PROBE_UNAVAILABLE error code rather than a success.
        assertEquals("PROBE_UNAVAILABLE", start.code);
        assertEquals(false, ok(QUALITY, "ping", null));
        assertEquals(true, ok(QUALITY, "stop", null));
        assertEquals("notImplemented", AppHost.call(QUALITY, "measure", null).kind);
    }

    @Test
    public void networkStreamSendsTheDefaultNetworkAsItChanges() {
        // Events arrive in this list as the stream sends them.
        List<Object> events = AppHost.listen(NETWORK_STREAM, null);
        assertTrue(AppHost.await(() -> type(events).equals("wifi"), 3000));
        AppHost.network("cellular");
        assertTrue(AppHost.await(() -> type(events).equals("cellular"), 3000));
        Map<?, ?> cellular = (Map<?, ?>) events.get(events.size() - 1);
        // The cellular event reports metered true and interface rmnet0.
        assertEquals(List.of("cellular", true, "rmnet0"), List.of(cellular.get("type"), cellular.get("metered"), cellular.get("interface")));
        AppHost.network("none");
        // With no network the stream sends null, which type() reads as "none".
        assertTrue(AppHost.await(() -> type(events).equals("none"), 3000));
        AppHost.dart.cancel(NETWORK_STREAM, null);
        int seen = events.size();
        AppHost.network("wifi");
        // The condition never holds; this only lets 600 ms pass so that any late event would show
        // up.
        AppHost.await(() -> false, 600);
        assertEquals(seen, events.size());
    }

    // ---- the rules they rest on ----

    @Test
    public void probeServiceAnswersOnlyWellFormedRequests() throws Exception {
        ServiceConnection connection = bindProbeService();
        IBinder service = bound;
        List<String> replies = new ArrayList<>();
        // Each reply is recorded as "what:arg1:id" on the main looper.
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(),
                reply -> replies.add(reply.what + ":" + reply.arg1 + ":" + reply.getData().getString("id"))));
        // The 20-character id is accepted; the request with "too-short" gets no reply at all, so
        // five sends give four replies.
        String id = "d".repeat(20);
        send(service, 2, "too-short", replyTo);
        // A start without the network to probe over is refused; nothing runs to ping; a cancel is
        // always accepted; an unknown request is refused.
        send(service, 1, id, replyTo);
        send(service, 2, id, replyTo);
        send(service, 3, id, replyTo);
        send(service, 7, id, replyTo);
        assertTrue(AppHost.await(() -> replies.size() >= 4, 3000));
        // arg1 is 0 for refused or false and 1 for accepted; the cancel (3) is the only 1.
        assertEquals(List.of("1:0:" + id, "2:0:" + id, "3:1:" + id, "7:0:" + id), replies);
        AppHost.context().unbindService(connection);
    }

    @Test
    public void protectorProtectsSocketsOnlyForALiveProbe() throws Exception {
        List<Object> protectedFds = new ArrayList<>();
        boolean[] pathCurrent = {true};
        // The path supplier reads pathCurrent[0], protectedFds::add collects what the protector
        // lets through, and the close callback does nothing.
        ProbeConnection probe = new ProbeConnection("e".repeat(36), wifi, new ProbeRequest(2000, SS_LEAF, "t".repeat(36), "address"),
                Executors.newSingleThreadScheduledExecutor(), () -> pathCurrent[0], protectedFds::add, closed -> Unit.INSTANCE);
        File socket = new File(AppHost.context().getCacheDir(), "socket");
        // A live probe on its current path accepts the descriptor, and one fd is collected.
        assertEquals(1, protect(probe.protector, socket));
        assertEquals(1, protectedFds.size());
        pathCurrent[0] = false;
        // With the path no longer current, the descriptor is refused and nothing is added.
        assertEquals(0, protect(probe.protector, socket));
        pathCurrent[0] = true;
        probe.close();
        // Once closed, the probe refuses even on a current path; the count stays at 1.
        assertEquals(0, protect(probe.protector, socket));
        assertEquals(1, protectedFds.size());
        // The probe service hands its core's sockets over only for the binding they were made under.
        ServiceConnection connection = bindProbeService();
        BarkTransportProbeService service = (BarkTransportProbeService) AppHost.service(BarkTransportProbeService.class);
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(socket, ParcelFileDescriptor.MODE_READ_WRITE);
        // Answers every transaction by writing 1, so the ProbeSocketAction below gets an accepting
        // reply.
        Binder accepting = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeInt(1);
                return true;
            }
        };
        // With the service's current bindCount the hand-over completes; with an older count it
        // throws IllegalStateException.
        assertEquals(Unit.INSTANCE, new ProbeSocketAction(service.bindCount, service, accepting).invoke(descriptor));
        assertThrows(IllegalStateException.class, () -> new ProbeSocketAction(service.bindCount - 1, service, accepting).invoke(descriptor));
        descriptor.close();
        AppHost.context().unbindService(connection);
    }

    @Test
    public void probeCoreTakesOnlyOutboundsWithinItsRules() throws Exception {
        // Loopback IPv4 address as the probe's server.
        String server = InetAddress.getLoopbackAddress().getHostAddress();
        ProbeRequest request = NetworkProbe.INSTANCE.startProbeCore("ss2022", SS_LEAF, server);
        // The probe gets a port of at least 1024 and a token of at least 16 characters.
        assertTrue(request.port >= 1024 && request.token.length() >= 16);
        assertEquals(server, new JSONObject(request.label).getString("server"));
        assertNotNull(NetworkProbe.INSTANCE.startProbeCore("vless-ws", VLESS_LEAF, server));
        // Each entry is "" when startProbeCore refuses (returns null) and otherwise names the rule
        // it let through, so a failure lists the broken rules: wrong transport type, changed
        // server, changed port, an IPv6 server, insecure TLS and a changed TLS name.
        List<String> refused = List.of(
                NetworkProbe.INSTANCE.startProbeCore("vless-ws", SS_LEAF, server) == null ? "" : "type of another transport",
                NetworkProbe.INSTANCE.startProbeCore("ss2022", SS_LEAF.replace("vpn.example", "other.example"), server) == null ? "" : "other server",
                NetworkProbe.INSTANCE.startProbeCore("ss2022", SS_LEAF.replace("9444", "8388"), server) == null ? "" : "other port",
                NetworkProbe.INSTANCE.startProbeCore("ss2022", SS_LEAF, "::1") == null ? "" : "IPv6 address",
                NetworkProbe.INSTANCE.startProbeCore("vless-ws", VLESS_LEAF.replace("\"enabled\":true", "\"enabled\":true,\"insecure\":true"), server) == null ? "" : "insecure TLS",
                NetworkProbe.INSTANCE.startProbeCore("vless-ws", VLESS_LEAF.replace("server.example", "other.example"), server) == null ? "" : "other TLS name");
        assertEquals(List.of("", "", "", "", "", ""), refused);
    }

    @Test
    public void switchNeedsTwoRecentRoundsAndAClearGain() {
        // The CheckResult arguments are attempts, successes and latency in ms, as the half and
        // failing cases below show. slow against fast is 400 vs 100 ms: a gain of 300 ms, or 75 %.
        CheckResult slow = new CheckResult(3, 3, 400, 0);
        CheckResult fast = new CheckResult(3, 3, 100, 0);
        assertEquals(new Decision("ss2022", SwitchReason.SUSTAINED_IMPROVEMENT),
                decide(2000, round(1000, slow, fast), round(2000, slow, fast)));
        // A single round is not enough.
        assertNull(decide(1000, round(1000, slow, fast)));
        // A round three minutes old no longer counts.
        assertNull(decide(181_000, round(1000, slow, fast), round(2000, slow, fast)));
        // Faster in one round only, by less than 150 ms, or by less than 30 %: no switch.
        assertNull(decide(2000, round(1000, slow, fast), round(2000, fast, fast)));
        CheckResult little = new CheckResult(3, 3, 240, 0);
        // 240 vs 100 ms is a 140 ms gain, under 150 ms.
        assertNull(decide(2000, round(1000, little, fast), round(2000, little, fast)));
        CheckResult slower = new CheckResult(3, 3, 1000, 0);
        CheckResult lessSlow = new CheckResult(3, 3, 800, 0);
        // 1000 vs 800 ms gains 200 ms but only 20 %, under 30 %.
        assertNull(decide(2000, round(1000, slower, lessSlow), round(2000, slower, lessSlow)));
        // The running variant failing every check twice falls back to one that mostly succeeds,
        // however slow; one that succeeds only half the time does not qualify.
        CheckResult failing = new CheckResult(3, 0, null, 0);
        // 2 of 3 successes qualify as mostly succeeding, even at 900 ms.
        CheckResult mostly = new CheckResult(3, 2, 900, 0);
        assertEquals(new Decision("ss2022", SwitchReason.CONFIRMED_FAILURE),
                decide(2000, round(1000, failing, mostly), round(2000, failing, mostly)));
        // 2 of 4 successes do not qualify.
        CheckResult half = new CheckResult(4, 2, 100, 0);
        assertNull(decide(2000, round(1000, failing, half), round(2000, failing, half)));
    }

    @Test
    public void observationsOutsideTheirBoundsAreRefused() {
        // Sets up the stored access that recordObservation needs for USER.
        VpnFixtures.storeAccess();
        CheckResult good = new CheckResult(3, 2, 120, 0);
        // Refused in turn: an unknown network type, an unknown transport, zero attempts, no
        // successes with a latency, a latency of 120_001 ms, empty checks, and a selection with
        // reason "guess"; only the manual selection is recorded.
        assertFalse(record("bluetooth", Map.of("ss2022", good), null));
        assertFalse(record("wifi", Map.of("wireguard", good), null));
        assertFalse(record("wifi", Map.of("ss2022", new CheckResult(0, 0, null, 0)), null));
        assertFalse(record("wifi", Map.of("ss2022", new CheckResult(3, 0, 120, 0)), null));
        assertFalse(record("wifi", Map.of("ss2022", new CheckResult(3, 3, 120_001, 0)), null));
        assertFalse(record("wifi", Map.of(), null));
        assertFalse(record("wifi", Map.of(), new ProbeSelection("ss2022", "guess")));
        assertTrue(record("cellular", Map.of(), new ProbeSelection("ss2022", "manual")));
        // Only the accepted manual selection is pending.
        assertEquals(List.of("cellular ss2022 manual"), observations());
    }

    // ---- helpers ----

    IBinder bound;

    ServiceConnection bindProbeService() {
        // Reset first, so the wait below is for this binding and not an earlier one.
        bound = null;
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                bound = service;
            }

            @Override public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if needed.
        AppHost.context().bindService(new Intent(AppHost.context(), BarkTransportProbeService.class), connection, Context.BIND_AUTO_CREATE);
        assertTrue(AppHost.await(() -> bound != null, 3000));
        return connection;
    }

    static void send(IBinder service, int what, String id, Messenger replyTo) throws RemoteException {
        // The request kind travels in what and the id in the data bundle; replies go to replyTo.
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString("id", id);
        message.setData(data);
        message.replyTo = replyTo;
        new Messenger(service).send(message);
    }

    /** Hands a descriptor of file to the protector binder as the probe service does; its answer. */
    static int protect(IBinder protector, File file) throws Exception {
        // Both parcels come from the pool and are recycled in finally, even when the transaction
        // throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // MODE_CREATE makes the file on first use; try-with-resources closes the descriptor after
        // the transaction.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            data.writeFileDescriptor(descriptor.getFileDescriptor());
            // Transaction code 1; -1 when transact reports the call as not handled, otherwise the
            // int the protector wrote.
            return protector.transact(1, data, reply, 0) ? reply.readInt() : -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    static Round round(long at, CheckResult vless, CheckResult ss) {
        // LinkedHashMap keeps vless-ws before ss2022; both of the Round's timestamps are at.
        LinkedHashMap<String, CheckResult> checks = new LinkedHashMap<>();
        checks.put("vless-ws", vless);
        checks.put("ss2022", ss);
        return new Round(at, at, checks);
    }

    static Decision decide(long now, Round... rounds) {
        // Rounds are appended oldest first into the Kotlin ArrayDeque the evaluator takes; both
        // variants are candidates and vless-ws is the running one.
        kotlin.collections.ArrayDeque<Round> history = new kotlin.collections.ArrayDeque<>();
        for (Round round : rounds) history.addLast(round);
        return ImprovementEvaluator.detect(Set.of("vless-ws", "ss2022"), "vless-ws", history, now);
    }

    static boolean record(String network, Map<String, CheckResult> checks, ProbeSelection selection) {
        // True only when the observation was accepted and recorded.
        return TransportObservations.INSTANCE.recordObservation(USER, network, checks, selection);
    }

    /** The network type of the last event ("" before any, "none" for no network). */
    static String type(List<Object> events) {
        if (events.isEmpty()) return "";
        Object last = events.get(events.size() - 1);
        return last == null ? "none" : String.valueOf(((Map<?, ?>) last).get("type"));
    }

    static Object ok(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = AppHost.call(channel, method, arguments);
        // The message names the channel, the method and the reply, to show which call failed.
        assertEquals(channel + " " + method + ": " + reply, "success", reply.kind);
        return reply.value;
    }

    static void preferAutomaticSwitch() {
        ok(CONTROL, "transportPreference", Map.of("owner", USER, "enabled", true, "transport", "vless-ws"));
    }

    /** One variant's three checks (generate_204, trace, generate_204), each after delayMillis. */
    void answerRound(long delayMillis) {
        checks.next(204, delayMillis);
        checks.next(200, delayMillis);
        checks.next(204, delayMillis);
    }

    /** The pending observations as "network transport:successes/attempts ..." or "network transport reason". */
    static List<String> observations() {
        // The pending observations owned by USER, as shown on the control channel.
        List<?> pending = (List<?>) ok(CONTROL, "pendingTransportObservations", Map.of("owner", USER));
        return pending.stream().map(item -> {
            Map<?, ?> event = (Map<?, ?>) item;
            Map<?, ?> selection = (Map<?, ?>) event.get("selection");
            // Selection events render with their reason; the others with their per-transport check
            // counts.
            if (selection != null) return event.get("network") + " " + selection.get("transport") + " " + selection.get("reason");
            return event.get("network") + " " + ((List<?>) event.get("checks")).stream().map(c -> {
                Map<?, ?> check = (Map<?, ?>) c;
                return check.get("transport") + ":" + check.get("successes") + "/" + check.get("attempts");
            }).collect(Collectors.joining(" "));
        }).collect(Collectors.toList());
    }

    int fetchThrough(int port, String user, String password) throws IOException {
        // Requests go through an HTTP proxy at the probe core's loopback port.
        OkHttpClient client = new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)))
                .proxyAuthenticator((route, response) -> response.request().header("Proxy-Authorization") != null ? null
                        : response.request().newBuilder().header("Proxy-Authorization", Credentials.basic(user, password)).build())
                .build();
        // The response is closed by try-with-resources; only its status code is returned.
        try (Response response = client.newCall(new Request.Builder().url(checks.baseUrl() + "/generate_204").build()).execute()) {
            return response.code();
        }
    }
}

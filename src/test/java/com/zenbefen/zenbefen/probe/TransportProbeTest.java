package com.zenbefen.zenbefen.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.update.AppPreferences;
import com.zenbefen.zenbefen.BarkModeStore;
import com.zenbefen.zenbefen.BarkTransportProbeService;
import com.zenbefen.zenbefen.TransportProbeManager;
import com.zenbefen.zenbefen.constant.Status;
import com.zenbefen.zenbefen.start.AppHost;
import com.zenbefen.zenbefen.start.VpnFixtures;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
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
import org.robolectric.shadows.ShadowVpnService;
import servers.ProbeCheckServer;

/** Issue 7: the transport probe, the automatic transport switch and the transport-quality channels. */
@RunWith(RobolectricTestRunner.class)
public class TransportProbeTest {
    static final String QUALITY = "app.example.vpn/transport-quality";
    static final String NETWORK_STREAM = "app.example.vpn/transport-quality-network";
    static final String CONTROL = "com.example.barkvpn/system-control";
    static final String USER = VpnFixtures.USER_ID;
    /** A mode id TrustedHashes lists: a managed mode with a vless-ws and an ss2022 variant. */
    static final String MODE = "6e72df573ad21ef0eda7b1ba9d1c7cae42779caeb12f05ddaf269758338bed2a";
    static final String VLESS_FP = "c1".repeat(32);
    static final String SS_FP = "c2".repeat(32);
    static final String VLESS_LEAF = "{\"type\":\"vless\",\"tag\":\"probe\",\"server\":\"vpn.example\",\"server_port\":443,"
            + "\"uuid\":\"0f2c4e6a-1b3d-4f5a-8c7e-9d0b1a2c3e4f\",\"tls\":{\"enabled\":true,\"server_name\":\"server.example\"},"
            + "\"transport\":{\"type\":\"ws\",\"path\":\"/ws\"}}";
    static final String SS_LEAF = "{\"type\":\"shadowsocks\",\"tag\":\"probe\",\"server\":\"vpn.example\",\"server_port\":9444,"
            + "\"method\":\"2022-blake3-aes-256-gcm\",\"password\":\"" + "A".repeat(43) + "=\"}";

    ProbeCheckServer checks;
    @org.junit.Rule public org.junit.rules.TestName dbgName = new org.junit.rules.TestName();

    @Before
    public void setUp() throws IOException {
        checks = new ProbeCheckServer();
        System.out.println("DBG TEST " + dbgName.getMethodName());
        System.setProperty("zenbefen.probe.base", checks.baseUrl());
        System.setProperty("zenbefen.probe.server", InetAddress.getLoopbackAddress().getHostAddress());
        // The JVM outlives each test's app: a switch time left by an earlier test would hold the
        // cooldown, as no restarted process would.
        TransportProbeManager.INSTANCE.setLastProbeTime(null);
        AppHost.start();
        AppHost.network("wifi");
    }

    @After
    public void tearDown() throws IOException {
        if (AppHost.activity.get().isDestroyed()) AppHost.reopen();
        if (VpnFixtures.status() == Status.Started) VpnFixtures.stopVpn();
        AppHost.stop();
        checks.close();
        System.clearProperty("zenbefen.probe.base");
        System.clearProperty("zenbefen.probe.server");
    }

    // ---- the jobs ----

    @Test
    public void probeServiceRunsAProbeCoreForAVariant() throws IOException {
        startVpn();
        checks.serve("/generate_204", 204);
        var ss = com.zenbefen.zenbefen.bg.BoxService.Companion.transportProbeSession$app_release();
        System.out.println("DBG session " + ss + " net " + app.service.NetworkRequests.getNetwork() + " path " + (ss == null ? null : app.update.NetworkProbe.INSTANCE.createPath(ss)));
        Map<?, ?> probe = (Map<?, ?>) ok(QUALITY, "start", Map.of("transport", "ss2022", "outbound", SS_LEAF));
        assertEquals("probe", probe.get("username"));
        assertNotNull(AppHost.service(BarkTransportProbeService.class));
        // The probe core's local proxy takes the probe's user only, and reaches the check server.
        assertEquals(204, fetchThrough((Integer) probe.get("port"), "probe", (String) probe.get("password")));
        assertEquals(407, fetchThrough((Integer) probe.get("port"), "probe", "wrong-password-0123"));
        assertEquals(true, ok(QUALITY, "ping", null));
        assertEquals(true, ok(QUALITY, "stop", null));
        assertEquals(false, ok(QUALITY, "ping", null));
        assertTrue(AppHost.await(() -> AppHost.service(BarkTransportProbeService.class) == null, 5000));
    }

    @Test
    public void probingSwitchesToTheFasterVariantAndRecordsIt() throws IOException {
        startVpn();
        preferAutomaticSwitch();
        // Two rounds in which vless-ws (the running variant) answers 400 ms slower than ss2022;
        // then the switch's check through the VPN's local proxy passes.
        for (int round = 0; round < 2; round++) {
            answerRound(400);
            answerRound(0);
        }
        checks.serve("/generate_204", 204);
        AppHost.leave();
        assertTrue("switch check", AppHost.await(() -> checks.requests.size() >= 13, 60000));
        assertTrue(AppHost.await(() -> coreStarts().equals(List.of(path(VLESS_FP), path(SS_FP))), 10000));
        AppHost.reopen();
        assertEquals("ss2022", ((Map<?, ?>) ok(CONTROL, "session", null)).get("activeTransport"));
        List<String> observed = observations();
        assertTrue(observed.toString(), observed.contains("wifi vless-ws:3/3 ss2022:3/3"));
        assertTrue(observed.toString(), observed.contains("wifi ss2022 fastest"));
    }

    @Test
    public void failingSwitchCheckRestoresThePreviousVariant() throws IOException {
        startVpn();
        preferAutomaticSwitch();
        for (int round = 0; round < 2; round++) {
            answerRound(400);
            answerRound(0);
        }
        // The check after the switch fails; the one after the restore passes.
        checks.next(503, 0);
        checks.serve("/generate_204", 204);
        AppHost.leave();
        assertTrue("restore check", AppHost.await(() -> checks.requests.size() >= 14, 60000));
        assertTrue(AppHost.await(() -> coreStarts().equals(List.of(path(VLESS_FP), path(SS_FP), path(VLESS_FP))), 10000));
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
        assertEquals("PROBE_UNAVAILABLE", start.code);
        assertEquals(false, ok(QUALITY, "ping", null));
        assertEquals(true, ok(QUALITY, "stop", null));
        assertEquals("notImplemented", AppHost.call(QUALITY, "measure", null).kind);
    }

    @Test
    public void networkStreamSendsTheDefaultNetworkAsItChanges() {
        List<Object> events = AppHost.listen(NETWORK_STREAM, null);
        assertTrue(AppHost.await(() -> type(events).equals("wifi"), 3000));
        AppHost.network("cellular");
        assertTrue(AppHost.await(() -> type(events).equals("cellular"), 3000));
        Map<?, ?> cellular = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals(List.of("cellular", true, "rmnet0"), List.of(cellular.get("type"), cellular.get("metered"), cellular.get("interface")));
        AppHost.network("none");
        assertTrue(AppHost.await(() -> type(events).equals("none"), 3000));
        AppHost.dart.cancel(NETWORK_STREAM, null);
        int seen = events.size();
        AppHost.network("wifi");
        AppHost.await(() -> false, 600);
        assertEquals(seen, events.size());
    }

    // ---- helpers ----

    /** The network type of the last event ("" before any, "none" for no network). */
    static String type(List<Object> events) {
        if (events.isEmpty()) return "";
        Object last = events.get(events.size() - 1);
        return last == null ? "none" : String.valueOf(((Map<?, ?>) last).get("type"));
    }

    static Object ok(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = AppHost.call(channel, method, arguments);
        assertEquals(channel + " " + method + ": " + reply, "success", reply.kind);
        return reply.value;
    }

    static String path(String fingerprint) {
        return BarkModeStore.INSTANCE.file(new BarkModeStore.Mode(MODE, "Managed", fingerprint, false, "owned")).getPath();
    }

    static String variant(String leaf) {
        String outbound = leaf.replace("\"tag\":\"probe\"", "\"tag\":\"proxy\"");
        return "{\"outbounds\":[" + outbound + "]}";
    }

    /** The managed mode through the system-control channel, then Dart's start sequence for it. */
    static void startVpn() {
        ShadowVpnService.setPrepareResult(null);
        VpnFixtures.storeAccess();
        String variants = new JSONObject(Map.of(
                "vless-ws", Map.of("fingerprint", VLESS_FP, "config", variant(VLESS_LEAF), "leaf", VLESS_LEAF),
                "ss2022", Map.of("fingerprint", SS_FP, "config", variant(SS_LEAF), "leaf", SS_LEAF))).toString();
        Map<String, Object> mode = Map.of("id", MODE, "name", "Managed", "fingerprint", VLESS_FP, "direct", "false",
                "origin", "owned", "config", variant(VLESS_LEAF), "transportVariants", variants, "managedTransport", "vless-ws");
        ok(CONTROL, "catalog", Map.of("modes", List.of(mode), "accessOwner", USER, "fallbackSelected", MODE));
        VpnFixtures.cacheOptions();
        ok(VpnFixtures.METHOD, "setup", Map.of("path", path(VLESS_FP), "name", "Managed", "debug", false,
                "grpcPort", VpnFixtures.grpcPort = VpnFixtures.freePort()));
        String revision = (String) ok(VpnFixtures.METHOD, "set_vpn_intent", Map.of("desiredEnabled", true));
        String token = (String) ok(VpnFixtures.METHOD, "begin_vpn_operation", Map.of("intentRevision", revision, "desiredEnabled", true));
        ok(VpnFixtures.METHOD, "start", Map.of("operationToken", token));
        assertTrue(AppHost.await(() -> VpnFixtures.status() == Status.Started, 15000));
        try {
            VpnFixtures.coreSettings(VpnFixtures.options());
            VpnFixtures.coreStart(path(VLESS_FP));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ok(VpnFixtures.METHOD, "end_vpn_operation", Map.of("token", token, "connected", true));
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
        List<?> pending = (List<?>) ok(CONTROL, "pendingTransportObservations", Map.of("owner", USER));
        return pending.stream().map(item -> {
            Map<?, ?> event = (Map<?, ?>) item;
            Map<?, ?> selection = (Map<?, ?>) event.get("selection");
            if (selection != null) return event.get("network") + " " + selection.get("transport") + " " + selection.get("reason");
            return event.get("network") + " " + ((List<?>) event.get("checks")).stream().map(c -> {
                Map<?, ?> check = (Map<?, ?>) c;
                return check.get("transport") + ":" + check.get("successes") + "/" + check.get("attempts");
            }).collect(Collectors.joining(" "));
        }).collect(Collectors.toList());
    }

    /** The config files the VPN core stand-in was started with in this test, in order (from its log). */
    static List<String> coreStarts() {
        File log = new File(AppPreferences.getWorkingDir(), "stderr.log");
        String modes = new File(path(VLESS_FP)).getParent();
        try {
            if (!log.isFile()) return List.of();
            return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
                    .filter(line -> line.startsWith("core: started " + modes))
                    .map(line -> line.substring("core: started ".length())).collect(Collectors.toList());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    int fetchThrough(int port, String user, String password) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)))
                .proxyAuthenticator((route, response) -> response.request().header("Proxy-Authorization") != null ? null
                        : response.request().newBuilder().header("Proxy-Authorization", Credentials.basic(user, password)).build())
                .build();
        try (Response response = client.newCall(new Request.Builder().url(checks.baseUrl() + "/generate_204").build()).execute()) {
            return response.code();
        }
    }
}

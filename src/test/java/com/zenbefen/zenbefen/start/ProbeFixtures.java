package com.zenbefen.zenbefen.start;

import com.zenbefen.zenbefen.BarkModeStore;
import com.zenbefen.zenbefen.constant.Status;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowVpnService;
import servers.ProbeCheckServer;

/**
 * What the transport probe needs: the probe check endpoints' stand-in, and a VPN running a
 * managed mode with two transport variants (vless-ws, the mode's own config, and ss2022), which the
 * probe measures and the automatic switch moves between. Use after AppHost.start() and
 * AppHost.network("wifi").
 */
public final class ProbeFixtures {
    /** A mode id TrustedHashes lists. */
    public static final String MODE = "6e72df573ad21ef0eda7b1ba9d1c7cae42779caeb12f05ddaf269758338bed2a";
    public static final String VLESS_FP = "c1".repeat(32);
    public static final String SS_FP = "c2".repeat(32);
    /** The variants' probe leaves: their outbound tagged "probe", on the probe server's fixed port. */
    public static final String VLESS_LEAF = "{\"type\":\"vless\",\"tag\":\"probe\",\"server\":\"vpn.example\",\"server_port\":443,"
            + "\"uuid\":\"0f2c4e6a-1b3d-4f5a-8c7e-9d0b1a2c3e4f\",\"tls\":{\"enabled\":true,\"server_name\":\"server.example\"},"
            + "\"transport\":{\"type\":\"ws\",\"path\":\"/ws\"}}";
    public static final String SS_LEAF = "{\"type\":\"shadowsocks\",\"tag\":\"probe\",\"server\":\"vpn.example\",\"server_port\":9444,"
            + "\"method\":\"2022-blake3-aes-256-gcm\",\"password\":\"" + "A".repeat(43) + "=\"}";
    static final String CONTROL = "com.example.barkvpn/system-control";

    /** The check endpoints' stand-in that serve() started. */
    public static ProbeCheckServer checks;

    private ProbeFixtures() {
    }

    /** Starts the check endpoints' stand-in and points the app's probe and switch check at it. */
    public static ProbeCheckServer serve() throws IOException {
        checks = new ProbeCheckServer();
        // By name, so a probe resolves it over the probed network.
        System.setProperty("zenbefen.probe.base", checks.baseUrl().replace(InetAddress.getLoopbackAddress().getHostAddress(), "localhost"));
        System.setProperty("zenbefen.probe.server", InetAddress.getLoopbackAddress().getHostAddress());
        return checks;
    }

    public static void close() throws IOException {
        if (checks != null) checks.close();
        checks = null;
        System.clearProperty("zenbefen.probe.base");
        System.clearProperty("zenbefen.probe.server");
    }

    /** The config file of the managed mode's variant with this fingerprint. */
    public static String path(String fingerprint) {
        return BarkModeStore.INSTANCE.file(new BarkModeStore.Mode(MODE, "Managed", fingerprint, false, "owned")).getPath();
    }

    /** A variant's config: its leaf as the only outbound, tagged "proxy". */
    static String variant(String leaf) {
        return "{\"outbounds\":[" + leaf.replace("\"tag\":\"probe\"", "\"tag\":\"proxy\"") + "]}";
    }

    /** The managed mode through the system-control channel, then Dart's start sequence for it. */
    public static void startVpn() {
        ShadowVpnService.setPrepareResult(null);
        VpnFixtures.storeAccess();
        String variants = new JSONObject(Map.of(
                "vless-ws", Map.of("fingerprint", VLESS_FP, "config", variant(VLESS_LEAF), "leaf", VLESS_LEAF),
                "ss2022", Map.of("fingerprint", SS_FP, "config", variant(SS_LEAF), "leaf", SS_LEAF))).toString();
        Map<String, Object> mode = Map.of("id", MODE, "name", "Managed", "fingerprint", VLESS_FP, "direct", "false",
                "origin", "owned", "config", variant(VLESS_LEAF), "transportVariants", variants, "managedTransport", "vless-ws");
        ok(CONTROL, "catalog", Map.of("modes", List.of(mode), "accessOwner", VpnFixtures.USER_ID, "fallbackSelected", MODE));
        VpnFixtures.cacheOptions();
        ok(VpnFixtures.METHOD, "setup", Map.of("path", path(VLESS_FP), "name", "Managed", "debug", false,
                "grpcPort", VpnFixtures.grpcPort = VpnFixtures.freePort()));
        String revision = (String) ok(VpnFixtures.METHOD, "set_vpn_intent", Map.of("desiredEnabled", true));
        String token = (String) ok(VpnFixtures.METHOD, "begin_vpn_operation", Map.of("intentRevision", revision, "desiredEnabled", true));
        ok(VpnFixtures.METHOD, "start", Map.of("operationToken", token));
        if (!AppHost.await(() -> VpnFixtures.status() == Status.Started, 15000)) {
            throw new AssertionError("the VPN service did not reach Started");
        }
        try {
            VpnFixtures.coreSettings(VpnFixtures.options());
            VpnFixtures.coreStart(path(VLESS_FP));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ok(VpnFixtures.METHOD, "end_vpn_operation", Map.of("token", token, "connected", true));
    }

    /** The config files the VPN core stand-in was started with for this app, in order (from its log). */
    public static List<String> coreStarts() {
        String modes = new File(path(VLESS_FP)).getParent();
        return VpnFixtures.coreLog().stream()
                .filter(line -> line.startsWith("core: started " + modes))
                .map(line -> line.substring("core: started ".length())).collect(Collectors.toList());
    }

    private static Object ok(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = AppHost.call(channel, method, arguments);
        if (!"success".equals(reply.kind)) throw new AssertionError(channel + " " + method + ": " + reply);
        return reply.value;
    }
}

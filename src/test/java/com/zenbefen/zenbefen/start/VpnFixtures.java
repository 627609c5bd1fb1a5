package com.zenbefen.zenbefen.start;

import app.grpc.GrpcClients;
import app.update.AppPreferences;
import com.zenbefen.core.api.v2.hcore.ChangeZenbefenSettingsRequest;
import com.zenbefen.core.api.v2.hcore.CoreClient;
import com.zenbefen.core.api.v2.hcore.CoreInfoResponse;
import com.zenbefen.core.api.v2.hcore.CoreStates;
import com.zenbefen.core.api.v2.hcore.StartRequest;
import com.zenbefen.zenbefen.BarkModeStore;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import kotlin.jvm.JvmClassMappingKt;
import okio.ByteString;
import org.robolectric.shadows.ShadowVpnService;

/**
 * What a VPN start needs, and the Dart calls that bring the VPN up and down, for any test that runs
 * after AppHost.start(). Typical use:
 * <pre>
 *   AppHost.start();
 *   VpnFixtures.prepare();          // access, mode catalog, cached options, core setup
 *   VpnFixtures.startVpn();         // Dart's start sequence; the VPN is Started with its TUN
 *   ...
 *   VpnFixtures.stopVpn();          // Dart's stop sequence; the service is gone, status Stopped
 * </pre>
 * After prepare() a start from elsewhere (a tile, BoxService.start()) also comes up: the service
 * then sends the cached options and the Start call to the core itself.
 */
public final class VpnFixtures {
    public static final String METHOD = "com.zenbefen.app/method";
    public static final String USER_ID = "0123456789abcdef0123456789abcdef";
    /** The one installed mode (ids and fingerprints are 64 hex characters). */
    public static final String MODE_ID = "a1".repeat(32);
    public static final String MODE_NAME = "Test mode";
    public static final String FINGERPRINT = "f0".repeat(32);
    /** The mode's core config: DNS through the app's local transport. */
    public static final String MODE_CONFIG = "{\"dns\":{\"servers\":[{\"type\":\"local\",\"tag\":\"local\"}]}}";

    /** The loopback ports prepare() chose for the core's gRPC API and its mixed inbound. */
    public static int grpcPort;
    public static int mixedPort;
    /** The operation token of the last begin_vpn_operation. */
    public static String token;

    private VpnFixtures() {
    }

    /** A free loopback port (the core binds it later). */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Everything a start needs: storeAccess(), installMode(), cacheOptions(), setup(), and the
     * user's earlier consent to the VPN dialog (VpnService.prepare answers null).
     */
    public static void prepare() {
        ShadowVpnService.setPrepareResult(null);
        // The core's directories, which the Dart side keeps in the app's preferences.
        String files = AppHost.context().getFilesDir().getPath();
        AppPreferences.getPreferences().edit().putString("working_dir", files).putString("base_dir", files)
                .putString("tmp_dir", AppHost.context().getCacheDir().getPath()).commit();
        storeAccess();
        installMode();
        cacheOptions();
        setup();
    }

    /** Stores a ready personal access for USER_ID, as Dart does on "app.example.vpn/access". */
    public static void storeAccess() {
        String grant = USER_ID + ".1." + "A".repeat(43);
        success(AppHost.call("app.example.vpn/access", "save", "{\"schema\":1,\"revoked\":false,\"session\":"
                + "{\"user_id\":\"" + USER_ID + "\",\"grant\":\"" + grant + "\",\"ready\":true}}"));
    }

    /** Installs a catalog owning one mode (MODE_ID, MODE_CONFIG) through the system-control channel. */
    public static void installMode() {
        Map<String, Object> mode = Map.of("id", MODE_ID, "name", MODE_NAME, "fingerprint", FINGERPRINT,
                "direct", "false", "origin", "owned", "config", MODE_CONFIG);
        success(AppHost.call("com.example.barkvpn/system-control", "catalog",
                Map.of("modes", List.of(mode), "accessOwner", USER_ID, "fallbackSelected", MODE_ID)));
    }

    /** The installed mode's config file. */
    public static String modePath() {
        return BarkModeStore.INSTANCE.file(BarkModeStore.INSTANCE.mode(MODE_ID)).getPath();
    }

    /**
     * The core settings Dart caches and sends: the mixed inbound on a free port, and TUN on unless
     * the app is in proxy mode (preference flutter.service-mode other than "vpn").
     */
    public static String options() {
        if (mixedPort == 0) mixedPort = freePort();
        boolean tun = "vpn".equals(AppPreferences.getPreferences().getString("flutter.service-mode", "vpn"));
        return "{\"enable-tun\":" + tun + ",\"mixed-port\":" + mixedPort + "}";
    }

    /** cache_vpn_options with options(). */
    public static void cacheOptions() {
        success(AppHost.call(METHOD, "cache_vpn_options", Map.of("options", options())));
    }

    /** "setup": the mode's config path and name, and a free gRPC port for the core. */
    public static void setup() {
        grpcPort = freePort();
        success(AppHost.call(METHOD, "setup", Map.of("path", modePath(), "name", MODE_NAME, "debug", false,
                "grpcPort", grpcPort)));
    }

    /**
     * Dart's start: set_vpn_intent on, begin_vpn_operation, start with the token, waits for Started,
     * sends the settings and Start to the core over gRPC (which opens the TUN), end_vpn_operation
     * connected. Returns the end's reply.
     */
    public static DartExecutor.Reply startVpn() {
        String revision = (String) success(AppHost.call(METHOD, "set_vpn_intent", Map.of("desiredEnabled", true)));
        token = (String) success(AppHost.call(METHOD, "begin_vpn_operation",
                Map.of("intentRevision", revision, "desiredEnabled", true)));
        success(AppHost.call(METHOD, "start", Map.of("operationToken", token)));
        if (!AppHost.await(() -> status() == com.zenbefen.zenbefen.constant.Status.Started, 15000)) {
            throw new AssertionError("the VPN service did not reach Started");
        }
        CoreInfoResponse started;
        try {
            coreSettings(options());
            started = coreStart(modePath());
        } catch (IOException e) {
            throw new AssertionError("the core's gRPC API did not answer", e);
        }
        if (started.getCore_state() != CoreStates.STARTED) throw new AssertionError("core: " + started);
        return AppHost.call(METHOD, "end_vpn_operation", Map.of("token", token, "connected", true));
    }

    /**
     * Dart's stop: set_vpn_intent off, begin_vpn_operation, stop with the token (true once the
     * native side is cleaned up), end_vpn_operation not connected. Returns the stop's reply.
     */
    public static DartExecutor.Reply stopVpn() {
        String revision = (String) success(AppHost.call(METHOD, "set_vpn_intent", Map.of("desiredEnabled", false)));
        token = (String) success(AppHost.call(METHOD, "begin_vpn_operation",
                Map.of("intentRevision", revision, "desiredEnabled", false)));
        DartExecutor.Reply stop = AppHost.call(METHOD, "stop", Map.of("operationToken", token));
        success(AppHost.call(METHOD, "end_vpn_operation", Map.of("token", token, "connected", false)));
        AppHost.pump();
        return stop;
    }

    /** The lines the VPN core stand-in logged (stderr.log in the core's working directory). */
    public static List<String> coreLog() {
        File log = new File(AppPreferences.getWorkingDir(), "stderr.log");
        try {
            return log.isFile() ? java.nio.file.Files.readAllLines(log.toPath(), java.nio.charset.StandardCharsets.UTF_8) : List.of();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The service status MainActivity holds (what the status stream sends). */
    public static com.zenbefen.zenbefen.constant.Status status() {
        return AppHost.activity.get().getStatusData().getValue();
    }

    /** Dart's gRPC ChangeZenbefenSettings to the core, through the app's own Wire client. */
    public static CoreInfoResponse coreSettings(String json) throws IOException {
        return core().ChangeZenbefenSettings().executeBlocking(new ChangeZenbefenSettingsRequest(json, ByteString.EMPTY));
    }

    /** Dart's gRPC Start of the config at path. */
    public static CoreInfoResponse coreStart(String path) throws IOException {
        return core().Start().executeBlocking(
                new StartRequest(path, "", false, false, false, false, MODE_NAME, ByteString.EMPTY));
    }

    private static CoreClient core() {
        return GrpcClients.INSTANCE.create(JvmClassMappingKt.getKotlinClass(CoreClient.class));
    }

    private static Object success(DartExecutor.Reply reply) {
        if (!"success".equals(reply.kind)) throw new AssertionError("Dart call failed: " + reply);
        return reply.value;
    }
}

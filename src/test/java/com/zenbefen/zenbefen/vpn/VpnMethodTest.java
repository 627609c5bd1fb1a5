/*
 * Calls the VPN method channel METHOD through AppHost for the operations that work without a
 * running VPN service: app exclusions, the stored VPN intent and its revision, option caching,
 * operation tokens, core setup, gRPC key exchange and platform queries. Each test starts a fresh
 * host. It checks either a reply value or, via assertError, an "error" reply with a specific code,
 * often followed by a read showing that a refused call changed nothing. The intent and operation
 * tests chain state: set_vpn_intent returns a revision that begin_vpn_operation must quote, and
 * begin returns the token that start, stop and end_vpn_operation check.
 */
package com.zenbefen.zenbefen.vpn;

import static com.zenbefen.zenbefen.start.VpnFixtures.METHOD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.util.Base64;
import app.update.AppPreferences;
import com.zenbefen.zenbefen.start.AppHost;
import com.zenbefen.zenbefen.start.VpnFixtures;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calls on "com.zenbefen.app/method" that need no running VPN service. */
@RunWith(RobolectricTestRunner.class)
public class VpnMethodTest {
    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static DartExecutor.Reply call(String method, Object arguments) {
        return AppHost.call(METHOD, method, arguments);
    }

    private static void assertError(String code, DartExecutor.Reply reply) {
        // The whole reply is the failure message, so an unexpected success shows its value.
        assertEquals(reply.toString(), "error", reply.kind);
        assertEquals(code, reply.code);
    }

    @Test
    public void appExclusionsAreSavedAndReadBack() {
        // The list is stored as given. Reading it back also reports "self", the app's own package
        // name.
        assertEquals("success", call("set_app_exclusions", List.of("com.example.one", "com.example.two")).kind);
        Map<?, ?> read = (Map<?, ?>) call("get_app_exclusions", null).value;
        assertEquals(List.of("com.example.one", "com.example.two"), read.get("packages"));
        assertEquals("com.zenbefen.zenbefen", read.get("self"));
        // A list with one non-string is refused whole; no argument at all too.
        assertError("APP_EXCLUSIONS_SAVE", call("set_app_exclusions", List.of("com.example.three", 3)));
        assertError("APP_EXCLUSIONS_SAVE", call("set_app_exclusions", null));
        // After both refusals the first list is still stored.
        assertEquals(List.of("com.example.one", "com.example.two"),
                ((Map<?, ?>) call("get_app_exclusions", null).value).get("packages"));
    }

    @Test
    public void vpnIntentIsSetAndRead() {
        // The revision comes back as a decimal string. Each set adds one, so if the first gives n,
        // the next gives n + 1.
        String first = (String) call("set_vpn_intent", Map.of("desiredEnabled", true)).value;
        assertEquals(true, call("get_vpn_intent", null).value);
        String off = (String) call("set_vpn_intent", Map.of("desiredEnabled", false)).value;
        assertEquals(Long.parseLong(first) + 1, Long.parseLong(off));
        assertEquals(false, call("get_vpn_intent", null).value);
        // Compare-and-set: only an enable at the current disabled revision is taken.
        assertError("VPN_INTENT", call("set_vpn_intent", Map.of("desiredEnabled", true, "expectedStopRevision", first)));
        assertEquals("success", call("set_vpn_intent", Map.of("desiredEnabled", true, "expectedStopRevision", off)).kind);
        // Malformed arguments are refused with the same code.
        assertError("VPN_INTENT", call("set_vpn_intent", Map.of("desiredEnabled", "yes")));
        // A modeID made only of whitespace is malformed.
        assertError("VPN_INTENT", call("set_vpn_intent", Map.of("desiredEnabled", true, "modeID", " ")));
        assertError("VPN_INTENT", call("set_vpn_intent", null));
    }

    @Test
    public void vpnOptionsNeedABooleanEnableTun() {
        // The options string is stored verbatim under config_options_json. Its enable-tun must be
        // a JSON boolean, not a string and not missing.
        assertEquals("success", call("cache_vpn_options", Map.of("options", "{\"enable-tun\":false}")).kind);
        assertEquals("{\"enable-tun\":false}", AppPreferences.getPreferences().getString("config_options_json", null));
        assertError("VPN_OPTIONS_CACHE", call("cache_vpn_options", Map.of("options", "{\"enable-tun\":\"true\"}")));
        assertError("VPN_OPTIONS_CACHE", call("cache_vpn_options", Map.of("options", "{}")));
        // A number as the value of enable-tun-service is refused even when enable-tun itself is
        // valid.
        assertError("VPN_OPTIONS_CACHE",
                call("cache_vpn_options", Map.of("options", "{\"enable-tun\":true,\"enable-tun-service\":1}")));
        assertError("VPN_OPTIONS_CACHE", call("cache_vpn_options", Map.of("options", "not json")));
        assertError("VPN_OPTIONS_CACHE", call("cache_vpn_options", Map.of()));
        // 200000 three-byte characters are over the 512 KiB limit.
        assertError("VPN_OPTIONS_CACHE",
                call("cache_vpn_options", Map.of("options", "{\"enable-tun\":true,\"x\":\"" + "€".repeat(200000) + "\"}")));
        // The oversize payload is about 600000 UTF-8 bytes against 524288. After every refusal the
        // value from the first call is still stored.
        assertEquals("{\"enable-tun\":false}", AppPreferences.getPreferences().getString("config_options_json", null));
    }

    @Test
    public void operationIsBegunAndEnded() {
        String revision = (String) call("set_vpn_intent", Map.of("desiredEnabled", false)).value;
        // Beginning needs the current revision. desiredEnabled false matches the disabled intent
        // set just before.
        String token = (String) call("begin_vpn_operation", Map.of("intentRevision", revision, "desiredEnabled", false)).value;
        assertNotNull(token);
        // One operation at a time.
        assertError("VPN_BUSY", call("begin_vpn_operation", Map.of("intentRevision", revision)));
        assertError("VPN_OPERATION_TOKEN", call("end_vpn_operation", Map.of("token", "other")));
        // A disconnected end with the live token is accepted and frees the slot for the next
        // begin.
        assertEquals("success", call("end_vpn_operation", Map.of("token", token, "connected", false)).kind);
        // An ended token is stale.
        assertError("VPN_OPERATION_TOKEN", call("end_vpn_operation", Map.of("token", token)));
        // A connected end without a start cannot be confirmed.
        token = (String) call("begin_vpn_operation", Map.of("intentRevision", revision)).value;
        // The operation begun here never started the VPN, so an end reporting connected is
        // refused.
        assertError("VPN_CONNECTION_UNCONFIRMED", call("end_vpn_operation", Map.of("token", token, "connected", true)));
        // Admission: the revision must be current, desiredEnabled alone is refused.
        assertError("VPN_INTENT", call("begin_vpn_operation", Map.of("intentRevision", "0")));
        assertError("VPN_INTENT", call("begin_vpn_operation", Map.of("intentRevision", revision, "desiredEnabled", true)));
        assertError("VPN_INTENT", call("begin_vpn_operation", Map.of("desiredEnabled", false)));
    }

    @Test
    public void commandsCheckTheOperationToken() {
        // With no operation begun, start and stop refuse any token.
        assertError("VPN_OPERATION_TOKEN", call("start", Map.of("operationToken", "none")));
        assertError("VPN_OPERATION_TOKEN", call("stop", Map.of("operationToken", "none")));
        // A start for a disabled intent does not start.
        String revision = (String) call("set_vpn_intent", Map.of("desiredEnabled", false)).value;
        String token = (String) call("begin_vpn_operation", Map.of("intentRevision", revision)).value;
        // The token is valid, but the intent is disabled, so start refuses with VPN_INTENT.
        assertError("VPN_INTENT", call("start", Map.of("operationToken", token)));
        // restart is not answered as success or error but as notImplemented.
        assertEquals("notImplemented", call("restart", null).kind);
    }

    @Test
    public void setupStoresWhatTheCoreStartsWith() {
        // A mutable copy, so grpcPort can be removed for the refusal check. Success returns "" and
        // stores the path, name and port for the core.
        Map<String, Object> setup = new HashMap<>(Map.of("path", "/data/mode.json", "name", "Mode", "debug", true, "grpcPort", 31000));
        assertEquals("", call("setup", setup).value);
        assertEquals("/data/mode.json", AppPreferences.getPreferences().getString("flutter.active_config_path", null));
        assertEquals("Mode", AppPreferences.getPreferences().getString("flutter.active_profile_name", null));
        assertEquals(31000, AppPreferences.getPreferences().getInt("grpc_port", 0));
        setup.remove("grpcPort");
        // Without grpcPort the whole setup is refused.
        assertError("VPN_SETUP", call("setup", setup));
    }

    @Test
    public void grpcKeysAreExchanged() {
        byte[] client = {1, 2, 3};
        // The client key is stored as Base64 with the DEFAULT flag.
        assertEquals("", call("add_grpc_client_public_key", Map.of("clientPublicKey", client)).value);
        assertEquals(Base64.encodeToString(client, Base64.DEFAULT),
                AppPreferences.getPreferences().getString("grpc_flutter_public_key", null));
        byte[] server = (byte[]) call("get_grpc_server_public_key", null).value;
        assertTrue(server.length > 0);
        // Flag 0 is DEFAULT. Two reads give the same server key, so it is not regenerated on each
        // call.
        assertEquals(Base64.encodeToString(server, 0), Base64.encodeToString((byte[]) call("get_grpc_server_public_key", null).value, 0));
    }

    @Test
    public void platformMethodsAnswer() {
        // A fake installed app with the INTERNET permission, a plain label and a red icon, for the
        // package listing and icon calls.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.browser";
        app.requestedPermissions = new String[] {"android.permission.INTERNET"};
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Browser";
        shadowOf(AppHost.context().getPackageManager()).installPackage(app);
        shadowOf(AppHost.context().getPackageManager()).setApplicationIcon(app.packageName, new ColorDrawable(Color.RED));
        assertEquals(false, call("is_ignoring_battery_optimizations", null).value);
        assertEquals("success", call("request_ignore_battery_optimizations", null).kind);
        // The request opens the battery-optimization exemption screen for this app's package.
        Intent shown = shadowOf(AppHost.activity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shown.getAction());
        assertEquals("package:com.zenbefen.zenbefen", shown.getDataString());
        String apps = (String) call("get_installed_packages", null).value;
        // The listing is JSON text. It contains the fake browser as a non-system app and never
        // lists the app itself.
        assertTrue(apps, apps.contains("{\"isSystem\":false,\"packageName\":\"com.example.browser\",\"label\":\"Browser\"}"));
        assertTrue(apps, !apps.contains("\"com.zenbefen.zenbefen\""));
        byte[] png = Base64.decode((String) call("get_package_icon", Map.of("packageName", "com.example.browser")).value, 0);
        // Bytes 1 to 3 of a PNG signature spell "PNG", so the icon was encoded as PNG.
        assertEquals("PNG", new String(png, 1, 3));
        assertError("PACKAGE_ICON", call("get_package_icon", Map.of("packageName", "com.example.none")));
    }
}

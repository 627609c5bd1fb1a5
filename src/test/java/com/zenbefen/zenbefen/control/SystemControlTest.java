/*
 * Robolectric tests of the system-control method channel and of what it changes: installed modes
 * in BarkModeStore, the control preferences, transport preferences, transport observations and the
 * calls native code makes to Dart. Each test starts a fresh AppHost after clearing the static
 * pending setEnabled request, since a static field keeps its value from test to test in the same
 * JVM. Helpers build catalog and managed-mode arguments as Dart would send them. Native-to-Dart
 * calls are read from AppHost.dartCalls as "channel method argument" strings. The first group
 * checks each method's normal result; the second checks refusals by error code, and that a refused
 * call leaves the earlier state in place.
 */
package com.zenbefen.zenbefen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import app.update.CheckResult;
import app.update.TransportObservations;
import app.update.TransportPreference;
import com.zenbefen.zenbefen.BarkModeStore;
import com.zenbefen.zenbefen.BarkSystemControl;
import com.zenbefen.zenbefen.ManagedMode;
import com.zenbefen.zenbefen.TransportProbeManager;
import com.zenbefen.zenbefen.start.AppHost;
import com.zenbefen.zenbefen.start.VpnFixtures;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the system control channel, BarkModeStore and the calls native code makes to Dart. */
@RunWith(RobolectricTestRunner.class)
public class SystemControlTest {
    static final String CHANNEL = "com.example.barkvpn/system-control";
    /**
     * The fixtures' signed-in user; catalog and transport-preference calls name it as owner.
     */
    static final String USER = VpnFixtures.USER_ID;
    /**
     * Lowercase 64-character ids; the same id in upper case is refused by the catalog.
     */
    static final String A = "a".repeat(64);
    static final String B = "b".repeat(64);
    /**
     * Mode fingerprints; in variants(), FA is the ss2022 variant and FB the vless-ws one.
     */
    static final String FA = "1".repeat(64);
    static final String FB = "2".repeat(64);
    /** A mode id TrustedHashes lists (the tiles' "Dynamic"). */
    static final String TRUSTED = "e33010320711b8044c89928dcc4e9248c5fed774b9e0ea999637f544844852f2";
    /**
     * The managed mode's own config, which the ss2022 variant repeats exactly.
     */
    static final String SS_CONFIG = "{\"outbounds\":[{\"type\":\"shadowsocks\",\"tag\":\"ss\",\"server\":\"vpn.example\"}]}";
    /**
     * A leaf is the variant config's first outbound with the tag "probe"; with an added field
     * (server_port) it is refused.
     */
    static final String SS_LEAF = "{\"type\":\"shadowsocks\",\"tag\":\"probe\",\"server\":\"vpn.example\"}";
    /**
     * Changing "balancer" here to "direct" makes the catalog refuse the mode.
     */
    static final String VL_CONFIG = "{\"outbounds\":[{\"type\":\"vless\",\"tag\":\"vl\",\"server\":\"vpn.example\"},"
            + "{\"type\":\"balancer\",\"tag\":\"pick\"}]}";
    static final String VL_LEAF = "{\"type\":\"vless\",\"tag\":\"probe\",\"server\":\"vpn.example\"}";

    @Before
    public void setUp() {
        // Cleared before the host starts so a request held by an earlier test is not delivered in
        // this one.
        BarkSystemControl.pendingRequest = null;
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    static DartExecutor.Reply call(String method, Object arguments) {
        return AppHost.call(CHANNEL, method, arguments);
    }

    /**
     * Fails with the method and the whole reply unless the call succeeded, and returns its value.
     */
    static Object ok(String method, Object arguments) {
        DartExecutor.Reply reply = call(method, arguments);
        assertEquals(method + ": " + reply, "success", reply.kind);
        return reply.value;
    }

    static Map<String, Object> mode(String id, String name, String fingerprint) {
        // The config "{}" is accepted as an empty JSON object; "[1]" is refused.
        return Map.of("id", id, "name", name, "fingerprint", fingerprint, "config", "{}");
    }

    static Map<String, Object> catalog(Object... modes) {
        // Every catalog names B as the selection to use when there is none.
        return Map.of("accessOwner", USER, "fallbackSelected", B, "modes", List.of(modes));
    }

    /** The user and a catalog of modes A and B, B selected. */
    static void installTwoModes() {
        VpnFixtures.storeAccess();
        ok("catalog", catalog(mode(A, "Alpha", FA), mode(B, "Beta", FB)));
    }

    /** An owned mode with its ss2022 config and a vless-ws variant (fingerprint FB). */
    static Map<String, Object> managedMode(String id, String fingerprint, String variants) {
        // A managed mode whose config is SS_CONFIG and whose selected transport is ss2022;
        // "direct" is the string "false".
        Map<String, Object> mode = new HashMap<>(Map.of("id", id, "name", "Managed", "fingerprint", fingerprint,
                "direct", "false", "origin", "owned", "config", SS_CONFIG, "managedTransport", "ss2022"));
        mode.put("transportVariants", variants);
        return mode;
    }

    static String variant(String fingerprint, String config, String leaf) {
        // The config and leaf are embedded as quoted JSON strings, not as nested objects.
        return "{\"fingerprint\":\"" + fingerprint + "\",\"config\":" + quote(config) + ",\"leaf\":" + quote(leaf) + "}";
    }

    static String quote(String json) {
        return org.json.JSONObject.quote(json);
    }

    static String variants(String vlConfig, String vlLeaf) {
        // Example: managedMode(TRUSTED, B, good) is refused, because the selected ss2022 variant
        // carries FA while the mode claims B.
        return "{\"ss2022\":" + variant(FA, SS_CONFIG, SS_LEAF) + ",\"vless-ws\":" + variant(FB, vlConfig, vlLeaf) + "}";
    }

    static SharedPreferences controlPreferences() {
        return BarkSystemControl.PREFERENCES();
    }

    static long count(String dartCall) {
        // Counts exact matches only, so an argument change counts as a different call.
        return AppHost.dartCalls.stream().filter(dartCall::equals).count();
    }

    /** The calls native code made towards Dart on the system control channel. */
    static List<String> controlCalls() {
        // Keeps the order the calls were made in, which the setEnabled and observation tests
        // check.
        return AppHost.dartCalls.stream().filter(c -> c.startsWith(CHANNEL + " ")).toList();
    }

    static List<String> installedIds() {
        List<String> ids = new ArrayList<>();
        // Ids of all installed modes, in the store's order.
        for (BarkModeStore.Mode mode : BarkModeStore.INSTANCE.all(true)) ids.add(mode.getId());
        return ids;
    }

    // ---- one test a job ----

    @Test
    public void catalogInstallsTheModesAndSelectsTheFallback() {
        installTwoModes();
        // Modes install in catalog order and the fallback B becomes the selection.
        assertEquals(List.of(A, B), installedIds());
        assertEquals(B, ok("selection", null));
    }

    @Test
    public void syncStoresSelectionPreparedModeAndManualPolicy() {
        installTwoModes();
        ok("selection", A);
        ok("sync", Map.of("selected", A, "prepared", A, "expires", 1234L,
                "manualTransportPolicy", true, "manualFingerprints", Map.of(B, FB)));
        // Mode A has no fingerprint in the manual policy: only B is left to select.
        assertEquals(List.of(B), installedIds());
        assertEquals(B, ok("selection", null));
        // Waits for the expiry to be written before reading the preferences, instead of assuming
        // the write finished when sync replied.
        AppHost.await(() -> controlPreferences().contains("expires"), 5000);
        assertEquals(A, controlPreferences().getString("selected", null));
        assertEquals(A, controlPreferences().getString("prepared", null));
        assertEquals(1234L, controlPreferences().getLong("expires", 0));
        // "invalidate" drops the prepared mode and its expiry; a prepared mode in the same call stays.
        ok("sync", Map.of("invalidate", true));
        // invalidate on its own removes the prepared mode.
        assertFalse(controlPreferences().contains("prepared"));
        ok("sync", Map.of("invalidate", true, "prepared", B));
        assertEquals(B, controlPreferences().getString("prepared", null));
    }

    @Test
    public void readyDeliversTheSetEnabledRequestHeldBeforeIt() {
        // Native code asks Dart to enable before Dart has called ready, so the request is held.
        BarkSystemControl.INSTANCE.request(true);
        AppHost.pump();
        assertEquals(0, count(CHANNEL + " setEnabled true"));
        ok("ready", null);
        assertEquals(1, count(CHANNEL + " setEnabled true"));
        // A second ready does not send the same request again.
        ok("ready", null);
        assertEquals(1, count(CHANNEL + " setEnabled true"));
    }

    @Test
    public void connectedAtIsTheWallClockStartOfTheRunningSession() {
        VpnFixtures.prepare();
        // Null while no VPN session runs.
        assertNull(ok("connectedAt", null));
        long before = System.currentTimeMillis();
        // The allowed range is from one second before the start to the time of the check.
        VpnFixtures.startVpn();
        long connectedAt = (Long) ok("connectedAt", null);
        // The elapsed-realtime clock follows real time in steps (AppHost.pump), hence the slack.
        assertTrue(connectedAt + " after " + before, before - 1000 <= connectedAt && connectedAt <= System.currentTimeMillis());
        VpnFixtures.stopVpn();
        // Null again once the session stops.
        assertNull(ok("connectedAt", null));
    }

    @Test
    public void sessionReportsTheSelectionAndTheActiveModeWhileConnected() {
        VpnFixtures.prepare();
        Map<?, ?> session = (Map<?, ?>) ok("session", null);
        // The session map carries schema 1 and the selected mode even without a connection.
        assertEquals(1, session.get("schema"));
        assertEquals(VpnFixtures.MODE_ID, session.get("selectedId"));
        assertNull(session.get("activeId"));
        VpnFixtures.startVpn();
        session = (Map<?, ?>) ok("session", null);
        assertTrue(session.get("connectedAt") instanceof Long);
        // The active fields name the running mode, its fingerprint and its "owned" origin.
        assertEquals(VpnFixtures.MODE_ID, session.get("activeId"));
        assertEquals(VpnFixtures.MODE_NAME, session.get("activeName"));
        assertEquals(VpnFixtures.FINGERPRINT, session.get("activeFingerprint"));
        assertEquals("owned", session.get("activeOrigin"));
        VpnFixtures.stopVpn();
        session = (Map<?, ?>) ok("session", null);
        assertNull(session.get("connectedAt"));
        // Stopping clears both connectedAt and the active mode.
        assertNull(session.get("activeId"));
    }

    @Test
    public void selectionSetsAnInstalledModeAndReadsItBack() {
        installTwoModes();
        assertEquals(A, ok("selection", A));
        // An id that is not installed is ignored.
        assertEquals(A, ok("selection", "c".repeat(64)));
        assertEquals(A, ok("selection", null));
    }

    @Test
    public void transportPreferenceStoresTheUsersChoice() {
        VpnFixtures.storeAccess();
        ok("transportPreference", Map.of("owner", USER, "enabled", true, "transport", "hysteria2"));
        // Read back by owner through BarkSystemControl, not through the channel.
        TransportPreference stored = BarkSystemControl.transportPreference(USER);
        assertTrue(stored.enabled);
        assertEquals("hysteria2", stored.transport);
    }

    @Test
    public void transportQualitySnapshotIsNullWithoutAProbeRound() {
        // With no probe round yet run there is no snapshot, and the call still succeeds with null.
        assertNull(ok("transportQualitySnapshot", null));
    }

    @Test
    public void pendingTransportObservationsListsTheUsersObservations() {
        VpnFixtures.storeAccess();
        // The first three CheckResult values appear in the event as attempts 3, successes 2 and
        // latency_ms 40; the fourth is not part of the check map.
        assertTrue(TransportObservations.INSTANCE.recordObservation(USER, "wifi",
                Map.of("ss2022", new CheckResult(3, 2, 40, 0)), null));
        List<?> pending = (List<?>) ok("pendingTransportObservations", Map.of("owner", USER));
        assertEquals(1, pending.size());
        Map<?, ?> event = (Map<?, ?>) pending.get(0);
        assertEquals("wifi", event.get("network"));
        assertEquals(List.of(Map.of("transport", "ss2022", "attempts", 3, "successes", 2, "latency_ms", 40)),
                event.get("checks"));
    }

    @Test
    public void acknowledgeTransportObservationsRemovesTheGivenIds() {
        VpnFixtures.storeAccess();
        // Recorded first, so it is first in the pending list; its latency is null.
        TransportObservations.INSTANCE.recordObservation(USER, "cellular", Map.of("ss2022", new CheckResult(1, 0, null, 0)), null);
        TransportObservations.INSTANCE.recordObservation(USER, "wifi", Map.of("ss2022", new CheckResult(1, 1, 5, 0)), null);
        List<?> pending = (List<?>) ok("pendingTransportObservations", Map.of("owner", USER));
        Object first = ((Map<?, ?>) pending.get(0)).get("id");
        // Acknowledging the first id answers null and leaves only the wifi observation.
        assertNull(ok("acknowledgeTransportObservations", Map.of("owner", USER, "ids", List.of(first))));
        pending = (List<?>) ok("pendingTransportObservations", Map.of("owner", USER));
        assertEquals(1, pending.size());
        assertEquals("wifi", ((Map<?, ?>) pending.get(0)).get("network"));
    }

    // ---- the rules and error paths ----

    @Test
    public void catalogRefusesMalformedInputWithCatalogAndKeepsTheInstalledModes() {
        installTwoModes();
        String good = variants(VL_CONFIG, VL_LEAF);
        Map<String, Object> control = new HashMap<>(mode(A, "Alpha", FA));
        // A name holding a newline is refused.
        control.put("name", "Al\npha");
        // Plain-mode cases in order: not a map, no modes, an upper-case id, a repeated id, a
        // newline in the name, an empty name, a config that is a JSON array, and an origin other
        // than the ones accepted.
        Object[] malformed = {
            "not a map",
            Map.of("accessOwner", USER),
            catalog(mode("A".repeat(64), "Upper", FA)),
            catalog(mode(A, "Alpha", FA), mode(A, "Again", FB)),
            catalog(control),
            catalog(mode(A, "", FA)),
            catalog(Map.of("id", A, "name", "Alpha", "fingerprint", FA, "config", "[1]")),
            catalog(Map.of("id", A, "name", "Alpha", "fingerprint", FA, "config", "{}", "origin", "borrowed")),
            // Managed modes: an id TrustedHashes does not list, a single variant, a foreign
            // outbound type, a leaf that is not the first outbound, and a selected transport
            // whose variant is not the mode's own config.
            catalog(managedMode(A, FA, good)),
            catalog(managedMode(TRUSTED, FA, "{\"ss2022\":" + variant(FA, SS_CONFIG, SS_LEAF) + "}")),
            catalog(managedMode(TRUSTED, FA, variants(VL_CONFIG.replace("balancer", "direct"), VL_LEAF))),
            catalog(managedMode(TRUSTED, FA, variants(VL_CONFIG, VL_LEAF.replace("}", ",\"server_port\":1}")))),
            catalog(managedMode(TRUSTED, B, good)),
        };
        for (Object arguments : malformed) {
            DartExecutor.Reply reply = call("catalog", arguments);
            // Each refusal has code CATALOG; the arguments are the failure message.
            assertEquals(String.valueOf(arguments), "CATALOG", reply.code);
        }
        // The modes and selection from before are all still there, so no refused catalog changed
        // the store.
        assertEquals(List.of(A, B), installedIds());
        assertEquals(B, ok("selection", null));
    }

    @Test
    public void catalogInstallsAManagedModeWithItsTransportVariants() {
        VpnFixtures.storeAccess();
        ok("catalog", catalog(managedMode(TRUSTED, FA, variants(VL_CONFIG, VL_LEAF))));
        ManagedMode managed = BarkModeStore.INSTANCE.managedMode$app_release(TRUSTED);
        assertEquals("ss2022", managed.transport);
        // Variant keys come back with vless-ws first and ss2022 second.
        assertEquals(List.of("vless-ws", "ss2022"), new ArrayList<>(managed.variants.keySet()));
        assertEquals(FB, managed.variants.get("vless-ws").mode.getFingerprint());
        // The leaf is kept as the exact string sent.
        assertEquals(VL_LEAF, managed.variants.get("vless-ws").leaf);
        // Each variant gets its own mode file on disk.
        assertTrue(BarkModeStore.INSTANCE.file(managed.variants.get("vless-ws").mode).isFile());
        // The managed mode is shown first among the tiles, under the name "Dynamic".
        assertEquals("Dynamic", BarkModeStore.INSTANCE.tileModes().get(0).getName());
    }

    @Test
    public void syncRefusesABadManualPolicyWithPolicyAndStoresNothing() {
        installTwoModes();
        // Refused policies: missing fingerprints, a fingerprint that is not hex, an upper-case
        // mode id, and a value that is not a string.
        Object[] fingerprints = {
            null,
            Map.of(A, "xyz"),
            Map.of(A.toUpperCase(), FA),
            Map.of(A, 7),
        };
        for (Object manual : fingerprints) {
            // A HashMap because Map.of rejects the null value of the first case.
            Map<String, Object> arguments = new HashMap<>(Map.of("selected", A, "manualTransportPolicy", true));
            arguments.put("manualFingerprints", manual);
            assertEquals(String.valueOf(manual), "POLICY", call("sync", arguments).code);
        }
        // Lets any pending background work run before checking that nothing was stored.
        AppHost.pump();
        assertFalse(controlPreferences().contains("selected"));
        // The manual policy flag reads as false when it is missing.
        assertFalse(controlPreferences().getBoolean("manualTransportPolicy", false));
        assertEquals(List.of(A, B), installedIds());
    }

    @Test
    public void transportPreferenceFollowsItsRules() {
        Map<String, Object> choice = Map.of("owner", USER, "enabled", true, "transport", "ss2022");
        // Without a signed-in user nothing is stored.
        assertEquals("POLICY", call("transportPreference", choice).code);
        VpnFixtures.storeAccess();
        // Refused in order: not a map, no owner, an owner other than the signed-in user, enabled
        // as a string, and a transport that is not accepted.
        Object[] refused = {
            "not a map",
            Map.of("enabled", true, "transport", "ss2022"),
            Map.of("owner", "f".repeat(32), "enabled", true, "transport", "ss2022"),
            Map.of("owner", USER, "enabled", "yes", "transport", "ss2022"),
            Map.of("owner", USER, "enabled", true, "transport", "wireguard"),
        };
        for (Object arguments : refused) {
            assertEquals(String.valueOf(arguments), "POLICY", call("transportPreference", arguments).code);
        }
        // After all refusals the user still has no stored preference.
        assertNull(BarkSystemControl.transportPreference(USER));
        ok("transportPreference", choice);
        String revision = BarkSystemControl.transportPreference(USER).revision;
        // onlyIfMissing leaves an existing choice as it is.
        ok("transportPreference", Map.of("owner", USER, "enabled", false, "transport", "vless-ws", "onlyIfMissing", true));
        TransportPreference kept = BarkSystemControl.transportPreference(USER);
        assertEquals("ss2022", kept.transport);
        // The skipped write keeps the revision too, not only the values.
        assertEquals(revision, kept.revision);
        // Each write gets a new revision, even with the same values.
        ok("transportPreference", choice);
        assertNotEquals(revision, BarkSystemControl.transportPreference(USER).revision);
        // Nothing is stored under the refused owner.
        assertNull(BarkSystemControl.transportPreference("f".repeat(32)));
    }

    @Test
    public void setEnabledWaitsForTheForegroundKeepsTheLatestAndDropsAStaleRequest() {
        // While the activity is paused, ready alone does not release a request.
        AppHost.activity.pause();
        ok("ready", null);
        BarkSystemControl.INSTANCE.request(true);
        // The later request replaces the earlier one; only false is delivered.
        BarkSystemControl.INSTANCE.request(false);
        ok("ready", null);
        assertEquals(List.of(), controlCalls());
        AppHost.activity.resume();
        AppHost.pump();
        assertEquals(List.of(CHANNEL + " setEnabled false"), controlCalls());
        // A request more than a minute old is dropped, not delivered later.
        AppHost.activity.pause();
        BarkSystemControl.INSTANCE.request(true);
        // Advances the host clock by 61 seconds while the request waits, which is more than the
        // one-minute limit.
        AppHost.clock(61);
        AppHost.activity.resume();
        AppHost.pump();
        ok("ready", null);
        assertEquals(0, count(CHANNEL + " setEnabled true"));
        // The stale request is cleared, not just left undelivered.
        assertNull(BarkSystemControl.pendingRequest);
    }

    @Test
    public void observationsAndSessionChangesReachDartOnlyOnceItIsReady() {
        VpnFixtures.storeAccess();
        ok("catalog", catalog(managedMode(TRUSTED, FA, variants(VL_CONFIG, VL_LEAF))));
        app.update.Active active = new app.update.Active(null,
                BarkModeStore.INSTANCE.managedMode$app_release(TRUSTED), "ss2022");
        String available = CHANNEL + " transportObservationsAvailable null";
        String sessionChanged = CHANNEL + " sessionChanged null";
        // Before "ready" nothing is sent, and nothing is kept for later.
        TransportProbeManager.INSTANCE.recordObservation(active, "wifi", "ss2022", "initial", System.currentTimeMillis());
        BarkSystemControl.INSTANCE.transportSessionChanged$app_release();
        AppHost.pump();
        ok("ready", null);
        assertEquals(List.of(), controlCalls());
        TransportProbeManager.INSTANCE.recordObservation(active, "wifi", "vless-ws", "fastest", System.currentTimeMillis());
        BarkSystemControl.INSTANCE.transportSessionChanged$app_release();
        AppHost.pump();
        // After ready each event reaches Dart once, in the order it happened.
        assertEquals(List.of(available, sessionChanged), controlCalls());
        // A transport kept for a reason already observed records nothing new.
        TransportProbeManager.INSTANCE.recordObservation(active, "wifi", "vless-ws", "retained", System.currentTimeMillis());
        AppHost.pump();
        // The "retained" observation sent no second notice.
        assertEquals(1, count(available));
        List<?> pending = (List<?>) ok("pendingTransportObservations", Map.of("owner", USER));
        // Entry 1 is the "fastest" one, because the first "initial" observation holds entry 0.
        assertEquals(Map.of("transport", "vless-ws", "reason", "fastest"), ((Map<?, ?>) pending.get(1)).get("selection"));
    }

    @Test
    public void observationCallsRefuseBadArguments() {
        VpnFixtures.storeAccess();
        TransportObservations.INSTANCE.recordObservation(USER, "wifi", Map.of("ss2022", new CheckResult(1, 1, 5, 0)), null);
        String id = (String) ((Map<?, ?>) ((List<?>) ok("pendingTransportObservations", Map.of("owner", USER))).get(0)).get("id");
        // A pending-observations call without an owner fails with the message "owner".
        assertEquals("owner", call("pendingTransportObservations", Map.of()).message);
        // An unknown owner is not an error here: it just has no observations.
        assertEquals(List.of(), ok("pendingTransportObservations", Map.of("owner", "f".repeat(32))));
        Map<Object, String> refused = new java.util.LinkedHashMap<>();
        refused.put(Map.of("ids", List.of(id)), "owner");
        refused.put(Map.of("owner", USER), "ids");
        // A non-string id is refused with "id", and no ids are removed.
        refused.put(Map.of("owner", USER, "ids", List.of(id, 5)), "id");
        // An empty list, a repeated id, a malformed id, thirteen copies of one id and an unknown
        // owner all get the same "Check failed." message.
        refused.put(Map.of("owner", USER, "ids", List.of()), "Check failed.");
        refused.put(Map.of("owner", USER, "ids", List.of(id, id)), "Check failed.");
        refused.put(Map.of("owner", USER, "ids", List.of(id, "not-an-id")), "Check failed.");
        refused.put(Map.of("owner", USER, "ids", Collections.nCopies(13, id)), "Check failed.");
        refused.put(Map.of("owner", "f".repeat(32), "ids", List.of(id)), "Check failed.");
        for (Map.Entry<Object, String> entry : refused.entrySet()) {
            DartExecutor.Reply reply = call("acknowledgeTransportObservations", entry.getKey());
            // Every refusal has code SYSTEM_CONTROL, and the expected message is checked for each
            // one.
            assertEquals(entry.getKey().toString(), "SYSTEM_CONTROL", reply.code);
            assertEquals(entry.getKey().toString(), entry.getValue(), reply.message);
        }
        // An unknown id removes nothing and is no error.
        assertNull(ok("acknowledgeTransportObservations", Map.of("owner", USER, "ids", List.of("0".repeat(32)))));
        // The single observation is still pending after all these calls.
        assertEquals(1, ((List<?>) ok("pendingTransportObservations", Map.of("owner", USER))).size());
    }
}

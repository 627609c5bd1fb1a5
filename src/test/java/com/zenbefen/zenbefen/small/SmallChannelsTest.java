/*
 * Exercises four platform channels of the app through AppHost, which starts a MainActivity before
 * each test and stops it afterwards: access (device name and an encrypted session record),
 * haptics, the mode-picker popup and device diagnostics. Each call returns a DartExecutor.Reply
 * whose kind, value and code the tests check, and a null kind means the call has not answered yet.
 * Robolectric shadows supply the build fields, vibrator, battery broadcast and network
 * capabilities that the channels read.
 */
package com.zenbefen.zenbefen.small;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.vibrator.PrebakedSegment;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import com.zenbefen.zenbefen.MainActivity;
import com.zenbefen.zenbefen.start.AppHost;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** the access, haptics, mode-picker and device-diagnostics channels. */
@RunWith(RobolectricTestRunner.class)
public class SmallChannelsTest {
    /**
     * Channel names; each section below sends to one of them.
     */
    static final String ACCESS = "app.example.vpn/access";
    static final String HAPTICS = "app.example.vpn/haptics";
    static final String PICKER = "app.example.vpn/mode-picker";
    static final String DIAGNOSTICS = "app.example.vpn/device-diagnostics";
    /**
     * A 32-character hex user id; GRANT begins with it and a dot, and the invalid-record test
     * alters that prefix to produce a grant for a different user.
     */
    static final String USER = "0123456789abcdef0123456789abcdef";
    static final String GRANT = USER + ".7.abcdefghijABCDEFGHIJ0123456789_-abcdefghijk";
    /**
     * A record the access channel accepts: schema 1, not revoked, and a session whose ready flag
     * is the boolean true; each invalid case below changes one of these.
     */
    static final String RECORD = "{\"schema\":1,\"revoked\":false,\"session\":{\"user_id\":\"" + USER
            + "\",\"grant\":\"" + GRANT + "\",\"ready\":true}}";

    /**
     * A fresh activity for every test, so a file saved by one test is not seen by the next.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        activity = AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    static Map<String, Object> mode(String id, String name) {
        return Map.of("id", id, "name", name);
    }

    /**
     * Returns a mutable HashMap so tests can add showSourceGroups or remove the anchor, which a
     * Map.of result would reject. The anchor is given in dp and is scaled by display density when
     * placed.
     */
    static Map<String, Object> show(List<?> modes, Object selectedId) {
        return new java.util.HashMap<>(Map.of("modes", modes, "selectedId", selectedId,
                "anchor", Map.of("x", 40, "y", 100, "width", 120, "height", 48)));
    }

    /**
     * Invokes the picker method and pumps AppHost before returning, so a test can inspect the
     * popup while the reply may still be pending.
     */
    static DartExecutor.Reply send(String method, Object arguments) {
        DartExecutor.Reply reply = AppHost.dart.invokeMethod(PICKER, method, arguments);
        AppHost.pump();
        return reply;
    }

    /**
     * The file that a save writes into the no-backup directory; the tests read and corrupt it
     * directly.
     */
    File accessFile() {
        return new File(activity.getNoBackupFilesDir(), "bark-personal-access.enc");
    }

    // ---- access ----

    @Test
    public void accessDeviceAnswersManufacturerAndModel() {
        // The leading spaces of "  Acme" are trimmed, and it is joined to the model by a space;
        // that gives 211 characters, of which only the first 120 are answered.
        ShadowBuild.setManufacturer("  Acme");
        ShadowBuild.setModel("Phone " + "x".repeat(200));
        Map<?, ?> answer = (Map<?, ?>) AppHost.call(ACCESS, "device", null).value;
        assertEquals(("Acme Phone " + "x".repeat(200)).substring(0, 120), answer.get("model"));
    }

    @Test
    public void accessSaveStoresEncryptedAndLoadReadsItBack() throws Exception {
        assertEquals("success", AppHost.call(ACCESS, "save", RECORD).kind);
        byte[] stored = Files.readAllBytes(accessFile().toPath());
        // The saved bytes start with 1, and the user id does not appear in them as plain text.
        assertEquals(1, stored[0]);
        assertFalse(new String(stored, "ISO-8859-1").contains(USER));
        // Load answers exactly the string that was saved.
        assertEquals(RECORD, AppHost.call(ACCESS, "load", null).value);
    }

    @Test
    public void accessLoadWithoutRecordAnswersNull() {
        // With no file present, load succeeds with a null value rather than an error.
        DartExecutor.Reply reply = AppHost.call(ACCESS, "load", null);
        assertEquals("success", reply.kind);
        assertNull(reply.value);
    }

    @Test
    public void accessLoadOfCorruptedFileAnswersStorageUnavailable() throws Exception {
        AppHost.call(ACCESS, "save", RECORD);
        byte[] stored = Files.readAllBytes(accessFile().toPath());
        // Flipping the low bit of the last byte must make load fail instead of returning altered
        // data.
        stored[stored.length - 1] ^= 1;
        Files.write(accessFile().toPath(), stored);
        DartExecutor.Reply reply = AppHost.call(ACCESS, "load", null);
        assertEquals("error", reply.kind);
        assertEquals("access_storage_unavailable", reply.code);
        // A three-byte file is also answered with the same error code.
        Files.write(accessFile().toPath(), new byte[] {1, 2, 3});
        assertEquals("access_storage_unavailable", AppHost.call(ACCESS, "load", null).code);
    }

    @Test
    public void accessSaveRefusesInvalidRecordsAndKeepsTheStoredOne() {
        AppHost.call(ACCESS, "save", RECORD);
        // The grant now begins with "f123" while user_id still begins with "0123", so the grant no
        // longer matches the record's user.
        String otherUsersGrant = RECORD.replace("\"grant\":\"0123", "\"grant\":\"f123");
        // Other user's grant, ready as a string, an unknown schema, and text that is not JSON.
        String[] invalid = {
            otherUsersGrant,
            RECORD.replace("\"ready\":true", "\"ready\":\"true\""),
            RECORD.replace("\"schema\":1", "\"schema\":2"),
            "not json",
        };
        for (String record : invalid) {
            assertEquals(record, "access_storage_unavailable", AppHost.call(ACCESS, "save", record).code);
        }
        // A map instead of a string is refused as well.
        assertEquals("access_storage_unavailable", AppHost.call(ACCESS, "save", Map.of("a", 1)).code);
        // None of the refused saves replaced the record saved first.
        assertEquals(RECORD, AppHost.call(ACCESS, "load", null).value);
        // A signed-out record (revoked, null session) is accepted and replaces the stored one.
        String signedOut = "{\"schema\":1,\"revoked\":true,\"session\":null}";
        assertEquals("success", AppHost.call(ACCESS, "save", signedOut).kind);
        assertEquals(signedOut, AppHost.call(ACCESS, "load", null).value);
    }

    // ---- haptics ----

    /** The predefined effects the vibrator played last (Robolectric keeps their segments). */
    static List<Integer> played() {
        // Reads ShadowVibrator's static segment list by field name; each entry is cast to
        // PrebakedSegment to get its predefined effect id.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        return segments.stream().map(segment -> ((PrebakedSegment) segment).getEffectId()).collect(Collectors.toList());
    }

    @Test
    public void hapticsPlayTickAndClickWhenSystemHapticsAreOn() {
        // Selection plays the tick effect; the impact below plays the click effect.
        DartExecutor.Reply selection = AppHost.dart.invokeMethod(HAPTICS, "selection", null);
        assertEquals(List.of(VibrationEffect.EFFECT_TICK), played());
        assertEquals("success", selection.kind);
        assertNull(selection.value);
        AppHost.dart.invokeMethod(HAPTICS, "impact", null);
        assertEquals(List.of(VibrationEffect.EFFECT_CLICK), played());
    }

    @Test
    public void hapticsStaySilentWhenSystemHapticsAreOffAndStillAnswerNull() {
        // Turns system haptic feedback off; the call still answers success with null, but nothing
        // plays.
        Settings.System.putInt(activity.getContentResolver(), "haptic_feedback_enabled", 0);
        DartExecutor.Reply reply = AppHost.dart.invokeMethod(HAPTICS, "impact", null);
        assertEquals("success", reply.kind);
        assertNull(reply.value);
        assertEquals(List.of(), played());
    }

    // ---- mode picker ----

    @Test
    public void modePickerShowsModesAtTheAnchorAndAnswersThePickedId() {
        // Selected id "c" marks Home with a trailing asterisk.
        DartExecutor.Reply reply = send("show",
                show(List.of(mode("a", "Auto"), mode("b", "Work"), mode("c", "Home")), "c"));
        assertEquals(List.of("Auto", "Work", "Home*"), AppHost.popupItems());
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The anchor view is taken as the last child added to the content frame.
        View anchor = content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) anchor.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // Each anchor value is in dp and is multiplied by density, so at density 2 the anchor 40,
        // 100, 120, 48 is placed as 80, 200, 240, 96 pixels.
        assertArrayEquals(new int[] {Math.round(40 * density), Math.round(100 * density), Math.round(120 * density), Math.round(48 * density)},
                new int[] {place.leftMargin, place.topMargin, place.width, place.height});
        // Show has not answered yet; it answers only when an item is picked or the popup is
        // dismissed.
        assertNull(reply.kind);

        // Picking Work answers its id "b", closes the popup and removes the anchor view from the
        // content frame.
        assertTrue(AppHost.popupPick("Work"));
        assertEquals("success", reply.kind);
        assertEquals("b", reply.value);
        assertNull(AppHost.popupItems());
        assertEquals(-1, content.indexOfChild(anchor));
    }

    @Test
    public void modePickerDismissClosesThePopupAndShowAnswersNull() {
        DartExecutor.Reply reply = send("show", show(List.of(mode("a", "Auto"), mode("b", "Work")), "a"));
        // Dismiss answers success, and the pending show answers success with null; a second
        // dismiss with nothing open still succeeds.
        DartExecutor.Reply dismissed = AppHost.call(PICKER, "dismiss", null);
        assertEquals("success", dismissed.kind);
        assertNull(AppHost.popupItems());
        assertEquals("success", reply.kind);
        assertNull(reply.value);
        assertEquals("success", AppHost.call(PICKER, "dismiss", null).kind);
    }

    @Test
    public void modePickerShowClosesTheEarlierPopup() {
        // The second show closes the first popup, so the first reply answers null before anything
        // is picked.
        DartExecutor.Reply first = send("show", show(List.of(mode("a", "Auto")), "a"));
        DartExecutor.Reply second = send("show", show(List.of(mode("b", "Work")), "b"));
        assertEquals("success", first.kind);
        assertNull(first.value);
        assertEquals(List.of("Work*"), AppHost.popupItems());
        assertTrue(AppHost.popupPick("Work"));
        assertEquals("b", second.value);
    }

    @Test
    public void modePickerBadArgumentsAnswerUnavailable() {
        // An empty mode list and a missing anchor each answer the unavailable error, and no popup
        // is left open.
        Map<String, Object> noModes = show(List.of(), "a");
        Map<String, Object> noAnchor = show(List.of(mode("a", "Auto")), "a");
        noAnchor.remove("anchor");
        for (Map<String, Object> arguments : List.of(noModes, noAnchor)) {
            DartExecutor.Reply reply = AppHost.call(PICKER, "show", arguments);
            assertEquals("error", reply.kind);
            assertEquals("unavailable", reply.code);
        }
        assertNull(AppHost.popupItems());
    }

    @Test
    public void modePickerGroupsExternalModesUnderAHeadingOnlyWhenAsked() {
        // One automatic mode, one external mode and one plain mode.
        List<Map<String, Object>> modes = List.of(
                Map.of("id", "auto", "name", "Auto", "role", "automatic"),
                Map.of("id", "x", "name", "Ext", "origin", "external"),
                mode("own", "Own"));
        Map<String, Object> grouped = show(modes, "x");
        // With showSourceGroups set, a disabled heading entry comes before the external mode; Auto
        // stays first and Own last.
        grouped.put("showSourceGroups", true);
        DartExecutor.Reply reply = send("show", grouped);
        assertEquals(List.of("Auto", "Другие (disabled)", "Ext*", "Own"), AppHost.popupItems());
        assertTrue(AppHost.popupPick("Ext"));
        assertEquals("x", reply.value);

        // Without the flag the same modes are listed with no heading.
        send("show", show(modes, "x"));
        assertEquals(List.of("Auto", "Ext*", "Own"), AppHost.popupItems());
    }

    // ---- device diagnostics ----

    @Test
    public void diagnosticSnapshotAnswersTheDevicesFields() {
        // With Robolectric defaults the snapshot reports no tun descriptors, a completed scan, a
        // cellular connection and an available network; os_arch depends on the host running the
        // test.
        ShadowBuild.setModel("Pixel Test");
        Map<?, ?> snapshot = (Map<?, ?>) AppHost.call(DIAGNOSTICS, "diagnosticSnapshot", null).value;
        assertEquals("android", snapshot.get("platform"));
        assertEquals("Pixel Test", snapshot.get("device_model"));
        assertEquals(Build.VERSION.SDK_INT, snapshot.get("sdk_int"));
        assertEquals(Runtime.getRuntime().availableProcessors(), snapshot.get("cpu_count"));
        assertEquals(0, snapshot.get("tun_fd_count"));
        assertEquals(true, snapshot.get("tun_fd_scan_complete"));
        assertTrue(List.of("x86_64", "arm64").contains(snapshot.get("os_arch")));
        assertEquals(false, snapshot.get("low_power_mode"));
        assertEquals("cellular", snapshot.get("connection_type"));
        assertEquals("available", snapshot.get("network_status"));
    }

    @Test
    public void diagnosticSnapshotReadsTheBatteryAndNamesOnlyASingleTransport() {
        // The percent is level over scale: 37 * 100 / 50 = 74.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // An active network with both Wi-Fi and cellular transports is not a single transport, so
        // the connection type and the network status are both answered as unknown.
        NetworkCapabilities wifiAndCellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifiAndCellular).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifiAndCellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifiAndCellular);
        Map<?, ?> snapshot = (Map<?, ?>) AppHost.call(DIAGNOSTICS, "diagnosticSnapshot", null).value;
        assertEquals(74, snapshot.get("battery_percent"));
        assertEquals("charging", snapshot.get("battery_state"));
        assertEquals("unknown", snapshot.get("connection_type"));
        assertEquals("unknown", snapshot.get("network_status"));
    }
}

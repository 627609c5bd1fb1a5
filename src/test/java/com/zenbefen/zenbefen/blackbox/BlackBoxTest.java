/*
 * Robolectric tests that drive the black-box method channel through AppHost against a local
 * BlackBoxStreamServer, whose base URL reaches the app through a system property set before the
 * host starts and cleared after it stops. Tests go from Dart-side calls (save, load, retire,
 * enableNotifications and others) to the stored credential file, the running BarkBlackBoxService,
 * the notifications it posts and the requests the server receives. Most service tests first reach
 * a common starting point with streaming(): a saved credential, the permission granted,
 * notifications enabled and one stream request seen by the server. tearDown advances the epoch and
 * stops the service before the host stops, so a service started in one test does not carry into
 * the next.
 */
package com.zenbefen.zenbefen.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import app.core.BarkNotifications;
import app.update.BlackBoxStore;
import com.zenbefen.zenbefen.BarkBlackBoxService;
import com.zenbefen.zenbefen.MainActivity;
import com.zenbefen.zenbefen.start.AppHost;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import servers.BlackBoxStreamServer;

/** The channel "app.example.vpn/black_box", BarkBlackBoxService and BarkBlackBoxPackageReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BlackBoxTest {
    /**
     * Every call in this class goes to this channel, and the Dart calls it checks carry it as a
     * prefix.
     */
    static final String BOX = "app.example.vpn/black_box";
    /**
     * Two tokens of the same length that the store accepts and that differ, so tests can tell the
     * current credential from a retired one.
     */
    static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789";
    static final String OTHER = "ZYXWVUTSRQPONMLKJIHGFEDCBA_9876543210";
    /**
     * Granted directly by streaming(); in the prompt tests it is left ungranted, so enabling with
     * requestPermission true has to ask for it.
     */
    static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /**
     * A new server for each test, so its request list starts empty.
     */
    BlackBoxStreamServer server;

    @Before
    public void setUp() throws Exception {
        server = new BlackBoxStreamServer();
        System.setProperty("zenbefen.blackbox.base", server.baseUrl());
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        BarkNotifications.advanceEpochAndStop(AppHost.context());
        AppHost.stop();
        server.close();
        System.clearProperty("zenbefen.blackbox.base");
    }

    /**
     * Copied into a HashMap because Map.of is immutable; requestPermission is added only when
     * given, so null leaves the key out instead of storing a null value.
     */
    static Map<String, Object> credential(String token, String build, Boolean requestPermission) {
        Map<String, Object> map = new HashMap<>(Map.of("token", token, "build", build));
        if (requestPermission != null) map.put("requestPermission", requestPermission);
        return map;
    }

    /**
     * Fails with the method name and the whole reply when the call does not succeed, and otherwise
     * gives the value Dart would receive.
     */
    static Object ok(String method, Object arguments) {
        DartExecutor.Reply reply = AppHost.call(BOX, method, arguments);
        assertEquals(method + ": " + reply, "success", reply.kind);
        return reply.value;
    }

    /**
     * Always uses TOKEN and build "1.6.1+161"; the result is true only when the service stream was
     * started.
     */
    static Object enable(boolean requestPermission) {
        return ok("enableNotifications", credential(TOKEN, "1.6.1+161", requestPermission));
    }

    /** The credential saved and the notification permission granted earlier, then enabled. */
    void streaming() {
        // Saving first matters: enableNotifications is refused when its token is not the stored
        // credential.
        ok("save", credential(TOKEN, "1.6.1+161", null));
        // Granting before the call means enable(true) answers at once, with no prompt to settle.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        assertEquals(true, enable(true));
        // Exactly one request means the service has opened its stream once, within 15 seconds.
        assertTrue(AppHost.await(() -> server.requests.size() == 1, 15000));
    }

    static boolean running() {
        // The service counts as running while AppHost still finds an instance of it.
        return AppHost.service(BarkBlackBoxService.class) != null;
    }

    static NotificationManager notifications() {
        return AppHost.context().getSystemService(NotificationManager.class);
    }

    // ---- one test a job ----

    @Test
    public void takePendingOpenAnswersAnOpenThatArrivedBeforeDartWasReady() {
        // An open that arrives before Dart has asked for pending opens is not sent to Dart; it is
        // kept instead.
        AppHost.intent(MainActivity.class, new Intent("com.example.barkvpn.OPEN_BLACK_BOX"));
        assertTrue(AppHost.dartCalls.isEmpty());
        // The kept open is handed out once: the second call finds nothing.
        assertEquals(true, ok("takePendingOpen", null));
        assertEquals(false, ok("takePendingOpen", null));
    }

    @Test
    public void loadAnswersTheSavedCredentialOrNull() {
        assertNull(ok("load", null));
        ok("save", credential(TOKEN, "1.6.1+161", null));
        assertEquals(Map.of("token", TOKEN, "build", "1.6.1+161"), ok("load", null));
    }

    @Test
    public void saveStoresTheCredentialEncrypted() throws Exception {
        ok("save", credential(TOKEN, "1.6.1+161", null));
        // The first byte must be 1 and the token must not appear in the bytes read as ISO-8859-1,
        // where each byte is one char, so a plaintext token would show up.
        byte[] stored = Files.readAllBytes(new File(AppHost.context().getNoBackupFilesDir(), "bark-black-box.enc").toPath());
        assertEquals(1, stored[0]);
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(TOKEN));
    }

    @Test
    public void retireMovesTheCurrentCredentialToPendingAndStopsTheService() {
        streaming();
        // Retiring the current credential answers null, clears it from load and stops the service.
        assertNull(ok("retire", credential(TOKEN, "1.6.1+161", null)));
        assertNull(ok("load", null));
        assertFalse(running());
        assertEquals(List.of(Map.of("token", TOKEN, "build", "1.6.1+161")), ok("pendingRevocations", null));
    }

    @Test
    public void deviceIdentityIsStableAndDerivedFromItsSecret() throws Exception {
        @SuppressWarnings("unchecked") Map<String, String> identity = (Map<String, String>) ok("deviceIdentity", null);
        // The secret must be 43 characters of the URL-safe base64 alphabet, and the id must be the
        // lowercase hex SHA-256 of its UTF-8 bytes.
        assertTrue(identity.get("secret").matches("[A-Za-z0-9_-]{43}"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.get("secret").getBytes(StandardCharsets.UTF_8));
        assertEquals(HexFormat.of().formatHex(digest), identity.get("id"));
        // A second call gives the same pair, so the identity is kept and not made anew.
        assertEquals(identity, ok("deviceIdentity", null));
    }

    @Test
    public void pendingRevocationsListsARetiredCredentialThatWasNotCurrent() {
        ok("save", credential(TOKEN, "1.6.1+161", null));
        // A retired token that is not the stored one goes to pending without touching the current
        // credential.
        ok("retire", credential(OTHER, "1.6.1+161", null));
        assertEquals(List.of(Map.of("token", OTHER, "build", "1.6.1+161")), ok("pendingRevocations", null));
        assertEquals(Map.of("token", TOKEN, "build", "1.6.1+161"), ok("load", null));
    }

    @Test
    public void acknowledgeRevocationRemovesItFromPending() {
        ok("retire", credential(OTHER, "1.6.1+161", null));
        ok("retire", credential(TOKEN, "1.6.1+161", null));
        // Only the acknowledged credential leaves pending; the other one stays.
        ok("acknowledgeRevocation", credential(OTHER, "1.6.1+161", null));
        assertEquals(List.of(Map.of("token", TOKEN, "build", "1.6.1+161")), ok("pendingRevocations", null));
    }

    @Test
    public void enableNotificationsAsksForThePermissionAndStartsTheServiceStream() {
        ok("save", credential(TOKEN, "1.6.1+161", null));
        // invokeMethod is used instead of AppHost.call so the reply can be seen while it is still
        // waiting for the permission answer.
        DartExecutor.Reply reply = AppHost.dart.invokeMethod(BOX, "enableNotifications", credential(TOKEN, "1.6.1+161", true));
        assertTrue(AppHost.await(() -> shadowOf(AppHost.activity.get()).getLastRequestedPermission() != null, 15000));
        // The call stays unanswered until the user answers the prompt.
        assertFalse(reply.isDone());
        AppHost.permissionResult(true);
        assertTrue(AppHost.await(reply::isDone, 15000));
        assertEquals(true, reply.value);
        assertTrue(running());
        // The request is the token followed by the stream position; it starts at 0 with nothing
        // read yet (see the last test, where it resumes at 1).
        assertTrue(AppHost.await(() -> server.requests.contains(TOKEN + " 0"), 15000));
        // Notification 6201 is shown while the service streams.
        assertNotNull(shadowOf(notifications()).getNotification(6201));
    }

    @Test
    public void disableNotificationsAdvancesTheEpochAndStopsTheService() {
        streaming();
        long epoch = BarkNotifications.getBarkEpoch();
        assertNull(ok("disableNotifications", null));
        // disableNotifications raises the epoch by exactly one.
        assertEquals(epoch + 1, BarkNotifications.getBarkEpoch());
        assertFalse(running());
        // Notifications are off: enabling without a prompt finds no stored consent.
        assertEquals(false, enable(false));
    }

    @Test
    public void streamedEventShowsAnAlertWhoseTapOpensTheBlackBoxInDart() {
        // Registers Dart's answer true to openBlackBox before any open happens.
        AppHost.answer(BOX, "openBlackBox", true);
        assertEquals(false, ok("takePendingOpen", null));
        streaming();
        // An event for the current build gives the alert notification 6202.
        server.post("{\"id\":\"ev-1\",\"build\":\"1.6.1+161\"}");
        assertTrue(AppHost.await(() -> shadowOf(notifications()).getNotification(6202) != null, 15000));
        // The second argument -1 is used for this tap, unlike the 0 used to tap the disable action
        // in the next test.
        AppHost.tap(6202, -1);
        // Exactly one Dart call, with a null argument.
        assertEquals(List.of(BOX + " openBlackBox null"), AppHost.dartCalls);
        // The tapped alert is removed.
        assertNull(shadowOf(notifications()).getNotification(6202));
        // Dart answered true: nothing is left pending.
        assertEquals(false, ok("takePendingOpen", null));
    }

    @Test
    public void theNotificationsDisableActionStopsTheServiceAndTurnsNotificationsOff() {
        streaming();
        // Tapping the first action of notification 6201 stops the service and clears the stored
        // consent, so a later enable without a prompt answers false.
        AppHost.tap(6201, 0);
        assertTrue(AppHost.await(() -> !running(), 15000));
        assertEquals(false, enable(false));
    }

    @Test
    public void aStartFromAnEarlierEpochStopsTheService() {
        streaming();
        // A start intent that carries an epoch one below the current one stops the running service
        // and removes notification 6201.
        AppHost.context().startService(new Intent(AppHost.context(), BarkBlackBoxService.class)
                .putExtra("barkBlackBoxEpoch", BarkNotifications.getBarkEpoch() - 1));
        assertTrue(AppHost.await(() -> !running(), 15000));
        assertNull(shadowOf(notifications()).getNotification(6201));
    }

    @Test
    public void packageReplacedMovesLegacyChannelsToV2AndStopsTheService() {
        NotificationManager manager = notifications();
        // The old channel id is created at high importance so the test can check that the v2
        // channel keeps that importance.
        manager.createNotificationChannel(new NotificationChannel("bark-black-box-alerts", "old", NotificationManager.IMPORTANCE_HIGH));
        Intent replaced = new Intent("android.intent.action.MY_PACKAGE_REPLACED").setPackage(AppHost.context().getPackageName());
        AppHost.broadcast(replaced);
        assertTrue(AppHost.await(() -> manager.getNotificationChannel("bark-black-box-alerts") == null, 15000));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("bark-black-box-alerts-v2").getImportance());
        // Only the alerts channel is carried over; no status-v2 channel is created from it.
        assertNull(manager.getNotificationChannel("bark-black-box-status-v2"));
        streaming();
        long epoch = BarkNotifications.getBarkEpoch();
        // A second package-replaced broadcast, sent while streaming, raises the epoch by one and
        // stops the service.
        AppHost.broadcast(replaced);
        assertEquals(epoch + 1, BarkNotifications.getBarkEpoch());
        assertFalse(running());
    }

    // ---- rules and error paths ----

    @Test
    public void malformedOrOtherBuildCredentialsAreRefusedAndNothingIsStored() {
        // Three refused credentials: a token that is too short, a valid token with an extra "!",
        // and a build other than "1.6.1+161".
        for (Map<String, Object> bad : List.of(credential("short", "1.6.1+161", null),
                credential(TOKEN + "!", "1.6.1+161", null), credential(TOKEN, "1.6.0+160", null))) {
            DartExecutor.Reply reply = AppHost.call(BOX, "save", bad);
            assertEquals("BLACK_BOX_UNAVAILABLE", reply.code);
        }
        // A credential without its build key is refused the same way.
        assertEquals("BLACK_BOX_UNAVAILABLE", AppHost.call(BOX, "save", Map.of("token", TOKEN)).code);
        assertNull(ok("load", null));
    }

    @Test
    public void savingAnotherCredentialRetiresTheEarlierOne() {
        ok("save", credential(TOKEN, "1.6.1+161", null));
        // Saving the same token again retires nothing.
        ok("save", credential(TOKEN, "1.6.1+161", null));
        assertEquals(List.of(), ok("pendingRevocations", null));
        // Saving a different token moves the earlier one to pending and makes the new one current.
        ok("save", credential(OTHER, "1.6.1+161", null));
        assertEquals(List.of(Map.of("token", TOKEN, "build", "1.6.1+161")), ok("pendingRevocations", null));
        assertEquals(Map.of("token", OTHER, "build", "1.6.1+161"), ok("load", null));
    }

    @Test
    public void aTamperedStoreIsUnavailable() throws Exception {
        ok("save", credential(TOKEN, "1.6.1+161", null));
        File file = new File(AppHost.context().getNoBackupFilesDir(), "bark-black-box.enc");
        byte[] stored = Files.readAllBytes(file.toPath());
        // Flipping the lowest bit of the file's last byte is enough for load to fail with
        // BLACK_BOX_UNAVAILABLE, so the change is detected and not read as a credential.
        stored[stored.length - 1] ^= 1;
        Files.write(file.toPath(), stored);
        assertEquals("BLACK_BOX_UNAVAILABLE", AppHost.call(BOX, "load", null).code);
    }

    @Test
    public void enableNotificationsIsRefusedWithoutTheStoredCredentialConsentOrPermission() {
        // Four refusals in turn: no stored credential, a token other than the stored one, no
        // permission and no prompt allowed, and a prompt the user denies.
        assertEquals(false, enable(true));
        ok("save", credential(TOKEN, "1.6.1+161", null));
        assertEquals(false, ok("enableNotifications", credential(OTHER, "1.6.1+161", true)));
        assertEquals(false, enable(false));
        DartExecutor.Reply reply = AppHost.dart.invokeMethod(BOX, "enableNotifications", credential(TOKEN, "1.6.1+161", true));
        assertTrue(AppHost.await(() -> shadowOf(AppHost.activity.get()).getLastRequestedPermission() != null, 15000));
        AppHost.permissionResult(false);
        assertTrue(AppHost.await(reply::isDone, 15000));
        assertEquals(false, reply.value);
        assertFalse(running());
    }

    @Test
    public void anOpenThatDartDidNotAcceptStaysPending() {
        // This earlier takePendingOpen call is what differs from the first test: after it the open
        // is sent to Dart at once, and since no answer is registered it stays pending.
        assertEquals(false, ok("takePendingOpen", null));
        AppHost.intent(MainActivity.class, new Intent("com.example.barkvpn.OPEN_BLACK_BOX"));
        assertEquals(List.of(BOX + " openBlackBox null"), AppHost.dartCalls);
        assertEquals(true, ok("takePendingOpen", null));
    }

    @Test
    public void theServerRejectingTheCredentialRevokesItAndStopsTheService() {
        // The server is told before the stream starts to reject this token.
        server.reject(TOKEN);
        ok("save", credential(TOKEN, "1.6.1+161", null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        assertEquals(true, enable(true));
        assertTrue(AppHost.await(() -> !running(), 15000));
        // The rejected credential is retired: load is empty and it waits in pending.
        assertNull(ok("load", null));
        assertEquals(List.of(Map.of("token", TOKEN, "build", "1.6.1+161")), ok("pendingRevocations", null));
    }

    @Test
    public void anEventForAnotherBuildIsStoredWithoutAlertAndTheStreamResumesAfterIt() {
        streaming();
        // An event for another build is stored without an alert, but it still moves the stream
        // position on.
        server.post("{\"id\":\"ev-1\",\"build\":\"1.6.0+160\"}");
        BlackBoxStore store = new BlackBoxStore(AppHost.context());
        assertTrue(AppHost.await(() -> {
            // Reads the state while holding BlackBoxStore.LOCK, because the service may still be
            // writing it.
            synchronized (BlackBoxStore.LOCK) {
                return store.readState().cursor == 1;
            }
        }, 15000));
        assertNull(shadowOf(notifications()).getNotification(6202));
        ok("disableNotifications", null);
        assertEquals(true, enable(true));
        assertTrue(AppHost.await(() -> server.requests.size() == 2, 15000));
        // After disabling and enabling again, the second request resumes at position 1 instead of
        // 0.
        assertEquals(TOKEN + " 1", server.requests.get(1));
    }
}

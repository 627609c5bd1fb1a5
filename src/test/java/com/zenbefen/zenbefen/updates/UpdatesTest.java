/*
 * Exercises the updates method channel, BarkUpdateDownloadService and the badge channel against a
 * local update host served from a temporary folder. setUp resets UpdateManager's static snapshot,
 * active task and cleaned version, copies the APK resource to a file and serves a fresh host root.
 * publish writes an APK under its SHA-256 digest plus a manifest offering it, and returns the
 * release map the channel takes. Download tests poll downloadStatus until a final state, then
 * inspect posted notifications (4202 for the result, FOREGROUND_ID for progress), files under
 * bark-updates and the request lines the host logged.
 */
package com.zenbefen.zenbefen.updates;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import app.update.UpdateManager;
import com.zenbefen.zenbefen.BarkUpdateDownloadService;
import com.zenbefen.zenbefen.start.ApkSignersShadow;
import com.zenbefen.zenbefen.start.AppHost;
import com.zenbefen.zenbefen.start.UpdateHost;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Channel "app.example.vpn/updates", BarkUpdateDownloadService and "app.example.vpn/app_update_badge",
 * against the update host's stand-in. src/test/resources/updates/update.apk is a real APK: aapt
 * from a manifest (package com.zenbefen.zenbefen, versionCode 2, versionName "2.0", minSdk 24),
 * JAR-signed by jarsigner with a throwaway EC key; the installed app gets its signer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static final String UPDATES = "app.example.vpn/updates";
    private static final String CHANNEL = "0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * The refusal test varies this URL: plain http, port 8443, or "android" in place of
     * "android-arm64". Each variant is answered with UPDATE_UNAVAILABLE, so a manifest URL must
     * look exactly like this one.
     */
    private static final String MANIFEST = "https://vpn.example/support/app-updates/" + CHANNEL + "/android-arm64.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private byte[] apk;
    private File apkFile;
    private File root;

    @Before
    public void setUp() throws Exception {
        // Each test is a new process: no cached snapshot, no task.
        UpdateManager.snapshot = null;
        UpdateManager.activeTask = null;
        UpdateManager.cleanedVersion = null;
        // The bytes are used for digests and publishing. The same bytes go to apkFile, which
        // UpdateHost.device receives.
        apk = getClass().getResourceAsStream("/updates/update.apk").readAllBytes();
        apkFile = folder.newFile("update.apk");
        Files.write(apkFile.toPath(), apk);
        // publish writes beneath this root at the same path the URL has after the host, for
        // example "support/app-updates/<CHANNEL>/android-arm64.json".
        root = folder.newFolder("host");
        UpdateHost.serve(root);
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
        UpdateHost.close();
    }

    // ---- the updates channel ----

    @Test
    public void updatePolicyStoresTheReleaseThatRequiredPolicyReads() throws Exception {
        // No policy is stored at first. An updatePolicy call without "release" clears the stored
        // one again.
        assertNull(call("requiredPolicy", null).value);
        Map<String, Object> release = publish(apk, 2, "2.0");
        assertEquals("success", call("updatePolicy", Map.of("manifest", MANIFEST, "release", release)).kind);
        assertEquals(release, call("requiredPolicy", null).value);
        call("updatePolicy", Map.of("manifest", MANIFEST));
        assertNull(call("requiredPolicy", null).value);
    }

    @Test
    public void updatePolicyRefusesAMalformedManifestOrRelease() throws Exception {
        Map<String, Object> release = publish(apk, 2, "2.0");
        call("updatePolicy", Map.of("manifest", MANIFEST, "release", release));
        // Copies of the stored release, each with one bad field: a manifest from another channel,
        // or a sha256 that is not a full digest.
        Map<String, Object> otherChannel = new LinkedHashMap<>(release);
        otherChannel.put("manifest", MANIFEST.replace("0123", "4567"));
        Map<String, Object> badDigest = new LinkedHashMap<>(release);
        badDigest.put("sha256", "AB");
        for (Map<String, Object> args : new Map[] {
                Map.of("manifest", "http://vpn.example/support/app-updates/" + CHANNEL + "/android-arm64.json"),
                Map.of("manifest", MANIFEST.replace("android-arm64", "android")),
                Map.of("manifest", "https://vpn.example:8443/support/app-updates/" + CHANNEL + "/android-arm64.json"),
                Map.of("manifest", MANIFEST, "release", otherChannel),
                Map.of("manifest", MANIFEST, "release", badDigest)}) {
            DartExecutor.Reply reply = call("updatePolicy", args);
            assertEquals(args.toString(), "UPDATE_UNAVAILABLE", reply.code);
        }
        // After all five refusals the first release is still stored, so a refused updatePolicy
        // leaves the policy unchanged.
        assertEquals(release, call("requiredPolicy", null).value);
    }

    @Test
    public void permissionOpensTheUnknownAppSourcesSettings() {
        assertEquals("success", call("permission", null).kind);
        // The next activity started from the host activity is the settings screen for this
        // package.
        Intent settings = shadowOf(AppHost.activity.get()).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.zenbefen.zenbefen", settings.getDataString());
    }

    @Test
    public void infoDescribesTheInstalledAppAndDevice() {
        // After device with true, info reports arm64 as true and an install opens directly. The
        // install test shows that false makes an install answer permission_required instead.
        UpdateHost.device(apkFile, true);
        Map<?, ?> info = (Map<?, ?>) call("info", null).value;
        // The installed app reports version code 0 here, so a published release with code 2 counts
        // as newer.
        assertEquals(0L, info.get("code"));
        assertEquals(Build.VERSION.SDK_INT, info.get("sdk"));
        assertEquals(true, info.get("arm64"));
        assertEquals(new File(AppHost.context().getFilesDir(), "bark-updates").getPath(), info.get("directory"));
    }

    @Test
    public void downloadStartThenDownloadStatusUntilTheApkIsReady() throws Exception {
        UpdateHost.device(apkFile, true);
        Map<String, Object> release = publish(apk, 2, "2.0");
        // downloadStart answers true at once. The transfer runs in the service, and the test polls
        // downloadStatus until it is ready.
        assertEquals(true, call("downloadStart", release).value);
        assertTrue(AppHost.await(() -> "ready".equals(status().get("state")), 20000));
        assertEquals(release, status().get("release"));
        // The service stops itself once the APK is ready, and its progress notification goes with
        // it.
        assertTrue(AppHost.await(() -> AppHost.service(BarkUpdateDownloadService.class) == null, 5000));
        assertEquals("Обновление готово", title(notification(4202)));
        assertNull(notification(BarkUpdateDownloadService.FOREGROUND_ID));
        // The ready file is named update-<code>-<sha256>.apk, here code 2 and the APK's digest.
        File ready = new File(AppHost.context().getFilesDir(), "bark-updates/update-2-" + release.get("sha256") + ".apk");
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(ready.toPath())));
        // Exactly two requests reach the host: the manifest, then the APK.
        assertEquals(2, UpdateHost.server.requests.size());
    }

    @Test
    public void downloadStartTakesOnlyANewerReleaseForAnArm64DeviceAndAttachesToTheRunningOne() throws Exception {
        Map<String, Object> release = publish(apk, 2, "2.0");
        // Without device setup the start is refused. With the installed code raised to 2, equal to
        // the release code, it is refused as well. Only at code 1 does it go through.
        assertEquals("UPDATE_UNAVAILABLE", call("downloadStart", release).code);
        UpdateHost.device(apkFile, true);
        shadowOf(AppHost.context().getPackageManager()).getInternalMutablePackageInfo("com.zenbefen.zenbefen").setLongVersionCode(2);
        assertEquals("UPDATE_UNAVAILABLE", call("downloadStart", release).code);
        shadowOf(AppHost.context().getPackageManager()).getInternalMutablePackageInfo("com.zenbefen.zenbefen").setLongVersionCode(1);
        // The stall keeps the first download running. A second start of the same release then
        // attaches to it and answers true, while a release with code 3 is refused. The host sees a
        // single APK request.
        UpdateHost.server.stall(1024);
        assertEquals(true, call("downloadStart", release).value);
        assertTrue(AppHost.await(UpdateHost.server::isStalled, 10000));
        assertEquals(true, call("downloadStart", release).value);
        Map<String, Object> other = new LinkedHashMap<>(release);
        other.put("code", 3L);
        assertEquals("UPDATE_UNAVAILABLE", call("downloadStart", other).code);
        assertEquals(1, UpdateHost.server.requests.stream().filter(r -> r.contains("/apk/")).count());
        // Cancels the stalled task so it does not keep running after this test.
        call("downloadCancel", null);
    }

    @Test
    public void downloadCancelMidwayStopsTheDownloadAndItsService() throws Exception {
        UpdateHost.device(apkFile, true);
        UpdateHost.server.stall(1024);
        call("downloadStart", publish(apk, 2, "2.0"));
        assertTrue(AppHost.await(UpdateHost.server::isStalled, 10000));
        // While the transfer is held after 1024 bytes, the status stage is "downloading".
        assertEquals("downloading", status().get("stage"));
        assertEquals("success", call("downloadCancel", null).kind);
        assertTrue(AppHost.await(() -> AppHost.service(BarkUpdateDownloadService.class) == null, 10000));
        assertEquals("cancelled", status().get("state"));
        assertNull(notification(BarkUpdateDownloadService.FOREGROUND_ID));
        assertNull(notification(4202));
        // Cancelling removes every file from the downloads directory, including the partial APK.
        assertEquals(0, new File(AppHost.context().getFilesDir(), "bark-updates").list().length);
    }

    @Test
    public void installOpensThePackageInstallerForTheVerifiedApk() throws Exception {
        UpdateHost.device(apkFile, true);
        String sha = download();
        // A matching code and digest return "opened". The installer intent is a VIEW on the app's
        // content URI, with a read grant.
        assertEquals("opened", call("install", Map.of("code", 2L, "sha256", sha)).value);
        Intent installer = installer();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.zenbefen.zenbefen.updates/updates/update-2-" + sha + ".apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installAsksForPermissionAndRefusesAnApkThatFailsVerification() throws Exception {
        // With false here, a verified APK gets "permission_required" instead of opening the
        // installer.
        UpdateHost.device(apkFile, false);
        // Before the download no file of this version is there, whatever else the app keeps.
        File other = new File(AppHost.context().getCacheDir(), "bark-updates/update.apk");
        other.getParentFile().mkdirs();
        // A copy of the APK is put under the cache directory with a plain name. The install is
        // still refused, because only the versioned file in the files directory is used.
        Files.write(other.toPath(), apk);
        assertEquals("UPDATE_REJECTED", call("install", Map.of("code", 2L, "sha256", sha256(apk))).code);
        String sha = download();
        Map<String, Object> args = Map.of("code", 2L, "sha256", sha);
        assertEquals("permission_required", call("install", args).value);
        var installed = shadowOf(AppHost.context().getPackageManager()).getInternalMutablePackageInfo("com.zenbefen.zenbefen");
        var signer = installed.signingInfo;
        // The installed package's signer is swapped for an unrelated one, so the APK's signer no
        // longer matches and the install is refused. It is restored straight after, so later
        // checks fail only for their own reason.
        installed.signingInfo = ApkSignersShadow.signingInfo(new Signature(new byte[] {1, 2, 3}));
        assertEquals("UPDATE_REJECTED", call("install", args).code);
        installed.signingInfo = signer;
        File ready = new File(AppHost.context().getFilesDir(), "bark-updates/update-2-" + sha + ".apk");
        byte[] tampered = apk.clone();
        // Flipping the low bit of the last byte keeps the size the same but changes the SHA-256.
        tampered[tampered.length - 1] ^= 1;
        Files.write(ready.toPath(), tampered);
        assertEquals("UPDATE_REJECTED", call("install", args).code);
        // The right digest with code 3 is refused, because the ready file belongs to code 2.
        assertEquals("UPDATE_REJECTED", call("install", Map.of("code", 3L, "sha256", sha)).code);
        // None of the refused calls opened the installer.
        assertNull(installer());
    }

    // ---- BarkUpdateDownloadService ----

    @Test
    public void progressNotificationCancelActionEndsTheDownload() throws Exception {
        UpdateHost.device(apkFile, true);
        UpdateHost.server.stall(1024);
        call("downloadStart", publish(apk, 2, "2.0"));
        // The progress text only starts with this prefix once progress is posted. The await
        // therefore waits for both the stall and the text.
        assertTrue(AppHost.await(() -> UpdateHost.server.isStalled()
                && text(notification(BarkUpdateDownloadService.FOREGROUND_ID)).startsWith("Скачивание в фоне · "), 10000));
        Notification progress = notification(BarkUpdateDownloadService.FOREGROUND_ID);
        assertEquals("Обновление Barkov", title(progress));
        assertEquals("Отменить", progress.actions[0].title.toString());
        // Taps action 0, the cancel action, of the progress notification.
        AppHost.tap(BarkUpdateDownloadService.FOREGROUND_ID, 0);
        assertTrue(AppHost.await(() -> AppHost.service(BarkUpdateDownloadService.class) == null, 10000));
        assertEquals("cancelled", status().get("state"));
        assertNull(notification(BarkUpdateDownloadService.FOREGROUND_ID));
    }

    @Test
    public void lostConnectionIsRetriedFromWhereTheDownloadStopped() throws Exception {
        UpdateHost.device(apkFile, true);
        UpdateHost.server.stall(1024);
        call("downloadStart", publish(apk, 2, "2.0"));
        assertTrue(AppHost.await(UpdateHost.server::isStalled, 10000));
        // After release the app retries. The request log below shows how it resumes.
        UpdateHost.server.release();
        assertTrue(AppHost.await(() -> "ready".equals(status().get("state")), 20000));
        // The second attempt checks the manifest again, then asks only for the missing bytes of
        // the same file version.
        String manifest = "GET /support/app-updates/" + CHANNEL + "/android-arm64.json";
        String file = "GET /support/app-updates/" + CHANNEL + "/apk/" + sha256(apk) + ".apk";
        var requests = UpdateHost.server.requests;
        assertEquals(List.of(manifest, file, manifest), List.of(requests.get(0), requests.get(1), requests.get(2)));
        // The resumed request asks for bytes from 1024, the point where the stall held the first
        // transfer. If-Range carries a quoted validator, so under HTTP rules the host returns only
        // the rest if the file is unchanged.
        assertTrue(requests.get(3), requests.get(3).startsWith(file + " Range: bytes=1024- If-Range: \""));
        // Exactly four requests: manifest, file, manifest, ranged file.
        assertEquals(4, requests.size());
    }

    @Test
    public void aFileThatFailsVerificationOrAChangedManifestEndsTheTaskWithoutAnApk() throws Exception {
        UpdateHost.device(apkFile, true);
        Map<String, Object> release = publish(apk, 2, "2.0");
        byte[] tampered = apk.clone();
        tampered[tampered.length - 1] ^= 1;
        // The hosted file at the original digest's path is overwritten with tampered bytes, while
        // the manifest still advertises the original digest. The download completes but fails
        // verification with failureCode "integrity", and no APK is kept.
        Files.write(new File(root, "support/app-updates/" + CHANNEL + "/apk/" + sha256(apk) + ".apk").toPath(), tampered);
        call("downloadStart", release);
        assertTrue(AppHost.await(() -> "failed".equals(status().get("state")), 20000));
        assertEquals("integrity", status().get("failureCode"));
        assertTrue(AppHost.await(() -> notification(4202) != null, 5000));
        assertEquals("Загрузка не завершена", title(notification(4202)));
        // The failure notification's text is the same error string that downloadStatus reports.
        assertEquals(status().get("error"), text(notification(4202)));
        assertEquals(0, new File(AppHost.context().getFilesDir(), "bark-updates").list().length);

        // Republishing with code 3 replaces the manifest. Starting the old code 2 release then
        // ends "withdrawn", with the code 3 release given as the replacement.
        publish(apk, 3, "3.0");
        call("downloadStart", release);
        assertTrue(AppHost.await(() -> "withdrawn".equals(status().get("state")), 20000));
        assertEquals(3L, ((Map<?, ?>) status().get("replacement")).get("code"));
        assertTrue(AppHost.await(() -> "Обновление изменилось".equals(title(notification(4202))), 5000));
    }

    // ---- the badge channel ----

    @Test
    public void badgeShowPostsTheUpdateAvailabilityNotificationAndClearRemovesIt() {
        // show posts notification 4203 on its own channel. That channel allows badges and the
        // notification's number is 1; clear removes it.
        DartExecutor.Reply shown = AppHost.call("app.example.vpn/app_update_badge", "show", Map.of("version", "2.0"));
        assertEquals("success", shown.kind);
        Notification badge = notification(4203);
        assertEquals("bark-update-availability", badge.getChannelId());
        assertTrue(manager().getNotificationChannel("bark-update-availability").canShowBadge());
        assertEquals(1, badge.number);
        assertTrue(text(badge).startsWith("Barkov 2.0 · "));
        assertEquals("success", AppHost.call("app.example.vpn/app_update_badge", "clear", null).kind);
        assertNull(notification(4203));
    }

    // ---- helpers ----

    private static DartExecutor.Reply call(String method, Object args) {
        return AppHost.call(UPDATES, method, args);
    }

    private static Map<?, ?> status() {
        // Reads the downloadStatus map, with keys such as state, stage, release, failureCode,
        // error and replacement.
        return (Map<?, ?>) call("downloadStatus", null).value;
    }

    /** Downloads the published APK through the app; returns its digest. */
    private String download() throws Exception {
        call("downloadStart", publish(apk, 2, "2.0"));
        assertTrue(AppHost.await(() -> "ready".equals(status().get("state")), 20000));
        return sha256(apk);
    }

    /**
     * Puts the APK on the host under its digest with a manifest offering it as release code;
     * returns that release as the Dart side passes it.
     */
    private Map<String, Object> publish(byte[] file, long code, String version) throws Exception {
        // The manifest uses the keys min_sdk and an integer bytes. The returned map instead uses
        // minSdk, a long bytes, the manifest URL and minSupportedCode 0, matching what the channel
        // receives from the Dart side.
        String sha = sha256(file);
        String url = "https://vpn.example/support/app-updates/" + CHANNEL + "/apk/" + sha + ".apk";
        File dir = new File(root, "support/app-updates/" + CHANNEL);
        new File(dir, "apk").mkdirs();
        Files.write(new File(dir, "apk/" + sha + ".apk").toPath(), file);
        JSONObject offered = new JSONObject().put("platform", "android").put("abi", "arm64-v8a")
                .put("package", "com.zenbefen.zenbefen").put("url", url).put("code", code).put("version", version)
                .put("notes", "").put("sha256", sha).put("bytes", file.length).put("min_sdk", 24);
        // Each call overwrites the manifest, so a later publish replaces the offered release. The
        // withdrawn case depends on this.
        Files.write(new File(dir, "android-arm64.json").toPath(), new JSONObject().put("release", offered).toString().getBytes(UTF_8));
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("manifest", MANIFEST);
        release.put("url", url);
        release.put("code", code);
        release.put("version", version);
        release.put("notes", "");
        release.put("sha256", sha);
        release.put("bytes", (long) file.length);
        release.put("minSdk", 24);
        release.put("minSupportedCode", 0L);
        return release;
    }

    private static String sha256(byte[] bytes) throws Exception {
        // HexFormat.of() yields lowercase hex, so a digest is 64 lowercase characters and fits
        // both file names and URLs.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** The package installer the app opened, if it did (other started activities are skipped). */
    private static Intent installer() {
        // Drains the started-activity queue while searching. Entries read here are consumed, so a
        // later call will not see them again.
        for (Intent started; (started = shadowOf(AppHost.activity.get()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) return started;
        }
        return null;
    }

    private static NotificationManager manager() {
        return AppHost.context().getSystemService(NotificationManager.class);
    }

    private static Notification notification(int id) {
        return shadowOf(manager()).getNotification(id);
    }

    private static String title(Notification notification) {
        // title gives null for a missing notification, while text gives "" so that startsWith
        // checks do not throw.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification notification) {
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}

/*
 * Coordinates at most one APK update download at a time and keeps its state across process
 * restarts. startDownload checks the release, records a new UpdateTask in activeTask, saves a
 * "downloading" snapshot and starts the download service. completeDownload, failTask and withdraw
 * each end that task only while it is still active, and cancel may end it from outside. The state
 * is a JSON string under key "task" in the "bark_update_download" preferences, cached in snapshot.
 * reconcileState repairs it against the installed version and the files in updatesDir.
 */
package app.update;

import app.common.Block;
import app.core.ApkVerifier;
import app.core.UpdateManifestParser;
import app.bridge.HashHelper;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.zenbefen.zenbefen.BarkUpdateDownloadService;
import com.zenbefen.zenbefen.MainActivity;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.internal.connection.RealCall;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * canRetry locks this object, the same monitor the synchronized instance methods take when
     * called through it.
     */
    public static final UpdateManager instance = new UpdateManager();
    /**
     * Matches the 36-character lowercase form that UUID.toString produces, as startDownload
     * creates ids; loadSnapshot drops a stored id that fails it.
     */
    public static final Regex taskIdPattern = new Regex("[a-f0-9-]{36}");
    /**
     * The installed version code for which cleanOldUpdates last scanned; it is null until the
     * first run, so a repeat call with the same version skips the scan.
     */
    public static Long cleanedVersion;
    /**
     * Cache of the persisted snapshot: loadSnapshot parses storage only while this is null, and
     * saveSnapshot replaces it.
     */
    public static UpdateSnapshot snapshot;
    /**
     * The one download in progress, or null; completeDownload, failTask, withdraw and cancel clear
     * it, and startDownload will not start another while it is set.
     */
    public static UpdateTask activeTask;
    /** One client for every manifest and APK request; RetryExecutor sets each call's timeout. */
    public static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Deletes finished APKs whose name matches BarkUpdateRelease.apkNamePattern and whose first
     * group parses to a version code at or below installedVersion. For example, with 42 installed,
     * a file whose group reads 41 or 42 is deleted and one reading 43 stays. Names with a
     * non-numeric group are kept.
     */
    public static void cleanOldUpdates(ContextWrapper context, long installedVersion) {
        Long cleaned = cleanedVersion;
        if (cleaned == null || cleaned.longValue() != installedVersion) {
            // listFiles gives null when the directory is missing; the version is still recorded
            // below, so the scan is not repeated for it.
            File[] files = updatesDir(context).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        MatchResult match = BarkUpdateRelease.apkNamePattern.matchEntire(name);
                        if (match != null) {
                            String code = match.getGroupValues().get(1);
                            if (code != null) {
                                Long longOrNull = StringsKt.toLongOrNull(code);
                                if (longOrNull != null && longOrNull.longValue() <= installedVersion) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }
            cleanedVersion = Long.valueOf(installedVersion);
        }
    }

    /**
     * The finished APK for a release, named from its version code and sha256. completeDownload
     * renames the partial file to it, and reconcileState checks its length against release.bytes.
     */
    public static File apkFileFor(Context context, BarkUpdateRelease release) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(release, "release");
        return new File(updatesDir(context), HashHelper.joinParts(new StringBuilder("update-").append(release.code).append("-"), release.sha256, ".apk"));
    }

    public static File updatesDir(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // This directory sits under the app's private files directory. Nothing here creates it,
        // and partial files and finished APKs share it.
        return new File(context.getFilesDir(), "bark-updates");
    }

    /** The updates channel's "info" names updatesDir this way. */
    public static File downloadDirectory(Context context) {
        return updatesDir(context);
    }

    /**
     * The file a task downloads into before verification; reconcileState deletes it by the same
     * name, and completeDownload renames it to the APK.
     */
    public static File partialFile(Context context, UpdateTask task) {
        return new File(updatesDir(context), task.id.concat(".partial"));
    }

    /**
     * Download step (TaskRunnable kind 11): fetches the manifest and the APK of info's release into
     * the partial file, with up to 3 attempts inside one 30-minute budget (RetryExecutor). Each
     * attempt is reported as "checking", each retry as "retrying". The call in flight is kept in
     * info.call so cancel can abort it. Returns false when the manifest no longer offers the
     * release; every other failure is thrown.
     */
    public static boolean downloadRelease(BarkUpdateDownloadService service, UpdateTask info, BarkUpdateRelease release) throws IOException, InterruptedException {
        Intrinsics.checkNotNullParameter(service, "context");
        Intrinsics.checkNotNullParameter(release, "release");
        RetryExecutor retry = new RetryExecutor(new ActionInvoker(17, info), new Block(4, info));
        UpdateDownloader downloader = new UpdateDownloader(service, info, httpClient, retry, partialFile(service, info));
        return (Boolean) retry.runWithRetry(new ProgressCallback(service, info, 0), new ProgressCallback(service, info, 1), downloader);
    }

    /**
     * Verify step (TaskRunnable kind 12): true when the downloaded file passes ApkVerifier for
     * info's release; a file that fails throws.
     */
    public static boolean verifyDownload(BarkUpdateDownloadService service, UpdateTask info, File file) throws IOException, NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        ApkVerifier.verifyApk(service, file, info.release.code, info.release.sha256, info.release);
        return true;
    }

    /**
     * Whether a failed step may run the download again as the next attempt. RetryExecutor already
     * retries passing network errors within an attempt budget of 3, so only a lost connection of
     * the active, uncancelled task below its third attempt qualifies. The failure is kept on the
     * task either way, for finishUpdate.
     */
    public static boolean canRetry(BarkUpdateDownloadService service, UpdateTask info, UpdateFailure failure) {
        Intrinsics.checkNotNullParameter(failure, "failure");
        info.failure = failure;
        synchronized (instance) {
            // Example: an OFFLINE failure on attempt 2 of the active task allows a retry; the same
            // failure on attempt 3, or after cancel, does not.
            return failure == UpdateFailure.OFFLINE && activeTask == info && !info.cancelled.get() && info.attempts < 3;
        }
    }

    public static long getInstalledVersionCode(ContextWrapper wrapper) {
        try {
            PackageInfo packageInfo = wrapper.getPackageManager().getPackageInfo(wrapper.getPackageName(), 0);
            Intrinsics.checkNotNullExpressionValue(packageInfo, "getPackageInfo(...)");
            // From API 28 the long version code is read; older releases give the int versionCode.
            return Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Throwable th) {
            // A lookup failure such as NameNotFoundException propagates unchecked.
            throw sneakyThrow(th);
        }
    }

    /**
     * Cancels the active task when taskId is null or matches its id; a different id changes
     * nothing. With no active task, a null taskId resets the stored state to empty and a non-null
     * one is ignored.
     */
    public final void cancel(ContextWrapper wrapper, String taskId) {
        UpdateTask updateTask;
        Intrinsics.checkNotNullParameter(wrapper, "context");
        synchronized (this) {
            updateTask = activeTask;
            if (updateTask == null) {
                if (taskId == null) {
                    try {
                        // Mask 511 sets every bit, so the snapshot has state "none", progress 0
                        // and no other field.
                        saveSnapshot(wrapper, new UpdateSnapshot(null, 0.0, null, null, null, null, null, null, null, 511), true);
                    } catch (Throwable th) {
                        // A failed save is dropped, so cancel itself does not throw for it.
                        ResultKt.createFailure(th);
                    }
                }
                return;
            }
            if (taskId == null || updateTask.id.equals(taskId)) {
                // The flag makes canRetry refuse this task and makes completeDownload and withdraw
                // return false for it, apart from activeTask being cleared.
                updateTask.cancelled.set(true);
                RealCall call = updateTask.call;
                if (call != null) {
                    call.cancel();
                }
                activeTask = null;
                try {
                    // Mask 496 clears error, replacement, stage, attempt and failureCode, keeping
                    // state "cancelled", progress 0, the release and the task id.
                    saveSnapshot(wrapper, new UpdateSnapshot("cancelled", 0.0, updateTask.release, updateTask.id, null, null, null, null, null, 496), true);
                } catch (Throwable th2) {
                    ResultKt.createFailure(th2);
                }
            } else {
                return;
            }
        }
        // The callback runs after the monitor is released, and only when a task was actually
        // cancelled.
        DispatchTask switchTask = updateTask.cancelCallback;
        if (switchTask != null) {
            switchTask.invoke();
        }
    }

    /**
     * Finalizes a download, but only for the still-active, uncancelled task. It then replaces any
     * existing file at the APK path with the partial file.
     */
    public final synchronized boolean completeDownload(Context context, UpdateTask task, File partial) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (activeTask != task || task.cancelled.get()) {
            return false;
        }
        File apk = apkFileFor(context, task.release);
        // A leftover APK with the same name must be removed first; a failed delete or rename
        // throws with activeTask still set.
        if (apk.exists() && !apk.delete()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!partial.renameTo(apk)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The save uses commit before activeTask is cleared, so a failed write throws while the
        // task is still active. Mask 496 drops error, replacement, stage, attempt and failureCode.
        saveSnapshot(context, new UpdateSnapshot("ready", 1.0d, task.release, task.id, null, null, null, null, null, 496), true);
        activeTask = null;
        return true;
    }

    /**
     * Ends the active task as failed and returns true. It returns false, changing nothing, when
     * task is no longer active, for example after cancel cleared it.
     */
    public final synchronized boolean failTask(Context context, UpdateTask task, UpdateFailure reason) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(task, "task");
        Intrinsics.checkNotNullParameter(reason, "failure");
        if (activeTask != task) {
            return false;
        }
        task.cancelled.set(true);
        RealCall call = task.call;
        if (call != null) {
            call.cancel();
        }
        activeTask = null;
        try {
            // Mask 32 clears only replacement, so the snapshot keeps the reason's message and
            // code, the task's last status as stage, and its attempt count.
            saveSnapshot(context, new UpdateSnapshot("failed", 0.0, task.release, task.id, reason.message(), null, task.status, Integer.valueOf(task.attempts), reason.code(), 32), true);
        } catch (Throwable th) {
            // A failed save is dropped; the task has already been cleared, so the method still
            // returns true.
            ResultKt.createFailure(th);
        }
        return true;
    }

    /**
     * Requires a positive version code, a lowercase 64-character hex digest, no active download
     * and the downloaded file of that version and digest; otherwise it throws.
     */
    public final synchronized File resolveApkFile(MainActivity context, long code, String sha256) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (code > 0) {
            // The pattern is built on each call; matches() needs the whole string, so a 63- or
            // 65-character digest fails.
            Pattern pattern = Pattern.compile("[a-f0-9]{64}");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            if (pattern.matcher(sha256).matches() && activeTask == null) {
                File file = new File(updatesDir(context), "update-" + code + "-" + sha256 + ".apk");
                if (file.isFile()) {
                    return file;
                }
            }
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * Starts or joins a download of release and reports which. It returns ATTACHED when the same
     * release is already downloading, READY when the stored state is already "ready" for it, and
     * NEW when a task was started; anything else throws.
     */
    public final synchronized AttachState startDownload(MainActivity context, BarkUpdateRelease release) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Requires minSdk at or below the device's SDK level, arm64-v8a among the supported ABIs,
        // and a version code above the installed one: with 41 installed, a release coded 41 is
        // refused.
        if (release.minSdk > Build.VERSION.SDK_INT || !ArraysKt.contains(Build.SUPPORTED_ABIS, "arm64-v8a") || release.code <= getInstalledVersionCode(context)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        UpdateTask currentTask = activeTask;
        // An active task for the same code and sha256 is joined; a different release, or an active
        // task already flagged cancelled, is refused.
        if (currentTask != null) {
            if (!currentTask.cancelled.get()) {
                BarkUpdateRelease rel = currentTask.release;
                if (rel.code == release.code && rel.sha256.equals(release.sha256)) {
                    return AttachState.ATTACHED;
                }
            }
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Reconciling first turns a stale "downloading", or a "ready" without a matching file,
        // into "failed". The READY check below therefore only sees a "ready" whose APK exists with
        // the expected length.
        reconcileState(context);
        UpdateSnapshot snapshot2 = loadSnapshot(context);
        if (Intrinsics.areEqual(snapshot2.state, "ready")) {
            BarkUpdateRelease rel2 = snapshot2.release;
            if (rel2 != null && rel2.code == release.code && rel2.sha256.equals(release.sha256)) {
                return AttachState.READY;
            }
        }
        String id = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
        UpdateTask updateTask = new UpdateTask(id, release);
        // activeTask is set before the service is started with this id as its "task" extra, and
        // the exception path below undoes it.
        activeTask = updateTask;
        try {
            // Mask 304 clears error, replacement and failureCode; stage "checking" and attempt 1
            // match the new UpdateTask's initial status and attempts.
            saveSnapshot(context, new UpdateSnapshot("downloading", 0.0d, release, id, null, null, "checking", Integer.valueOf(1), null, 304), true);
            ContextCompat.startForegroundService(context, new Intent(context, BarkUpdateDownloadService.class).setAction("com.zenbefen.zenbefen.UPDATE_DOWNLOAD").putExtra("task", id));
            return AttachState.NEW;
        } catch (Exception e) {
            activeTask = null;
            try {
                // Mask 224 clears replacement, stage and attempt, and failureCode "unavailable"
                // marks the failed start. The original exception is rethrown after this save, and
                // a failure of the save itself is dropped.
                saveSnapshot(context, new UpdateSnapshot("failed", 0.0d, release, updateTask.id, "Не удалось скачать и проверить обновление. Можно попробовать ещё раз.", null, null, null, "unavailable", 224), true);
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            throw e;
        }
    }

    /**
     * Brings the stored snapshot in line with the installed version and the files in updatesDir
     * and cleans old APKs. It then returns the snapshot as a map, as loaded after any save.
     */
    public final synchronized Map reconcileState(ContextWrapper context) {
        Intrinsics.checkNotNullParameter(context, "context");
        UpdateSnapshot snapshot2 = loadSnapshot(context);
        long installedVersionCode = getInstalledVersionCode(context);
        BarkUpdateRelease current = snapshot2.release;
        // Once the stored release is installed or older and nothing is downloading, its partial
        // file is deleted and the state is reset to empty. For example, stored code 42 with 42
        // installed is reset.
        if (current != null && current.code <= installedVersionCode && activeTask == null) {
            String id = snapshot2.taskId;
            if (id != null) {
                new File(updatesDir(context), id.concat(".partial")).delete();
            }
            saveSnapshot(context, new UpdateSnapshot(null, 0.0, null, null, null, null, null, null, null, 511), true);
            cleanOldUpdates(context, installedVersionCode);
            return loadSnapshot(context).toJson();
        }
        // A "downloading" state with no active task has nothing driving it, so its partial file is
        // removed and it is marked failed.
        if (Intrinsics.areEqual(snapshot2.state, "downloading") && activeTask == null) {
            String id2 = snapshot2.taskId;
            if (id2 != null) {
                new File(updatesDir(context), id2.concat(".partial")).delete();
            }
            // Mask 238 keeps the stored stage and attempt (bits 64 and 128) and takes the new
            // state, error and failureCode "interrupted"; copyWithMask ignores its other bits.
            saveSnapshot(context, UpdateSnapshot.copyWithMask(snapshot2, "failed", "Загрузка прервалась. Нажмите «Скачать» ещё раз.", null, null, "interrupted", 238), true);
        } else if (Intrinsics.areEqual(snapshot2.state, "ready")) {
            BarkUpdateRelease current2 = snapshot2.release;
            if (current2 != null) {
                // A "ready" state needs the APK present with exactly release.bytes bytes; a
                // missing file, or one of any other length, is reported the same way.
                if (!apkFileFor(context, current2).isFile() || apkFileFor(context, snapshot2.release).length() != snapshot2.release.bytes) {
                    saveSnapshot(context, UpdateSnapshot.copyWithMask(snapshot2, "failed", "Загрузка прервалась. Нажмите «Скачать» ещё раз.", null, null, "interrupted", 238), true);
                }
            }
        }
        // For terminal states the task's partial file is deleted. The check reads the snapshot as
        // loaded on entry, not any state saved above.
        if (activeTask == null && SetsKt.setOf(new String[]{"failed", "cancelled", "withdrawn"}).contains(snapshot2.state)) {
            String id3 = snapshot2.taskId;
            if (id3 != null) {
                new File(updatesDir(context), id3.concat(".partial")).delete();
            }
        }
        cleanOldUpdates(context, installedVersionCode);
        return loadSnapshot(context).toJson();
    }

    /**
     * Records that the task's release is withdrawn, with an optional replacement. It returns false
     * if the task is no longer active or was cancelled.
     */
    public final synchronized boolean withdraw(Context context, UpdateTask task, BarkUpdateRelease release) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (activeTask != task || task.cancelled.get()) {
            return false;
        }
        // A replacement must carry the same manifest as the task's release, the rule loadSnapshot
        // enforces when reading a "withdrawn" state back.
        if (release != null && !release.manifest.equals(task.release.manifest)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Mask 464 clears error, stage, attempt and failureCode but keeps the replacement.
        saveSnapshot(context, new UpdateSnapshot("withdrawn", 0.0d, task.release, task.id, null, release, null, null, null, 464), true);
        activeTask = null;
        return true;
    }

    // Falls back to an empty snapshot when the stored task is missing or invalid.
    public static UpdateSnapshot loadSnapshot(ContextWrapper wrapper) {
        Object loaded;
        UpdateFailure failure;
        UpdateSnapshot snapshot2 = snapshot;
        // Once set, the cache is returned without reading storage.
        if (snapshot2 != null) {
            return snapshot2;
        }
        try {
            String stored = wrapper.getSharedPreferences("bark_update_download", Context.MODE_PRIVATE).getString("task", null);
            if (stored == null) {
                loaded = new UpdateSnapshot(null, 0.0, null, null, null, null, null, null, null, 511);
            } else {
                JSONObject json = new JSONObject(stored);
                // Each nested release object is copied key by key into an insertion-ordered map
                // for UpdateManifestParser; a parse failure falls through to the empty snapshot.
                JSONObject releaseJson = json.optJSONObject("release");
                BarkUpdateRelease release;
                if (releaseJson != null) {
                    Iterator<String> keys = releaseJson.keys();
                    Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                    Sequence keySequence = SequencesKt.asSequence(keys);
                    Map map = new LinkedHashMap();
                    for (Iterator iterator = keySequence.iterator(); iterator.hasNext();) {
                        Object key = iterator.next();
                        map.put(key, releaseJson.get((String) key));
                    }
                    release = UpdateManifestParser.parseUpdateInfo(map);
                } else {
                    release = null;
                }
                JSONObject replacementJson = json.optJSONObject("replacement");
                BarkUpdateRelease replacement;
                if (replacementJson != null) {
                    Iterator<String> keys2 = replacementJson.keys();
                    Intrinsics.checkNotNullExpressionValue(keys2, "keys(...)");
                    Sequence keySequence2 = SequencesKt.asSequence(keys2);
                    Map map2 = new LinkedHashMap();
                    for (Iterator iterator2 = keySequence2.iterator(); iterator2.hasNext();) {
                        Object key2 = iterator2.next();
                        map2.put(key2, replacementJson.get((String) key2));
                    }
                    replacement = UpdateManifestParser.parseUpdateInfo(map2);
                } else {
                    replacement = null;
                }
                String state = json.getString("state");
                // These requirement checks reject the whole stored value: an unknown state, a
                // missing release outside "none", a replacement outside "withdrawn" or with
                // another manifest, or progress outside 0 to 1.
                if (!SetsKt.setOf(new String[]{"none", "downloading", "ready", "failed", "cancelled", "withdrawn"}).contains(state)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (!Intrinsics.areEqual(state, "none") && release == null) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (replacement != null && (!Intrinsics.areEqual(state, "withdrawn") || !replacement.manifest.equals(release != null ? release.manifest : null))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                double progress = json.optDouble("progress", 0.0d);
                if (Double.isInfinite(progress) || Double.isNaN(progress) || 0.0d > progress || progress > 1.0d) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // A missing id yields the empty string, which fails the pattern, so the snapshot
                // gets no task id.
                String taskId = json.optString("id", "");
                Intrinsics.checkNotNull(taskId);
                if (!taskIdPattern.matches(taskId)) {
                    taskId = null;
                }
                // Unlike the checks above, an unknown stage or an attempt outside 1 to 3 is only
                // dropped: a stored attempt of 4 becomes null.
                String stage = json.optString("stage");
                if (!SetsKt.setOf(new String[]{"checking", "downloading", "retrying", "verifying"}).contains(stage)) {
                    stage = null;
                }
                int attempt = json.optInt("attempt");
                if (1 > attempt || attempt >= 4) {
                    attempt = 0;
                }
                // The failure is found by matching failureCode against each UpdateFailure code,
                // and an unknown or missing code becomes INTERRUPTED. The error text comes from
                // the enum; the stored "error" field is never read.
                if (Intrinsics.areEqual(state, "failed")) {
                    UpdateFailure[] failures = UpdateFailure.values();
                    int length = failures.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            failure = null;
                            break;
                        }
                        failure = failures[i];
                        if (Intrinsics.areEqual(failure.code(), json.optString("failureCode"))) {
                            break;
                        }
                        i++;
                    }
                    if (failure == null) {
                        failure = UpdateFailure.INTERRUPTED;
                    }
                } else {
                    failure = null;
                }
                loaded = new UpdateSnapshot(state, progress, release, taskId, failure != null ? failure.message() : null, replacement, stage, attempt != 0 ? Integer.valueOf(attempt) : null, failure != null ? failure.code() : null);
            }
        } catch (Throwable th) {
            loaded = ResultKt.createFailure(th);
        }
        UpdateSnapshot empty = new UpdateSnapshot(null, 0.0, null, null, null, null, null, null, null, 511);
        // The fallback is cached as well, so a bad stored value is not parsed again until
        // saveSnapshot replaces it.
        snapshot = (UpdateSnapshot) (loaded instanceof Result.Failure ? empty : loaded);
        return snapshot;
    }

    /**
     * With commit true the write is committed synchronously and a failed commit throws; otherwise it
     * is applied in the background. Either way the cache is updated before the write.
     */
    public static void saveSnapshot(Context context, UpdateSnapshot state, boolean commit) {
        try {
            String id = state.taskId;
            JSONObject json = new JSONObject(state.toJson());
            // toJson leaves out the task id, so it is added under "id", the key loadSnapshot reads
            // back.
            if (id != null) {
                json.put("id", id);
            }
            SharedPreferences.Editor editor = context.getSharedPreferences("bark_update_download", Context.MODE_PRIVATE).edit().putString("task", json.toString());
            snapshot = state;
            if (!commit) {
                editor.apply();
            } else {
                if (!editor.commit()) {
                    throw new IllegalStateException("Check failed.");
                }
            }
        } catch (Throwable th) {
            // JSON and storage errors, and the failed-commit check, leave as unchecked throws.
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Keeps process-wide static state linking a Flutter method channel to native VPN controls: a
 * pending enable request, attach and foreground flags, a session start time, and a per-user
 * transport preference stored in a private SharedPreferences file. register opens the channel and
 * detach tears it down. Both call TransportProbeManager.incrementCounter and flip
 * flutterOwnsTransportChecks. request stores a wanted on/off state. signalSessionReady sends it as
 * setEnabled only while attached and inForeground are both true and the request is at most 60
 * seconds old. Channel work runs through launchBridge on a supervisor scope on the IO dispatcher.
 */
package com.zenbefen.zenbefen;

import platform.channel.DispatchHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;

import kotlin.collections.SetsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.update.AppPreferences;
import app.update.ControlTask;
import app.update.PersonalAccessStore;
import app.update.ResultPoster;
import app.update.TransportPreference;

import kotlin.text.StringsKt;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import kotlin.jvm.functions.Function0;

import kotlin.Result.Failure;

/** Bridges system control requests between the Flutter UI and native components. */
public final class BarkSystemControl {
    private static final String PREFERENCES = "bark_system_control";
    private static final String TRANSPORT_PREFERENCE = "transportPreference";
    public static MethodChannel methodChannel;
    public static boolean attached;
    public static boolean inForeground;
    /**
     * Null means no request is waiting. signalSessionReady resets it to null before sending, so
     * each request is delivered at most once.
     */
    public static Boolean pendingRequest;
    /**
     * Uses elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock
     * changes, so the 60-second age check is not thrown off by clock edits.
     */
    public static long requestTimeMillis;
    public static volatile boolean flutterOwnsTransportChecks;
    /**
     * Zero means no session is running. It is volatile so a reader on another thread sees the
     * latest start or stop.
     */
    public static volatile long sessionStartedAt;
    public static final BarkSystemControl INSTANCE = new BarkSystemControl();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CoroutineScope scope;

    static {
        // A supervisor job keeps one failed coroutine started by launchBridge from cancelling the
        // scope and the other launches in it.
        CompletableJob job = SupervisorKt.SupervisorJob(null);
        CoroutineDispatcher ioWorker = Dispatchers.getIO();
        scope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getIO()));
    }

    private BarkSystemControl() {
    }

    /**
     * Resets attached to false, so a pending request waits until something marks the bridge
     * attached again.
     */
    public static void register(FlutterEngine engine) {
        flutterOwnsTransportChecks = true;
        TransportProbeManager manager = TransportProbeManager.INSTANCE;
        manager.incrementCounter();
        BarkSystemControl.attached = false;
        // The channel name must match the one used on the Dart side, or calls are not delivered.
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.example.barkvpn/system-control");
        channel.setMethodCallHandler(new DispatchHandler(5));
        methodChannel = channel;
    }

    /**
     * Builds a ResultPoster from producer and methodResult and launches it on scope. The caller
     * returns at once, and the work runs on an IO thread.
     */
    public static void launchBridge(MethodChannel.Result methodResult, Function0 producer) {
        ResultPoster poster = new ResultPoster(producer, methodResult, null);
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, poster);
    }

    /**
     * Only records the request; nothing is sent until signalSessionReady runs with the channel
     * attached and the app in the foreground. A later call overwrites an earlier one.
     */
    public final void request(boolean enabled) {
        pendingRequest = Boolean.valueOf(enabled);
        requestTimeMillis = SystemClock.elapsedRealtime();
    }

    public static void onForeground(boolean foreground) {
        inForeground = foreground;
        // Coming to the foreground retries delivery of any pending request.
        if (foreground) {
            signalSessionReady();
        }
    }

    /** Forwards a pending enable request to Flutter if it is at most a minute old. */
    public static void signalSessionReady() {
        Boolean bool = pendingRequest;
        if (bool == null || !attached || !inForeground) {
            return;
        }
        // The request is cleared before the age check, so a stale request is dropped rather than
        // kept. Example: a request made 61000 ms ago is discarded and nothing is sent.
        pendingRequest = null;
        if (SystemClock.elapsedRealtime() - requestTimeMillis > 60000L) {
            return;
        }
        MethodChannel methodChannel2 = methodChannel;
        if (methodChannel2 != null) {
            // No result callback is passed, so Flutter's reply is ignored.
            methodChannel2.invokeMethod("setEnabled", bool, null);
        }
    }

    public static void detach() {
        attached = false;
        inForeground = false;
        MethodChannel methodChannel2 = methodChannel;
        if (methodChannel2 != null) {
            // Removing the handler stops the engine from routing calls here. Clearing the field
            // means later signalSessionReady calls send nothing.
            methodChannel2.setMethodCallHandler(null);
        }
        methodChannel = null;
        flutterOwnsTransportChecks = false;
        TransportProbeManager manager = TransportProbeManager.INSTANCE;
        manager.incrementCounter();
    }

    public final void sessionStarted() {
        if (sessionStartedAt == 0L) {
            sessionStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public final void sessionStopped() {
        sessionStartedAt = 0L;
    }

    /**
     * With manualTransportPolicy off, every mode is allowed. With it on, a mode passes only if the
     * manualFingerprints JSON maps its id to its exact fingerprint. Missing stored JSON or a parse
     * error denies the mode.
     */
    public static boolean allowsMode(BarkModeStore.Mode mode) {
        SharedPreferences preferences = PREFERENCES();
        if (!preferences.getBoolean("manualTransportPolicy", false)) {
            return true;
        }
        try {
            SharedPreferences preferences2 = PREFERENCES();
            String string = preferences2.getString("manualFingerprints", null);
            if (string == null) {
                return false;
            }
            JSONObject jSONObject = new JSONObject(string);
            String optString = jSONObject.optString(mode.getId(), "");
            return Objects.equals(optString, mode.getFingerprint());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the selected mode resolves in BarkModeStore. Otherwise true only when manual
     * policy is off, the stored selected id is non-blank and equals prepared, and
     * flutter.active_config_path names an existing file.
     */
    public final boolean canStartCached() {
        if (BarkModeStore.INSTANCE.mode(BarkModeStore.INSTANCE.getSelected()) != null) {
            return true;
        }
        SharedPreferences preferences = PREFERENCES();
        if (preferences.getBoolean("manualTransportPolicy", false)) {
            return false;
        }
        SharedPreferences preferences2 = PREFERENCES();
        String selected = preferences2.getString("selected", null);
        if (selected != null && !StringsKt.isBlank(selected)) {
            SharedPreferences preferences3 = PREFERENCES();
            if (selected.equals(preferences3.getString("prepared", null)) && !StringsKt.isBlank(AppPreferences.getPreferences().getString("flutter.active_config_path", ""))) {
                if (new File(AppPreferences.getPreferences().getString("flutter.active_config_path", "")).isFile()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns the monotonic start time into epoch millis: now minus the time elapsed since start.
     * Example: wall clock 1000000, elapsedRealtime 50000 and a start at 20000 give 970000. Returns
     * null when no session is running.
     */
    public final Long connectedAt$app_release() {
        long startedAt = sessionStartedAt;
        if (startedAt > 0) {
            return Long.valueOf(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - startedAt));
        }
        return null;
    }

    public final boolean getFlutterOwnsTransportChecks$app_release() {
        return flutterOwnsTransportChecks;
    }

    /**
     * Returns a preference only when owner is the current user and also matches the owner saved in
     * the JSON. A missing key or a parse error lands in the Failure branch and yields null.
     */
    public static TransportPreference transportPreference(String owner) {
        Object result;
        try {
            if (!Objects.equals(new PersonalAccessStore(Application.instance).currentUserId(), owner)) {
                return null;
            }
            SharedPreferences sharedPreferences = PREFERENCES();
            String stored = sharedPreferences.getString(TRANSPORT_PREFERENCE, null);
            if (stored == null) {
                return null;
            }
            JSONObject jSONObject = new JSONObject(stored);
            String storedOwner = jSONObject.getString("owner");
            if (!Objects.equals(storedOwner, owner)) {
                return null;
            }
            boolean enabled = jSONObject.getBoolean("enabled");
            String transport = jSONObject.getString("transport");
            String revision = jSONObject.getString("revision");
            result = new TransportPreference(enabled, transport, revision);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        return result instanceof Failure ? null : (TransportPreference) result;
    }

    public final void transportSessionChanged$app_release() {
        mainHandler.post(new ControlTask("sessionChanged", 0));
    }

    public static void transportObservationsAvailable() {
        mainHandler.post(new ControlTask("transportObservationsAvailable", 0));
    }

    public static SharedPreferences PREFERENCES() {
        // Opens the private bark_system_control file from the application context on every call.
        return Application.instance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Checks the map from Flutter. owner and transport must be strings, enabled must be a Boolean,
     * owner must be the current user, and transport must be one of three allowed names. Any failed
     * check returns false without writing.
     */
    public final boolean storeTransportPreference(Map map) throws JSONException {
        Object ownerValue = map.get("owner");
        String owner = ownerValue instanceof String ? (String) ownerValue : null;
        if (owner == null) {
            return false;
        }
        Object enabledValue = map.get("enabled");
        Boolean bool = enabledValue instanceof Boolean ? (Boolean) enabledValue : null;
        if (bool == null) {
            return false;
        }
        boolean enabled = bool.booleanValue();
        Object transportValue = map.get("transport");
        String transport = transportValue instanceof String ? (String) transportValue : null;
        if (transport == null) {
            return false;
        }
        if (!Objects.equals(new PersonalAccessStore(Application.instance).currentUserId(), owner)) {
            return false;
        }
        if (!SetsKt.setOf(new String[]{"vless-ws", "ss2022", "hysteria2"}).contains(transport)) {
            return false;
        }
        // With onlyIfMissing true, an existing readable preference is kept and reported as
        // success.
        if (Objects.equals(map.get("onlyIfMissing"), Boolean.TRUE) && transportPreference(owner) != null) {
            return true;
        }
        JSONObject jSONObject = new JSONObject();
        JSONObject jSONObjectPut = jSONObject.put("owner", owner);
        JSONObject jSONObjectPut2 = jSONObjectPut.put("enabled", enabled);
        JSONObject jSONObjectPut3 = jSONObjectPut2.put("transport", transport);
        // Each write gets a new random revision, so two writes with equal fields still differ.
        JSONObject jSONObjectPut4 = jSONObjectPut3.put("revision", UUID.randomUUID().toString());
        SharedPreferences preferences = PREFERENCES();
        SharedPreferences.Editor editor = preferences.edit();
        String json = jSONObjectPut4.toString();
        // commit writes synchronously and reports the outcome. The counter is bumped only after
        // the write has succeeded.
        boolean committed = editor.putString(TRANSPORT_PREFERENCE, json).commit();
        if (committed) {
            TransportProbeManager manager = TransportProbeManager.INSTANCE;
            manager.incrementCounter();
        }
        return committed;
    }
}

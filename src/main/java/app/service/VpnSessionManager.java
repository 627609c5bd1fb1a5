/*
 * Drives one VPN service instance through start, live transport switching and stop, tying a native
 * core reached over gRPC to the tunnel descriptor and to state shared by every instance.
 * handleStartCommand claims a new start generation from startState and decides from the stored
 * user intent and the start flags whether to proceed. It then shows the foreground notification
 * and launches StartVpnCoroutine. stopVpn asks startState to stop and, when it agrees, launches
 * StopVpnCoroutine. applyConfig moves a running managed mode from one variant to another by
 * stopping the core and calling startCore, and restarts the previous variant when the new one
 * fails. A session must first be claimed in pendingSession under the static lock before
 * isSessionCurrent, and therefore startCore, will accept it.
 */
package app.service;

import com.zenbefen.zenbefen.Application;
import app.core.AppRestrictions;
import kotlin.io.CloseableKt;
import kotlin.ResultKt;
import androidx.core.content.ContextCompat;
import kotlinx.coroutines.Dispatchers;
import app.core.SessionGuard;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.ParcelFileDescriptor;

import app.update.AppPreferences;
import app.update.ProbeAction;
import app.update.NetworkProbe;
import app.update.PersonalAccessStore;
import app.update.ProbePath;
import app.update.SnapshotHolder;

import app.bridge.StartFlags;

import com.zenbefen.core.api.v2.hcore.CoreClient;
import com.zenbefen.core.api.v2.hcore.CoreInfoResponse;
import com.zenbefen.core.api.v2.hcore.CoreStates;
import com.zenbefen.core.api.v2.hcore.MessageType;
import com.zenbefen.core.api.v2.hcore.StartRequest;
import com.zenbefen.core.libbox.PlatformInterface;
import com.zenbefen.core.mobile.Mobile;
import com.zenbefen.zenbefen.BarkModeStore;
import com.zenbefen.zenbefen.BarkSystemControl;
import com.zenbefen.zenbefen.ManagedMode;
import com.zenbefen.zenbefen.R;
import com.zenbefen.zenbefen.TransportProbeManager;
import com.zenbefen.zenbefen.TransportVariant;
import com.zenbefen.zenbefen.bg.BoxService;
import com.zenbefen.zenbefen.bg.ServiceBinder;

import com.squareup.wire.GrpcCall;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;

import kotlinx.coroutines.CoroutineStart;

import kotlinx.coroutines.CoroutineScope;

import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import okhttp3.Request;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;
import kotlinx.coroutines.channels.BufferOverflow;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.JobKt;
import app.transport.ServiceSet;

import okio.ByteString;

import app.grpc.GrpcClients;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.Pair;
import kotlin.Unit;

import app.prefs.ServiceProvider;

import app.receiver.CloseReceiver;

import com.zenbefen.zenbefen.constant.Alert;
import com.zenbefen.zenbefen.constant.Status;

import app.callback.StatusCallback;

import androidx.lifecycle.MutableLiveData;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

/**
 * Instance fields describe one service lifetime, while the static members are shared by every
 * instance in the process.
 */
public final class VpnSessionManager {

    // ─── Companion object ────────────────────────────────────────────────────────

    public static volatile boolean vpnActive;
    /**
     * Static helpers used here for owned config files, the established-service lookup, the stored
     * user intent and the confirmation HTTP client.
     */
    public static final BoxService.Companion companion = BoxService.Companion;
    /**
     * With no replay and no extra buffer, an emit with no subscribers is dropped, and an emit with
     * subscribers suspends until each subscriber has taken the value.
     */
    public static final MutableSharedFlow<Object> sessionBus = SharedFlowKt.MutableSharedFlow(0, 0, BufferOverflow.SUSPEND);
    /**
     * isSessionCurrent requires this guard to report the calling instance as the owner of the
     * session.
     */
    public static final SessionGuard sessionGuard = new SessionGuard();
    /**
     * handleStartCommand adds an instance here, under the set's own monitor, each time it claims a
     * new generation.
     */
    public static final ServiceSet activeServices = new ServiceSet();
    /**
     * Per-request started-by-user overrides; handleStartCommand reads the entry for its request
     * and then removes it, so each entry is used at most once.
     */
    public static final StartFlags startFlags = new StartFlags();
    /**
     * Process-wide monitor guarding activeConfig, pendingSession, the start decision and the stop
     * transition; applyTunDescriptor takes it before the instance's own monitor.
     */
    public static final Object lock = new Object();
    // Serializes work on the native core (start, wake, transport replacement) across sessions.
    public static final Mutex scheduler = MutexKt.Mutex(false);
    /**
     * These lazies are filled by the ServiceProvider factories in the static initializer on first
     * access, not at class load.
     */
    public static final Lazy<OkHttpClient> confirmationClientLazy;
    public static final Lazy<SharedPreferences> intentPrefsLazy;
    public static final Lazy<SnapshotHolder> userIntentLazy;
    public static final LinkedHashMap<String, String> registry;

    // ─── Instance fields ────────────────────────────────────────────────────────

    public String startRequest;
    /**
     * Intent revision this start answers; isSessionCurrent compares it with the session's intent,
     * and it falls back to the stored user intent's revision when the start intent has none.
     */
    public String intentRevision;
    /**
     * Mode id captured from the stored user intent at start; while a descriptor is held it is
     * published through BarkModeStore.setActive.
     */
    public String activeProfileId;
    /**
     * Keeps the close receiver from being registered twice across repeated start commands.
     */
    public boolean receiverRegistered;
    public boolean foregroundStarted;
    /**
     * Read and written under this instance's monitor; applyTunDescriptor closes the old descriptor
     * when a different one replaces it.
     */
    public ParcelFileDescriptor tunDescriptor;
    /**
     * Config the core last came up with in startCore; applyConfig compares it by reference to
     * detect a change made by another thread.
     */
    public ActiveOwnedConfig activeConfig;
    /**
     * The only session isSessionCurrent will accept; applyConfig holds it for the length of a
     * variant switch and clears it on every exit.
     */
    public TransportProbeSession pendingSession;
    public final Service service;
    /**
     * Same object as the platform interface, cast to Service; construction throws
     * ClassCastException if it is not one.
     */
    public final Service platformService;
    /**
     * Holds the IDLE/STARTING state, a closed flag and the generation counter that
     * ensureNotCancelled checks against.
     */
    public final ServiceStateHolder startState;
    public final CoroutineScope serviceScope;
    /**
     * Status shared with the binder and the notification; it begins as Stopped.
     */
    public final MutableLiveData<Status> stateHolder;
    public final ServiceBinder binder;
    public final ServiceNotification notifier;
    public final CoreFlags coreFlags;
    // Completed once a start has run to its end.
    public final CompletableJob startFinalizer;
    public String displayName;
    public final CloseReceiver closeReceiver;

    static {
        confirmationClientLazy = LazyKt.lazy(new ServiceProvider(18));
        intentPrefsLazy = LazyKt.lazy(new ServiceProvider(19));
        userIntentLazy = LazyKt.lazy(new ServiceProvider(20));
        registry = new LinkedHashMap<>();
    }

    // ─── Constructor ────────────────────────────────────────────────────────────

    public VpnSessionManager(Service service, PlatformInterface platformInterface) {
        this.service = service;
        platformService = (Service) platformInterface;
        ServiceStateHolder state = new ServiceStateHolder();
        // A fresh holder starts IDLE, so the first handleStartCommand can move it to STARTING and
        // claim a generation.
        state.state = ServiceState.IDLE;
        startState = state;
        // The supervisor job keeps one failed coroutine from cancelling its siblings, and the IO
        // dispatcher suits the blocking gRPC and HTTP calls made here.
        CompletableJob job = SupervisorKt.SupervisorJob(null);
        serviceScope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getIO()));
        stateHolder = new MutableLiveData<>(Status.Stopped);
        binder = new ServiceBinder(stateHolder);
        notifier = new ServiceNotification(stateHolder, service);
        coreFlags = new CoreFlags();
        // Created as a child of the scope's job, so cancelling that job also cancels this one.
        startFinalizer = JobKt.Job(job);
        // Fixed fallback shown until a profile name is read at start.
        displayName = "Barkov";
        closeReceiver = new CloseReceiver(this);
    }

    // ─── Static methods ─────────────────────────────────────────────────────────

    public static final void ensureNotCancelled(VpnSessionManager manager, long generation) {
        // Throws unless startState still treats the captured generation as active; start steps
        // call this between stages to abandon work for a superseded start.
        if (!manager.startState.isActiveGeneration(generation)) {
            throw new IllegalStateException("VPN startup was cancelled");
        }
    }

    // Switches the running session from one variant of a managed mode to another,
    // falling back to the previous variant when the new one does not come up.
    public static final TransitionOutcome applyConfig(
        VpnSessionManager manager,
        TransportProbeSession session,
        ProbePath path,
        TransportVariant from,
        TransportVariant to,
        Function0 check
    ) {
        // Both variants must share this mode id; only the variant changes.
        String id = from.mode.getId();
        // Skips when the ids differ, when the fingerprints are equal (nothing to switch), or when
        // the probe path belongs to another session.
        if (!Intrinsics.areEqual(to.mode.getId(), id)
            || Intrinsics.areEqual(to.mode.getFingerprint(), from.mode.getFingerprint())
            || !path.session.equals(session)) {
            return TransitionOutcome.SKIPPED;
        }
        ActiveOwnedConfig current;
        // Snapshot taken under the lock and compared by reference later to spot a concurrent
        // change.
        synchronized (lock) {
            current = manager.activeConfig;
        }
        // The running config must belong to the same mode, otherwise this session is not running
        // it.
        if (current == null || !Intrinsics.areEqual(current.modeId, id)) {
            return TransitionOutcome.SKIPPED;
        }
        BarkModeStore store = BarkModeStore.INSTANCE;
        ActiveOwnedConfig fromConfig = companion.ownedConfig(id, store.file(from.mode));
        // The source variant's file must still hash to what is running; otherwise the core is not
        // actually on that variant.
        if (fromConfig == null || !Intrinsics.areEqual(fromConfig.sha256, current.sha256)) {
            return TransitionOutcome.SKIPPED;
        }
        ActiveOwnedConfig toConfig = companion.ownedConfig(id, store.file(to.mode));
        // A missing target file, or one with the same hash as the source, leaves nothing to apply.
        if (toConfig == null || Intrinsics.areEqual(toConfig.sha256, fromConfig.sha256)) {
            return TransitionOutcome.SKIPPED;
        }
        ManagedMode managed = store.managedMode$app_release(id);
        // Both variants must still be listed for the mode, since the stored modes can change
        // between the probe and this call.
        if (managed == null || !managed.variants.values().contains(from) || !managed.variants.values().contains(to)) {
            return TransitionOutcome.SKIPPED;
        }
        Object portResult;
        try {
            // A missing or empty options string makes the JSONObject constructor throw, and a
            // missing key makes getInt throw; either becomes a failure and so SKIPPED.
            String optionsJson = AppPreferences.getPreferences().getString("config_options_json", "");
            Intrinsics.checkNotNull(optionsJson);
            portResult = new JSONObject(optionsJson).getInt("mixed-port");
        } catch (Throwable th) {
            portResult = ResultKt.createFailure(th);
        }
        Integer port = (Integer) (portResult instanceof Result.Failure ? null : portResult);
        if (port == null) {
            return TransitionOutcome.SKIPPED;
        }
        int mixedPort = port;
        // The port must be in 1..65535; for example 0 or 65536 both skip.
        if (1 > mixedPort || mixedPort >= 65536) {
            return TransitionOutcome.SKIPPED;
        }
        boolean claimed = false;
        synchronized (lock) {
            // Every earlier check is repeated under the lock, because activeConfig, the
            // established service and the path can change while the files are being read.
            if (manager.activeConfig == current) {
                // The pair's second element is the session of the established service, compared
                // with the caller's session.
                Pair pending = companion.findEstablishedService$app_release(id);
                if (Intrinsics.areEqual(pending != null ? (TransportProbeSession) pending.getSecond() : null, session)) {
                    if (NetworkProbe.INSTANCE.isPathValid(path) && verifyStoredConfig(check, path, toConfig)) {
                        // Setting pendingSession is what makes isSessionCurrent accept this
                        // session. It is set under the same lock as the re-checks and cleared on
                        // every exit below.
                        manager.pendingSession = session;
                        claimed = true;
                    }
                }
            }
        }
        if (!claimed) {
            return TransitionOutcome.SKIPPED;
        }
        TransitionOutcome outcome;
        try {
            // Tries the target variant first; when stopping or starting fails, it restarts the
            // previous variant only if this session is still current and the network and stored
            // files allow it.
            if (manager.stopCore()
                && manager.startCore(session, to.mode, toConfig, mixedPort,
                    new ProbeAction(check, path, manager, toConfig))) {
                outcome = TransitionOutcome.APPLIED;
            } else if (manager.isSessionCurrent(session, id)
                && canRestoreSession(manager, id, fromConfig, managed, from)
                && manager.stopCore()
                && manager.startCore(session, from.mode, fromConfig, mixedPort,
                    new RestoreAllowedReference(manager, id, fromConfig, managed, from))) {
                outcome = TransitionOutcome.RESTORED;
            } else {
                outcome = TransitionOutcome.FAILED;
            }
        } catch (Throwable th) {
            // Any throwable stops the VPN with default reason, message and force, and clears
            // pendingSession before rethrowing, so the claim never outlives this call.
            stopVpn(manager, null, null, false, 15);
            synchronized (lock) {
                manager.pendingSession = null;
            }
            TransportProbeManager.incrementCounter();
            BarkSystemControl.INSTANCE.transportSessionChanged$app_release();
            throw th;
        }
        // With neither variant running, the VPN is stopped using mask 15, so reason, message and
        // force all take their defaults.
        if (outcome == TransitionOutcome.FAILED) {
            stopVpn(manager, null, null, false, 15);
        }
        // Released on the normal path as well as the exceptional one, so no later call sees this
        // session as current.
        synchronized (lock) {
            manager.pendingSession = null;
        }
        // Runs only after a successful claim, so the counter moves once per attempted switch,
        // whatever its outcome.
        TransportProbeManager.incrementCounter();
        BarkSystemControl.INSTANCE.transportSessionChanged$app_release();
        return outcome;
    }

    // Sends a probe request through the local mixed proxy and expects HTTP 204.
    public static boolean checkProxyConnectivity(int port) {
        Object result;
        try {
            // The probe goes through the core's local mixed proxy on loopback, so a 204 shows
            // traffic passes through the new core.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
            OkHttpClient.Builder builder = companion.getConfirmationClient().newBuilder();
            // Follows OkHttp's own proxy setter: when the proxy changes, the copied route database
            // is dropped so routes learned without this proxy are not reused.
            if (!proxy.equals(builder.getProxy$okhttp())) {
                builder.setRouteDatabase$okhttp(null);
            }
            builder.setProxy$okhttp(proxy);
            // Built from the copied builder, so it keeps the shared client's other settings.
            OkHttpClient client = new OkHttpClient(builder);
            Request.Builder requestBuilder = new Request.Builder();
            // A run may point the check at its own server (zenbefen.probe.base, NetworkProbe.probeUrl).
            requestBuilder.url(NetworkProbe.INSTANCE.probeUrl("https://www.youtube.com/generate_204"));
            requestBuilder.header("Cache-Control", "no-cache");
            Request request = requestBuilder.build();
            // Blocking call on the caller's thread; callers run on the IO scope.
            Response response = client.newCall(request).execute();
            boolean ok;
            // The response is closed on both the normal and the throwing path, as Kotlin's use
            // would do.
            try {
                ok = response.code() == 204;
            } catch (Throwable th) {
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            CloseableKt.closeFinally(response, null);
            result = ok;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // Any failure to connect, time out or read the response reads as false, and so does any
        // status other than 204.
        return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }

    public static final boolean canRestoreSession(
        VpnSessionManager manager,
        String id,
        ActiveOwnedConfig config,
        ManagedMode managed,
        TransportVariant variant
    ) {
        Object result;
        try {
            // The tracked network is preferred; the active network is used only when none is
            // tracked, and having neither means no restore.
            ConnectivityManager connectivityManager = (ConnectivityManager) Application.connectivityManager.getValue();
            Network network = NetworkTracker.currentNetwork;
            if (network == null && (network = connectivityManager.getActiveNetwork()) == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                return false;
            }
            boolean usable;
            // The network must not be a VPN, must offer internet and must expose a non-empty
            // interface name; a VPN network, for example, fails the first test.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                String interfaceName = linkProperties != null ? linkProperties.getInterfaceName() : null;
                usable = interfaceName != null && interfaceName.length() != 0;
            } else {
                usable = false;
            }
            result = usable;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // An exception while querying connectivity counts as an unusable network.
        if (!(Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result)) {
            return false;
        }
        if (AppRestrictions.isRestricted(Application.instance)) {
            return false;
        }
        ManagedMode currentMode = BarkModeStore.INSTANCE.managedMode$app_release(id);
        // The mode must still exist under the same name and still list the variant being restored.
        if (currentMode == null || !currentMode.mode.getName().equals(managed.mode.getName()) || !currentMode.variants.values().contains(variant)) {
            return false;
        }
        // Re-hashes the file on disk; a missing file gives a null stored config, so the comparison
        // fails.
        ActiveOwnedConfig stored = companion.ownedConfig(config.modeId, new File(config.path));
        return Intrinsics.areEqual(config.sha256, stored != null ? stored.sha256 : null);
    }

    public static final boolean verifyStoredConfig(Function0 check, ProbePath path, ActiveOwnedConfig config) {
        Object result;
        try {
            // The caller's check may throw; that is treated as a failed check.
            result = check.invoke();
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        if ((Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result)) {
            // Beyond the check passing, the app must be unrestricted, the probe path still active,
            // and the file on disk still match the expected hash.
            if (!AppRestrictions.isRestricted(Application.instance) && NetworkProbe.INSTANCE.isPathActive(path)) {
                ActiveOwnedConfig stored = companion.ownedConfig(config.modeId, new File(config.path));
                if (Intrinsics.areEqual(config.sha256, stored != null ? stored.sha256 : null)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Bits of defaultsMask reset reason, message and force to their defaults.
    public static void stopVpn(VpnSessionManager manager, Alert reason, String message, boolean force, int defaultsMask) {
        // For example, mask 12 sets bits 4 and 8: only force is reset, while the reason and
        // message passed in are kept; mask 15 resets all three.
        if ((defaultsMask & 1) != 0) {
            reason = null;
        }
        if ((defaultsMask & 2) != 0) {
            message = null;
        }
        if ((defaultsMask & 4) != 0) {
            force = false;
        }
        // When startState.stop returns false, stopVpn returns without refreshing the intent or
        // launching the stop coroutine.
        synchronized (lock) {
            if (!manager.startState.stop(force, false)) {
                return;
            }
            companion.refreshStartedIntent();
        }
        // Teardown runs in the coroutine, so this method returns before the core and descriptor
        // are released.
        BuildersKt.launch(manager.serviceScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StopVpnCoroutine(manager, reason, message));
    }

    // The Kotlin call forms: every default, or a reason and message with force off.
    public final void stopVpn() {
        stopVpn(this, null, null, false, 15);
    }

    public final void stopVpn(Alert reason, String message) {
        stopVpn(this, reason, message, false, 12);
    }

    public final void ensureNotCancelled(long generation) {
        ensureNotCancelled(this, generation);
    }

    // ─── Instance methods ───────────────────────────────────────────────────────

    public final boolean stopCore() {
        // Unit is a non-Failure sentinel, so an untouched value reads as success.
        Object second = Unit.INSTANCE;
        Object first;
        try {
            // Releases the descriptor first; passing null skips the cancellation check in
            // applyTunDescriptor.
            applyTunDescriptor(null);
            first = second;
        } catch (Throwable th) {
            first = ResultKt.createFailure(th);
        }
        boolean firstFailed = first instanceof Result.Failure;
        // Mobile.stop runs even if releasing the descriptor failed, so the core is always asked to
        // stop.
        try {
            Mobile.stop();
        } catch (Throwable th) {
            second = ResultKt.createFailure(th);
        }
        // Reports success only when both steps completed without throwing.
        return !(second instanceof Result.Failure) && !firstFailed;
    }

    public final synchronized ParcelFileDescriptor getTunDescriptor() {
        return tunDescriptor;
    }

    public final int handleStartCommand(Intent intent) {
        Long generation;
        boolean shouldStart;
        // The claim, the intent snapshot and the start decision happen under one lock, so a
        // concurrent stop or switch cannot see them half done.
        synchronized (lock) {
            String requestExtra;
            // A null intent, as the system delivers on a sticky restart, yields null extras.
            if (intent != null) {
                requestExtra = intent.getStringExtra("org.example.barkvpn.SERVICE_START_REQUEST");
            } else {
                requestExtra = null;
            }
            String revisionExtra;
            if (intent != null) {
                revisionExtra = intent.getStringExtra("org.example.barkvpn.VPN_INTENT_REVISION");
            } else {
                revisionExtra = null;
            }
            ServiceStateHolder serviceStateHolder = startState;
            synchronized (serviceStateHolder) {
                // Only a holder that is not closed and is IDLE can be claimed; the generation goes
                // up by one, for example 3 to 4, and that value becomes this start's generation.
                if (!serviceStateHolder.closed && serviceStateHolder.state == ServiceState.IDLE) {
                    serviceStateHolder.state = ServiceState.STARTING;
                    generation = serviceStateHolder.generation += 1L;
                } else {
                    generation = null;
                }
            }
            // Request id, revision and profile are recorded only for a claimed start, and the
            // instance joins the shared service set.
            if (generation != null) {
                startRequest = requestExtra;
                intentRevision = revisionExtra == null
                    ? companion.getUserIntent().snapshot.revision
                    : revisionExtra;
                activeProfileId = companion.getUserIntent().snapshot.modeID;
                ServiceSet serviceSet = activeServices;
                synchronized (serviceSet) {
                    serviceSet.items.add(this);
                }
            }
            String currentUserId = new PersonalAccessStore(Application.instance).currentUserId();
            // A start needs a signed-in user and no app restriction; otherwise shouldStart stays
            // false.
            if (currentUserId != null && !AppRestrictions.isRestricted(Application.instance)) {
                StartFlags flags = startFlags;
                // The stored preference is the default; a per-request flag overrides it, and a
                // request equal to the cleared request (case-sensitive) forces false.
                boolean startedByUser = AppPreferences.getPreferences().getBoolean("flutter.started_by_user", false);
                synchronized (flags) {
                    if (requestExtra != null) {
                        if (flags.started.containsKey(requestExtra)) {
                            startedByUser = Intrinsics.areEqual(flags.started.get(requestExtra), Boolean.TRUE);
                        } else if (StringsKt.equals(requestExtra, flags.clearedRequest, false)) {
                            startedByUser = false;
                        }
                    }
                }
                // The stored user intent must also still match the revision this start is
                // answering.
                shouldStart = startedByUser
                    && companion.getUserIntent().matches(intentRevision, true);
            } else {
                shouldStart = false;
            }
            // The per-request flag is consumed whether or not this call claimed a start.
            synchronized (startFlags) {
                startFlags.started.remove(requestExtra);
            }
            // With no new claim and no active session, the started intent is refreshed so it no
            // longer describes a running VPN.
            if (generation == null && !startState.isActive()) {
                companion.refreshStartedIntent();
            }
        }
        if (generation != null) {
            long startGeneration = generation;
            // True unless the intent explicitly marks the start as managed by the UI layer.
            boolean notFlutterManaged = !(intent != null
                && intent.getBooleanExtra("org.example.barkvpn.FLUTTER_MANAGED_START", false));
            stateHolder.setValue(Status.Starting);
            try {
                // The receiver is not exported, so only this app can deliver the close action;
                // device idle changes also reach it.
                if (!receiverRegistered) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.zenbefen.app.SERVICE_CLOSE");
                    intentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
                    ContextCompat.registerReceiver(service, closeReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                    receiverRegistered = true;
                }
                String profileName = AppPreferences.getPreferences().getString("flutter.active_profile_name", "");
                Intrinsics.checkNotNull(profileName);
                // A blank stored profile name falls back to the default display name.
                if (StringsKt.isBlank(profileName)) {
                    profileName = "Barkov";
                }
                displayName = profileName;
                // Showing the notification marks the service as foreground; any failure in this
                // setup stops the VPN below.
                notifier.show(R.string.vpn_status_starting, profileName);
                foregroundStarted = true;
            } catch (Exception e) {
                // Mask 12 keeps the StartService alert and the exception message and resets only
                // force.
                stopVpn(this, Alert.StartService, e.getMessage(), false, 12);
                return Service.START_NOT_STICKY;
            }
            // The generation is checked again because a stop may have come in while the receiver
            // and notification were set up.
            if (shouldStart && startState.isActiveGeneration(startGeneration)) {
                BuildersKt.launch(serviceScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartVpnCoroutine(this, startGeneration, notFlutterManaged));
                // Sticky, so the system restarts the service if it is killed during the start.
                return Service.START_STICKY;
            }
            stopVpn(this, null, null, false, 15);
            return Service.START_NOT_STICKY;
        }
        // A command that claims nothing leaves stickiness as it was: sticky while a session is
        // active, otherwise not.
        return !startState.isActive() ? Service.START_NOT_STICKY : Service.START_STICKY;
    }

    public final boolean isSessionCurrent(TransportProbeSession session, String profileId) {
        boolean current;
        synchronized (lock) {
            // Only the session that claimed pendingSession can be current.
            if (Intrinsics.areEqual(pendingSession, session)) {
                SnapshotHolder userIntent = companion.getUserIntent();
                // Every condition must hold: the stored intent still matches the session's intent
                // and mode, this start answered that same revision and profile, startState is
                // active, the guard owns this instance, the core is ready, and the status is
                // Started.
                current = userIntent.matches(session.intent, true)
                    && Intrinsics.areEqual(companion.getUserIntent().snapshot.modeID, profileId)
                    && Intrinsics.areEqual(intentRevision, session.intent)
                    && Intrinsics.areEqual(activeProfileId, profileId)
                    && startState.isActive()
                    && sessionGuard.ownsSession(this)
                    && coreFlags.coreReady
                    && stateHolder.getValue() == Status.Started;
            } else {
                current = false;
            }
        }
        return current;
    }

    public final void applyTunDescriptor(ParcelFileDescriptor descriptor) {
        try {
            // The static lock is taken before the instance monitor here, the same order the rest
            // of the class uses.
            synchronized (lock) {
                synchronized (this) {
                    // A new descriptor is accepted only while the start is active and any pending
                    // session's intent still matches the stored intent; otherwise it is closed and
                    // the start counts as cancelled.
                    if (descriptor != null) {
                        boolean allowed = false;
                        if (startState.isActive()) {
                            TransportProbeSession pending = pendingSession;
                            if (pending == null
                                || companion.getUserIntent().matches(pending.intent, true)) {
                                allowed = true;
                            }
                        }
                        if (!allowed) {
                            try {
                                descriptor.close();
                            } catch (Throwable th) {
                                // A failing close is swallowed so the cancellation exception below
                                // is the one reported.
                                ResultKt.createFailure(th);
                            }
                            throw new IllegalStateException("VPN startup was cancelled");
                        }
                    }
                    ParcelFileDescriptor previous = tunDescriptor;
                    // Passing the same descriptor again does not close it.
                    if (previous != descriptor && previous != null) {
                        try {
                            previous.close();
                        } catch (Exception e) {
                            // If the old descriptor failed to close but is still valid, the new
                            // one is closed and the error rethrown, leaving the old one in place;
                            // an already invalid descriptor counts as closed.
                            if (previous.getFileDescriptor().valid()) {
                                if (descriptor != null) {
                                    try {
                                        descriptor.close();
                                    } catch (Throwable th) {
                                        ResultKt.createFailure(th);
                                    }
                                }
                                throw e;
                            }
                        }
                    }
                    // vpnActive follows the descriptor, so it is true exactly while one is held.
                    tunDescriptor = descriptor;
                    vpnActive = descriptor != null;
                }
            }
            // Notifications run outside both locks so listeners cannot deadlock against them.
            if (descriptor != null) {
                BarkSystemControl.INSTANCE.sessionStarted();
            }
            // The active profile id is published while a descriptor is held and cleared to null
            // when it is released.
            BarkModeStore.INSTANCE.setActive(descriptor != null ? activeProfileId : null);
            binder.broadcast(new StatusCallback(this));
            TransportProbeManager.incrementCounter();
        } catch (Throwable th) {
            // Rethrows the original throwable unchanged, including checked exceptions.
            throw sneakyThrow(th);
        }
    }

    public final boolean startCore(
        TransportProbeSession session,
        BarkModeStore.Mode mode,
        ActiveOwnedConfig config,
        int port,
        Function0 producer
    ) {
        Object result;
        try {
            // A fresh client and call are created for each start, with an 8-second timeout on the
            // blocking call.
            GrpcCall call = GrpcClients.INSTANCE.create(JvmClassMappingKt.getKotlinClass(CoreClient.class)).Start();
            call.getTimeout().timeout(8L, TimeUnit.SECONDS);
            String path = config.path;
            String name = mode.getName();
            SharedPreferences preferences = AppPreferences.getPreferences();
            boolean started = false;
            boolean disableMemoryLimit = preferences.getBoolean("flutter.disable_memory_limit", false);
            StartRequest startRequest = new StartRequest(path, "", disableMemoryLimit, false, false, false, name, ByteString.EMPTY);
            // Before the core is started, the session must be current, the producer must approve,
            // and no descriptor may be held, meaning the previous core was fully stopped.
            if (!isSessionCurrent(session, mode.getId()) || !(Boolean) producer.invoke() || getTunDescriptor() != null) {
                return false;
            }
            CoreInfoResponse coreInfoResponse = (CoreInfoResponse) call.executeBlocking(startRequest);
            // The core must report STARTED with an EMPTY message type; anything else counts as a
            // failed start.
            if (coreInfoResponse.getCore_state() != CoreStates.STARTED
                || coreInfoResponse.getMessage_type() != MessageType.EMPTY) {
                return false;
            }
            // A descriptor must be present once the call returns and still be valid.
            ParcelFileDescriptor descriptor = getTunDescriptor();
            if (descriptor == null) {
                return false;
            }
            if (!descriptor.getFileDescriptor().valid()) {
                descriptor = null;
            }
            // The session is checked again after the blocking call, then traffic is probed through
            // the mixed port.
            if (descriptor == null || !isSessionCurrent(session, mode.getId()) || !checkProxyConnectivity(port)) {
                return false;
            }
            synchronized (lock) {
                // The commit repeats the checks under the lock and requires the same descriptor
                // object, so a descriptor replaced during the probe makes the start fail.
                if (isSessionCurrent(session, mode.getId()) && (Boolean) producer.invoke() && getTunDescriptor() == descriptor
                    && descriptor.getFileDescriptor().valid()) {
                    // activeConfig and the stored path and name change only on this successful
                    // path.
                    activeConfig = config;
                    AppPreferences.setActiveConfigPath(config.path);
                    AppPreferences.setActiveProfileName(mode.getName());
                    displayName = mode.getName();
                    started = true;
                }
            }
            result = started;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // Any throwable, such as a gRPC timeout, reads as a failed start.
        return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged; the
        // declared return type lets callers write throw sneakyThrow(th).
        throw (T) thrown;
    }
}

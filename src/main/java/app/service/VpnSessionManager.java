package app.service;

import app.core.AppContextUtil;
import app.core.AppRestrictions;
import app.core.CloseUtils;
import app.core.ErrorReporter;
import app.core.ReceiverCompat;
import app.core.ScopeFactory;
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
import app.update.AppliedConfigCheck;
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
import com.zenbefen.zenbefen.TransportProbeManager;
import com.zenbefen.zenbefen.TransportVariant;
import com.zenbefen.zenbefen.bg.BoxService$Companion;
import com.zenbefen.zenbefen.bg.ServiceBinder;

import com.squareup.wire.GrpcCall;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.coroutines.Coroutines;
import app.coroutines.JobHandle;

import app.dispatch.IoDispatcher;

import app.scope.ServiceScope;

import app.event.EventBus;
import app.event.EventBuses;

import app.request.RequestSpec;

import app.function.Producer;

import app.lang.ClassRefs;
import app.lang.Equality;
import app.lang.MapUtils;

import app.text.Patterns;
import app.text.Strings;

import app.http.Client;
import app.http.ClientBuilder;
import app.http.HttpResponse;
import app.http.RequestBuilder;

import app.transport.HttpCall;
import app.transport.ServiceSet;

import app.io.Timeouts;

import app.di.ServiceLocator;

import app.result.Deferred;
import app.result.EmptyValue;
import app.result.Failure;
import app.result.KeyValuePair;

import app.lazy.LazyInitializer;

import app.receiver.CloseReceiver;

import app.status.Reason;
import app.status.ServiceStatus;

import app.callback.StatusCallback;

public final class VpnSessionManager {

    // ─── Companion object ────────────────────────────────────────────────────────

    public static volatile boolean vpnActive;
    public static final BoxService$Companion companion = new BoxService$Companion(null);
    public static final EventBus sessionBus = EventBuses.create();
    public static final SessionGuard sessionGuard = new SessionGuard(13, false);
    public static final ServiceSet activeServices = new ServiceSet(1);
    public static final StartFlags startFlags = new StartFlags();
    public static final Object lock = new Object();
    public static final Deferred deferred18;
    public static final Deferred deferred19;
    public static final Deferred deferred20;
    public static final LinkedHashMap registry;

    // ─── Instance fields ────────────────────────────────────────────────────────

    public String startRequest;
    public String intentRevision;
    public String activeProfileId;
    public boolean receiverRegistered;
    public boolean foregroundStarted;
    public ParcelFileDescriptor tunDescriptor;
    public ActiveOwnedConfig activeConfig;
    public TransportProbeSession pendingProfile;
    public final Service service;
    public final Service platformService;
    public final ServiceStateHolder startState;
    public final ServiceScope serviceScope;
    public final androidx.lifecycle.D_2 stateHolder;
    public final ServiceBinder binder;
    public final Notifier notifier;
    public final NetworkRecovery shutdownFlag;
    public String displayName;
    public final CloseReceiver closeReceiver;

    static {
        deferred18 = new Deferred(new LazyInitializer(18));
        deferred19 = new Deferred(new LazyInitializer(19));
        deferred20 = new Deferred(new LazyInitializer(20));
        registry = new LinkedHashMap<>();
    }

    // ─── Constructor ────────────────────────────────────────────────────────────

    public VpnSessionManager(Service service, PlatformInterface platformInterface) {
        this.service = service;
        platformService = (Service) platformInterface;
        ServiceStateHolder state = new ServiceStateHolder();
        // Starts IDLE, which handleStartCommand requires to issue a generation.
        state.state = ServiceState.IDLE;
        startState = state;
        JobHandle job = Coroutines.newJob();
        // The scope owns its own job, so coroutines launched here share its lifetime, on the IO
        // dispatcher.
        serviceScope = Coroutines.scope(ScopeFactory.plus(job, IoDispatcher.INSTANCE));
        stateHolder = new androidx.lifecycle.D_2(ServiceStatus.Stopped);
        binder = new ServiceBinder(stateHolder);
        notifier = new Notifier(stateHolder, service);
        shutdownFlag = new NetworkRecovery();
        displayName = "Barkov";
        closeReceiver = new CloseReceiver(1, this);
    }

    // ─── Static methods ─────────────────────────────────────────────────────────

    public static final void ensureNotCancelled(VpnSessionManager manager, long generation) {
        // A superseded generation or a stopped session aborts startup with an exception.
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
        Producer check
    ) {
        // The switch proceeds only between two variants of the same mode id whose fingerprints
        // differ, and only for the session the probe path belongs to.
        String id = from.mode.getId();
        if (!Equality.areEqual(to.mode.getId(), id)
            || Equality.areEqual(to.mode.getFingerprint(), from.mode.getFingerprint())
            || !path.session.equals(session)) {
            return TransitionOutcome.SKIPPED;
        }
        // Snapshot of the running config. Later checks compare against this object rather than
        // re-reading the field.
        ActiveOwnedConfig current;
        synchronized (lock) {
            current = manager.activeConfig;
        }
        if (current == null || !Equality.areEqual(current.profileId, id)) {
            return TransitionOutcome.SKIPPED;
        }
        BarkModeStore store = BarkModeStore.INSTANCE;
        // The from-variant file on disk must hash the same as the running config. Otherwise the
        // session is not running what this transition assumes.
        ActiveOwnedConfig fromConfig = BoxService$Companion._access$ownedConfig(companion, id, store.file(from.mode));
        if (fromConfig == null || !Equality.areEqual(fromConfig.contentHash, current.contentHash)) {
            return TransitionOutcome.SKIPPED;
        }
        ActiveOwnedConfig toConfig = BoxService$Companion._access$ownedConfig(companion, id, store.file(to.mode));
        // A target with identical content would be a no-op restart, so it is skipped.
        if (toConfig == null || Equality.areEqual(toConfig.contentHash, fromConfig.contentHash)) {
            return TransitionOutcome.SKIPPED;
        }
        ManagedMode managed = store.managedMode$app_release(id);
        if (managed == null || !managed.variants.values().contains(from) || !managed.variants.values().contains(to)) {
            return TransitionOutcome.SKIPPED;
        }
        Object portResult;
        try {
            // The mixed port comes from the stored options JSON. A missing key, bad JSON or
            // non-numeric value is captured as a Failure and ends up as SKIPPED.
            String string = AppPreferences.getPreferences().getString("config_options_json", "");
            Equality.checkNotNull(string);
            portResult = new JSONObject(string).getInt("mixed-port");
        } catch (Throwable th) {
            portResult = ErrorReporter.capture(th);
        }
        Integer port = (Integer) (portResult instanceof Failure ? null : portResult);
        if (port == null) {
            return TransitionOutcome.SKIPPED;
        }
        int mixedPort = port;
        // Only ports 1..65535 are accepted. For example, 0 or 70000 skips the transition.
        if (1 > mixedPort || mixedPort >= 65536) {
            return TransitionOutcome.SKIPPED;
        }
        boolean claimed = false;
        synchronized (lock) {
            // Identity comparison with the snapshot taken earlier, so a config committed by
            // another start or switch in the meantime abandons this one.
            if (manager.activeConfig == current) {
                KeyValuePair pending = companion.pendingSwitch(id);
                if (Equality.areEqual(pending != null ? (TransportProbeSession) pending.second : null, session)) {
                    if (NetworkProbe.isCurrent(path) && verifyStoredConfig(check, path, toConfig)) {
                        // Setting pendingProfile is what makes isSessionCurrent accept this
                        // session. It is set under the same lock as the re-checks and cleared on
                        // every exit below.
                        manager.pendingProfile = session;
                        claimed = true;
                    }
                }
            }
        }
        if (!claimed) {
            return TransitionOutcome.SKIPPED;
        }
        TransitionOutcome outcome;
        // The new variant is tried first. The previous one is restored only if this session still
        // holds, the underlying network is usable and the old file is unchanged on disk. FAILED
        // leaves neither variant running.
        try {
            if (manager.stopCore()
                && manager.startCore(session, to.mode, toConfig, mixedPort,
                    new AppliedConfigCheck(check, path, manager, toConfig))) {
                outcome = TransitionOutcome.APPLIED;
            } else if (manager.isSessionCurrent(session, id)
                && canRestoreSession(manager, id, fromConfig, managed, from)
                && manager.stopCore()
                && manager.startCore(session, from.mode, fromConfig, mixedPort,
                    new RestoreCheck(manager, id, fromConfig, managed, from))) {
                outcome = TransitionOutcome.RESTORED;
            } else {
                outcome = TransitionOutcome.FAILED;
            }
        } catch (Throwable th) {
            // Any throwable stops the VPN with default reason, message and force, and clears
            // pendingProfile before rethrowing, so the claim never outlives this call.
            stopVpn(manager, null, null, false, 15);
            synchronized (lock) {
                manager.pendingProfile = null;
            }
            TransportProbeManager.notifyChanged();
            BarkSystemControl.INSTANCE.transportSessionChanged$app_release();
            throw th;
        }
        // FAILED means the core may have been stopped without a replacement, so the whole session
        // is torn down.
        if (outcome == TransitionOutcome.FAILED) {
            stopVpn(manager, null, null, false, 15);
        }
        synchronized (lock) {
            manager.pendingProfile = null;
        }
        TransportProbeManager.notifyChanged();
        BarkSystemControl.INSTANCE.transportSessionChanged$app_release();
        return outcome;
    }

    // Sends a probe request through the local mixed proxy and expects HTTP 204.
    public static boolean checkProxyConnectivity(int port) {
        Object result;
        try {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
            ClientBuilder builder = BoxService$Companion._access$getConfirmationClient(companion).newBuilder();
            // The route cache is dropped when the proxy differs from the shared client's, so
            // routes are not reused across proxies.
            if (!proxy.equals(builder.proxy)) {
                builder.routeCache = null;
            }
            builder.proxy = proxy;
            Client client = new Client(builder);
            RequestBuilder requestBuilder = new RequestBuilder();
            requestBuilder.url("https://www.youtube.com/generate_204");
            requestBuilder.header("Cache-Control", "no-cache");
            RequestSpec request = new RequestSpec(requestBuilder);
            // The response is closed on both the success and the throwing path.
            HttpResponse response = new HttpCall(client, request).execute();
            boolean ok;
            try {
                ok = response.code == 204;
            } catch (Throwable th) {
                CloseUtils.closeFinally(response, th);
                throw th;
            }
            CloseUtils.closeFinally(response, null);
            result = ok;
        } catch (Throwable th) {
            result = ErrorReporter.capture(th);
        }
        // Any exception, including a refused connection, reports false.
        return (Boolean) (result instanceof Failure ? Boolean.FALSE : result);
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
            ConnectivityManager connectivityManager = AppContextUtil.connectivityManager();
            // The tracked network is preferred, with the system active network as fallback. Either
            // way it must be non-VPN, have internet and a named interface.
            Network network = NetworkTracker.currentNetwork;
            if (network == null && (network = connectivityManager.getActiveNetwork()) == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                return false;
            }
            boolean usable;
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
            result = ErrorReporter.capture(th);
        }
        if (!(Boolean) (result instanceof Failure ? Boolean.FALSE : result)) {
            return false;
        }
        if (AppRestrictions.isRestricted(AppContextUtil.application())) {
            return false;
        }
        ManagedMode currentMode = BarkModeStore.INSTANCE.managedMode$app_release(id);
        // The mode must still exist under the same name and still contain the variant being
        // restored.
        if (currentMode == null || !currentMode.name.equals(managed.name) || !currentMode.variants.values().contains(variant)) {
            return false;
        }
        // The config file is re-read from disk and its hash compared, so an edit since the switch
        // began refuses the restore.
        ActiveOwnedConfig stored = BoxService$Companion._access$ownedConfig(companion, config.profileId, new File(config.path));
        return Equality.areEqual(config.contentHash, stored != null ? stored.contentHash : null);
    }

    public static final boolean verifyStoredConfig(Producer check, ProbePath path, ActiveOwnedConfig config) {
        Object result;
        try {
            // A throwing or false check counts as not verified.
            result = check.invoke();
        } catch (Throwable th) {
            result = ErrorReporter.capture(th);
        }
        if ((Boolean) (result instanceof Failure ? Boolean.FALSE : result)) {
            // Beyond the check, the app must not be restricted, the path must be reachable and the
            // file on disk must still hash as expected.
            if (!AppRestrictions.isRestricted(AppContextUtil.application()) && NetworkProbe.INSTANCE.isReachable(path)) {
                ActiveOwnedConfig stored = BoxService$Companion._access$ownedConfig(companion, config.profileId, new File(config.path));
                if (Equality.areEqual(config.contentHash, stored != null ? stored.contentHash : null)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Bits of defaultsMask reset reason, message and force to their defaults.
    public static void stopVpn(VpnSessionManager manager, Reason reason, String message, boolean force, int defaultsMask) {
        if ((defaultsMask & 1) != 0) {
            reason = null;
        }
        if ((defaultsMask & 2) != 0) {
            message = null;
        }
        if ((defaultsMask & 4) != 0) {
            force = false;
        }
        // requestStop returns false when a stop is already under way or not allowed, making
        // repeated calls no-ops. The coroutine is launched after the lock is released.
        synchronized (lock) {
            if (!manager.startState.requestStop(force, false)) {
                return;
            }
            BoxService$Companion.access$refreshStartedIntent(companion);
        }
        Coroutines.launch(manager.serviceScope, null, null, new StopVpnCoroutine(manager, reason, message, null), 3);
    }

    // ─── Instance methods ───────────────────────────────────────────────────────

    public final boolean stopCore() {
        // EmptyValue is a non-Failure sentinel, so an untouched value reads as success.
        Object second = EmptyValue.value;
        Object first;
        try {
            // Closing the tun descriptor comes first. Mobile.stop still runs if that fails, and
            // true is returned only when both steps succeed.
            applyTunDescriptor(null);
            first = second;
        } catch (Throwable th) {
            first = ErrorReporter.capture(th);
        }
        boolean firstFailed = first instanceof Failure;
        try {
            Mobile.stop();
        } catch (Throwable th) {
            second = ErrorReporter.capture(th);
        }
        return !(second instanceof Failure) && !firstFailed;
    }

    public final synchronized ParcelFileDescriptor getTunDescriptor() {
        return tunDescriptor;
    }

    public final int handleStartCommand(Intent intent) {
        Long generation;
        boolean shouldStart;
        synchronized (lock) {
            String stringExtra;
            if (intent != null) {
                stringExtra = intent.getStringExtra("org.example.barkvpn.SERVICE_START_REQUEST");
            } else {
                stringExtra = null;
            }
            String stringExtra2;
            if (intent != null) {
                stringExtra2 = intent.getStringExtra("org.example.barkvpn.VPN_INTENT_REVISION");
            } else {
                stringExtra2 = null;
            }
            ServiceStateHolder serviceStateHolder = startState;
            synchronized (serviceStateHolder) {
                // A new generation is issued only from IDLE on an open holder. Concurrent or
                // repeated start commands get null and do not restart.
                if (!serviceStateHolder.closed && serviceStateHolder.state == ServiceState.IDLE) {
                    serviceStateHolder.state = ServiceState.STARTING;
                    generation = serviceStateHolder.generation += 1L;
                } else {
                    generation = null;
                }
            }
            if (generation != null) {
                startRequest = stringExtra;
                // Without a revision extra, the current user-intent revision is used, which
                // matches itself below.
                intentRevision = stringExtra2 == null
                    ? BoxService$Companion.access$getUserIntent(companion).snapshot.revision
                    : stringExtra2;
                activeProfileId = BoxService$Companion.access$getUserIntent(companion).snapshot.profileId;
                ServiceSet serviceSet = activeServices;
                synchronized (serviceSet) {
                    serviceSet.services.add(this);
                }
            }
            String currentUserId = new PersonalAccessStore(AppContextUtil.application()).currentUserId();
            if (currentUserId != null && !AppRestrictions.isRestricted(AppContextUtil.application())) {
                StartFlags flags = startFlags;
                boolean startedByUser = AppPreferences.getPreferences().getBoolean("flutter.started_by_user", false);
                synchronized (flags) {
                    // A per-request flag overrides the stored started_by_user preference. A
                    // request matching clearedRequest is forced to not started.
                    if (stringExtra != null) {
                        if (((LinkedHashMap) flags.flags).containsKey(stringExtra)) {
                            startedByUser = Equality.areEqual(((LinkedHashMap) flags.flags).get(stringExtra), Boolean.TRUE);
                        } else if (Patterns.matches(false, stringExtra, (String) flags.clearedRequest)) {
                            startedByUser = false;
                        }
                    }
                }
                shouldStart = startedByUser
                    && BoxService$Companion.access$getUserIntent(companion).matches(intentRevision, true);
            } else {
                shouldStart = false;
            }
            StartFlags startFlags2 = startFlags;
            synchronized (startFlags2) {
                // The per-request flag is consumed whether or not it was used. A null extra
                // removes the null key.
                MapUtils.asMutable((LinkedHashMap) startFlags2.flags).remove(stringExtra);
            }
            if (generation == null && !startState.isActive()) {
                BoxService$Companion.access$refreshStartedIntent(companion);
            }
        }
        if (generation != null) {
            long longValue = generation;
            boolean notFlutterManaged = !(intent != null
                && intent.getBooleanExtra("org.example.barkvpn.FLUTTER_MANAGED_START", false));
            stateHolder.l(ServiceStatus.Starting);
            try {
                // The close receiver is registered once per instance, even across several start
                // commands.
                if (!receiverRegistered) {
                    Service service2 = service;
                    CloseReceiver closeReceiver2 = closeReceiver;
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.zenbefen.app.SERVICE_CLOSE");
                    intentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
                    ReceiverCompat.registerReceiver(service2, closeReceiver2, intentFilter, 4);
                    receiverRegistered = true;
                }
                String string = AppPreferences.getPreferences().getString("flutter.active_profile_name", "");
                Equality.checkNotNull(string);
                // A blank or missing profile name falls back to the default display name.
                if (Strings.isBlank(string)) {
                    string = "Barkov";
                }
                displayName = string;
                // The notification is shown before shouldStart is known, so a refused start
                // briefly shows it and then stops.
                notifier.show(2131689663, string);
                foregroundStarted = true;
            } catch (Exception e) {
                // Mask 12 keeps the given reason and message and defaults force to false.
                stopVpn(this, Reason.StartService, e.getMessage(), false, 12);
                // 2 and 1 are Service.START_NOT_STICKY and START_STICKY.
                return 2;
            }
            // The generation is re-checked because a stop may have run while the receiver and
            // notification were set up.
            if (shouldStart && startState.isActiveGeneration(longValue)) {
                Coroutines.launch(serviceScope, null, null, new StartVpnCoroutine(this, longValue, notFlutterManaged, null), 3);
                return 1;
            }
            stopVpn(this, null, null, false, 15);
            return 2;
        }
        // A duplicate start command keeps the service sticky only while a session is active.
        return !startState.isActive() ? 2 : 1;
    }

    public final boolean isSessionCurrent(TransportProbeSession session, String profileId) {
        boolean current;
        synchronized (lock) {
            // Only the session that claimed pendingProfile can be current.
            if (Equality.areEqual(pendingProfile, session)) {
                SnapshotHolder userIntent = BoxService$Companion.access$getUserIntent(companion);
                // Short-circuit order matters: sessionGuard.enterNestedContext is reached only
                // after the intent, revision, profile and active checks pass.
                current = userIntent.matches(session.eTag, true)
                    && Equality.areEqual(BoxService$Companion.access$getUserIntent(companion).snapshot.profileId, profileId)
                    && Equality.areEqual(intentRevision, session.eTag)
                    && Equality.areEqual(activeProfileId, profileId)
                    && startState.isActive()
                    && sessionGuard.enterNestedContext(this)
                    && shutdownFlag.ready
                    && stateHolder.d() == ServiceStatus.Started;
            } else {
                current = false;
            }
        }
        return current;
    }

    public final void applyTunDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        try {
            // Lock order is lock then this. getTunDescriptor takes only this, so callers holding
            // this must not then take lock.
            synchronized (lock) {
                synchronized (this) {
                    // A new descriptor is accepted only while a start is active and either no
                    // switch is pending or the pending eTag still matches the user intent. A
                    // refused descriptor is closed here, so the caller never owns it afterwards.
                    if (parcelFileDescriptor != null) {
                        boolean allowed = false;
                        if (startState.isActive()) {
                            TransportProbeSession pending = pendingProfile;
                            if (pending == null
                                || BoxService$Companion.access$getUserIntent(companion).matches(pending.eTag, true)) {
                                allowed = true;
                            }
                        }
                        if (!allowed) {
                            try {
                                parcelFileDescriptor.close();
                            } catch (Throwable th) {
                                ErrorReporter.capture(th);
                            }
                            throw new IllegalStateException("VPN startup was cancelled");
                        }
                    }
                    ParcelFileDescriptor previous = tunDescriptor;
                    if (previous != parcelFileDescriptor && previous != null) {
                        try {
                            previous.close();
                        } catch (Exception e) {
                            // If the old descriptor failed to close but is still valid, it stays
                            // in the field and the new one is closed before rethrowing. An already
                            // invalid old descriptor is simply replaced.
                            if (previous.getFileDescriptor().valid()) {
                                if (parcelFileDescriptor != null) {
                                    try {
                                        parcelFileDescriptor.close();
                                    } catch (Throwable th) {
                                        ErrorReporter.capture(th);
                                    }
                                }
                                throw e;
                            }
                        }
                    }
                    tunDescriptor = parcelFileDescriptor;
                    vpnActive = parcelFileDescriptor != null;
                }
            }
            // Listeners run outside both locks.
            if (parcelFileDescriptor != null) {
                BarkSystemControl.INSTANCE.sessionStarted();
            }
            BarkModeStore.INSTANCE.setActive(parcelFileDescriptor != null ? activeProfileId : null);
            binder.broadcast(new StatusCallback(9, this));
            TransportProbeManager.notifyChanged();
        } catch (Throwable th) {
            // Rethrows the original throwable unwrapped, including checked exceptions.
            throw sneakyThrow(th);
        }
    }

    public final boolean startCore(
        TransportProbeSession session,
        BarkModeStore.Mode mode,
        ActiveOwnedConfig config,
        int port,
        Producer producer
    ) {
        Object result;
        try {
            GrpcCall call = ((CoreClient) ServiceLocator.INSTANCE.get(ClassRefs.of(CoreClient.class))).Start();
            ((Timeouts) ((RequestBuilder) call).timeout).timeout(8L, TimeUnit.SECONDS);
            String path = config.path;
            String name = mode.getName();
            SharedPreferences preferences = AppPreferences.getPreferences();
            boolean started = false;
            boolean disableMemoryLimit = preferences.getBoolean("flutter.disable_memory_limit", false);
            StartRequest startRequest = new StartRequest(path, null, disableMemoryLimit, false, false, false, name, null, 186, null);
            // Start is only sent while this session is current, the producer agrees and no tun
            // descriptor exists, so the core is expected to be stopped.
            if (!isSessionCurrent(session, mode.getId()) || !(Boolean) producer.invoke() || getTunDescriptor() != null) {
                return false;
            }
            CoreInfoResponse coreInfoResponse = (CoreInfoResponse) ((RequestBuilder) call).execute(startRequest);
            // The core must report STARTED with an EMPTY message type. Anything else counts as a
            // failed start.
            if (coreInfoResponse.getCore_state() != CoreStates.STARTED
                || coreInfoResponse.getMessage_type() != MessageType.EMPTY) {
                return false;
            }
            // A tun descriptor must be present and valid once Start returns, and the local proxy
            // must answer the probe.
            ParcelFileDescriptor descriptor = getTunDescriptor();
            if (descriptor == null) {
                return false;
            }
            if (!descriptor.getFileDescriptor().valid()) {
                descriptor = null;
            }
            if (descriptor == null || !isSessionCurrent(session, mode.getId()) || !checkProxyConnectivity(port)) {
                return false;
            }
            // Commit re-checks everything under the lock, because state can change during the
            // network calls. Descriptor identity ensures the tun checked above is still the
            // installed one.
            synchronized (lock) {
                if (isSessionCurrent(session, mode.getId()) && (Boolean) producer.invoke() && getTunDescriptor() == descriptor
                    && descriptor.getFileDescriptor().valid()) {
                    activeConfig = config;
                    AppPreferences.setActiveConfigPath(config.path);
                    AppPreferences.setActiveProfileName(mode.getName());
                    displayName = mode.getName();
                    started = true;
                }
            }
            result = started;
        } catch (Throwable th) {
            // Any exception, including the 8 second timeout, yields false rather than propagating.
            result = ErrorReporter.capture(th);
        }
        return (Boolean) (result instanceof Failure ? Boolean.FALSE : result);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

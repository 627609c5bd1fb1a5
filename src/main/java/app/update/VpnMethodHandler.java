/*
 * Serves the Flutter method channel for VPN control. It persists app exclusions and VPN options,
 * requests intent changes from VpnSessionManager, runs a begin/end operation pair, and launches
 * the remaining service commands as coroutines. begin_vpn_operation admits an intent snapshot and
 * hands it to StartVpnCoroutine on the lifecycle scope. end_vpn_operation must present the token
 * held here, which TokenSession must also accept. It then settles any reserved service start and
 * pending legacy stop and clears the operation fields. Detaching from the engine cancels a
 * reserved start and revokes the token, so no operation outlives the channel.
 */
package app.update;

import app.service.VpnSessionManager;

import androidx.lifecycle.LifecycleCoroutineScope;

import com.zenbefen.zenbefen.Application;
import com.zenbefen.zenbefen.MainActivity;
import com.zenbefen.zenbefen.bg.BoxService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

import org.json.JSONObject;

/**
 * Handles the "com.zenbefen.app/method" channel. The operation state (token, startToken, activity,
 * pendingOperation, legacyStopPending) spans begin_vpn_operation to end_vpn_operation or detach.
 */
public final class VpnMethodHandler implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Lifecycle-bound scope for the begin, Start and Stop coroutines, so they are cancelled with
     * the owning lifecycle.
     */
    public final LifecycleCoroutineScope scope;

    /**
     * Token registered with TokenSession under "flutter"; end_vpn_operation must present it, and
     * detach revokes it.
     */
    public String token;
    /**
     * True between onAttachedToEngine and onDetachedFromEngine; begin_vpn_operation refuses while
     * it is false.
     */
    public boolean attached;
    /**
     * Start id reserved on MainActivity for this operation, or null. end passes it to
     * completeStart, and detach passes it to cancelStart.
     */
    public String startToken;
    public MainActivity activity;
    public MethodChannel channel;
    /**
     * Admitted intent snapshot. end reads its revision to test for staleness and to complete a
     * legacy stop.
     */
    public ServiceConfig pendingOperation;
    /**
     * Raised as soon as begin starts admission, so a second begin gets VPN_BUSY even before any
     * token exists.
     */
    public boolean busy;
    /**
     * When set and end reports not connected, end completes the legacy stop for the snapshot's
     * revision.
     */
    public boolean legacyStopPending;

    public VpnMethodHandler(LifecycleCoroutineScope scope) {
        this.scope = scope;
    }

    /**
     * The "start" call's start got its reservation (MainActivity.startService set reservedStartId
     * before handing it out): end_vpn_operation completes it, detach releases it.
     */
    public final void onVpnStarted(MainActivity mainActivity) {
        this.activity = mainActivity;
        // The id is kept so that end or detach can later clear MainActivity's reservation only if
        // it still holds this same id.
        this.startToken = mainActivity.reservedStartId;
    }

    /**
     * Reports the exception as VPN_INTENT. A non-null reason goes into the details as
     * intentRevision; otherwise the details are null.
     */
    public static void sendIntentError(MethodChannel.Result result, VpnSupersededException error) {
        String revision = error.reason;
        result.error(
            "VPN_INTENT",
            "Команда VPN заменена более новым действием",
            (revision != null) ? MapsKt.mapOf(new Pair<>("intentRevision", revision)) : null
        );
    }

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        attached = true;
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.zenbefen.app/method");
        channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel ch = channel;
        // Stops further calls from reaching this handler before the operation state below is torn
        // down.
        if (ch != null) ch.setMethodCallHandler(null);
        attached = false;
        String tok = startToken;
        if (tok != null) {
            BoxService.Companion companion = VpnSessionManager.companion;
            // A start still reserved when Flutter detaches is cancelled. MainActivity's
            // reservation is cleared only if it still equals this id, so a newer reservation stays
            // in place.
            companion.cancelStart$app_release(tok);
            MainActivity mainActivity = activity;
            if (mainActivity != null) {
                String current = mainActivity.reservedStartId;
                if (Intrinsics.areEqual(current, tok)) {
                    mainActivity.reservedStartId = null;
                }
            }
        }
        startToken = null;
        activity = null;
        TokenSession.INSTANCE.revoke(token, "flutter");
        token = null;
        pendingOperation = null;
        legacyStopPending = false;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        Object args = call.arguments;

        if (Intrinsics.areEqual(method, "get_app_exclusions")) {
            try {
                BarkAppRoutingPolicy policy = AppPreferences.getAppProxyConfig();
                // Only "exclude" mode returns the stored packages; any other mode reports an empty
                // list. The app's own package name is sent as self.
                List excluded = Intrinsics.areEqual(policy.mode, "exclude") ? policy.packages : EmptyList.INSTANCE;
                String self = Application.instance.getPackageName();
                result.success(MapsKt.mapOf(
                    new Pair<>("packages", excluded),
                    new Pair<>("self", self)
                ));
            } catch (Exception e) {
                result.error("APP_EXCLUSIONS_READ", "Не удалось прочитать исключения приложений", null);
            }
        } else if (Intrinsics.areEqual(method, "set_app_exclusions")) {
            try {
                List packages = (args instanceof List) ? (List) args : null;
                if (packages == null) throw new IllegalStateException("Missing application exclusions");
                // Every element is checked before anything is saved, so a list containing one
                // non-string fails whole with APP_EXCLUSIONS_SAVE and nothing is written.
                for (Object item : packages) {
                    if (!(item instanceof String)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                }
                // Copies into a fresh list; after the check above, every element passes the
                // filter.
                ArrayList stringPkgs = new ArrayList();
                for (Object item : packages) {
                    if (item instanceof String) stringPkgs.add(item);
                }
                AppPreferences.setAppExclusions(stringPkgs);
                result.success(null);
            } catch (Exception e) {
                result.error("APP_EXCLUSIONS_SAVE", "Не удалось сохранить исключения приложений", null);
            }
        } else if (Intrinsics.areEqual(method, "get_vpn_intent")) {
            Boolean isEnabled = VpnSessionManager.companion.currentIntent$app_release().desiredEnabled;
            result.success(isEnabled);
        } else if (Intrinsics.areEqual(method, "cache_vpn_options")) {
            try {
                String optionsJson = call.argument("options");
                if (optionsJson == null) throw new IllegalStateException("Missing VPN options");
                // The limit applies to UTF-8 bytes, not characters. 512 * 1024 = 524288, so 200000
                // two-byte characters (400000 bytes) pass, but 300000 (600000 bytes) fail.
                byte[] bytes = optionsJson.getBytes(Charsets.UTF_8);
                if (bytes.length > 512 * 1024) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                JSONObject cfg = new JSONObject(optionsJson);
                // enable-tun must be present and boolean, and enable-tun-service may be absent but
                // must be boolean if present. A JSON parse failure also lands in the catch below.
                if (!(cfg.opt("enable-tun") instanceof Boolean)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (cfg.has("enable-tun-service") && !(cfg.opt("enable-tun-service") instanceof Boolean)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // commit is used rather than apply because it returns whether the write succeeded,
                // so a failed save becomes VPN_OPTIONS_CACHE instead of going unnoticed.
                boolean saved = AppPreferences.getPreferences().edit().putString("config_options_json", optionsJson).commit();
                if (!saved) {
                    throw new IllegalStateException("Failed to persist native VPN settings");
                }
                result.success(null);
            } catch (Exception e) {
                result.error("VPN_OPTIONS_CACHE", "Не удалось сохранить настройки VPN", null);
            }
        } else if (Intrinsics.areEqual(method, "set_vpn_intent")) {
            try {
                Map argMap = (args instanceof Map) ? (Map) args : null;
                // A malformed argument is reported as a superseded intent with no revision, the
                // same VPN_INTENT error a real supersession produces.
                if (argMap == null) throw new VpnSupersededException(null);
                Object rawDesired = argMap.get("desiredEnabled");
                Boolean desired = (rawDesired instanceof Boolean) ? (Boolean) rawDesired : null;
                if (desired == null) throw new VpnSupersededException(null);

                String modeId = null;
                Object rawMode = argMap.get("modeID");
                // modeID may be absent or null, but any other non-string value fails.
                // expectedStopRevision is checked by key presence instead, so an explicit null
                // value fails.
                if (rawMode != null) {
                    modeId = (rawMode instanceof String) ? (String) rawMode : null;
                    if (modeId == null) throw new VpnSupersededException(null);
                }

                String expectedRevision = null;
                if (argMap.containsKey("expectedStopRevision")) {
                    Object rawRev = argMap.get("expectedStopRevision");
                    expectedRevision = (rawRev instanceof String) ? (String) rawRev : null;
                    if (expectedRevision == null) throw new VpnSupersededException(null);
                }

                // A given modeID must be non-blank and at most 256 characters; for example, "   "
                // or a 257-character id is rejected.
                if (modeId != null && (StringsKt.isBlank(modeId) || modeId.length() > 256)) {
                    throw new VpnSupersededException(null);
                }

                // The revision string returned by the session manager is the call's success value.
                String rev = VpnSessionManager.companion.requestIntent$app_release(desired, modeId, expectedRevision);
                result.success(rev);
            } catch (VpnSupersededException e) {
                sendIntentError(result, e);
            } catch (Exception e) {
                // Any other exception becomes a revision-less VPN_INTENT error.
                sendIntentError(result, new VpnSupersededException(null));
            }
        } else if (Intrinsics.areEqual(method, "begin_vpn_operation")) {
            // A null argument counts as an empty map, and therefore as a legacy call; any non-map
            // argument leaves argMap null and is rejected.
            Map argMap = null;
            if (args == null) {
                argMap = MapsKt.emptyMap();
            } else if (args instanceof Map) {
                argMap = (Map) args;
            }

            if (argMap == null || !attached) {
                sendIntentError(result, new VpnSupersededException(null));
                return;
            }
            // busy covers the window before a token exists and token covers the window after, so
            // either one blocks an overlapping begin.
            if (busy || token != null) {
                result.error("VPN_BUSY", "Дождитесь завершения переключения VPN", null);
                return;
            }
            // Raised before admission so that a begin arriving during admission sees VPN_BUSY.
            busy = true;

            // Calls without any intent fields follow the legacy flow
            boolean isLegacy = !argMap.containsKey("desiredEnabled") && !argMap.containsKey("intentRevision");
            ServiceConfig snap;
            try {
                // A non-legacy call needs a string intentRevision, plus a boolean desiredEnabled
                // if that key is present. For example, {intentRevision: "r1"} is admitted with
                // desired null, while {desiredEnabled: true} alone is rejected.
                if (isLegacy || (argMap.get("intentRevision") instanceof String
                    && (!argMap.containsKey("desiredEnabled") || argMap.get("desiredEnabled") instanceof Boolean))) {
                    Boolean desired2 = (argMap.get("desiredEnabled") instanceof Boolean) ? (Boolean) argMap.get("desiredEnabled") : null;
                    String rev2 = (argMap.get("intentRevision") instanceof String) ? (String) argMap.get("intentRevision") : null;
                    snap = VpnSessionManager.companion.admitOperationIntent$app_release(desired2, rev2, isLegacy);
                } else {
                    throw new VpnSupersededException(null);
                }
            } catch (VpnSupersededException e) {
                // On this failure path busy is released here; on success this method leaves it
                // raised when launching the coroutine.
                busy = false;
                sendIntentError(result, e);
                return;
            }
            // The snapshot, legacy flag and pending result go to StartVpnCoroutine on the
            // lifecycle scope.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartVpnCoroutine(snap, this, isLegacy, result, null));
        } else if (Intrinsics.areEqual(method, "end_vpn_operation")) {
            String callToken = call.argument("token");
            // The token must equal the handler's and still be accepted by TokenSession, so
            // repeating end with the same token after it was cleared gets VPN_OPERATION_TOKEN.
            if (!Intrinsics.areEqual(callToken, token) || !TokenSession.INSTANCE.matches(callToken, "flutter")) {
                result.error("VPN_OPERATION_TOKEN", "Команда VPN уже завершилась", null);
                return;
            }
            // Only an explicit true counts as connected; an absent or non-boolean value means not
            // connected.
            boolean connected = Intrinsics.areEqual(call.argument("connected"), Boolean.TRUE);
            // A connected claim with no reserved start cannot be confirmed, while a disconnected
            // claim always passes this check.
            boolean connectedMatchesExplicit = !connected || startToken != null;
            ServiceConfig expectedSnap = pendingOperation;
            // A connected result is stale when intentMatches rejects the snapshot's revision,
            // meaning the intent has moved on since begin.
            boolean isStaleSnapshot = connected && !VpnSessionManager.companion.intentMatches$app_release(expectedSnap != null ? expectedSnap.revision : null, true);
            boolean confirmed = connectedMatchesExplicit && !isStaleSnapshot;

            String startTok = startToken;
            if (startTok != null) {
                // With a reserved start, completeStart's answer replaces confirmed. A stale
                // snapshot completes the start as failed even when the client says connected:
                // connected true and stale gives completeStart(tok, false).
                confirmed = VpnSessionManager.companion.completeStart$app_release(startTok, connected && !isStaleSnapshot);
                MainActivity sessionActivity = activity;
                if (sessionActivity != null && Intrinsics.areEqual(sessionActivity.reservedStartId, startTok)) {
                    sessionActivity.reservedStartId = null;
                }
            }
            startToken = null;
            activity = null;

            VpnSupersededException legacyErr = null;
            // The legacy stop is completed only for a disconnected result that has a snapshot. Its
            // error is held so the state below is still cleared before the reply.
            if (legacyStopPending && !connected && expectedSnap != null) {
                try {
                    VpnSessionManager.companion.completeLegacyStop$app_release(expectedSnap.revision);
                } catch (VpnSupersededException e) {
                    legacyErr = e;
                }
            }

            // Token, snapshot and legacy flag are cleared whatever the outcome, so a rejected end
            // does not leave the operation open.
            TokenSession.INSTANCE.revoke(callToken, "flutter");
            token = null;
            pendingOperation = null;
            legacyStopPending = false;

            // A legacy-stop error takes precedence over an unconfirmed connection. For example,
            // not connected with no reserved start gives confirmed true and not stale, so it
            // succeeds.
            if (legacyErr != null) {
                sendIntentError(result, legacyErr);
            } else if (isStaleSnapshot || !confirmed) {
                result.error("VPN_CONNECTION_UNCONFIRMED", "VPN-подключение не подтверждено системой", null);
            } else {
                result.success(null);
            }
        } else {
            // Start and Stop run on scope and get this handler. The other service commands run on
            // GlobalScope.
            GlobalScope dispatcher = GlobalScope.INSTANCE;
            if (Intrinsics.areEqual(method, ServiceCommand.AddGrpcClientPublicKey.getMethod())) {
                BuildersKt.launch(dispatcher, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StoreClientPublicKeyCoroutine(result, call, null));
            } else if (Intrinsics.areEqual(method, ServiceCommand.GetGrpcServerPublicKey.getMethod())) {
                BuildersKt.launch(dispatcher, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new KeyFetcher(result, null));
            } else if (Intrinsics.areEqual(method, ServiceCommand.Setup.getMethod())) {
                BuildersKt.launch(dispatcher, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SetupVpnCoroutine(result, call, null));
            } else if (Intrinsics.areEqual(method, ServiceCommand.Start.getMethod())) {
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartVpnOperation(result, call, null, this));
            } else if (Intrinsics.areEqual(method, ServiceCommand.Stop.getMethod())) {
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StopVpnCoroutine(result, call, null, this));
            } else if (PlatformMethodHandler.handle(call, result)) {
                // A PlatformMethod call (battery optimisations, installed packages, package icon).
            } else {
                // Unrecognised methods get notImplemented, which the Dart caller receives as a
                // MissingPluginException.
                result.notImplemented();
            }
        }
    }
}

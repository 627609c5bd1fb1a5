/*
 * invoke maps a fixed variant number to one value: an Android system service, a preferences file,
 * a preconfigured OkHttpClient, a status map, a service config or a fresh buffer. Cases 14 and 15
 * read the shared session and probe state and return maps built only from data that is still
 * current, while case 20 assembles a ServiceConfig from stored intent values with fallbacks. The
 * HTTP clients, maps, config holder and buffer are built anew on each call.
 */
package app.prefs;

import kotlin.jvm.internal.Intrinsics;

import app.update.ServiceConfig;
import app.service.TransportProbeSession;
import app.service.VpnSessionManager;
import app.update.Active;
import app.update.AppPreferences;
import app.update.CheckResult;
import app.update.NetworkProbe;
import app.update.RuntimeMode;
import app.update.Snapshot;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import app.update.SnapshotHolder;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenbefen.core.api.extension.ExtensionRequest$Companion$ADAPTER$1;
import com.zenbefen.core.api.extension.SendExtensionDataRequest$Companion$ADAPTER$1;
import com.zenbefen.core.mobile.Mobile;
import com.zenbefen.zenbefen.Application;
import com.zenbefen.zenbefen.BarkModeStore;
import com.zenbefen.zenbefen.BarkSystemControl;
import com.zenbefen.zenbefen.ManagedMode;
import com.zenbefen.zenbefen.TransportProbeManager;
import com.zenbefen.zenbefen.TransportVariant;
import com.zenbefen.zenbefen.bg.BoxService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/* Supplies lazily created services and values; the variant selects which one. */
public final class ServiceProvider implements Function0 {
    /**
     * Fixed at construction; any value outside 0 to 22 reaches the default branch.
     */
    public final int variant;

    public ServiceProvider(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke() {
        // runtimeMode and obj start null; case 14 sets both together, and case 15 uses obj as its
        // result, so it returns null unless a fresh snapshot is found.
        RuntimeMode runtimeMode = null;
        Object obj = null;
        switch (this.variant) {
            case 0:
                return new PrefsHandler(1);
            case 1:
                return ExtensionRequest$Companion$ADAPTER$1.create();
            case 2:
                return SendExtensionDataRequest$Companion$ADAPTER$1.create();
            case 3:
                Object systemService = Application.instance.getSystemService(NotificationManager.class);
                // checkNotNull throws if the system service lookup returns null rather than
                // handing a null manager to the caller.
                Intrinsics.checkNotNull(systemService);
                return (NotificationManager) systemService;
            case 4:
                Object systemService2 = Application.instance.getSystemService(ConnectivityManager.class);
                Intrinsics.checkNotNull(systemService2);
                return (ConnectivityManager) systemService2;
            case 5:
                return Application.instance.getPackageManager();
            case 6:
                Object systemService3 = Application.instance.getSystemService(PowerManager.class);
                Intrinsics.checkNotNull(systemService3);
                return (PowerManager) systemService3;
            case 7:
                Object systemService4 = Application.instance.getSystemService(NotificationManager.class);
                Intrinsics.checkNotNull(systemService4);
                return (NotificationManager) systemService4;
            case 8:
                Object systemService5 = Application.instance.getSystemService(WifiManager.class);
                Intrinsics.checkNotNull(systemService5);
                return (WifiManager) systemService5;
            case 9:
                // No redirects and no automatic retries; 15 s connect and write, 75 s read, and a
                // call timeout of 0, which OkHttp treats as no overall limit.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.followRedirects(false);
                builder.followSslRedirects(false);
                builder.retryOnConnectionFailure(false);
                TimeUnit timeUnit = TimeUnit.SECONDS;
                builder.connectTimeout(15L, timeUnit);
                builder.readTimeout(75L, timeUnit);
                builder.writeTimeout(15L, timeUnit);
                builder.callTimeout(0L, timeUnit);
                return new OkHttpClient(builder);
            case 10:
                return kotlin.Unit.INSTANCE;
            case 11:
                // The request matches internet networks that are not a VPN.
                return new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
            case 12:
                // A short-lived client where connect, read and the whole call are each capped at 3
                // s.
                OkHttpClient.Builder builder2 = new OkHttpClient.Builder();
                builder2.followRedirects(false);
                builder2.followSslRedirects(false);
                builder2.retryOnConnectionFailure(false);
                TimeUnit timeUnit2 = TimeUnit.SECONDS;
                builder2.connectTimeout(3L, timeUnit2);
                builder2.readTimeout(3L, timeUnit2);
                builder2.callTimeout(3L, timeUnit2);
                // A pool of zero idle connections with a 1 ms keep-alive means connections are not
                // kept for reuse between calls.
                builder2.connectionPool(new ConnectionPool(0, 1L, TimeUnit.MILLISECONDS));
                return new OkHttpClient(builder2);
            case 13:
                // Reads the revision of the intent currently held by the session manager.
                return VpnSessionManager.companion.currentIntent$app_release().revision;
            case 14:
                BarkSystemControl barkSystemControl = BarkSystemControl.INSTANCE;
                // toMutableMap returns a new LinkedHashMap copy, so the keys added below do not
                // change the map that the store returned.
                LinkedHashMap sessionMap = (LinkedHashMap) MapsKt.toMutableMap(BarkModeStore.INSTANCE.session(BarkSystemControl.INSTANCE.connectedAt$app_release()));
                TransportProbeManager transportProbeManager = TransportProbeManager.INSTANCE;
                BoxService.Companion companion = VpnSessionManager.companion;
                TransportProbeSession probeSession = companion.transportProbeSession$app_release();
                // A probe target is resolved only when a probe session exists.
                Active active = probeSession != null ? TransportProbeManager.resolveProbeTarget(probeSession) : null;
                // The target is used only if its session is still the manager's current one, read
                // a second time here, so a session that changed in between is ignored.
                if (active != null && Intrinsics.areEqual(companion.transportProbeSession$app_release(), active.session)) {
                    ManagedMode managedMode = active.catalog;
                    // MapsKt.getValue throws NoSuchElementException if the mode's variants have no
                    // entry for the active transport.
                    runtimeMode = new RuntimeMode(managedMode.mode.getId(), active.transport, ((TransportVariant) MapsKt.getValue(managedMode.variants, active.transport)).mode.getFingerprint());
                    obj = runtimeMode;
                }
                // Transport and fingerprint are added only when the map's activeId equals the
                // runtime mode id; otherwise the copied map is returned without them.
                if (obj != null && Intrinsics.areEqual(sessionMap.get("activeId"), runtimeMode.modeId)) {
                    sessionMap.put("activeTransport", runtimeMode.transport);
                    sessionMap.put("activeFingerprint", runtimeMode.fingerprint);
                }
                return sessionMap;
            case 15:
                BarkSystemControl barkSystemControl2 = BarkSystemControl.INSTANCE;
                TransportProbeManager transportProbeManager2 = TransportProbeManager.INSTANCE;
                Snapshot snapshot = TransportProbeManager.currentSnapshot;
                if (snapshot != null) {
                    // elapsedRealtime is a monotonic clock, so wall-clock changes do not affect
                    // the age. Example: checkedAtMs 1,000,000 and now 1,120,000 give 120,000 ms,
                    // which passes; 180,000 or a negative age fails.
                    long ageMs = SystemClock.elapsedRealtime() - snapshot.checkedAtMs;
                    // Only report a snapshot that is still valid, younger than three minutes and for the current target
                    if (!snapshot.invalid.get() && 0 <= ageMs && ageMs < 180000 && Intrinsics.areEqual(TransportProbeManager.resolveProbeTarget(snapshot.active.session), snapshot.active) && NetworkProbe.INSTANCE.isPathValid(snapshot.path)) {
                        Pair agePair = new Pair("ageMs", Long.valueOf(ageMs));
                        LinkedHashMap checks = snapshot.checks;
                        // One map per transport, holding transport, attempts, successes and
                        // latency_ms, in the order the checks map iterates its entries.
                        ArrayList arrayList = new ArrayList(checks.size());
                        Iterator it = checks.entrySet().iterator();
                        while (it.hasNext()) {
                            Pair[] pairs = new Pair[4];
                            Map.Entry entry = (Map.Entry) it.next();
                            String transport = (String) entry.getKey();
                            CheckResult checkResult = (CheckResult) entry.getValue();
                            pairs[0] = new Pair("transport", transport);
                            pairs[1] = new Pair("attempts", checkResult.attempts);
                            pairs[2] = new Pair("successes", checkResult.successes);
                            pairs[3] = new Pair("latency_ms", checkResult.latencyMs);
                            arrayList.add(MapsKt.mapOf(pairs));
                        }
                        // The result holds ageMs and the checks list; if there is no snapshot or
                        // any check fails, obj stays null.
                        obj = MapsKt.mapOf(agePair, new Pair("checks", arrayList));
                    }
                }
                return obj;
            case 16:
                return kotlin.Unit.INSTANCE;
            case 17:
                // Opens a private preferences file under a fixed name in the application context.
                return Application.instance.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            case 18:
                OkHttpClient.Builder builder3 = new OkHttpClient.Builder();
                builder3.followRedirects(false);
                builder3.followSslRedirects(false);
                builder3.retryOnConnectionFailure(false);
                TimeUnit timeUnit3 = TimeUnit.SECONDS;
                builder3.connectTimeout(2L, timeUnit3);
                builder3.callTimeout(3L, timeUnit3);
                builder3.connectionPool(new ConnectionPool(0, 1L, TimeUnit.MILLISECONDS));
                return new OkHttpClient(builder3);
            case 19:
                // A separate private preferences file that case 20 reads through getIntentPrefs.
                return Application.instance.getSharedPreferences("bark_vpn_intent", Context.MODE_PRIVATE);
            case 20:
                BoxService.Companion companion3 = VpnSessionManager.companion;
                SharedPreferences sharedPreferences = companion3.getIntentPrefs();
                // A missing revision reads as "0", and a null stored value is also replaced by
                // "0".
                String string = sharedPreferences.getString("revision", "0");
                String storedRevision = string;
                if (string == null) {
                    storedRevision = "0";
                }
                // A revision that is not a non-negative number falls back to "0"
                String revision = "0";
                // Example: "12" is kept, while "-3" or "abc" leaves revision at "0".
                Number revisionNumber = StringsKt.toLongOrNull(storedRevision);
                if (revisionNumber != null && revisionNumber.longValue() >= 0) {
                    revision = storedRevision;
                }
                // With no stored desiredEnabled, the started_by_user flag from the app preferences
                // is used, and false if that is absent too.
                boolean desiredEnabled = companion3.getIntentPrefs().getBoolean("desiredEnabled", AppPreferences.getPreferences().getBoolean("flutter.started_by_user", false));
                // modeID has no fallback and may be null in the config.
                String modeId = companion3.getIntentPrefs().getString("modeID", null);
                ServiceConfig config = new ServiceConfig(desiredEnabled, revision, modeId);
                // The config is returned inside a new SnapshotHolder, not on its own.
                SnapshotHolder snapshotHolder = new SnapshotHolder();
                snapshotHolder.snapshot = config;
                return snapshotHolder;
            case 21:
                // Calls Mobile.close and returns Unit as the result.
                Mobile.close(4L);
                return kotlin.Unit.INSTANCE;
            case 22:
                // Each call returns a new, empty okio Buffer.
                return new okio.Buffer();
            default:
                // The default branch returns a boxed Integer, not a service.
                return 33554432;
        }
    }
}

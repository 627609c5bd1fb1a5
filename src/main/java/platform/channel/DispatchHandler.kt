/*
 * One class whose integer kind, fixed at construction, picks the behavior of each interface it
 * implements, so a single type serves as a CameraX surface provider, a future transform, a Sentry
 * scope callback and lazy evaluator, an activity-result callback and a Flutter method-channel
 * handler. Each branching override switches on kind, so the same number can mean different things
 * in different methods. On the method-channel path, kind 5 checks the Flutter arguments and writes
 * them to BarkSystemControl preferences or BarkModeStore. It hands longer work to launchBridge or
 * to background executors, and every branch answers the supplied result.
 */
package platform.channel

import app.bridge.DispatchHandler as BridgeCallback
import app.bridge.BridgeTask
import androidx.camera.core.Preview.SurfaceProvider
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.arch.core.util.Function
import androidx.camera.core.impl.utils.futures.Futures
import app.media.SurfaceRelease
import androidx.activity.result.ActivityResultCallback
import app.prefs.PrefsTask
import app.prefs.ServiceProvider
import app.update.BackgroundWork
import app.update.StorageAction as CallTask
import app.update.TransportProbe
import com.google.common.util.concurrent.ListenableFuture

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.provider.Settings
import android.view.Surface

import com.zenbefen.zenbefen.BarkModeStore
import com.zenbefen.zenbefen.BarkSystemControl
import com.zenbefen.zenbefen.MainActivity
import com.zenbefen.zenbefen.TransportProbeManager

import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.SentryAutoDateProvider
import io.sentry.SendCachedEnvelopeFireAndForgetIntegration

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

import org.json.JSONObject

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result as MethodResult

/**
 * The class holds no mutable fields of its own; kind is read by the branching overrides, and
 * values no branch names fall to each method's else branch.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod", "ReturnCount")
class DispatchHandler(@JvmField val kind: Int) :
    TransformBridge,
    SurfaceProvider,
    MethodCallHandler,
    Function<Any?, Any?>,
    ScopeCallback,
    SendCachedEnvelopeFireAndForgetIntegration.SendFireAndForgetDirPath,
    io.sentry.util.LazyEvaluator.Evaluator<Any?>,
    ActivityResultCallback<Boolean> {
    /**
     * Gives CameraX a Surface backed by a SurfaceTexture sized to the requested resolution and not
     * attached to any GL context.
     */
    override fun onSurfaceRequested(request: SurfaceRequest) {
        val texture = SurfaceTexture(0).apply {
            setDefaultBufferSize(request.resolution.width, request.resolution.height)
            // Detaching right after creation leaves the texture without a GL context, so no EGL
            // context has to stay current on this thread.
            detachFromGLContext()
        }
        val surface = Surface(texture)
        // directExecutor runs the release callback on whichever thread completes the request;
        // SurfaceRelease is handed both the surface and its texture.
        request.provideSurface(surface, CameraXExecutors.directExecutor(), SurfaceRelease(surface, 0, texture))
    }

    /**
     * Kind 1 passes the input through as a future, kind 3 returns an already completed future
     * holding null, and every other kind returns null; each cast throws ClassCastException on a
     * wrong type, while null passes all of them.
     */
    override fun apply(t: Any?): ListenableFuture<Any?>? = if (kind == 1) {
        t as ListenableFuture<Any?>?
    } else if (kind != 3) {
        t as List<*>?
        null
    } else {
        t as Void?
        Futures.immediateFuture(null)
    }

    /**
     * Looks up data about this app's own package; every branch but kind 13 wraps the lookup in
     * runCatching, so a failure yields null instead of an exception.
     */
    fun readPackageData(context: Context): Any? = when (kind) {
        12 -> runCatching {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        }.getOrNull()

        // Reads the global "device_name" setting, which is null when the setting is absent.
        13 -> Settings.Global.getString(context.contentResolver, "device_name")

        // PackageInfoFlags exists only from API 33; kind 16 fetches the same PackageInfo through
        // the older int-flag overload.
        15 -> runCatching {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0L))
        }.getOrNull()

        16 -> runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()

        // The label comes from the string resource first, then the manifest's raw label, then
        // PackageManager as the last fallback.
        17 -> runCatching {
            val info = context.applicationInfo
            // Check if labelRes is non-zero (valid resource ID)
            if (info.labelRes != 0) {
                context.getString(info.labelRes)
            } else {
                info.nonLocalizedLabel?.toString() ?: context.packageManager
                    .getApplicationLabel(info)
                    .toString()
            }
        }.getOrNull()

        else -> runCatching {
            // This returns the same metadata as kind 12 but uses the API 33 ApplicationInfoFlags
            // overload.
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        }.getOrNull()
    }

    override fun run(scope: IScope) {
        when (kind) {
            // Kind 8 clears user, screen, fingerprint, breadcrumbs, tags, extras, processors,
            // transaction and attachments on the existing scope in place.
            8 -> {
                scope.level = null
                scope.user = null
                scope.screen = null
                scope.fingerprint.clear()
                scope.clearBreadcrumbs()
                scope.tags.keys.forEach { scope.removeTag(it) }
                scope.extras.keys.forEach { scope.removeExtra(it) }
                scope.eventProcessorsWithOrder.clear()
                scope.clearTransaction()
                scope.clearAttachments()
            }

            // Resets the replay id to Sentry's EMPTY_ID constant.
            19 -> scope.setReplayId(io.sentry.protocol.SentryId.EMPTY_ID)
            else -> scope.withPropagationContext(BridgeCallback(26, scope))
        }
    }

    override fun evaluate(): Any = when (kind) {
        10 -> SentryAutoDateProvider()
        11 -> io.sentry.metrics.DefaultMetricsBatchProcessorFactory()

        // Reports whether this process is in the foreground; getMyMemoryState fills the passed
        // object, and any failure reads as false.
        14 -> runCatching {
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }.getOrDefault(false)

        else -> {
            // Builds one zeroed counter per pair of discard reason and data category; for example,
            // 3 reasons and 4 categories give 12 keys.
            val map = ConcurrentHashMap<io.sentry.clientreport.c_2, AtomicLong>()
            for (discardReason in io.sentry.clientreport.DiscardReason.values()) {
                for (dataCategory in io.sentry.DataCategory.values()) {
                    map[io.sentry.clientreport.c_2(discardReason.reason, dataCategory.category)] = AtomicLong(0L)
                }
            }
            // The unmodifiable wrapper stops keys being added or removed, while each AtomicLong
            // can still be incremented in place.
            Collections.unmodifiableMap(map)
        }
    }

    override fun getDirPath(): String? = null

    override fun onActivityResult(value: Boolean) {
        value as Boolean?
        MainActivity.instance
    }

    /**
     * Kind 4 handles only "sync", kind 5 serves the full method set, and any other kind passes the
     * call and result to a BridgeTask on the TransportProbe scheduler, which then owns the reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (kind) {
            4 -> if (call.method != "sync") {
                result.notImplemented()
            } else {
                // A null or non-map argument is answered with success and schedules nothing.
                val arguments = call.arguments as? Map<*, *>
                if (arguments == null) {
                    result.success(null)
                } else {
                    BackgroundWork.executor.execute(PrefsTask(25, arguments))
                    // Success is sent right away, before PrefsTask has run on the background
                    // executor.
                    result.success(null)
                }
            }

            5 -> with(BarkSystemControl.INSTANCE) {
                val arguments = call.arguments
                when (call.method) {
                    "catalog" -> {
                        try {
                            // Any exception, including a ClassCastException from a non-map
                            // argument, becomes a CATALOG error; the counter advances only after
                            // install returns.
                            BarkModeStore.install(arguments as Map<*, *>)
                            TransportProbeManager.incrementCounter()
                            result.success(null)
                        } catch (e: Exception) {
                            result.error("CATALOG", "Не удалось подготовить режимы", null)
                        }
                    }

                    "sync" -> {
                        // Missing arguments act as an empty map, and a null "selected" passed to
                        // putString removes that key.
                        val map = arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                        val editor = BarkSystemControl.PREFERENCES().edit()
                            .putString("selected", map["selected"] as? String)
                        // The manual policy is committed through a separate editor first; if
                        // validation or that commit fails, the method returns early and the
                        // pending edits in the main editor are dropped.
                        if (map["manualTransportPolicy"] == true) {
                            val fingerprints = map["manualFingerprints"] as? Map<*, *>
                            // Only lowercase hex matches, so an uppercase or 63-character entry
                            // fails, as does a map with more than 544 entries.
                            val pattern = Pattern.compile("[a-f0-9]{64}")
                            // Every entry must map a 64-character hex key to a 64-character hex value.
                            if (fingerprints == null || fingerprints.size > 544 ||
                                fingerprints.any { (fingerprint, special) ->
                                    fingerprint !is String || special !is String ||
                                        !pattern.matcher(fingerprint).matches() ||
                                        !pattern.matcher(special).matches()
                                }
                            ) return result.error("POLICY", "Не удалось проверить транспорт VPN", null)
                            // commit returns false when the write fails, and that produces the
                            // POLICY error.
                            if (!BarkSystemControl.PREFERENCES().edit().putBoolean("manualTransportPolicy", true)
                                    .putString("manualFingerprints", JSONObject(fingerprints).toString())
                                    .commit()
                            ) return result.error("POLICY", "Не удалось сохранить транспорт VPN", null)
                        }
                        // The put below overrides the remove for the same key, so {"invalidate":
                        // true, "prepared": "x"} stores "x" with expires 0 when no numeric expires
                        // is given.
                        if (map["invalidate"] == true) {
                            editor.remove("prepared").remove("expires")
                        }
                        (map["prepared"] as? String)?.let { prepared ->
                            editor.putString("prepared", prepared).putLong(
                                "expires",
                                (map["expires"] as? Number)?.toLong() ?: 0L
                            )
                        }
                        // apply writes to disk asynchronously, so Flutter gets success before the
                        // write finishes.
                        editor.apply()
                        result.success(null)
                    }

                    "ready" -> {
                        // The attached flag is set and Flutter is answered before
                        // signalSessionReady is called.
                        BarkSystemControl.attached = true
                        result.success(null)
                        BarkSystemControl.signalSessionReady()
                    }

                    "connectedAt" -> result.success(`connectedAt$app_release`())

                    "pendingTransportObservations" ->
                        BarkSystemControl.launchBridge(result, CallTask(call, 0))

                    "acknowledgeTransportObservations" ->
                        BarkSystemControl.launchBridge(result, CallTask(call, 1))

                    "session" -> BarkSystemControl.launchBridge(result, ServiceProvider(14))

                    "transportPreference" -> try {
                        // A false return and any thrown exception, such as a non-map argument,
                        // give the same POLICY error.
                        if (storeTransportPreference(arguments as Map<*, *>)) result.success(null)
                        else result.error("POLICY", "Не удалось сохранить транспорт VPN", null)
                    } catch (e: Exception) {
                        result.error("POLICY", "Не удалось сохранить транспорт VPN", null)
                    }

                    "transportQualitySnapshot" ->
                        BarkSystemControl.launchBridge(result, ServiceProvider(15))

                    "selection" -> {
                        (arguments as? String)?.let { BarkModeStore.selected = it }
                        // A string argument replaces the selection first; any other argument only
                        // reads it, and the current value is returned in both cases.
                        result.success(BarkModeStore.selected)
                    }

                    else -> result.notImplemented()
                }
            }

            else -> TransportProbe.scheduler.execute(BridgeTask(call, 26, result))
        }
    }

    // The second argument is accepted but not used.
    constructor(kind: Int, ignored: Any?) : this(kind)
}

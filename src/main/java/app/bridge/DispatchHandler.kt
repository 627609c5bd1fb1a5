/*
 * Routes many single-method callbacks through one class: camera surface and shutdown hooks, Sentry
 * scope and cache hooks, key-event replies, and Flutter method channels. The constructor-supplied
 * kind picks the branch inside each override, and target is cast to the object that branch works
 * on. Each instance carries only kind and target and shares no other state, so it must be built
 * with the kind a caller expects and a target of the matching type, or the cast throws
 * ClassCastException. Overrides without a kind check, such as onSurfaceRequested, apply, accept,
 * analyze, reply and onComplete, ignore kind and always cast target the same way. Method-channel branches reply through MethodResult, either
 * directly or by passing it to a task or coroutine that replies later.
 */
package app.bridge

import app.core.HapticFeedbackHandler
import app.core.RequiredUpdateStore
import app.core.UpdateManifestParser
import app.bridge2.MultiAdapter
import app.dispatch.TaskRunnable
import app.update.AttachState
import app.update.BarkUpdateRelease
import app.update.BlackBoxCallHandler
import app.update.BlackBoxController
import app.update.InstallUpdateCoroutine
import app.update.PersonalAccessStore
import app.update.PopupMenuState
import app.update.UpdateManager
import app.update.ViewTask

import C.A_2
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.Preview
import C.o0_2
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Logger
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.camera.core.impl.utils.futures.Futures
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.content.ContextCompat
import androidx.core.view.MenuCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import app.update.ModePopup

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout

import com.zenbefen.core.libbox.Func
import com.zenbefen.zenbefen.MainActivity
import com.zenbefen.zenbefen.R

import io.flutter.view.TextureRegistry
import io.sentry.IScope
import io.sentry.SpanContext
import io.sentry.SpanId
import app.update.ModePicker
import io.sentry.SentryLevel
import io.sentry.Scope
import io.sentry.Breadcrumb
import io.sentry.PropagationContext
import io.sentry.cache.tape.ObjectQueue
import io.sentry.cache.tape.QueueFile

import io.flutter.plugin.common.MethodChannel.Result as MethodResult

import java.io.File
import java.io.IOException
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONException
import org.json.JSONObject

/**
 * Shared callback for camera, Sentry and platform-channel hooks; [kind] selects the behaviour
 * and [target] holds the object it works on.
 */
class DispatchHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : CallbackToFutureAdapter.Resolver<Any?>, Preview.SurfaceProvider, ImageReaderProxy.OnImageAvailableListener, BasicMessageChannel.Reply<Any?>,
    AsyncFunction<Any?, Any?>, MethodChannel.MethodCallHandler, Func, io.sentry.ScopeCallback, io.sentry.util.LazyEvaluator.Evaluator<Any>, Scope.IWithPropagationContext,
    OnCompleteListener<Any?>, ImageAnalysis.Analyzer {

    /**
     * Secondary constructor fixes kind at 29 and keeps only the surface producer as target; the
     * channel argument is accepted but not stored.
     */
    constructor(channel: q3.m_2, producer: TextureRegistry.SurfaceProducer) : this(29, producer)

    /**
     * Serves a surface request from a texture producer. It registers a callback built from the
     * request on the producer, sizes the producer to the request's resolution, and hands the
     * producer's surface back with a listener built around that surface. Every call creates a new
     * single-thread executor for that listener.
     */
    override fun onSurfaceRequested(request: SurfaceRequest) {
        val callback = io.sentry.transport.o_2(6, request)
        val producer = target as TextureRegistry.SurfaceProducer
        producer.setCallback(callback)
        val size = request.resolution
        producer.setSize(size.width, size.height)
        val surface = producer.surface
        request.provideSurface(surface, Executors.newSingleThreadExecutor(), Q.n_2(2, surface))
    }

    /**
     * Forwards the argument to target's invoke and casts the outcome to ListenableFuture; any other return
     * type throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun apply(argument: Any?): ListenableFuture<Any?> {
        return (target as (Any?) -> Any?).invoke(argument) as ListenableFuture<Any?>
    }

    /**
     * Ignores its argument and installs a new PropagationContext as the hub's. It then
     * builds an SpanContext from that context's trace and span ids with "default", sets its origin to "auto",
     * and passes it with the hub to every registered scope observer.
     */
    override fun accept(scope: PropagationContext) {
        val context = PropagationContext()
        val hub = target as IScope
        hub.setPropagationContext(context)
        val spanContext = SpanContext(
            context.traceId as io.sentry.protocol.SentryId,
            context.spanId as SpanId,
            "default",
            null,
            null
        )
        spanContext.origin = "auto"
        for (observer in hub.options.scopeObservers) {
            observer.setTrace(spanContext, hub)
        }
    }

    /**
     * Scope callback whose work depends on kind; each branch changes either the passed scope or
     * target, and the else branch covers every kind not listed.
     */
    override fun run(scope: IScope) {
        when (kind) {
            16 -> {
                // Kind 16: target is a nullable string stored as the screen and mirrored into the
                // "app" context as a one-element list, or as null when the string is null.
                val next = target as String?
                scope.screen = next
                val contexts = scope.contexts
                val existingApp =
                    contexts.app as io.sentry.protocol.App?
                val contextApp = if (existingApp != null) existingApp else {
                    val newApp = io.sentry.protocol.App()
                    contexts.setApp(newApp)
                    newApp
                }
                val name = next
                if (name == null) {
                    contextApp.setViewNames(null)
                } else {
                    val list = ArrayList<String>(1)
                    list.add(name)
                    contextApp.setViewNames(list)
                }
                // Observers receive the whole registry only after the list has been updated.
                for (observer in scope.options.scopeObservers) {
                    observer.setContexts(contexts)
                }
            }
            17 -> {
                // Kind 17: stores a copy of this scope into the shared reference, replacing any
                // earlier value.
                @Suppress("UNCHECKED_CAST")
                (target as AtomicReference<IScope>).set(scope.clone())
            }
            18 -> {
                // Kind 18: copies the time of frame.Q into resumed.Q only while that value is
                // still 0, so the first available time wins and later calls leave it unchanged.
                val resumed = target as io.sentry.android.core.N_2
                val storedTime = resumed.Q.get()
                if (storedTime == 0L) {
                    val session = scope.session
                    if (session != null) {
                        val time = session.started
                        // The clone is checked for null first; the Date from a second clone is the
                        // one stored, as epoch milliseconds.
                        if (time?.clone() != null) {
                            val span = session.started
                            resumed.Q.set(((span?.clone()) as Date).time)
                        }
                    }
                }
            }
            19 -> {
                // Kind 19: sets the flag to true once the scope has a frame whose Q is present;
                // this branch never sets it back to false.
                val resumable = target as AtomicBoolean
                val session = scope.session
                if (session != null) {
                    val span = session.started
                    if (span?.clone() != null) {
                        resumable.set(true)
                    }
                }
            }
            20 -> {
                // Kind 20: under the scope's transaction lock, the transaction is cleared only when
                // it is the very same instance as disposable.e, so a call made for any other
                // instance does nothing.
                val disposable = target as io.sentry.android.core.internal.gestures.f_2
                scope.withTransaction { baseline ->
                    if (baseline === disposable.e) {
                        scope.clearTransaction()
                    }
                }
            }
            21 -> {
                // Kind 21: passes the segment's current replay id to the scope.
                val segment = target as io.sentry.android.replay.capture.f_2
                scope.setReplayId(segment.i())
            }
            else -> {
                // Any other kind: the bucket's i() value is set on the scope, then the screen is
                // read back and cut to its part after the last '.', with null kept as null.
                val bucket = target as io.sentry.android.replay.capture.o_2
                scope.setReplayId(bucket.i())
                val screen = scope.screen
                val shortScreen = if (screen != null) screen.substringAfterLast('.') else null
                val key = io.sentry.android.replay.capture.c_2.r
                val next3 = key[2]
                // getAndSet swaps next2 into the bucket's reference and returns the previous
                // value; the follow-up work runs only when that value actually changed.
                val oldScope = bucket.m
                val prev = oldScope.a
                val old = prev.getAndSet(shortScreen)
                if (old != shortScreen) {
                    val updated = A4.d_2(old, shortScreen, oldScope.c)
                    val scoped = oldScope.b
                    val threadChecker = scoped.a.threadChecker
                    val options = scoped.a
                    // When the main-thread checker reports true, the update is posted to the
                    // background under the name CaptureStrategy.runInBackground. Otherwise it runs
                    // inline, and any Throwable is logged at ERROR instead of propagating.
                    if (threadChecker.isMainThread) {
                        R1.d7.b(
                            io.sentry.android.replay.capture.c_2.g(scoped),
                            options,
                            "CaptureStrategy.runInBackground",
                            D1.n_2(27, updated)
                        )
                    } else {
                        try {
                            updated.invoke()
                        } catch (error: Throwable) {
                            options.logger.log(SentryLevel.ERROR, "Failed to execute task CaptureStrategy.runInBackground", error)
                        }
                    }
                }
            }
        }
    }

    /**
     * Supplies a value on request: kind 23 returns the cache's serializer, and any other kind
     * builds the breadcrumbs queue for the scope cache.
     */
    override fun evaluate(): Any {
        when (kind) {
            23 -> {
                val cache = target as io.sentry.cache.c_2
                return cache.Q.serializer
            }
            else -> {
                val cache = target as io.sentry.cache.g_2
                val options = cache.a
                // Without a ".scope-cache" directory, an INFO line is logged and an empty queue is
                // returned without touching the file system.
                val cacheDir = io.sentry.cache.a_2.b(options, ".scope-cache")
                val queue = if (cacheDir == null) {
                    options.logger.log(SentryLevel.INFO, "Cache dir is not set, cannot store in scope cache")
                    ObjectQueue.createEmpty<Breadcrumb>()
                } else {
                    // The file-backed tape is opened on breadcrumbs.json, bounded by
                    // maxBreadcrumbs. If the constructor throws, the opened file handle is closed
                    // before the error propagates, so no handle stays open.
                    val queueFile = File(cacheDir, "breadcrumbs.json")
                    val tape = try {
                        val maxBreadcrumbs = options.maxBreadcrumbs
                        val builder = QueueFile.Builder(queueFile)
                        try {
                            builder.size(maxBreadcrumbs).build()
                        } catch (failure: Throwable) {
                            throw failure
                        }
                    } catch (error: IOException) {
                        try {
                            // A corrupt queue file is dropped and created again
                            queueFile.delete()
                            val maxBreadcrumbs = options.maxBreadcrumbs
                            val builder = QueueFile.Builder(queueFile)
                            try {
                                builder.size(maxBreadcrumbs).build()
                            } catch (failure: Throwable) {
                                throw failure
                            }
                        } catch (error2: IOException) {
                            // Only one retry is made; a second IOException is logged at ERROR and
                            // an empty queue is returned at once, skipping the MultiAdapter
                            // wrapping below.
                            val logger = options.logger
                            logger.log(SentryLevel.ERROR, "Failed to create breadcrumbs queue", error2)
                            return ObjectQueue.createEmpty<Breadcrumb>()
                        }
                    }
                    // A working tape is combined with a MultiAdapter over the cache (its converter)
                    // into the returned queue.
                    val readerProvider = MultiAdapter(cache)
                    @Suppress("UNCHECKED_CAST")
                    ObjectQueue.create(tape, readerProvider as ObjectQueue.Converter<Breadcrumb>)
                }
                return queue
            }
        }
    }

    /**
     * Completer-based future setup: each branch stores or wires the completer into target and
     * returns a label string for the future.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        when (kind) {
            0 -> {
                // Kind 0: calls task.n.e(), then, under the lock of the factory's a, picks the
                // future that signals shutdown is finished.
                val task = target as A_2
                task.n.e()
                val factory = task.a
                val lock = factory.a
                val taskFuture: ListenableFuture<*> = synchronized(lock) {
                    // With no entries in b, the existing future d is used, or an immediate null future when d is
                    // null; nothing is stored in that case.
                    if (factory.b.isEmpty()) {
                        factory.d ?: Futures.immediateFuture<Any?>(null)
                    } else {
                        // Otherwise d is created once through a kind-5 DispatchHandler on the
                        // factory and cached, so repeated shutdowns share it. Every entry is
                        // copied into c, released with a callback tagged 7, and b is then emptied.
                        var deinitFuture = factory.d
                        if (deinitFuture == null) {
                            deinitFuture = CallbackToFutureAdapter.getFuture(DispatchHandler(5, factory))
                            factory.d = deinitFuture
                        }
                        factory.c.addAll(factory.b.values)
                        for (entry in factory.b.values) {
                            entry.release().addListener(C.c_2(factory, 7, entry), CameraXExecutors.directExecutor())
                        }
                        factory.b.clear()
                        deinitFuture
                    }
                }
                // The completer is wired to the chosen future on executor task.d, so it completes
                // when that future does.
                taskFuture.addListener(C.c_2(task, 1, completer), task.d)
                return "CameraX shutdownInternal"
            }
            5 -> {
                // Kind 5, the handler the kind-0 branch creates with the factory as target: stores
                // the completer on the repository under its lock a.
                val repo = target as I.J_2
                synchronized(repo.a) {
                    repo.e = completer
                }
                return "CameraRepository-deinit"
            }
            6 -> {
                // Kind 6: keeps the completer in p; the label carries the future's hash code.
                val future = target as Q.k
                future.p = completer
                return "SettableFuture hashCode: " + future.hashCode()
            }
            else -> {
                // Any other kind: keeps the completer in b0 of the surface output.
                val internal = target as Q.m_2
                internal.b0 = completer
                return "SurfaceOutputImpl close future complete"
            }
        }
    }

    /**
     * Passes the event straight to target's f.
     */
    override fun analyze(event: ImageProxy) {
        (target as q3.h_2).f(event)
    }

    /**
     * Kind 2: raises the callback's counter S under lock Q before giving the reader to h, so the
     * count includes this call even if h throws.
     */
    override fun onImageAvailable(reader: ImageReaderProxy) {
        when (kind) {
            2 -> {
                val callback = target as o0_2
                synchronized(callback.Q) {
                    callback.S = callback.S + 1
                }
                callback.h(reader)
            }
            else -> {
                // Any other kind drains one image. An image acquired here is logged and closed at
                // once, and an IllegalStateException from acquireLatestImage is swallowed.
                try {
                    val next = reader.acquireLatestImage()
                    if (next != null) {
                        Threads.checkMainThread()
                        Logger.w(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: " + next
                        )
                        next.close()
                    }
                } catch (ignored: IllegalStateException) {
                }
            }
        }
    }

    /**
     * Reads the "handled" flag from a JSON reply. A null reply counts as false, and so does an
     * unreadable one, which is also logged. The flag is then passed to the binding's f.
     */
    override fun reply(result: Any?) {
        val enabled = if (result == null) false else try {
            (result as JSONObject).getBoolean("handled")
        } catch (ex: JSONException) {
            Log.e(
                "KeyEventChannel",
                "Unable to unpack JSON message: $ex"
            )
            false
        }
        val binding = (target as q3.g_2).R as KeyEventChannel.EventResponseHandler
        binding.onFrameworkResponse(enabled)
    }

    /**
     * Kind 14 cancels a Future and allows interruption; any other kind cancels a
     * CancellationSignal.
     */
    override fun invoke() {
        if (kind == 14) {
            (target as Future<*>).cancel(true)
        } else {
            (target as CancellationSignal).cancel()
        }
    }

    /**
     * Ignores the token and completes the pending method call with a null success.
     */
    override fun onComplete(token: Task<Any?>) {
        (target as MethodResult).success(null)
    }

    /**
     * Method-channel entry point: kind picks which set of methods is served, and target is the
     * object they act on. Unknown method names answer notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val other = target
        when (kind) {
            9 -> {
                // Kind 9: "device" answers with a one-entry map whose "model" is the manufacturer
                // and model, trimmed and then cut to 120 characters.
                val operation = call.method
                if (operation == "device") {
                    val device = Build.MANUFACTURER + " " + Build.MODEL
                    val trimmed = device.trim()
                    val sliced = trimmed.take(120)
                    val map = mapOf(Pair("model", sliced))
                    result.success(map)
                } else if (listOf(*arrayOf("load", "save")).contains(operation)) {
                    // "load" and "save" run on PersonalAccessStore's shared executor in a
                    // TaskRunnable tagged 7, which receives the result and sends the reply.
                    val handler = other as PersonalAccessStore
                    val task = TaskRunnable(
                        call, handler,
                        result, 7
                    )
                    PersonalAccessStore.executor.execute(task)
                } else {
                    result.notImplemented()
                }
            }
            10 -> {
                val method = call.method
                // Kind 10: "takePendingOpen" marks the channel ready. Once openSent is set it
                // always answers false. Otherwise it returns openRequested, clears it and counts
                // the take, so with a request pending the first call answers true and a second
                // answers false.
                val controller = other as BlackBoxController
                if (method == "takePendingOpen") {
                    controller.channelReady = true
                    if (controller.openSent) {
                        result.success(false)
                    } else {
                        val seen = controller.openRequested
                        controller.openRequested = false
                        controller.openCount = controller.openCount + 1L
                        result.success(seen)
                    }
                } else {
                    // Only the four state-changing methods advance lastSeen. For example, with
                    // lastSeen at 4, a "save" call carries callId 5, while any other method
                    // carries 4.
                    if (setOf(
                            *arrayOf(
                                "save",
                                "retire",
                                "disableNotifications",
                                "enableNotifications"
                            )
                        ).contains(method)) {
                        val nextId = controller.lastSeen
                        controller.lastSeen = nextId + 1L
                    }
                    val callId = controller.lastSeen
                    val lifecycle = controller.activity.lifecycleScope
                    val mainResult = result
                    // The call runs in BlackBoxCallHandler, launched on the
                    // activity's lifecycle object, so the reply comes from there and not from this
                    // method.
                    lifecycle.launch(block = BlackBoxCallHandler(call, mainResult, controller, callId, null))
                }
            }
            11 -> {
                // Kind 11: "selection" and "impact" always answer success(null), even when
                // feedback is skipped or an exception is thrown, so the caller never receives an
                // error.
                val feedback = other as HapticFeedbackHandler
                when (call.method) {
                    "selection", "impact" -> {
                        try {
                            val activity = feedback.activity as MainActivity
                            val method = call.method
                            val decorView = activity.window.decorView
                            val resolver = activity.contentResolver
                            val feedbackSetting = Settings.System.getInt(
                                resolver,
                                "haptic_feedback_enabled",
                                1
                            )
                            // Feedback plays only when the system setting is non-zero (a missing
                            // setting counts as 1), the window has focus, and the decor view
                            // allows haptics.
                            val permitted = feedbackSetting != 0 && decorView.hasWindowFocus() && decorView.isHapticFeedbackEnabled
                            if (permitted) {
                                val vibrator = activity.getSystemService("vibrator") as? Vibrator
                                val version = Build.VERSION.SDK_INT
                                // From API 29, with a vibrator present, a predefined effect is
                                // played; otherwise the decor view performs the feedback. In both
                                // cases the constant depends on the method name.
                                if (version >= Build.VERSION_CODES.Q && vibrator != null && vibrator.hasVibrator()) {
                                    vibrator.vibrate(
                                        VibrationEffect.createPredefined(if (method == "selection") VibrationEffect.EFFECT_TICK else VibrationEffect.EFFECT_CLICK)
                                    )
                                } else {
                                    decorView.performHapticFeedback(
                                        if (method == "selection") HapticFeedbackConstants.CLOCK_TICK else HapticFeedbackConstants.CONTEXT_CLICK
                                    )
                                }
                            }
                            result.success(null)
                        } catch (err: Exception) {
                            result.success(null)
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            12 -> {
                // Kind 12: "dismiss" closes the current popup if it is showing, then forgets it,
                // and answers null even when no popup existed.
                val picker = other as ModePicker
                val method = call.method
                if (method == "dismiss") {
                    val previous = picker.current as ModePopup?
                    if (previous != null) {
                        val helper = previous.helper as MenuPopupHelper
                        if (helper.isShowing) {
                            helper.dismiss()
                        }
                    }
                    picker.current = null
                    result.success(null)
                } else if (method == "show") {
                    // "show" first closes any earlier popup the same way, so active.current never
                    // holds more than one.
                    val currentHolder = picker.current as ModePopup?
                    if (currentHolder != null) {
                        val helper = currentHolder.helper as MenuPopupHelper
                        if (helper.isShowing) {
                            helper.dismiss()
                        }
                    }
                    picker.current = null
                    // The call must supply a non-empty "modes" list and an "anchor" map, and the
                    // activity must not be finishing; otherwise it answers the error
                    // "unavailable".
                    @Suppress("UNCHECKED_CAST")
                    val selection = call.argument<Any?>("modes") as List<Map<*, *>>?
                    val anchorMap = call.argument<Any?>("anchor") as Map<*, *>?
                    if (selection == null || selection.isEmpty() || anchorMap == null) {
                        result.error("unavailable", "No modes or active window", null)
                    } else {
                        val activity = picker.activity as MainActivity
                        if (activity.isFinishing) {
                            result.error("unavailable", "No modes or active window", null)
                        } else {
                            val content = activity.findViewById<FrameLayout>(android.R.id.content)
                            val metrics = activity.resources.displayMetrics
                            val scale = metrics.density
                            // A blank View is added to the content frame over the anchor's
                            // rectangle and serves as the popup's anchor view.
                            val overlay = View(activity)
                            overlay.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            // ModePicker.dpToPx gives pixels from the anchor map, the density and a key.
                            // Width and height are raised to at least 1, so a 0 width becomes 1
                            // and the view is never zero-sized.
                            val width = ModePicker.dpToPx(anchorMap, scale, "width")
                            val layout = FrameLayout.LayoutParams(
                                if (width < 1) 1 else width,
                                (ModePicker.dpToPx(anchorMap, scale, "height")).let {
                                    if (it < 1) 1 else it
                                }
                            )
                            // The margins move the anchor's x and y from the window position of
                            // ModePicker.findFlutterView(wrapper), or of the wrapper when that returns null, into the
                            // wrapper's coordinates. For example, x 40 with an anchor origin of 0
                            // and a wrapper origin of 24 gives leftMargin 16.
                            val windowOrigin = IntArray(2)
                            val anchorOrigin = IntArray(2)
                            content.getLocationInWindow(windowOrigin)
                            val anchor = ModePicker.findFlutterView(content)
                            (anchor ?: content).getLocationInWindow(anchorOrigin)
                            layout.leftMargin = ModePicker.dpToPx(
                                anchorMap,
                                scale,
                                "x"
                            ) + anchorOrigin[0] - windowOrigin[0]
                            layout.topMargin = ModePicker.dpToPx(
                                anchorMap,
                                scale,
                                "y"
                            ) + anchorOrigin[1] - windowOrigin[1]
                            content.addView(overlay, layout)
                            // The popup parts are linked through holder: menu is the menu and helper
                            // the popup, while itemClickListener and session are filled once the
                            // items exist. The holder is the menu's callback and the popup's
                            // dismiss listener.
                            val themedContext = ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light)
                            val holder = ModePopup()
                            val menu = MenuBuilder(themedContext)
                            holder.menu = menu
                            menu.setCallback(holder)
                            // popupMenuStyle was the raw attr id 2130903862 (0x7f030336); aapt v1 keeps
                            // attrs at type 0x01, so public.xml cannot pin it and it is named instead.
                            val popup = MenuPopupHelper(themedContext, menu, overlay, false, androidx.appcompat.R.attr.popupMenuStyle)
                            holder.helper = popup
                            popup.gravity = Gravity.END
                            popup.setOnDismissListener(holder)
                            val groups = Ref.ObjectRef<Any?>()
                            val checked = Ref.BooleanRef()
                            // Source groups only when both external and other non-automatic modes exist
                            val hasExternal = call.argument<Any?>("showSourceGroups") == true &&
                                    (selection.isNotEmpty() && selection.any {
                                        it["origin"] == "external"
                                    } && selection.any {
                                        !(it["role"] == "automatic" || it["origin"] == "external")
                                    })
                            // fallback is the disabled heading item. It is added only once, just
                            // before the first item that goes into group 1.
                            var fallback: android.view.MenuItem? = null
                            var index = 0
                            var counter = 0
                            for (row in selection) {
                                // A row goes into group 1 only when source groups are shown and
                                // the row is external and not automatic; every other row goes into
                                // group 0.
                                val isExternal = hasExternal && row["origin"] == "external" &&
                                        row["role"] != "automatic"
                                val group = if (isExternal) 1 else 0
                                if (group == 1 && fallback == null) {
                                    val headingText = "Другие"
                                    val spannableString = SpannableString(headingText)
                                    spannableString.setSpan(RelativeSizeSpan(0.82f), 0, headingText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    val label = spannableString
                                    // counter orders every item including the heading, while index
                                    // counts only rows and becomes the item id. With rows internal
                                    // then external, the internal row gets id 0 and order 0, the
                                    // heading order 1, and the external row id 1 and order 2.
                                    val headingOrder = counter
                                    counter += 1
                                    val headingItem = menu.add(
                                        1,
                                        -1,
                                        headingOrder,
                                        label
                                    )
                                    fallback = headingItem
                                    headingItem.setEnabled(false)
                                }
                                val order = counter
                                counter += 1
                                val item = menu.add(
                                    group,
                                    index,
                                    order,
                                    row["name"] as CharSequence?
                                )
                                item.setCheckable(true)
                                // An item is checked when its "id" equals "selectedId". The
                                // comparison uses equals, so two null ids also match.
                                item.setChecked(row["id"] == call.argument<Any?>("selectedId"))
                                index += 1
                            }
                            // Both groups are made exclusive-checkable, and afterwards the heading
                            // alone is made uncheckable.
                            for (group in 0 until 2) {
                                menu.setGroupCheckable(group, true, true)
                            }
                            fallback?.setCheckable(false)
                            if (menu != null) {
                                // Group dividers show only when source groups are shown.
                                menu.setGroupDividerEnabled(hasExternal)
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                MenuCompat.setGroupDividerEnabled(menu, hasExternal)
                            }
                            // itemClickListener is built from the rows with tag 7 and groups.
                            // session holds what the popup callbacks need to reply through
                            // result2, so this
                            // branch sends no reply itself.
                            holder.itemClickListener = ModeItemClick(selection, 7, groups)
                            val result2 = result
                            holder.session = PopupMenuState(
                                overlay, picker,
                                holder, checked, result2, groups
                            )
                            // The holder is published before showing, so a later "dismiss" finds
                            // it. Showing is posted to the overlay and runs on a later main-thread
                            // pass, after the overlay has been added.
                            picker.current = holder
                            overlay.post(ViewTask(picker, holder, overlay, checked, result2))
                        }
                    }
                } else {
                    result.notImplemented()
                }
            }
            else -> {
                // Update channel: any Exception thrown here, including failed requirements and
                // JSON errors, becomes the error UPDATE_UNAVAILABLE with a fixed message.
                val handler = other as MultiAdapter
                val activity = handler.delegate as MainActivity
                val pm = activity.packageManager
                try {
                    val operation = call.method
                    // A null method name answers notImplemented; call.arguments carries them.
                    if (operation != null) {
                        val arguments = call.arguments
                        when (operation) {
                            "requiredPolicy" -> {
                                // "requiredPolicy" reads the stored release JSON from the
                                // "bark_required_update" preferences, copies its top-level keys
                                // into a map and parses it. With nothing stored it answers null.
                                val preferences =
                                    activity.getSharedPreferences("bark_required_update", Context.MODE_PRIVATE)
                                val stored = preferences.getString("release", null)
                                val release: BarkUpdateRelease? = if (stored == null) null else {
                                    val json = JSONObject(stored)
                                    val keys = json.keys()
                                    val map = LinkedHashMap<Any?, Any?>()
                                    val entries = keys.asSequence().iterator()
                                    while (entries.hasNext()) {
                                        val key = entries.next()
                                        map[key] = json.get(key as String)
                                    }
                                    UpdateManifestParser.parseRelease(map)
                                }
                                result.success(release?.toMap())
                            }

                            "updatePolicy" -> {
                                // "updatePolicy" checks the manifest string first, then parses the
                                // optional release. A release whose manifest differs from the
                                // given one is refused, and a null release is still passed to
                                // save.
                                val policy = arguments as Map<*, *>
                                val manifest = policy["manifest"] as String
                                UpdateManifestParser.checkManifest(manifest)
                                val releaseMap = policy["release"] as Map<*, *>?
                                val release: BarkUpdateRelease? =
                                    if (releaseMap == null) null else UpdateManifestParser.parseRelease(releaseMap)
                                if (release != null && release.manifest != manifest) {
                                    throw IllegalArgumentException("Failed requirement.")
                                }
                                RequiredUpdateStore.save(activity, release)
                                result.success(null)
                            }

                            "permission" -> {
                                // On API 26 and later this opens the unknown-sources settings page
                                // for this package; older versions answer success without opening
                                // anything.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    val provider = "package:" + activity.packageName
                                    val packageUri = Uri.parse(provider)
                                    val intent =
                                        Intent(
                                            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                            packageUri
                                        )
                                    activity.startActivity(intent)
                                }
                                result.success(null)
                            }

                            "info" -> {
                                // "info" returns the version code (the long form from API 28), the
                                // version name or an empty string, the SDK level, the contains check
                                // result over the supported ABIs and "arm64-v8a", and the download
                                // directory's path.
                                val info = pm.getPackageInfo(activity.packageName, 0)
                                val sdk = Build.VERSION.SDK_INT
                                val versionCode = if (sdk >= Build.VERSION_CODES.P) {
                                    info.longVersionCode
                                } else {
                                    info.versionCode.toLong()
                                }
                                val versionPair = Pair("code", versionCode)
                                val pairs = arrayOf(
                                    versionPair,
                                    Pair("version", info.versionName ?: ""),
                                    Pair("sdk", sdk),
                                    Pair(
                                        "arm64",
                                        Build.SUPPORTED_ABIS.contains(
                                            "arm64-v8a"
                                        )
                                    ),
                                    Pair(
                                        "directory",
                                        UpdateManager.downloadDirectory(
                                            activity
                                        ).absolutePath
                                    )
                                )
                                val params = mapOf(*pairs)
                                result.success(params)
                            }

                            "downloadStart" -> {
                                // "downloadStart" answers true as soon as startDownload returns,
                                // before any permission prompt. Only a NEW result on API 33 or
                                // later, with checkSelfPermission reporting non-zero, requests notification
                                // permission, and any failure of that launch is ignored.
                                val repository = UpdateManager.instance
                                val releaseMap = arguments as Map<*, *>
                                val release = UpdateManifestParser.parseRelease(releaseMap)
                                val state = repository.startDownload(activity, release)
                                result.success(true)
                                if (state == AttachState.NEW) {
                                    val apiLevel = Build.VERSION.SDK_INT
                                    val notificationPermission =
                                        "android.permission.POST_NOTIFICATIONS"
                                    if (apiLevel >= Build.VERSION_CODES.TIRAMISU &&
                                        ContextCompat.checkSelfPermission(activity, notificationPermission) != PackageManager.PERMISSION_GRANTED
                                    ) {
                                        runCatching {
                                            activity.settingsLauncher.launch(notificationPermission)
                                        }
                                    }
                                }
                            }

                            "downloadCancel" -> {
                                // "downloadCancel" passes null as the second argument and answers
                                // null.
                                UpdateManager.instance.cancel(activity, null)
                                result.success(null)
                            }

                            "downloadStatus" -> {
                                // "downloadStatus" answers with whatever reconcileState returns
                                // for the activity.
                                val state = UpdateManager.instance.reconcileState(activity)
                                result.success(state)
                            }

                            "install" -> {
                                // "install" hands the call, handler, package manager and result to
                                // InstallUpdateCoroutine, launched on the activity's lifecycle scope, so the reply
                                // comes from that coroutine and not from this method.
                                val lifecycle = activity.lifecycleScope
                                val reply = result
                                lifecycle.launch(
                                    block = InstallUpdateCoroutine(
                                        call,
                                        handler,
                                        pm,
                                        reply,
                                        null
                                    )
                                )
                            }

                            else -> {
                                result.notImplemented()
                            }
                        }
                    } else {
                        result.notImplemented()
                    }
                } catch (undefined: Exception) {
                    result.error("UPDATE_UNAVAILABLE", "Обновление недоступно", null)
                }
            }
        }
    }
}

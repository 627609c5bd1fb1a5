/*
 * Runs one of twenty-one small jobs selected by the integer kind, and casts the three untyped
 * constructor arguments to whatever that job expects. This lets a single Runnable class be posted
 * to executors, handlers and schedulers for many unrelated callbacks. The jobs cover emoji font
 * loading, camera capture and focus-metering callbacks, Flutter method-channel replies for a JSON
 * store and a home-network monitor, update download and verification, and Sentry replay and
 * tracing helpers. Instances keep no state of their own; each branch acts on the passed objects or
 * on static singletons. A kind whose arguments were built in the wrong order or with the wrong
 * types fails with ClassCastException inside run.
 */
package app.dispatch

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.util.Log
import android.util.Rational
import android.view.PixelCopy
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.lifecycle.Observer
import app.bridge.CaptureFailure
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.CameraControl.OperationCanceledException
import androidx.camera.core.FocusMeteringAction
import app.bridge.TaskDispatcher
import app.bridge2.AnimationEffect
import app.bridge2.EffectOperation
import app.camera.Camera2CameraControlImpl
import app.camera.FocusMeteringControl
import app.camera.FocusResultListener
import app.camera.FocusScheduledTask
import androidx.camera.core.impl.CameraCaptureCallbacks
import app.camera.RequestListener
import app.camera.ZoomImpl
import io.flutter.plugin.common.MethodCall
import app.camera.ActionDispatcher
import androidx.camera.core.impl.CameraInfoInternal
import app.config.CaptureRequestHandle
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.Config.OptionPriority
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.future.TrackedRequest
import app.monitor.RequestMonitor
import androidx.core.app.NotificationManagerCompat
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import androidx.camera.camera2.impl.Camera2ImplConfig
import app.runner.KeyValuePair
import app.session.StateCallbackAdapter
import app.tasks.EntrySink
import app.tasks.SwitchState
import app.update.ListenerAdapter
import app.update.ActionInvoker
import app.update.BarkUpdateRelease
import app.update.ErrorReporter
import app.update.FailureMapper
import app.update.HomeNetworkMonitor
import app.update.PersonalAccessStore
import app.update.ResultDelivery
import app.update.UpdateFailure
import app.update.UpdateTask
import app.update.UpdateManager
import com.zenbefen.zenbefen.BarkUpdateDownloadService
import com.zenbefen.zenbefen.MainActivity
import app.tasks.EntryWriter
import io.sentry.Scope
import io.sentry.SpanContext
import io.sentry.SpanId
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.replay.x_2
import io.sentry.android.replay.ScreenshotRecorderCallback
import io.sentry.cache.g_2
import io.sentry.flutter.SentryFlutterReplayRecorder
import io.sentry.protocol.SentryId
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runnable that performs one of several small tasks, chosen by [kind], on the three given arguments.
 */
class TaskRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // For every kind, first, second and third must have been passed in exactly the positions
        // cast below. Negative kinds and any kind above 19 fall to the else branch, which expects
        // a RequestMonitor.
        when (kind) {
            0 -> {
                val preloader = first as EmojiPreloader
                val initCallback = second as EmojiCompat.MetadataRepoLoaderCallback
                val offMainExecutor = third as ThreadPoolExecutor

                // Any Throwable while creating the config or starting the load goes to onFailed,
                // and the executor is shut down. This includes the missing-provider case thrown
                // below. So the loader's threads do not linger when initialization cannot even
                // start.
                try {
                    val emojiProvider = DefaultEmojiCompatConfig.create(preloader.context)
                    // DefaultEmojiCompatConfig.create returns null when no downloadable emoji font
                    // provider is found. Throwing here reuses the catch path, so the callback
                    // hears about it through onFailed.
                    if (emojiProvider == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val fontLoader = emojiProvider
                    // The loading executor is set under the config's lock, before load is called,
                    // so loading work is handed to offMainExecutor rather than the calling thread.
                    synchronized(fontLoader) {
                        fontLoader.setLoadingExecutor(offMainExecutor)
                    }
                    (emojiProvider.metadataLoader as EmojiCompat.MetadataRepoLoader).load(
                        MetadataLoadCallback(initCallback, offMainExecutor)
                    )
                } catch (t: Throwable) {
                    initCallback.onFailed(t)
                    offMainExecutor.shutdown()
                }
            }
            1 -> {
                val failure = first as CaptureFailure?
                val handle = second as CaptureRequestHandle
                // A non-null failure always wins. Only when it is null is third read, and third
                // must then be a List or the cast throws.
                if (failure != null) {
                    handle.listener.onFailure(failure)
                } else {
                    handle.listener.onSuccess(third as List<*>)
                }
            }
            2 -> {
                // An IllegalArgumentException raised during the lookup or the observer removal is
                // swallowed, so this cleanup does not report that error to the caller.
                val cameraId = third as String?
                try {
                    // Linear search by camera id; a null cameraId matches only an info whose
                    // cameraId is null. Only the first match has its state observer removed, and
                    // no match is a silent no-op.
                    val found = (first as ArrayList<*>).find { camera ->
                        (camera as CameraInfoInternal).cameraId == cameraId
                    }
                    if (found != null) {
                        (found as CameraInfoInternal).cameraState?.removeObserver(second as Observer<in androidx.camera.core.CameraState>)
                    }
                } catch (ignored: IllegalArgumentException) {
                }
            }
            3 -> {
                val container = first as ViewGroup
                val host = third as AnimationEffect
                // endViewTransition runs first, so the container has finished its pending
                // transition for that view before the effect's operation is told to complete with
                // the host.
                container.endViewTransition(second as View)
                (host.animationInfo.operation as EffectOperation).completeEffect(host)
            }
            4 -> {
                // Exactly one of the two runnables runs: second when the SwitchState is active,
                // third otherwise. The flag is read at run time, not when the task was built.
                if ((first as SwitchState).active) {
                    (second as Runnable).run()
                } else {
                    (third as Runnable).run()
                }
            }
            // The sink and one map entry are passed straight to the writer; the entry's key and
            // value types are not checked here.
            5 -> {
                (first as EntryWriter).A(
                    second as EntrySink,
                    third as Map.Entry<*, *>
                )
            }
            6 -> {
                // Same two-way choice as kind 4, but keyed on the KeyValuePair's enabled flag.
                // second runs when it is true, third when it is false.
                if ((first as KeyValuePair).enabled) {
                    (second as Runnable).run()
                } else {
                    (third as Runnable).run()
                }
            }
            7 -> {
                val call = first as MethodCall
                val result = third as MethodResult
                // The store is read or written on the current thread, while every reply is posted
                // to the main handler. Flutter method-channel results must be delivered on the
                // platform main thread.
                val mainHandler = PersonalAccessStore.mainHandler
                val store = second as PersonalAccessStore
                try {
                    // Any method other than "load" is treated as a save. For example, a save with
                    // a JSON string argument writes it and replies with null. A non-string
                    // argument throws IllegalArgumentException and ends in the error reply.
                    val loadCall = call.method == "load"
                    val response = if (loadCall) {
                        store.readStoredJson()
                    } else {
                        store.writeStoredJson(call.arguments as? String ?: throw IllegalArgumentException())
                        null
                    }
                    // The response, which is the stored JSON for load and null after a write, is
                    // handed to TaskDispatcher on the main thread.
                    mainHandler.post(TaskDispatcher(result, 18, response))
                } catch (error: Exception) {
                    // Read failures, write failures and the missing-argument case all produce this
                    // same error reply.
                    mainHandler.post(ErrorReporter(result, 0))
                }
            }
            8 -> {
                val activity = first as MainActivity
                val call = second as MethodCall
                val result = third as MethodResult
                val mainHandler = HomeNetworkMonitor.mainHandler
                try {
                    // initialize is called on every request before any monitor state is read, so
                    // each branch below can rely on it having run.
                    HomeNetworkMonitor.initialize(activity)
                    val arguments = call.arguments
                    val response: Any = when (call.method) {
                        "state" -> {
                            // ready needs both platform support and an active state in storage.
                            // "visit" also needs the monitor attached and status "ready". For
                            // example, if it is supported and active but detached, visit is null
                            // while currentVisit is still reported.
                            val ready = HomeNetworkMonitor.isSupported() &&
                                HomeNetworkMonitor.state.isActive(HomeNetworkMonitor.storage())
                            mapOf(
                                "enabled" to HomeNetworkMonitor.state.enabled,
                                "visit" to if (
                                    HomeNetworkMonitor.attached.get() && ready &&
                                    HomeNetworkMonitor.state.status == "ready"
                                ) {
                                    HomeNetworkMonitor.state.currentVisit
                                } else {
                                    null
                                },
                                "currentVisit" to if (ready) HomeNetworkMonitor.state.currentVisit else null
                            )
                        }
                        "setEnabled" -> {
                            // A non-Boolean argument throws ClassCastException, which the catch
                            // below turns into an error reply.
                            HomeNetworkMonitor.state.enabled = arguments as Boolean
                            // Disabling marks any pending visit dismissed and removes the
                            // notification. Enabling only stores the flag. In both cases the new
                            // state is published and true is returned.
                            if (!HomeNetworkMonitor.state.enabled) {
                                if (HomeNetworkMonitor.state.currentVisit != null) {
                                    HomeNetworkMonitor.state.status = "dismissed"
                                }
                                HomeNetworkMonitor.dismissNotification()
                            }
                            HomeNetworkMonitor.publishState()
                            true
                        }
                        "authorize" -> {
                            // This reports only whether notifications are enabled for the app. If
                            // appContext is still null, the !! throws and the caller gets the
                            // error reply.
                            NotificationManagerCompat.from(HomeNetworkMonitor.appContext!!).areNotificationsEnabled()
                        }
                        "claim" -> {
                            // A claim is attempted only when the platform is supported, with
                            // "dialog" as the source. On acceptance the state is published before
                            // the notification is dismissed. The Boolean is returned either way.
                            val accepted = HomeNetworkMonitor.isSupported() && HomeNetworkMonitor.state.claim(
                                HomeNetworkMonitor.storage(),
                                arguments as String,
                                "dialog"
                            )
                            if (accepted) {
                                HomeNetworkMonitor.publishState()
                                HomeNetworkMonitor.dismissNotification()
                            }
                            accepted
                        }
                        "connection" -> true
                        "disconnect" -> {
                            HomeNetworkMonitor.disconnect(
                                arguments as String,
                                ListenerAdapter(result, 0) as (Boolean) -> Unit
                            )
                            // disconnect delivers its own reply through ListenerAdapter, so
                            // returning here skips the post below and the caller is never answered
                            // twice.
                            return
                        }
                        else -> {
                            // Unknown methods get ErrorReporter code 1 and return at once, so the
                            // success post below is skipped.
                            mainHandler.post(ErrorReporter(result, 1))
                            return
                        }
                    }
                    // The response must be Serializable. The maps and Booleans built above
                    // qualify; anything else makes the cast throw into the catch.
                    mainHandler.post(ResultDelivery(result, response as Serializable, 0))
                } catch (error: Exception) {
                    mainHandler.post(ErrorReporter(result, 2))
                }
            }
            9 -> {
                // This is the completion of a disconnect: a null error string means it succeeded.
                val disconnectError = first as String?
                if (disconnectError == null && HomeNetworkMonitor.state.currentVisit == second as String?) {
                    HomeNetworkMonitor.state.status = "dismissed"
                    HomeNetworkMonitor.publishState()
                    HomeNetworkMonitor.dismissNotification()
                }
                (third as (Boolean) -> Unit).invoke(disconnectError == null)
            }
            10 -> {
                val context = first as Context
                val token = second as String
                val invoker = third as ActionInvoker
                // finally makes invoker run even if initialize or disconnect throws; the exception
                // still propagates after it.
                try {
                    HomeNetworkMonitor.initialize(context)
                    // The disconnect outcome goes to ActionDispatcher(4), not back through
                    // invoker, which is only told that this task has ended.
                    HomeNetworkMonitor.disconnect(
                        token,
                        ActionDispatcher(4) as (Boolean) -> Unit
                    )
                } finally {
                    invoker.invoke()
                }
            }
            11 -> {
                val service = first as BarkUpdateDownloadService
                val updateInfo = second as UpdateTask
                val sourceRelease = third as BarkUpdateRelease
                // runCatching captures any Throwable from the download, so finishUpdate is always
                // reached. A thrown exception counts the same as a false result.
                val download = runCatching {
                    UpdateManager.downloadRelease(service, updateInfo, sourceRelease)
                }
                val didDownload = download.getOrDefault(false)
                // A download is never reported as verified here. Retry is offered only when the
                // download failed and canRetry allows it for the failure its exception maps to
                // (UNAVAILABLE when the manifest was rejected without one).
                service.finishUpdate(
                    updateInfo,
                    false,
                    !didDownload && UpdateManager.canRetry(
                        service,
                        updateInfo,
                        (download.exceptionOrNull() as? Exception)?.let(FailureMapper::fromException)
                            ?: UpdateFailure.UNAVAILABLE
                    ),
                    didDownload
                )
            }
            12 -> {
                val service = first as BarkUpdateDownloadService
                val updateInfo = second as UpdateTask
                val sourceFile = third as File
                // An exception thrown during verification counts as not verified.
                val didVerify = runCatching {
                    UpdateManager.verifyDownload(service, updateInfo, sourceFile)
                }.getOrDefault(false)
                // Retry eligibility is judged with INTEGRITY whatever made verification fail,
                // whether a false result or an exception.
                val retryable = !didVerify &&
                    UpdateManager.canRetry(service, updateInfo, UpdateFailure.INTEGRITY)
                if (!didVerify) {
                    // The unverified file is removed before finishUpdate runs. The Boolean that
                    // delete returns is ignored.
                    sourceFile.delete()
                }
                // The last argument is false on every path here, and retryable can only be true
                // when verification failed.
                service.finishUpdate(updateInfo, didVerify, retryable, false)
            }
            13 -> {
                val service = first as BarkUpdateDownloadService
                val updateInfo = second as UpdateTask
                val failure = third as UpdateFailure
                // Reports a failure known up front. The update is never verified or downloaded
                // here, and retry depends only on canRetry for the given failure.
                service.finishUpdate(
                    updateInfo,
                    false,
                    UpdateManager.canRetry(service, updateInfo, failure),
                    false
                )
            }
            14 -> {
                val replayView = first as x_2
                val mainWindow = second as Window
                val target = third as View
                // Any Throwable while starting the copy is logged as a warning and the task ends
                // without rethrowing.
                try {
                    replayView.b0.set(false)
                    // PixelCopy.request is asynchronous; the copy's outcome arrives later through
                    // the listener argument, not on this thread.
                    PixelCopy.request(
                        mainWindow,
                        replayView.Y,
                        io.sentry.android.core.internal.util.g_2(replayView, 1, target),
                        replayView.S.a
                    )
                } catch (throwable: Throwable) {
                    replayView.R.logger.log(SentryLevel.WARNING, "Failed to capture replay recording", throwable)
                    replayView.d0.set(false)
                }
            }
            15 -> {
                val task = first as Runnable
                val options = second as SentryOptions
                val label = third as String
                // Any Throwable from the wrapped task is logged at ERROR with its label instead of
                // escaping to the thread that runs it.
                try {
                    task.run()
                } catch (throwable: Throwable) {
                    options.getLogger().log(SentryLevel.ERROR, "Failed to execute task $label", throwable)
                }
            }
            16 -> {
                val reusableSpan = first as g_2
                val activeTransaction = second as SpanContext?
                if (activeTransaction == null) {
                    val transactionOptions = (third as Scope).propagationContext
                    val fallbackTransaction = SpanContext(
                        transactionOptions.traceId as SentryId,
                        transactionOptions.spanId as SpanId,
                        "default",
                        null,
                        null
                    ).apply {
                        origin = "auto"
                    }
                    reusableSpan.q(fallbackTransaction, "trace.json")
                } else {
                    reusableSpan.q(activeTransaction, "trace.json")
                }
            }
            17 -> {
                val frameSink = first as SentryFlutterReplayRecorder
                val destinationPath = second as String
                val recordingSink = third as ScreenshotRecorderCallback
                SentryFlutterReplayRecorder.c(frameSink, destinationPath, recordingSink)
            }
            18 -> {
                val focusControl = first as FocusMeteringControl
                val completer = second as CallbackToFutureAdapter.Completer<Any?>
                val action = third as FocusMeteringAction
                // It fails fast with OperationCanceledException when the control is inactive,
                // before any focus state is touched.
                if (!focusControl.active) {
                    completer.setException(OperationCanceledException("Camera is not active."))
                } else {
                    val cropRegion = (focusControl.cameraControl.zoomControl.zoomImpl as ZoomImpl).cropSensorRegion()
                    // With no preview aspect ratio, the crop region's own ratio is used. For
                    // example, a 4000x3000 crop gives a Rational that reduces to 4/3.
                    val targetAspectRatio = focusControl.previewAspectRatio ?: run {
                        val sensorRegion = (focusControl.cameraControl.zoomControl.zoomImpl as ZoomImpl).cropSensorRegion()
                        Rational(sensorRegion.width(), sensorRegion.height())
                    }
                    // AF, AE and AWB each convert their points using the camera's maximum region
                    // count for that mode. A missing characteristic is passed as 0.
                    val autoFocusRectangles = focusControl.meteringRectangles(
                        action.meteringPointsAf as List<*>,
                        (focusControl.cameraControl.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) as Int?) ?: 0,
                        targetAspectRatio,
                        cropRegion,
                        FocusMeteringAction.FLAG_AF
                    ) as List<MeteringRectangle>
                    val autoExposureRectangles = focusControl.meteringRectangles(
                        action.meteringPointsAe as List<*>,
                        (focusControl.cameraControl.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) as Int?) ?: 0,
                        targetAspectRatio,
                        cropRegion,
                        FocusMeteringAction.FLAG_AE
                    ) as List<MeteringRectangle>
                    val awbRectangles = focusControl.meteringRectangles(
                        action.meteringPointsAwb as List<*>,
                        (focusControl.cameraControl.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) as Int?) ?: 0,
                        targetAspectRatio,
                        cropRegion,
                        FocusMeteringAction.FLAG_AWB
                    ) as List<MeteringRectangle>
                    // The action is rejected only when all three lists are empty. One supported
                    // mode is enough to proceed, and the others are stored as empty region arrays.
                    if (
                        autoFocusRectangles.isEmpty() &&
                        autoExposureRectangles.isEmpty() &&
                        awbRectangles.isEmpty()
                    ) {
                        completer.setException(
                            IllegalArgumentException(
                                "None of the specified AF/AE/AWB MeteringPoints is supported on this camera."
                            )
                        )
                    } else {
                        (focusControl.cameraControl.captureCallbacks.callbacks as HashSet<Any?>).remove(focusControl.sessionListener)
                        // A still-running action is failed with a cancellation before its
                        // completer is replaced, so the earlier caller's future does not stay
                        // pending forever.
                        focusControl.runningCompleter?.let { runningAction ->
                            runningAction.setException(
                                OperationCanceledException("Cancelled by another startFocusAndMetering()")
                            )
                            focusControl.runningCompleter = null
                        }
                        (focusControl.cameraControl.captureCallbacks.callbacks as HashSet<Any?>).remove(null)
                        focusControl.autoCancelHandle?.let {
                            it.cancel(true)
                            focusControl.autoCancelHandle = null
                        }
                        // The new completer is stored before the session is updated, so the result
                        // listener added below has a completer to finish.
                        focusControl.runningCompleter = completer

                        val newAfRegions = autoFocusRectangles.toTypedArray()
                        val newAeRegions = autoExposureRectangles.toTypedArray()
                        val newAwbRegions = awbRectangles.toTypedArray()

                        (focusControl.cameraControl.captureCallbacks.callbacks as HashSet<Any?>).remove(focusControl.sessionListener)
                        focusControl.autoCancelHandle?.apply {
                            cancel(true)
                            focusControl.autoCancelHandle = null
                        }
                        focusControl.timeoutHandle?.apply {
                            cancel(true)
                            focusControl.timeoutHandle = null
                        }

                        // The new regions are stored before updateSessionConfig is called for
                        // either branch below.
                        focusControl.afRegions = newAfRegions
                        focusControl.aeRegions = newAeRegions
                        focusControl.awbRegions = newAwbRegions

                        // sensorTimestamp holds the id returned by updateSessionConfig in both
                        // branches. With AF regions, focus waits for a trigger; without them,
                        // focus is marked completed at once.
                        val sensorTimestamp = if (newAfRegions.size > 0) {
                            focusControl.focusTriggered = true
                            focusControl.focusCompleted = false
                            val sessionUpdateId = focusControl.cameraControl.updateSessionConfig()
                            // active is checked again after the session update, and the trigger
                            // request is submitted only if the control is still active.
                            if (focusControl.active) {
                                // Trigger auto focus once with the AE mode required for it.
                                val builder = CaptureConfig.Builder()
                                builder.templateType = focusControl.templateType
                                builder.isUseRepeatingSurface = true
                                val options = MutableOptionsBundle.create()
                                // AF_TRIGGER_START begins one focus scan. The AE mode is inserted
                                // at HIGH_PRIORITY_REQUIRED, so it takes precedence over
                                // lower-priority options when request options are merged.
                                options.insertOption(Camera2ImplConfig.createCaptureRequestOption(CaptureRequest.CONTROL_AF_TRIGGER), CameraMetadata.CONTROL_AF_TRIGGER_START)
                                options.insertOption(
                                    Camera2ImplConfig.createCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE),
                                    OptionPriority.HIGH_PRIORITY_REQUIRED,
                                    Camera2CameraControlImpl.resolveAeMode(focusControl.cameraControl.characteristics, CameraMetadata.CONTROL_AE_MODE_ON)
                                )
                                builder.addImplementationOptions(Camera2ImplConfig(OptionsBundle.from(options)))
                                builder.addCameraCaptureCallback(CameraCaptureCallbacks.createNoOpCallback())
                                focusControl.cameraControl.submitCaptureRequests(Collections.singletonList(builder.build()))
                            }
                            sessionUpdateId
                        } else {
                            focusControl.focusTriggered = false
                            focusControl.focusCompleted = true
                            focusControl.cameraControl.updateSessionConfig()
                        }
                        // focusResult is reset to 0 for the new action before the listener is
                        // attached.
                        focusControl.focusResult = 0

                        // This is true only when resolveAfMode returns AUTO unchanged for a
                        // requested AUTO.
                        val autoFocusModeActive = focusControl.cameraControl.resolveAfMode(CameraMetadata.CONTROL_AF_MODE_AUTO) == CameraMetadata.CONTROL_AF_MODE_AUTO
                        val resultListener = FocusResultListener(focusControl, autoFocusModeActive, sensorTimestamp)
                        // The listener is recorded before being added, so the next start can
                        // remove it through sessionListener from the callbacks set.
                        focusControl.sessionListener = resultListener
                        focusControl.cameraControl.addCaptureListener(resultListener)

                        // The incremented id, for example 4 becoming 5, tags both scheduled tasks
                        // with this action. FocusScheduledTask gets mode 0 for the 5000 ms task
                        // and 1 for the auto-cancel task.
                        val sequenceId = focusControl.focusSequenceId + 1L
                        focusControl.focusSequenceId = sequenceId
                        focusControl.timeoutHandle = focusControl.scheduler.schedule(
                            FocusScheduledTask(
                                focusControl,
                                sequenceId,
                                0
                            ),
                            5000L,
                            TimeUnit.MILLISECONDS
                        )
                        // Auto-cancel is scheduled only for a positive duration. Zero or less
                        // leaves autoCancelHandle null, as it was cleared above.
                        if (action.autoCancelDurationInMillis > 0L) {
                            focusControl.autoCancelHandle = focusControl.scheduler.schedule(
                                FocusScheduledTask(
                                    focusControl,
                                    sequenceId,
                                    1
                                ),
                                action.autoCancelDurationInMillis,
                                TimeUnit.MILLISECONDS
                            )
                        }
                    }
                }
            }
            // Forwards onSurfacePrepared unchanged to the wrapped state callback.
            19 -> {
                (first as StateCallbackAdapter).wrapped.onSurfacePrepared(
                    second as CameraCaptureSession,
                    third as Surface
                )
            }
            else -> {
                // After logging, the finished TrackedRequest is removed from the monitor's list.
                // Removal uses equality, so a request that is not present leaves the list
                // unchanged.
                val monitor = first as RequestMonitor
                Log.d("RequestMonitor", "RequestListener ${second as RequestListener} done $monitor")
                (monitor.requests as MutableList<Any?>).remove(third as TrackedRequest)
            }
        }
    }
}

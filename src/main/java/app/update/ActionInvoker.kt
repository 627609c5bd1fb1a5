/*
 * Packs many small actions behind one zero-argument function object: kind picks a branch of
 * invoke, and value is cast to whatever that branch needs. A caller must pair each kind with a
 * value of the matching type, or the cast throws ClassCastException. Branches either return a
 * built object (a store, a controller, a notification builder, a proto writer or an adapter) or
 * perform a side effect and return Unit or null. Kinds 2 and 9 both write the active config path
 * and profile name into AppPreferences: kind 2 takes them from a mode, and kind 9 from a map of
 * call arguments.
 */
package app.update

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import app.core.BackgroundTask
import app.service.ServiceNotification
import app.service.ServiceClient
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.internal.FieldBinding
import com.zenbefen.zenbefen.Application
import com.zenbefen.zenbefen.BarkBlackBoxService
import com.zenbefen.zenbefen.BarkModeStore
import com.zenbefen.zenbefen.BarkSystemControl
import com.zenbefen.zenbefen.MainActivity
import com.zenbefen.zenbefen.R
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import dev.fluttercommunity.plus.share.Share
import kotlinx.coroutines.CompletableDeferred
import okio.Buffer

// kind selects which action this instance performs on value
class ActionInvoker(val kind: Int, val value: Any?) : () -> Any? {
    /**
     * Any kind above 17 or below 0 reaches the last branch, which gets the camera service from the
     * object that value is cast to.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> BlackBoxStore(
            value as BarkBlackBoxService
        )
        1 -> (value as BroadcastReceiver.PendingResult).finish()
        2 -> {
            val mode = value as BarkModeStore.Mode
            // check throws IllegalStateException with this message when the mode is rejected,
            // before any preference is written, so a rejected mode leaves the stored selection
            // unchanged.
            check(BarkSystemControl.allowsMode(mode)) { "transport policy changed" }
            BarkModeStore.selected = mode.id
            val config = BarkModeStore.file(mode)
            AppPreferences.setActiveConfigPath(config.path)
            AppPreferences.setActiveProfileName(mode.name)
            // The key carries the flutter. prefix that Flutter's shared_preferences plugin gives
            // its keys, so the Dart side can read this flag.
            AppPreferences.preferences.edit()
                .putBoolean("flutter.starting_core_on_starting_service", true)
                .apply()
        }
        3 -> (value as AtomicBoolean).set(true)
        4 -> BackgroundTasks.run(value as BackgroundTask)
        5 -> BackgroundTasks.executor.execute(
            NamedTask(value as String, 1)
        )
        6 -> (value as DownloadTask).result.get()
        7 -> BlackBoxController(value as MainActivity)
        8 -> {
            // complete returns whether this call finished the deferred; that result is dropped,
            // and the branch yields Unit whether or not the deferred was already completed.
            @Suppress("UNCHECKED_CAST")
            (value as CompletableDeferred<Boolean>).complete(false)
            Unit
        }
        9 -> {
            val arguments = value as Map<*, *>
            // A missing or null path or name falls back to an empty string, and a missing debug
            // flag falls back to false.
            AppPreferences.setActiveConfigPath(arguments["path"] as String? ?: "")
            AppPreferences.setActiveProfileName(arguments["name"] as String? ?: "")
            AppPreferences.preferences.edit()
                .putBoolean("flutter.debug_mode", arguments["debug"] as Boolean? ?: false)
                .apply()
            // grpcPort has no fallback: a missing or non-Int value throws here, after the path,
            // name and debug flag have already been applied.
            val grpcPort = arguments["grpcPort"] as Int
            AppPreferences.preferences.edit()
                .putInt("grpc_port", grpcPort)
                .apply()
        }
        // The setter is called only when a connection is set, so an already cleared client is left
        // untouched.
        10 -> (value as ServiceClient).let { if (it.connection != null) it.connection = null }
        11 -> {
            val notification = value as ServiceNotification
            val service: Service = notification.service
            val builder = NotificationCompat.Builder(service, "service")
            builder.setShowWhen(false)
            builder.setOngoing(true)
            builder.setContentTitle("Barkov")
            builder.setOnlyAlertOnce(true)
            builder.setSmallIcon(R.drawable.ic_stat_name)
            builder.setCategory("service")
            val context: Context = notification.service
            // Tapping the notification brings an existing MainActivity to the front instead of
            // stacking a new one, and FLAG_IMMUTABLE keeps the intent from being altered by
            // whoever fires it.
            builder.setContentIntent(PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE
            ))
            builder.setPriority(NotificationCompat.PRIORITY_LOW)
            val closeLabel = context.getText(R.string.vpn_notification)
            val closeIntent = Intent("com.zenbefen.app.SERVICE_CLOSE")
            // The close broadcast is an explicit intent limited to the app's own package, so only
            // receivers inside the app get it.
            val closeBroadcast = PendingIntent.getBroadcast(
                context,
                0,
                closeIntent.setPackage(Application.instance.packageName),
                PendingIntent.FLAG_IMMUTABLE
            )
            val extras = Bundle()
            val dataOnlyRemoteInputs = ArrayList<RemoteInput>()
            val remoteInputs = ArrayList<RemoteInput>()
            val dataOnlyArray = if (dataOnlyRemoteInputs.isEmpty()) null else dataOnlyRemoteInputs.toTypedArray()
            val remoteInputArray = if (remoteInputs.isEmpty()) null else remoteInputs.toTypedArray()
            // The action builder sorts the inputs into both arrays itself; this action has none.
            val action = NotificationCompat.Action.Builder(null, closeLabel, closeBroadcast).addExtras(extras)
            remoteInputArray?.forEach { action.addRemoteInput(it) }
            dataOnlyArray?.forEach { action.addRemoteInput(it) }
            // The action is appended straight to the builder's action list, and the builder itself
            // is returned for the caller to build and post.
            builder.mActions.add(action.build())
            builder
        }
        // The new forward writer writes into the same buffer the reverse writer keeps, so output
        // from both lands in one place.
        12 -> ProtoWriter((value as ReverseProtoWriter).forwardBuffer())
        13 -> {
            (value as ComponentActivity).reportFullyDrawn()
            null
        }
        14 -> {
            val binding = value as FieldBinding<*, *>
            // A map field (a non-empty key adapter name) combines its key and value adapters; any
            // other field has its single adapter labelled with the field's label.
            if (binding.isMap) {
                val keyAdapter = binding.keyAdapter
                @Suppress("UNCHECKED_CAST")
                ProtoAdapter.newMapAdapter(keyAdapter as ProtoAdapter<Any>, binding.singleAdapter as ProtoAdapter<Any>)
            } else {
                // The labelled single adapter is what the binding's own adapter holds.
                binding.adapter as ProtoAdapter<Any>
            }
        }
        // The exception is returned as a value, not thrown.
        15 -> (value as RuntimeException)
        // The authority is built from the host package name; for example, package com.example
        // gives com.example.flutter.share_provider.
        16 -> "${(value as Share).getContext().packageName}.flutter.share_provider"
        // RetryExecutor's cancellation check for an update download.
        17 -> (value as UpdateTask).cancelled.get()
        else -> (value as q3.q_2).Q.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
}

// ReverseProtoWriter keeps the buffer its forward writer writes into private (a lazy getter); it is
// read through that getter.
private fun ReverseProtoWriter.forwardBuffer(): Buffer =
    ReverseProtoWriter::class.java.getDeclaredMethod("getForwardBuffer")
        .also { it.isAccessible = true }
        .invoke(this) as Buffer

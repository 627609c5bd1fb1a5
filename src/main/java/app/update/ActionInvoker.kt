package app.update

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Bundle
import app.core.AppContextUtil
import app.service.ServiceClient
import app.service.ServiceNotification
import com.zenbefen.zenbefen.BarkBlackBoxService
import com.zenbefen.zenbefen.BarkModeStore
import com.zenbefen.zenbefen.BarkSystemControl
import com.zenbefen.zenbefen.MainActivity
import com.zenbefen.zenbefen.R
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

// kind selects which action this instance performs on value
class ActionInvoker(val kind: Int, val value: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> BlackBoxController(
            value as BarkBlackBoxService
        )
        1 -> (value as BroadcastReceiver.PendingResult).finish()
        2 -> {
            val mode = value as BarkModeStore.Mode
            // Throws before any setting is written, so a disallowed mode changes nothing.
            check(BarkSystemControl.allowsMode(mode)) { "transport policy changed" }
            BarkModeStore.setSelected(mode.id)
            val config = BarkModeStore.file(mode)
            CoreSettings.setActiveConfigPath(config.path)
            CoreSettings.setActiveConfigName(mode.name)
            CoreSettings.preferences().edit()
                .putBoolean("flutter.starting_core_on_starting_service", true)
                .apply()
        }
        3 -> (value as AtomicBoolean).set(true)
        4 -> BackgroundTasks.run(value as BackgroundTask)
        5 -> BackgroundTasks.executor.execute(
            NamedTask(value as String, 1)
        )
        // Blocks the calling thread until the download result is ready.
        6 -> (value as DownloadTask).result.get()
        7 -> ActivityBridge(value as MainActivity)
        8 -> {
            (value as q4.n_2).P(false)
            Unit
        }
        9 -> {
            val arguments = value as Map<*, *>
            // A missing path or name is stored as an empty string, and a missing debug flag as
            // false.
            CoreSettings.setActiveConfigPath(arguments["path"] as String? ?: "")
            CoreSettings.setActiveConfigName(arguments["name"] as String? ?: "")
            CoreSettings.preferences().edit()
                .putBoolean("flutter.debug_mode", arguments["debug"] as Boolean? ?: false)
                .apply()
            // grpcPort has no default, so a missing or non-Int value throws after path, name and
            // debug have already been saved.
            val grpcPort = arguments["grpcPort"] as Int
            CoreSettings.preferences().edit()
                .putInt("grpc_port", grpcPort)
                .apply()
        }
        // The connection is cleared only when it is set.
        10 -> (value as ServiceClient).let { if (it.connection != null) it.connection = null }
        11 -> {
            val notification = value as ServiceNotification
            val service: Service = notification.service
            val builder = j0.h_2(service, "service")
            builder.j = false
            builder.d(2)
            builder.e = j0.h_2.c("Barkov")
            builder.d(8)
            builder.u.icon = 2131165337
            builder.p = "service"
            val context: Context = notification.service
            builder.g = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java).setFlags(131072),
                67108864
            )
            builder.i = -1
            val closeLabel = context.getText(R.string.vpn_notification)
            // setPackage limits delivery of the close broadcast to this app's own package.
            val closeIntent = Intent("com.zenbefen.app.SERVICE_CLOSE")
            val closeBroadcast = PendingIntent.getBroadcast(
                context,
                0,
                closeIntent.setPackage(AppContextUtil.application().packageName),
                67108864
            )
            val extras = Bundle()
            val title = j0.h_2.c(closeLabel)
            val dataOnlyRemoteInputs = ArrayList<j0.n_2>()
            val remoteInputs = ArrayList<j0.n_2>()
            // An empty list is passed as a null array rather than an empty one.
            val dataOnlyArray = if (dataOnlyRemoteInputs.isEmpty()) null else dataOnlyRemoteInputs.toTypedArray()
            val remoteInputArray = if (remoteInputs.isEmpty()) null else remoteInputs.toTypedArray()
            builder.b.add(j0.g_2(null, title, closeBroadcast, extras, remoteInputArray, dataOnlyArray))
            builder
        }
        12 -> com.squareup.wire.G_2((value as com.squareup.wire.I_2).f.value)
        13 -> {
            (value as K0.B_2).reportFullyDrawn()
            null
        }
        14 -> {
            val binding = (value as k3.b_2) as k3.a_2
            // A non-empty i_2 combines adapters built from i_2 and j; an empty one builds only
            // from j and labels it with d.
            if (binding.i_2.length > 0) {
                val keyAdapter = com.squareup.wire.A_2.b(binding.i_2, binding.c)
                com.squareup.wire.A_2.c(keyAdapter, com.squareup.wire.A_2.b(binding.j, binding.c))
            } else {
                com.squareup.wire.A_2.b(binding.j, binding.c).withLabel(binding.d) as com.squareup.wire.C_2<Any>
            }
        }
        15 -> (value as RuntimeException)
        16 -> "${(value as A4.y_2).l().packageName}.flutter.share_provider"
        else -> (value as q3.q_2).Q.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
}

/*
 * Serves both Flutter method-channel calls and activity results for MainActivity, with kind
 * choosing the behaviour. As a result callback, kind 2 and the default branch resume a service
 * start that the activity parked in a pending field; each first clears the field and drops the
 * start if it is no longer current. Kind 3 completes the pending permission deferred instead. As a
 * method handler, kind 0 answers diagnosticSnapshot on the calling thread with a map of device,
 * TUN descriptor, memory, battery and network facts, and every other kind hands the call to
 * HomeNetworkMonitor's executor.
 */
package app.update

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.dispatch.TaskRunnable
import com.zenbefen.zenbefen.constant.Alert
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import com.zenbefen.zenbefen.MainActivity
import java.io.File

// kind selects which callback this instance serves
class MainActivityHandler(val activity: MainActivity, val kind: Int) : MethodChannel.MethodCallHandler, ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            2 -> {
                // The pending start is read and cleared before the checks, so one result consumes
                // it even when it is stale, and a later result cannot start it again.
                val pending = activity.pendingNotificationStart ?: return
                activity.pendingNotificationStart = null
                if (!activity.isStartCurrent(pending)) return
                activity.startServiceIfReady(pending)
            }
            3 -> {
                // The result is cast to Boolean, so this kind serves a contract whose output is a
                // boolean; with no permission request waiting, the value is ignored.
                val ok = result as Boolean
                activity.pendingPermission?.complete(ok)
            }
            else -> {
                val activityResult = result as ActivityResult
                val pending = activity.pendingStartRetry ?: return
                activity.pendingStartRetry = null
                if (!activity.isStartCurrent(pending)) return
                // Any code other than RESULT_OK, cancel included, is treated as a refused VPN
                // permission and reported to the activity as an alert.
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    activity.startServiceIfReady(pending)
                } else {
                    activity.onServiceAlert(Alert.RequestVPNPermission, null)
                }
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> when (call.method) {
                "diagnosticSnapshot" -> {
                    val context = activity.applicationContext
                    // Build strings are cut to bounded lengths, and connection and network fields
                    // start as unknown, so both keys are present even if detection below fails.
                    val values = mutableMapOf<String, Any>(
                        "platform" to "android",
                        "device_model" to Build.MODEL.take(120),
                        "manufacturer" to Build.MANUFACTURER.take(80),
                        "os_version" to Build.VERSION.RELEASE.take(80),
                        "sdk_int" to Build.VERSION.SDK_INT,
                        "connection_type" to "unknown",
                        "network_status" to "unknown",
                        "cpu_count" to Runtime.getRuntime().availableProcessors(),
                    )
                    val fileDescriptorNames = try {
                        File("/proc/self/fd").list()?.asList()
                    } catch (error: Exception) {
                        null
                    }
                    // Count open descriptors of this process that point to a TUN device
                    var tunFdCount = 0
                    var tunFdScanComplete = true
                    // A null or failed listing marks the scan incomplete, so a count of zero is
                    // not taken as final.
                    if (fileDescriptorNames == null) {
                        tunFdScanComplete = false
                    } else for (name in fileDescriptorNames) {
                        // Only all-digit entries are descriptor numbers; any other entry is
                        // skipped.
                        if (name.isEmpty() || name.any { it !in '0'..'9' }) continue
                        try {
                            val target = Os.readlink("/proc/self/fd/$name")
                            // A TUN descriptor's link target may read as an anonymous inode or as
                            // one of two device paths, so all three forms are counted.
                            if (target == "anon_inode:[tun]" || target == "/dev/net/tun" || target == "/dev/tun") tunFdCount++
                        } catch (error: Exception) {
                            // ENOENT means the descriptor closed between listing and readlink,
                            // which leaves no gap in the count; any other failure marks the scan
                            // incomplete.
                            if (error !is ErrnoException || error.errno != OsConstants.ENOENT) {
                                tunFdScanComplete = false
                            }
                        }
                    }
                    values += mapOf("tun_fd_count" to tunFdCount, "tun_fd_scan_complete" to tunFdScanComplete)
                    // Each runCatching block fails on its own, so a failed lookup only leaves its
                    // keys out of the map.
                    runCatching {
                        val memory = ActivityManager.MemoryInfo()
                        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
                        // totalMem is in bytes; for example, 4294967296 bytes divided by 1048576
                        // gives 4096 MB.
                        values["physical_memory_mb"] = memory.totalMem / (1024L * 1024L)
                    }
                    runCatching {
                        val abi = Os.uname().machine
                        // The kernel machine name is folded into four architecture names; for
                        // example, aarch64 becomes arm64, i686 becomes x86, and anything unlisted
                        // becomes unknown.
                        values["os_arch"] = when (abi) {
                            "arm64", "aarch64" -> "arm64"
                            "arm", "armv7l", "armv8l" -> "arm"
                            "x86_64", "amd64" -> "x86_64"
                            "x86", "i386", "i686" -> "x86"
                            else -> "unknown"
                        }
                        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.let { powerManager ->
                            values["low_power_mode"] = powerManager.isPowerSaveMode
                        }
                    }
                    runCatching {
                        // Registering a null receiver for the sticky battery intent returns the
                        // last battery broadcast without subscribing to later ones.
                        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { battery ->
                            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                            val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                            // Percent is set only for a positive scale with level inside it, using
                            // long arithmetic; for example, level 45 of scale 50 gives 45*100/50 =
                            // 90.
                            if (scale > 0 && level in 0..scale) values["battery_percent"] = (level.toLong() * 100L / scale).toInt()
                            values["battery_state"] = when (battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                                BatteryManager.BATTERY_STATUS_FULL -> "full"
                                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not_charging"
                                BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
                                else -> "unknown"
                            }
                        }
                    }
                    try {
                        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                        val network = connectivity?.activeNetwork
                        if (network == null) {
                            // No active network reads as offline, unless the connectivity service
                            // itself could not be obtained.
                            values["network_status"] = if (connectivity == null) "unavailable" else "offline"
                        } else if (connectivity != null) {
                            connectivity.getNetworkCapabilities(network)?.let { capabilities ->
                                val transports = listOf(
                                    "wifi" to NetworkCapabilities.TRANSPORT_WIFI,
                                    "cellular" to NetworkCapabilities.TRANSPORT_CELLULAR,
                                    "ethernet" to NetworkCapabilities.TRANSPORT_ETHERNET,
                                ).filter { (_, transport) -> capabilities.hasTransport(transport) }.map { it.first }
                                // Only exactly one matching transport counts; none, or several
                                // such as wifi plus cellular, leave both the type and the status
                                // as unknown.
                                values["connection_type"] = transports.singleOrNull() ?: "unknown"
                                values["network_status"] = if (transports.size == 1) "available" else "unknown"
                            }
                        }
                    } catch (error: Exception) {
                        // A thrown exception replaces any status set above with unavailable.
                        values["network_status"] = "unavailable"
                    }
                    result.success(values)
                }
                else -> result.notImplemented()
            }
            else -> HomeNetworkMonitor.executor.execute(TaskRunnable(activity, call, result, 8))
        }
    }
}

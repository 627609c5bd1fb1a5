/*
 * Starts the service for a pending start operation. It drops stale operations and copies the
 * preferred mode into AppPreferences.serviceMode, rebinding the lifecycle bridge when the mode
 * changed. Then, on the main thread, it either runs the VPN permission request or starts directly.
 * Any exception goes to the failure handler.
 */
package app.update

import com.zenbefen.zenbefen.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StartVpnTask(
    private val mainActivity: MainActivity,
    private val operation: PendingServiceStart,
) {
    suspend operator fun invoke(): Unit {
        try {
            if (!mainActivity.isStartCurrent(operation)) {
                return
            }
            val mode = try {
                val value = AppPreferences.preferences.getString("flutter.service-mode", "vpn")!!
                // Any value other than "vpn", or a failed read, maps to "proxy".
                if (value == "vpn") "vpn" else "proxy"
            } catch (e: Exception) {
                "proxy"
            }
            val modeChanged = if (AppPreferences.serviceMode == mode) {
                false
            } else {
                AppPreferences.serviceMode = mode
                true
            }
            if (modeChanged) {
                mainActivity.lifecycleBridge.rebind()
            }
            val serviceMode = AppPreferences.preferences.getString("flutter.service-mode", "vpn")!!
            if (serviceMode == "vpn") {
                val handled = withContext(Dispatchers.Main) { (VpnPermissionRequest(mainActivity, operation, null) as suspend CoroutineScope.() -> Boolean)(this) }
                // A true result ends the task here, and StartReservedVpn is not called.
                if (handled) {
                    return
                }
            }

            withContext(Dispatchers.Main) { (StartReservedVpn(mainActivity, operation, null) as suspend CoroutineScope.() -> Unit)(this) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { (ServiceStartFailureHandler(mainActivity, operation, e, null) as suspend CoroutineScope.() -> Unit)(this) }
        }
    }
}

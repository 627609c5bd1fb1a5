package app.update

import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.ScheduledExecutorService

/**
 * Registry of the Wi-Fi networks that NetworkMonitorCallback kind 0 reports (HomeNetworkMonitor
 * registers it), with their last capabilities. Every change arrives on [handler] (TaskDispatcher
 * kind 22 for capabilities, NetworkChangeTask kind 0 for a loss), and [refresh] then hands them to
 * HomeNetworkMonitor as one observation. [executor] and [handler] are the home-network thread, so
 * work that belongs with the visit runs there too (DispatchFunction kind 1).
 */
object NetworkRegistry {
    @JvmField
    val executor: ScheduledExecutorService = HomeNetworkMonitor.executor

    @JvmField
    val handler: ScheduledExecutorService = executor

    /** Only touched on [handler]. */
    @JvmField
    val networks = LinkedHashMap<Network, NetworkCapabilities>()

    @JvmStatic
    fun refresh() {
        HomeNetworkMonitor.observe(networks.values)
    }
}

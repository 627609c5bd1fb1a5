package app.update

import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * Registry of the networks that NetworkMonitorCallback kind 0 reports, with their last
 * capabilities. Every change arrives on [handler] (TaskDispatcher kind 22 for capabilities,
 * NetworkChangeTask kind 0 for a loss), and [refresh] then publishes a fresh [snapshot]. The same
 * thread serves as [executor] for work that belongs with it (DispatchFunction kind 1).
 */
object NetworkRegistry {
    @JvmField
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @JvmField
    val handler: ScheduledExecutorService = executor

    /** Only touched on [handler]. */
    @JvmField
    val networks = LinkedHashMap<Network, NetworkCapabilities>()

    /** An immutable copy of [networks] as of the last [refresh], readable from any thread. */
    @JvmField
    @Volatile
    var snapshot: Map<Network, NetworkCapabilities> = emptyMap()

    @JvmStatic
    fun refresh() {
        snapshot = LinkedHashMap(networks)
    }
}

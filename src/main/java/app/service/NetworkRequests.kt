package app.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import app.prefs.ServiceProvider
import app.update.NotificationChannels
import com.zenbefen.zenbefen.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Monitor of the underlying network: the internet network that is not a VPN, as the system picks
 * it for [defaultRequest]. It is an actor fed through [events]: network events from
 * [NetworkRequestCallback], and hooks to run on every change (AddHook adds one under its
 * key, RemoveHook removes it). Hooks get the current underlying network, or null when there is
 * none.
 */
object NetworkRequests {
    /** Capabilities INTERNET and NOT_VPN (ServiceProvider variant 11). */
    @JvmField
    val defaultRequest: NetworkRequest = ServiceProvider(11).invoke() as NetworkRequest

    @JvmField
    val events = MutableSharedFlow<MonitorEvent>(extraBufferCapacity = 256)

    /** The current underlying network, or null while there is none. */
    @JvmStatic
    @Volatile
    var network: Network? = null
        private set

    private val hooks = LinkedHashMap<Any, Function1<Any?, Any?>>()

    init {
        // Started undispatched, so the collector is subscribed before anything can be emitted.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            events.collect { handle(it) }
        }
        val connectivityManager = Application.connectivityManager.value as ConnectivityManager
        NotificationChannels.requestNetworkCallback(
            connectivityManager,
            NetworkRequestCallback(),
            Handler(Looper.getMainLooper()),
        )
    }

    private fun handle(event: MonitorEvent) {
        when (event) {
            is NetworkAvailable -> {
                network = event.network
                notifyHooks()
            }
            is NetworkLinkChanged -> if (event.network == network) notifyHooks()
            is NetworkLost -> if (event.network == network) {
                network = null
                notifyHooks()
            }
            is AddHook -> hooks[event.key] = event.callback
            is RemoveHook -> hooks.remove(event.key)
        }
    }

    private fun notifyHooks() {
        val current = network
        // A failing hook does not keep the others from running.
        hooks.values.toList().forEach { hook -> runCatching { hook.invoke(current) } }
    }
}

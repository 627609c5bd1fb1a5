package platform

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import app.update.NetworkSnapshot
import app.update.NetworkState
import com.zenbefen.zenbefen.Application
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * The default-network state behind the transport-quality screen (the native network monitor).
 * MainActivity seeds [networkState], registers NetworkCallbacks kind 2 (whose events re-read the
 * state here on [executor]) and runs [sample] every 250 ms on [executor], which hands a changed
 * state to the listening EventChannel sink (StreamHandlers kind 12).
 */
object TransportQuality {
    @JvmField
    @Volatile
    var callbackRegistered = false

    /** The latest reading of the default network; null when there is none. */
    @JvmField
    @Volatile
    var networkState: NetworkState? = null

    @JvmField
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** The Dart listener of "app.example.vpn/transport-quality-network"; set on the main thread. */
    @JvmField
    @Volatile
    var sink: EventChannel.EventSink? = null

    /** Set when a listener attaches, so the next sample sends the state even if unchanged. */
    @JvmField
    @Volatile
    var resend = false

    // Only touched by sample() on the executor.
    private var published: NetworkState? = null

    /** Reads the system's default network, or null when there is none or the read fails. */
    @JvmStatic
    fun readNetworkState(): NetworkState? = runCatching {
        val connectivityManager = Application.connectivityManager.value as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return null
        NetworkState(
            NetworkSnapshot(
                network,
                connectivityManager.getNetworkCapabilities(network),
                connectivityManager.getLinkProperties(network),
            ),
        )
    }.getOrNull()

    /**
     * A network event (on [executor]): the state is read again. When the network of the current
     * state was lost and the system still reports it, there is no default network for now.
     */
    @JvmStatic
    fun handleNetwork(currentLost: Boolean) {
        val previous = networkState
        val state = readNetworkState()
        networkState = if (currentLost && state?.snapshot?.key == previous?.snapshot?.key) null else state
    }

    /** The 250 ms sample step (on [executor]): a changed state goes to the listener, if any. */
    @JvmStatic
    fun sample() {
        val listener = sink ?: return
        val state = networkState
        if (!resend && state == published) return
        resend = false
        published = state
        val event = state?.toMap()
        // EventSink calls belong on the main thread.
        mainHandler.post {
            if (sink === listener) listener.success(event)
        }
    }
}

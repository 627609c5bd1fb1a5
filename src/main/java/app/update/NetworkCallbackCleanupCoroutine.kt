package app.update

import android.net.ConnectivityManager
import app.service.RemoveHook
import app.service.NetworkRequests

/** Передаёт ключ в NetworkRequests и в любом случае снимает сетевой колбэк. */
suspend fun cleanupNetworkCallback(
    flutterToken: Any?,
    connectivityManager: ConnectivityManager,
    networkCallback: NetworkWatcher
) {
    try {
        NetworkRequests.events.emit(RemoveHook(flutterToken))
    } finally {
        // The callback is unregistered even if collecting fails or is cancelled. An unregister
        // error is ignored.
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
    }
}

package platform

/**
 * The network callbacks MainActivity registers: NetworkCallbacks(2) is the default-network callback
 * of the transport-quality monitor. The class is app.update.NetworkMonitorCallback (kind 2 feeds
 * TransportQuality).
 */
typealias NetworkCallbacks = app.update.NetworkMonitorCallback

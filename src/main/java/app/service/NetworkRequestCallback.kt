/*
 * Forwards each system callback for the requested network to NetworkRequests as an event, without
 * filtering; NetworkRequests decides whether the event concerns its current network.
 */
package app.service

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Callback for NetworkRequests.defaultRequest: turns the system's events for the requested
 * underlying network into NetworkRequests events.
 */
class NetworkRequestCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        NetworkRequests.events.tryEmit(NetworkAvailable(network))
    }

    /**
     * Capability changes and link-property changes both become NetworkLinkChanged, which re-runs
     * the hooks only when it concerns the current network.
     */
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        NetworkRequests.events.tryEmit(NetworkLinkChanged(network))
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        NetworkRequests.events.tryEmit(NetworkLinkChanged(network))
    }

    override fun onLost(network: Network) {
        NetworkRequests.events.tryEmit(NetworkLost(network))
    }
}

package app.update

import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

/** One reading of a network: the network itself (the key) and what the system reported for it. */
data class NetworkSnapshot(
    @JvmField val key: Network,
    @JvmField val capabilities: NetworkCapabilities?,
    @JvmField val properties: LinkProperties?,
)

/**
 * The default network as the transport-quality screen sees it. Two states are equal when the
 * system reported the same network, capabilities and link properties.
 */
data class NetworkState(@JvmField val snapshot: NetworkSnapshot) {
    /** The map sent to Dart on "app.example.vpn/transport-quality-network". */
    fun toMap(): Map<String, Any?> {
        val capabilities = snapshot.capabilities
        val type = when {
            capabilities == null -> "unknown"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        return mapOf(
            "type" to type,
            "vpn" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true),
            "validated" to (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true),
            "metered" to (capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)),
            "downstreamKbps" to capabilities?.linkDownstreamBandwidthKbps,
            "upstreamKbps" to capabilities?.linkUpstreamBandwidthKbps,
            "interface" to snapshot.properties?.interfaceName,
        )
    }
}

package app.update

import android.net.LinkProperties
import android.net.Network
import app.service.TransportProbeSession

/**
 * One underlying (non-VPN) network path that a transport probe runs over, captured for a VPN
 * session: the network, its link properties at capture time, and its kind ("wifi", "cellular",
 * "ethernet" or "other"). A path stays valid only while a fresh capture equals it
 * (NetworkProbe.isPathValid).
 */
data class ProbePath(
    @JvmField val session: TransportProbeSession,
    @JvmField val network: Network,
    @JvmField val properties: LinkProperties,
    @JvmField val kind: String,
)

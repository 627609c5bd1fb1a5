package platform

import app.update.MobilityMonitor

/**
 * MainActivity's background steps, chosen by [kind]: 7 follows up the mobility permission prompt
 * (request 23971) on the mobility executor; 13 is the transport-quality sample step, run every
 * 250 ms on TransportQuality's executor.
 */
class PlatformTask(@JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // With the permission now granted, loading the state starts BarkMobilityService.
            7 -> MobilityMonitor.loadState(false)
            else -> TransportQuality.sample()
        }
    }
}

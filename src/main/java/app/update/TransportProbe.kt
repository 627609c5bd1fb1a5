package app.update

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * State of the transport probe that Dart drives over the "app.example.vpn/transport-quality"
 * channel (BridgeTask kind 26): at most one probe connection to BarkTransportProbeService at a
 * time. Every call runs on [scheduler], which is also the connection's worker, so the fields are
 * only touched from that thread.
 */
object TransportProbe {
    @JvmField
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** The live probe connection; its onClose (ActionDispatcher kind 10) clears this slot. */
    @JvmField
    @Volatile
    var pendingTask: ProbeConnection? = null

    /** The client id of the probe started last; a stale timeout (ControlTask kind 1) compares it. */
    @JvmField
    @Volatile
    var serviceId: String? = null

    /** Ends the current probe, if any: the connection is closed and the service stops its core. */
    @JvmStatic
    fun reset() {
        val connection = pendingTask
        pendingTask = null
        serviceId = null
        connection?.close()
    }
}

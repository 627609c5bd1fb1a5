package app.service

import app.camera.ActionDispatcher
import com.zenbefen.zenbefen.constant.Alert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A session's stop, launched by VpnSessionManager.stopVpn: publish Stopping (StopServiceCoroutine),
 * close the tun and stop the core under the scheduler lock, then tear the session down
 * (CleanupCoroutine, which reports reason and message to bound clients when a reason is given).
 * The status steps run on the main thread, where the status LiveData is set.
 */
class StopVpnCoroutine(
    private val manager: VpnSessionManager,
    private val reason: Alert?,
    private val message: String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = stop()

    @Suppress("UNCHECKED_CAST")
    suspend fun stop() {
        withContext(Dispatchers.Main) {
            (StopServiceCoroutine(manager, null) as suspend (CoroutineScope) -> Any?).invoke(this)
        }
        // The session counts as dragged down when its tunnel was up.
        val dragged = manager.getTunDescriptor() != null
        VpnSessionManager.scheduler.withLock {
            // The core is stopped only by the session that owns it (or when nobody does); a session
            // that never owned it just drops its tun, if any.
            val owner = synchronized(VpnSessionManager.sessionGuard) { VpnSessionManager.sessionGuard.owner }
            if (owner == null || owner === manager) {
                if (!manager.stopCore()) ActionDispatcher(15).invoke("stopCore")
            } else {
                manager.applyTunDescriptor(null)
            }
        }
        withContext(Dispatchers.Main) {
            (CleanupCoroutine(dragged, manager, reason, message, null) as suspend (CoroutineScope) -> Any?).invoke(this)
        }
    }
}

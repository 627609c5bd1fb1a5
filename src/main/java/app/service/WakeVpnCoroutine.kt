/*
 * Asks the native core to wake while holding the scheduler mutex, only when it is ready and
 * running, and ignores any failure.
 */
package app.service

import com.zenbefen.core.mobile.Mobile
import kotlinx.coroutines.sync.withLock

internal suspend fun VpnSessionManager.wakeVpnCoroutine() {
    VpnSessionManager.scheduler.withLock {
        if (coreFlags.coreReady && startState.isRunning()) {
            runCatching { Mobile.wake() }
        }
    }
}

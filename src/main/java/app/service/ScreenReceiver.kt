package app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

/**
 * Follows the screen (ScreenReceiverRegistration registers it for SCREEN_ON and SCREEN_OFF). When
 * the screen comes on, every running session wakes its core.
 */
class ScreenReceiver(@JvmField val context: Context) : BroadcastReceiver() {
    @JvmField
    var registered = false

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> {
                mode = 1
                VpnSessionManager.activeServices.snapshot().filterIsInstance<VpnSessionManager>().forEach { manager ->
                    manager.serviceScope.launch { manager.wakeVpnCoroutine() }
                }
            }
            Intent.ACTION_SCREEN_OFF -> mode = 0
        }
    }

    companion object {
        /** The last screen state seen: 1 on, 0 off, -1 before any. */
        @JvmField
        var mode = -1
    }
}

package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import app.service.VpnSessionManager
import app.service.wakeVpnCoroutine
import com.zenbefen.zenbefen.Application
import com.zenbefen.zenbefen.bg.BoxService
import kotlinx.coroutines.launch

/**
 * Registered by a running session: the notification's close action turns the VPN off as the
 * user's intent, and leaving device idle wakes a running core.
 */
class CloseReceiver(private val manager: VpnSessionManager) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.zenbefen.app.SERVICE_CLOSE" -> BoxService.stop()
            PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                val power = Application.powerManager.value as PowerManager
                if (!power.isDeviceIdleMode) {
                    manager.serviceScope.launch { manager.wakeVpnCoroutine() }
                }
            }
        }
    }
}

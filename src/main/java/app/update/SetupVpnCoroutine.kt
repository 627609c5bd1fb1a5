package app.update

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine VpnMethodHandler launches for "setup": stores the core settings Dart sends
 * (path, name, debug, grpcPort; ActionInvoker kind 9) for the next start, and answers with an
 * empty string, or VPN_SETUP when they cannot be stored.
 */
class SetupVpnCoroutine(
    private val result: MethodChannel.Result,
    private val call: MethodCall,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            ActionInvoker(9, call.arguments as Map<*, *>).invoke()
            result.success("")
        } catch (error: Exception) {
            result.error("VPN_SETUP", "Не удалось сохранить настройки VPN", null)
        }
    }
}

package app.update

import F3.o_2
import G3.m_2
import android.util.Log
import app.status.Status2
import com.zenbefen.zenbefen.MainActivity
import com.zenbefen.zenbefen.bg.BoxService

/**
 * "stopVpn": проверяет токен операции, останавливает сервис для текущего намерения
 * и возвращает результат остановки.
 */
private suspend fun stopVpn(
    config: m_2,
    callback: o_2,
    controller: VpnMethodHandler
) {
    val flutterToken = config.a<String>("operationToken")
    // The token must match the "flutter" session. Otherwise the command has already finished, so
    // reply with an error and leave the service alone.
    if (!TokenSession.matches(flutterToken, "flutter")) {
        callback.a("VPN_OPERATION_TOKEN", "Команда VPN уже завершилась", null)
        return
    }
    val operation = controller.pendingOperation ?: run { controller.sendIntentError(callback, VpnSupersededException(null)); return; }
    try {
        val activity = MainActivity.instance
        // A service that is not running only logs a warning. The stop still runs so the caller
        // gets a confirmed result.
        if (activity.serviceStatus.d() != Status2.Started) {
            Log.w("A/MethodHandler", "service is not running")
        }
        val result = BoxService.stopAndWaitForIntent(operation.revision, operation.desiredEnabled)
        callback.b(result)
    } catch (error: VpnSupersededException) {
        controller.sendIntentError(callback, error)
    } catch (error: Exception) {
        callback.a("VPN_STOP", "Не удалось подтвердить отключение VPN", null)
    }
}

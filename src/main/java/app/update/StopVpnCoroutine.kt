/*
 * Serves a stop request. It first checks the call's operationToken against the current "flutter"
 * token in TokenSession. It then takes the operation that startVpn left in
 * controller.pendingOperation and has BoxService stop and wait for that revision and desired
 * state. The stop result goes back to Flutter, and a superseded intent or any other failure is
 * answered with its own error.
 */
package app.update

import android.util.Log
import com.zenbefen.zenbefen.constant.Status
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import com.zenbefen.zenbefen.MainActivity
import com.zenbefen.zenbefen.bg.BoxService

/**
 * "stopVpn": проверяет токен операции, останавливает сервис для текущего намерения
 * и возвращает результат остановки.
 */
private suspend fun stopVpn(
    call: MethodCall,
    callback: MethodChannel.Result,
    controller: VpnMethodHandler
) {
    val flutterToken = call.argument<String>("operationToken")
    // A token that no longer matches belongs to a finished command, so the service is left
    // untouched.
    if (!TokenSession.INSTANCE.matches(flutterToken, "flutter")) {
        callback.error("VPN_OPERATION_TOKEN", "Команда VPN уже завершилась", null)
        return
    }
    // With no pending operation there is no intent to stop, and the request is answered as
    // superseded.
    val operation = controller.pendingOperation ?: run { VpnMethodHandler.sendIntentError(callback, VpnSupersededException(null)); return; }
    try {
        val activity = MainActivity.instance
        // The status check only logs, and the stop proceeds even when the service is not Started.
        if (activity?.statusData?.value != Status.Started) {
            Log.w("A/MethodHandler", "service is not running")
        }
        val result = BoxService.stopAndWaitForIntent(operation.revision, operation.desiredEnabled)
        callback.success(result)
    } catch (error: VpnSupersededException) {
        VpnMethodHandler.sendIntentError(callback, error)
    } catch (error: Exception) {
        callback.error("VPN_STOP", "Не удалось подтвердить отключение VPN", null)
    }
}

/** The coroutine VpnMethodHandler launches for "stop": runs [stopVpn]. */
class StopVpnCoroutine(
    private val callback: MethodChannel.Result,
    private val call: MethodCall,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val controller: VpnMethodHandler,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = stopVpn(call, callback, controller)
}

/*
 * Serves a start request. Within 30 seconds it waits, through awaitFlutterEngine, for a "flutter"
 * token from TokenSession, then rechecks that the operation's revision and desired state still
 * match BoxService. On success it stores the token, the operation and the legacy-stop flag on the
 * controller, which stopVpn later reads, and answers Flutter with the token. Any failure revokes
 * the issued token and answers with an error, and the controller's busy flag is cleared on every
 * path.
 */
package app.update

import com.zenbefen.zenbefen.bg.BoxService
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * "startVpn":
 * 1. Ждём токен Flutter-движка (не дольше 30 секунд).
 * 2. Если намерение устарело или ожидание не удалось, отзываем токен и отвечаем ошибкой.
 */
private suspend fun startVpn(operation: ServiceConfig, controller: VpnMethodHandler, useLegacyStop: Boolean, callback: MethodChannel.Result) {
    // The holder sits outside withTimeout so that the catch blocks can still revoke a token issued
    // before a timeout or failure.
    val engineHolder = Ref.ObjectRef<String?>()
    try {
        val token = withTimeout(30_000L) {
            awaitFlutterEngine(engineHolder, controller, operation)
        }
        // The intent may change after the token is issued, so it is checked again before the token
        // is published to the controller.
        if (!BoxService.intentMatches(operation.revision, operation.desiredEnabled)) {
            throw VpnSupersededException(null)
        }
        controller.token = token
        controller.pendingOperation = operation
        controller.legacyStopPending = useLegacyStop
        callback.success(token)
    }
    catch (error: VpnSupersededException) {
        TokenSession.INSTANCE.revoke(engineHolder.element, "flutter")
        VpnMethodHandler.sendIntentError(callback, error)
        return
    } catch (error: Exception) {
        TokenSession.INSTANCE.revoke(engineHolder.element, "flutter")
        callback.error("VPN_BUSY", "Дождитесь завершения переключения VPN", null)
        return
    } finally {
        controller.busy = false
    }
}

/**
 * The coroutine VpnMethodHandler launches for "begin_vpn_operation": runs [startVpn] for the
 * admitted intent.
 */
class StartVpnCoroutine(
    private val operation: ServiceConfig,
    private val controller: VpnMethodHandler,
    private val useLegacyStop: Boolean,
    private val callback: MethodChannel.Result,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = startVpn(operation, controller, useLegacyStop, callback)
}

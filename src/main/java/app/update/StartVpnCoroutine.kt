package app.update

import F3.o_2
import com.zenbefen.zenbefen.bg.BoxService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeout

/**
 * "startVpn":
 * 1. Ждём токен Flutter-движка (не дольше 30 секунд).
 * 2. Если намерение устарело или ожидание не удалось, отзываем токен и отвечаем ошибкой.
 */
private suspend fun startVpn(operation: Snapshot2, controller: VpnMethodHandler, useLegacyStop: Boolean, callback: o_2) {
    val engineHolder = Ref.ObjectRef<String?>()
    try {
        // After 30 s, withTimeout throws a cancellation exception, which the generic branch turns
        // into VPN_BUSY.
        val token = withTimeout(30_000L) {
            awaitFlutterEngine(engineHolder, controller, operation)
        }
        // Check again after waiting, since the intent may have changed while the token was issued.
        if (!BoxService.intentMatches(operation.revision, operation.desiredEnabled)) {
            throw VpnSupersededException(null)
        }
        controller.token = token
        controller.pendingOperation = operation
        controller.legacyStopPending = useLegacyStop
        callback.b(token)
    }
    catch (error: VpnSupersededException) {
        // engineHolder holds whatever token was issued so far, if any. It is revoked on every
        // failure path.
        TokenSession.revoke(engineHolder.element, "flutter")
        controller.sendIntentError(callback, error)
        return
    } catch (error: Exception) {
        TokenSession.revoke(engineHolder.element, "flutter")
        callback.a("VPN_BUSY", "Дождитесь завершения переключения VPN", null)
        return
    } finally {
        // busy is cleared on success and on failure alike.
        controller.busy = false
    }
}

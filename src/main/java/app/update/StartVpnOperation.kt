package app.update

import com.zenbefen.zenbefen.MainActivity
import com.zenbefen.zenbefen.bg.BoxService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class StartVpnOperation(
    private val host: VpnMethodHandler,
    private val call: MethodCall,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke(): Unit {
        // Inactive hosts or unmatched tokens get an error and nothing starts.
        if (!host.active || !TokenSession.matches(call.argument<String>("operationToken"), "flutter")) {
            result.error("VPN_OPERATION_TOKEN", "Команда VPN уже завершилась", null)
            return
        }
        val revision = host.startToken?.revision
        // A missing or no longer matching revision reports a mismatch before any start attempt.
        if (revision == null || !BoxService.intentMatches(revision, true)) {
            host.reportIntentMismatch(result, IntentMismatchException(null))
            return
        }
        try {
            val map = call.arguments as Map<*, *>
            BoxService.withCurrentIntent(revision, true) { map }
            val activity = MainActivity.instance
            val value = activity.startVpn(revision) { host.onVpnStarted(activity) }
            result.success(value)
        } catch (e: IntentMismatchException) {
            host.reportIntentMismatch(result, e)
        } catch (e: Exception) {
            result.error("VPN_START", "Не удалось запустить VPN", null)
        }
    }
}

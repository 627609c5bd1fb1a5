/*
 * Handles the Flutter "start" call. It checks the operation token, checks that the pending
 * revision still matches the current intent, stores the call arguments under that revision, starts
 * the service through the main activity and replies on the channel. Every failure path answers
 * with an error instead.
 */
package app.update

import com.zenbefen.zenbefen.MainActivity
import com.zenbefen.zenbefen.bg.BoxService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

class StartVpnOperation(
    private val host: VpnMethodHandler,
    private val call: MethodCall,
    private val result: MethodChannel.Result,
) : suspend (CoroutineScope) -> Unit {
    /** The form VpnMethodHandler launches for "start". */
    constructor(
        result: MethodChannel.Result,
        call: MethodCall,
        @Suppress("UNUSED_PARAMETER") completion: Any?,
        host: VpnMethodHandler,
    ) : this(host, call, result)

    /**
     * Lets this object be launched as a suspend lambda; the scope is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) = invoke()

    suspend operator fun invoke(): Unit {
        if (!host.attached || !TokenSession.INSTANCE.matches(call.argument<String>("operationToken"), "flutter")) {
            result.error("VPN_OPERATION_TOKEN", "Команда VPN уже завершилась", null)
            return
        }
        val revision = host.pendingOperation?.revision
        // A missing pending operation is treated like a stale revision and reported as an intent
        // mismatch.
        if (revision == null || !BoxService.intentMatches(revision, true)) {
            VpnMethodHandler.sendIntentError(result, IntentMismatchException(null))
            return
        }
        try {
            val map = call.arguments as Map<*, *>
            BoxService.withCurrentIntent(revision, true) { map }
            val activity = MainActivity.instance ?: throw IllegalStateException("No activity")
            val value = activity.startService(revision) { host.onVpnStarted(activity) }
            result.success(value)
        } catch (e: IntentMismatchException) {
            VpnMethodHandler.sendIntentError(result, e)
        } catch (e: Exception) {
            result.error("VPN_START", "Не удалось запустить VPN", null)
        }
    }
}

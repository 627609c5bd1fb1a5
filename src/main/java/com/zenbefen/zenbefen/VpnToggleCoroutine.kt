package com.zenbefen.zenbefen

import app.update.TokenSession
import app.update.VpnSupersededException
import com.zenbefen.zenbefen.bg.BoxService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * One native VPN on/off command (tiles, tile preferences) for the intent [revision], launched by
 * BarkNativeCommand. It waits for the process-wide operation token as "control", so it never
 * overlaps a Flutter operation, then ends the running session and waits for its cleanup, under the
 * intent (a switch from another mode; nothing to end when the VPN is off), and starts the service
 * for an enable. [completion] gets null, or the error text; a command superseded by a newer intent
 * is no error. The revision is always released.
 */
internal class VpnToggleCoroutine(
    private val targetActive: Boolean,
    private val revision: String,
    private val completion: (String?) -> Unit,
    @Suppress("UNUSED_PARAMETER") completionContinuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val session = TokenSession.INSTANCE
        var token: String? = null
        val error = try {
            withContext(Dispatchers.IO) {
                while (token == null) {
                    if (!BoxService.intentMatches(revision, targetActive)) throw VpnSupersededException(null)
                    token = session.issue("control")
                    if (token == null) delay(50)
                }
                if (targetActive) {
                    check(BoxService.stopAndWaitForIntent(revision, true))
                    BoxService.startForIntent(revision)
                } else {
                    check(BoxService.stopAndWaitForIntent(revision, false))
                }
            }
            null
        } catch (superseded: VpnSupersededException) {
            null
        } catch (failure: Exception) {
            if (failure is kotlinx.coroutines.CancellationException) throw failure
            if (targetActive) "Не удалось подключить VPN. Повторите попытку" else "Не удалось отключить VPN. Повторите попытку"
        } finally {
            session.revoke(token, "control")
            BarkNativeCommand.pendingRevisions.remove(revision)
        }
        completion(error)
    }
}

/*
 * Turns a request to switch the VPN on or off into a revision string through BoxService, then
 * launches one VpnToggleCoroutine per revision on a shared scope. execute records the intent
 * first. If recording throws, completion gets an error message; if it returns null, completion
 * gets null and nothing is launched. executeAccepted uses the concurrent pendingRevisions set as a
 * guard, so repeated calls with the same revision launch only once.
 */
package com.zenbefen.zenbefen

import app.camera.ActionDispatcher
import com.zenbefen.zenbefen.bg.BoxService
import app.update.TokenSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

object BarkNativeCommand {
    private val scope = CoroutineScope(SupervisorJob().plus(Dispatchers.Main.immediate))
    private val session = TokenSession.INSTANCE
    internal val pendingRevisions = ConcurrentHashMap.newKeySet<String>()

    fun execute(targetActive: Boolean, tunnelId: String? = null, completion: (String?) -> Unit = ActionDispatcher(8)::invoke) {
        val revision = try {
            requestIntent(targetActive, tunnelId)
        } catch (e: Exception) {
            completion.invoke("Не удалось сохранить команду VPN. Повторите попытку")
            return
        } ?: run {
            completion.invoke(null)
            return
        }
        executeAccepted(targetActive, revision, tunnelId, completion)
    }

    @JvmName("executeAccepted\$app_release")
    internal fun executeAccepted(
        targetActive: Boolean,
        revision: String,
        tunnelId: String? = null,
        completion: (String?) -> Unit = ActionDispatcher(8)::invoke,
    ) {
        // A revision that is already queued is not launched twice
        if (!pendingRevisions.add(revision)) {
            return
        }
        scope.launch(block = VpnToggleCoroutine(targetActive, revision, completion, null))
    }

    /**
     * Reads the shared TokenSession under that session's own lock, so busy is true exactly while a
     * token is held.
     */
    val busy: Boolean
        get() = synchronized(session) { session.token != null }

    @JvmName("isPending\$app_release")
    internal fun isPending(revision: String): Boolean = pendingRevisions.contains(revision)

    @JvmName("requestIntent\$app_release")
    internal fun requestIntent(targetActive: Boolean, tunnelId: String? = null): String? =
        BoxService.requestScopedIntent(targetActive, tunnelId)
}

/*
 * Polls every 50 ms until the deferred completes, then awaits it, so an exceptional completion is
 * rethrown. If the intent stops matching first, it throws IntentMismatchException.
 */
package app.update

import com.zenbefen.zenbefen.bg.BoxService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

class WaitForIntentMatch(
    private val completion: CompletableDeferred<*>,
    private val intentAction: String,
) {
    suspend operator fun invoke(): Unit {
        while (!completion.isCompleted) {
            if (!BoxService.intentMatches(intentAction, true)) {
                throw IntentMismatchException(null)
            }
            delay(50)
        }
        completion.await()
    }
}

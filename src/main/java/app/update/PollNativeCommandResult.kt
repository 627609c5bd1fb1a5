/*
 * Polls TokenSession for a "control" token every 50 ms and stores each attempt in the shared ref.
 * It returns the value once it is non-null, and throws IntentMismatchException when the intent
 * action no longer matches.
 */
package app.update

import com.zenbefen.zenbefen.BarkNativeCommand
import com.zenbefen.zenbefen.bg.BoxService
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal class PollNativeCommandResult(
    private val found: Ref.ObjectRef<Any?>,
    private val intentAction: String,
) {
    suspend operator fun invoke(): Any {
        while (true) {
            // A ref that is already filled returns before the intent check.
            found.element?.let { return it }
            if (!BoxService.intentMatches(intentAction, true)) {
                break
            }
            found.element = TokenSession.INSTANCE.issue("control")
            if (found.element == null) {
                delay(50)
            }
        }
        throw IntentMismatchException(null)
    }
}

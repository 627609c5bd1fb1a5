package app.service

import app.update.IntentMismatchException
import com.zenbefen.zenbefen.bg.BoxService
import kotlinx.coroutines.delay

class NativeCleanupWaiter(
    private val expectedName: String,
    private val expectedSingular: Boolean,
) {
    // Polls until native cleanup is confirmed; fails as soon as the user intent no longer matches.
    suspend fun await(): Boolean {
        while (true) {
            // The intent check and the flag read share one lock, so a confirmation only counts
            // while the intent still matches.
            val confirmed = synchronized(VpnSessionManager.lock) {
                if (!BoxService.userIntent.matches(expectedName, expectedSingular)) {
                    throw IntentMismatchException(null)
                }
                BoxService.nativeCleanupConfirmed
            }
            if (confirmed) return true
            // Polls every 50 ms. The loop never returns false; it ends by returning true or by
            // throwing.
            delay(50)
        }
    }
}

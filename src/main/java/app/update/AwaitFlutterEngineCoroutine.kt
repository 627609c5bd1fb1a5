package app.update

import com.zenbefen.zenbefen.bg.BoxService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Ждёт, пока TokenSession выдаст токен для Flutter, повторяя попытку каждые 50 мс.
 * Прерывается, если движок отсоединён или намерение уже не совпадает.
 */
internal suspend fun awaitFlutterEngine(engineHolder: Ref.ObjectRef<String?>, controller: VpnMethodHandler, operation: ServiceConfig): String {
    while (true) {
        engineHolder.element?.let {
            return it
        }
        // Throws IllegalStateException once the engine is detached. It is not caught here.
        check(controller.attached) { "Flutter engine detached" }
        if (!BoxService.intentMatches(operation.revision, operation.desiredEnabled)) {
            // Leaving the loop means the intent changed, so the wait ends as superseded.
            break
        }
        engineHolder.element = TokenSession.INSTANCE.issue("flutter")
        // Wait 50 ms only when no token was issued. A non-null token returns on the next pass.
        if (engineHolder.element == null) {
            delay(50L)
        }
    }
    throw VpnSupersededException(null)
}

package app.service

import kotlinx.coroutines.delay

/** The native core is ready once the application has handed it its context (Application.onCreate). */
object CoreInit {
    suspend fun awaitReady() {
        while (!CoreFlags.coreContextSet()) {
            delay(20)
        }
    }
}

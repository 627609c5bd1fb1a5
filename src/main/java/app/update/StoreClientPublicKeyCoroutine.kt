/*
 * Stores the client's public key from the "clientPublicKey" argument as Base64 in AppPreferences
 * under "grpc_flutter_public_key", then answers with an empty string.
 */
package app.update

import android.util.Base64
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * 1. ЗАПИСЫВАЕМ ПУБЛИЧНЫЙ КЛЮЧ КЛИЕНТА
 * 2. ОТВЕЧАЕМ ПУСТОЙ СТРОКОЙ
 */

private fun storeClientPublicKey(call: MethodCall, result: MethodChannel.Result) {
    runCatching {
        // The cast needs the arguments to be a map whose value is a ByteArray; otherwise an
        // exception is thrown here, and runCatching absorbs it.
        val key = (call.arguments as Map<*, *>)["clientPublicKey"] as ByteArray
        // apply writes to disk asynchronously, so success can be sent before the key reaches
        // storage.
        AppPreferences.preferences.edit()
            .putString("grpc_flutter_public_key", Base64.encodeToString(key, Base64.DEFAULT))
            .apply()
        result.success("")
    }
}

/** The coroutine VpnMethodHandler launches for "add_grpc_client_public_key". */
class StoreClientPublicKeyCoroutine(
    private val result: MethodChannel.Result,
    private val call: MethodCall,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = storeClientPublicKey(call, result)
}

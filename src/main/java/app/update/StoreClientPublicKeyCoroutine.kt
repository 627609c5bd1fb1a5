package app.update

import F3.o_2
import G3.m_2
import android.util.Base64

/**
 * 1. ЗАПИСЫВАЕМ ПУБЛИЧНЫЙ КЛЮЧ КЛИЕНТА
 * 2. ОТВЕЧАЕМ ПУСТОЙ СТРОКОЙ
 */

private fun storeClientPublicKey(config: m_2, result: o_2) {
    runCatching {
        val key = (config.b as Map<*, *>)["clientPublicKey"] as ByteArray
        // Preferences hold strings, so the key bytes are stored as Base64 text.
        Settings.prefs.edit()
            .putString("grpc_flutter_public_key", Base64.encodeToString(key, Base64.DEFAULT))
            .apply()
        result.b("")
    }
}

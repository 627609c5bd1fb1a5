// Stand-in for Sentry's package-private CacheUtils.ensureCacheDir: the named folder under the
// cache dir, created when missing; null without a cache dir.
package io.sentry.cache

import io.sentry.SentryOptions
import java.io.File

object a_2 {
    @JvmStatic
    fun b(options: SentryOptions, dirName: String): File? {
        val cacheDir = options.cacheDirPath ?: return null
        val dir = File(cacheDir, dirName)
        dir.mkdirs()
        return dir
    }
}

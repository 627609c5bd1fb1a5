// Stand-ins for CameraX internals that keep their state private (CameraX, an image-reader wrapper)
// and for CameraX's private listener lambdas, under the R8-minified names that
// app.bridge.DispatchHandler uses.
package C

import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.ImageReaderProxy
import androidx.concurrent.futures.CallbackToFutureAdapter
import java.util.concurrent.Executor

/** CameraX: its presence provider n, its camera repository a and its camera executor d. */
class A_2(@JvmField val n: Presence, @JvmField val a: I.J_2, @JvmField val d: Executor) {
    /** The camera presence provider; e stops it. */
    class Presence {
        @Volatile
        @JvmField
        var running = true

        fun e() {
            running = false
        }
    }
}

/** An image-reader wrapper: S counts the images offered under lock Q, h takes the next one. */
class o0_2 {
    @JvmField
    val Q = Any()

    @JvmField
    var S = 0

    fun h(reader: ImageReaderProxy) {
        reader.acquireNextImage()?.close()
    }
}

/**
 * Kind 7: a camera of repository [owner] finished releasing ([value]); the deinit completes when the
 * last one has. Kind 1: the shutdown of CameraX finished; [value] is the completer told so.
 */
class c_2(@JvmField val owner: Any?, @JvmField val kind: Int, @JvmField val value: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        if (kind == 7) {
            val repository = owner as I.J_2
            synchronized(repository.a) {
                repository.c.remove(value as CameraInternal)
                if (repository.c.isEmpty()) {
                    repository.e?.set(null)
                    repository.e = null
                    repository.d = null
                }
            }
        } else {
            (value as CallbackToFutureAdapter.Completer<Any?>).set(null)
        }
    }
}

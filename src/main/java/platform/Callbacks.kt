package platform

import app.update.BlackBoxController
import com.zenbefen.zenbefen.MainActivity
import kotlinx.coroutines.CompletableDeferred

/**
 * MainActivity's two small callbacks, chosen by [kind]: 7 is the lazy initializer of the activity's
 * black-box controller (target: the activity); 8 is called when the service drops a start
 * reservation, which fails the awaited start (target: the reservation's deferred).
 */
class Callbacks(@JvmField val kind: Int, @JvmField val target: Any?) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        7 -> BlackBoxController(target as MainActivity)
        else -> {
            (target as CompletableDeferred<Boolean>).complete(false)
            Unit
        }
    }
}

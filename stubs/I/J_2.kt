// Stand-in for the private state of CameraX's CameraRepository (lock a, cameras b, releasing
// cameras c, deinit future d and its completer e), under the R8-minified name that
// app.bridge.DispatchHandler uses.
package I

import androidx.camera.core.impl.CameraInternal
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

class J_2 {
    @JvmField
    val a = Any()

    @JvmField
    val b = LinkedHashMap<String, CameraInternal>()

    @JvmField
    val c = HashSet<CameraInternal>()

    @JvmField
    var d: ListenableFuture<Any?>? = null

    @JvmField
    var e: CallbackToFutureAdapter.Completer<Any?>? = null
}

// Stand-ins for CameraX internals that keep their state private (SurfaceEdge.SettableSurface,
// SurfaceOutputImpl) and for a Flutter camera-plugin surface-result callback, under the R8-minified
// names that app.bridge.DispatchHandler uses.
package Q

import android.view.Surface
import androidx.camera.core.SurfaceRequest
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.util.Consumer

/** The result of handing [surface] to a surface request (kind 2); the surface stays with its producer. */
class n_2(@JvmField val kind: Int, @JvmField val surface: Surface) : Consumer<SurfaceRequest.Result> {
    override fun accept(value: SurfaceRequest.Result) {
    }
}

/** SurfaceEdge.SettableSurface: p completes its future. */
class k {
    @JvmField
    var p: CallbackToFutureAdapter.Completer<Any?>? = null
}

/** SurfaceOutputImpl: b0 completes its close future. */
class m_2 {
    @JvmField
    var b0: CallbackToFutureAdapter.Completer<Any?>? = null
}

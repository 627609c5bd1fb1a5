// Stand-in for an R8-merged Flutter camera-plugin callback (kind 6: the texture surface producer's
// callback for one CameraX surface request; io.flutter plugins are served by no registry).
package io.sentry.transport

import androidx.camera.core.SurfaceRequest
import io.flutter.view.TextureRegistry

class o_2(@JvmField val kind: Int, @JvmField val request: SurfaceRequest) : TextureRegistry.SurfaceProducer.Callback

// Stand-ins for members of a Flutter camera plugin (io.flutter plugins are served by no registry),
// under the R8-minified names that app.bridge.DispatchHandler's camera and key-event branches use.
package q3

import androidx.camera.core.ImageProxy

/** The plugin object handed to the texture-surface constructor; only its type is used. */
class m_2

/** The plugin's image analyzer; an image it is given is closed once seen. */
class h_2 {
    fun f(image: ImageProxy) {
        image.close()
    }
}

/** A key-event reply holder: R is the handler the framework's answer goes to. */
class g_2(@JvmField val R: Any?)

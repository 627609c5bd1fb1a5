// Stand-in for camera2's internal RequestMonitor listener.
package app.camera;

public final class RequestListener {
}

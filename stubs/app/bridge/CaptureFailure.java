// Stand-in for a CameraX capture failure handed to a capture request's listener.
package app.bridge;

public final class CaptureFailure {
}

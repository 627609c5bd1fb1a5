// Stand-in for camera2's internal session state-callback adapter: the callback it wraps.
package app.session;

import android.hardware.camera2.CameraCaptureSession;

public final class StateCallbackAdapter {
    public final CameraCaptureSession.StateCallback wrapped;

    public StateCallbackAdapter(CameraCaptureSession.StateCallback wrapped) {
        this.wrapped = wrapped;
    }
}

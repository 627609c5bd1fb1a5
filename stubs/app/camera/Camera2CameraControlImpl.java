// Stand-in for camera2's internal Camera2CameraControlImpl, with the members FocusMeteringControl reads.
package app.camera;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.core.impl.CaptureConfig;

import java.util.HashSet;
import java.util.List;

public final class Camera2CameraControlImpl {
    public static final class ZoomControl {
        public Object zoomImpl;
    }

    public static final class CaptureCallbacks {
        public final Object callbacks = new HashSet<Object>();
    }

    public final ZoomControl zoomControl = new ZoomControl();
    public final CaptureCallbacks captureCallbacks = new CaptureCallbacks();
    public final CameraCharacteristics characteristics;
    private long sessionUpdateId;

    public Camera2CameraControlImpl(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    /** The AE mode to use for mode, or CONTROL_AE_MODE_ON when the camera does not offer it. */
    public static int resolveAeMode(CameraCharacteristics characteristics, int mode) {
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modes == null) {
            return 0;
        }
        for (int available : modes) {
            if (available == mode) {
                return mode;
            }
        }
        return 1;
    }

    /** The AF mode to use for mode, or CONTROL_AF_MODE_OFF when the camera does not offer it. */
    public int resolveAfMode(int mode) {
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) {
            return 0;
        }
        for (int available : modes) {
            if (available == mode) {
                return mode;
            }
        }
        return 0;
    }

    public long updateSessionConfig() {
        return ++sessionUpdateId;
    }

    public void submitCaptureRequests(List<CaptureConfig> requests) {
    }

    @SuppressWarnings("unchecked")
    public void addCaptureListener(Object listener) {
        ((HashSet<Object>) captureCallbacks.callbacks).add(listener);
    }
}

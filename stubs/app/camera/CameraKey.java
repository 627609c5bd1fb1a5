// Stand-in for camera-lifecycle's package-private LifecycleCameraRepository.Key: a LifecycleOwner's
// identity hash and a camera identifier, compared by value.
package app.camera;

import androidx.camera.core.CameraIdentifier;

import java.util.Objects;

public final class CameraKey {
    public final int lifecycleOwnerHash;
    public final CameraIdentifier cameraIdentifier;

    public CameraKey(int lifecycleOwnerHash, CameraIdentifier cameraIdentifier) {
        this.lifecycleOwnerHash = lifecycleOwnerHash;
        this.cameraIdentifier = cameraIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraKey)) {
            return false;
        }
        CameraKey other = (CameraKey) o;
        return lifecycleOwnerHash == other.lifecycleOwnerHash && Objects.equals(cameraIdentifier, other.cameraIdentifier);
    }

    @Override
    public int hashCode() {
        return lifecycleOwnerHash * 1000003 ^ Objects.hashCode(cameraIdentifier);
    }
}

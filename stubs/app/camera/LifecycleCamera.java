// Stand-in for camera-lifecycle's LifecycleCamera, whose constructor, bind and unbindAll are
// package-private: a LifecycleOwner's camera with the use cases of its bound SessionConfig.
package app.camera;

import androidx.camera.core.SessionConfig;
import androidx.camera.core.UseCase;
import androidx.camera.core.internal.CameraUseCaseAdapter;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class LifecycleCamera {
    public final Object lock = new Object();
    public final LifecycleOwner lifecycleOwner;
    public final CameraUseCaseAdapter cameraGroup;
    public SessionConfig useCaseConfig;
    private boolean suspended;

    public LifecycleCamera(LifecycleOwner lifecycleOwner, CameraUseCaseAdapter cameraGroup) {
        // Unlike camera-lifecycle's LifecycleCamera, this stub neither observes the owner's
        // lifecycle nor attaches or detaches use cases by the owner's current state.
        this.lifecycleOwner = lifecycleOwner;
        this.cameraGroup = cameraGroup;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public List<UseCase> getUseCases() {
        synchronized (lock) {
            return useCaseConfig == null ? new ArrayList<>() : new ArrayList<>(useCaseConfig.getUseCases());
        }
    }

    public void bind(SessionConfig sessionConfig) throws CameraUseCaseAdapter.CameraException {
        synchronized (lock) {
            cameraGroup.addUseCases(sessionConfig.getUseCases());
            useCaseConfig = sessionConfig;
        }
    }

    public void unbindAll() {
        synchronized (lock) {
            cameraGroup.removeUseCases(cameraGroup.getUseCases());
            useCaseConfig = null;
        }
    }

    public void suspend() {
        synchronized (lock) {
            if (!suspended) {
                cameraGroup.detachUseCases();
                suspended = true;
            }
        }
    }

    public void unsuspend() {
        synchronized (lock) {
            if (suspended) {
                // This stub reattaches whatever the lifecycle state is, while the library
                // reattaches only once the owner is at least STARTED.
                cameraGroup.attachUseCases();
                suspended = false;
            }
        }
    }
}

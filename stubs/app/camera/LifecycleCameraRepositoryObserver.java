// Stand-in for camera-lifecycle's package-private LifecycleCameraRepository.
// LifecycleCameraRepositoryObserver: it activates, deactivates and removes its owner's cameras.
package app.camera;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleCameraRepositoryObserver implements DefaultLifecycleObserver {
    public final LifecycleOwner lifecycleOwner;
    private final LifecycleCameraRepository repository;

    public LifecycleCameraRepositoryObserver(LifecycleOwner lifecycleOwner, LifecycleCameraRepository repository) {
        this.lifecycleOwner = lifecycleOwner;
        this.repository = repository;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        repository.setActive(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        repository.deactivate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        repository.removeOwner(owner);
    }
}

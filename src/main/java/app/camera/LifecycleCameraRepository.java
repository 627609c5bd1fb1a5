/*
 * Tracks cameras per lifecycle owner and decides which owner's cameras run, with every method
 * synchronizing on one lock object. createLifecycleCamera builds a camera and hands it to
 * registerLifecycleCamera, which files it under a key and attaches one lifecycle observer per
 * owner. bindToLifecycle attaches use cases and then calls setActive. setActive moves the owner to
 * the head of ownerStack, suspending the previous head and resuming the new one. deactivate and
 * removeOwner undo this and resume whichever owner is next. registerLifecycleCamera,
 * unregisterLifecycleCamera and removeOwner update both maps together, so each key in an
 * observer's set has a camera in lifecycleCameras, and the loops rely on that.
 */
package app.camera;

import androidx.camera.core.SessionConfig;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.internal.CameraUseCaseAdapter;
import androidx.camera.core.internal.CameraUseCaseAdapter.CameraException;

import androidx.core.util.Preconditions;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A lifecycle-aware repository that stores and manages {@link LifecycleCamera} instances.
 * <p>
 * It keeps a {@link LifecycleCameraRepositoryObserver} → Set&lt;{@link CameraKey}&gt; map and a
 * {@link CameraKey} → {@link LifecycleCamera} map, keyed by the {@link LifecycleOwner} and the camera group.
 * <p>
 * {@link #setActive(LifecycleOwner)} and {@link #deactivate(LifecycleOwner)} set or remove the active LifecycleOwner.
 * Active LifecycleOwners are kept on a stack; once the top one is removed, the LifecycleCameras of the new top resume.
 */
public final class LifecycleCameraRepository {

    public static final Object INSTANCE_LOCK = new Object();
    public static LifecycleCameraRepository sInstance;

    /**
     * Guards the two maps, ownerStack and operationState. Java monitors are reentrant, so methods
     * that call each other while holding this lock, such as setActive into hasUseCases into
     * findObserver, do not deadlock.
     */
    public final Object lock = new Object();

    /**
     * Holds every registered camera by key. A camera created for a DESTROYED owner is never added
     * here.
     */
    public final HashMap lifecycleCameras = new HashMap<CameraKey, LifecycleCamera>();

    /**
     * Each observer maps to the same set instance that registerLifecycleCamera keeps adding to, so
     * all of one owner's keys live in a single set.
     */
    public final HashMap lifecycleCameraObservers =
            new HashMap<LifecycleCameraRepositoryObserver, Set<CameraKey>>();

    /**
     * The head is the active owner. push and peek work on the head, and remove(Object) drops the
     * first equal element.
     */
    public final ArrayDeque ownerStack = new ArrayDeque<LifecycleOwner>();
    /**
     * Saved by bindToLifecycle and read by setActive. While it is null, the non-concurrent rules
     * apply.
     */
    public CameraCoordinator operationState;

    /**
     * Binds the {@link LifecycleCamera} to the given {@link SessionConfig}, and makes its LifecycleOwner
     * active if it is already STARTED. Does nothing if that LifecycleOwner is not registered.
     *
     * @param lifecycleCamera the camera to bind
     * @param useCaseConfig   the use-case config to bind; its use-case list must not be empty
     * @param operationState  the operating state; in concurrent mode other cameras of the same LifecycleOwner are not checked
     */
    public final void bindToLifecycle(
            LifecycleCamera lifecycleCamera,
            SessionConfig useCaseConfig,
            CameraCoordinator operationState) {
        synchronized (lock) {
            // An empty use-case list fails here with IllegalArgumentException before any state is
            // changed.
            Preconditions.checkArgument(!((List) useCaseConfig.getUseCases()).isEmpty());

            // Stored even when the early return below follows, so a later setActive still sees
            // this mode.
            this.operationState = operationState;

            LifecycleOwner lifecycleOwner = lifecycleCamera.getLifecycleOwner();

            LifecycleCameraRepositoryObserver observer = findObserver(lifecycleOwner);

            if (observer == null) {
                // The owner has no registered observer, so nothing is bound and no owner is made
                // active.
                return;
            }

            Set<CameraKey> keys = (Set) lifecycleCameraObservers.get(observer);
            // In concurrent mode several cameras of one owner may hold use cases at once, so the
            // conflict loop is skipped.
            if (this.operationState == null || this.operationState.getCameraOperatingMode() != CameraCoordinator.CAMERA_OPERATING_MODE_CONCURRENT) {
                // Each key in this set has a camera in lifecycleCameras, because registration and
                // removal update both maps together. So the lookup below finds a camera for every
                // key.
                for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
                    CameraKey key = (CameraKey) iterator.next();
                    LifecycleCamera currentLifecycleCamera = (LifecycleCamera) lifecycleCameras.get(key);

                    if (!currentLifecycleCamera.equals(lifecycleCamera)) {
                        // Another camera that still has use cases: suspended when neither is marked required, otherwise an error.
                        if (!currentLifecycleCamera.getUseCases().isEmpty()) {
                            boolean isCurrentConfigRequired;
                            // The other camera's config is read under that camera's own lock.
                            synchronized (currentLifecycleCamera.lock) {
                                SessionConfig currentConfig = currentLifecycleCamera.useCaseConfig;
                                isCurrentConfigRequired = currentConfig == null ? false : currentConfig.isLegacy();
                            }

                            // Example: if both configs are non-legacy, the other camera is unbound
                            // and this bind goes ahead. If either config is legacy, the bind is
                            // refused.
                            if (!isCurrentConfigRequired && !useCaseConfig.isLegacy()) {
                                currentLifecycleCamera.unbindAll();
                                continue;
                            } else {
                                throw new IllegalArgumentException(
                                        "Multiple LifecycleCameras with use cases are registered to the same LifecycleOwner. Please unbind first.");
                            }
                        }
                    }
                }
            }

            try {
                // The checked CameraException is rethrown as IllegalArgumentException, so callers
                // deal with a single unchecked type.
                lifecycleCamera.bind(useCaseConfig);
            } catch (CameraException e) {
                throw new IllegalArgumentException(e);
            }

            // An owner that is not yet STARTED is bound but left off the stack.
            if (lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                setActive(lifecycleOwner);
            }
        }
    }

    public final LifecycleCamera createLifecycleCamera(
            LifecycleOwner lifecycleOwner,
            CameraUseCaseAdapter cameraGroup) {
        synchronized (lock) {
            // The key is the owner's identity hash plus the group's adapter identifier. The same owner
            // with the same state always maps to the same key, so a second create is rejected.
            CameraKey key = new CameraKey(
                    System.identityHashCode(lifecycleOwner),
                    cameraGroup.getAdapterIdentifier()
            );

            // A duplicate key throws IllegalArgumentException with this message, and no camera is
            // built.
            Preconditions.checkArgument(
                    lifecycleCameras.get(key) == null,
                    "LifecycleCamera already exists for the given LifecycleOwner " +
                            "and set of cameras"
            );

            LifecycleCamera lifecycleCamera = new LifecycleCamera(lifecycleOwner, cameraGroup);

            // A camera with no use cases starts out suspended.
            if (((ArrayList) cameraGroup.getUseCases()).isEmpty()) {
                lifecycleCamera.suspend();
            }

            if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                // Returned without being registered, so no observer is attached to a lifecycle
                // that has already ended.
                return lifecycleCamera;
            }

            this.registerLifecycleCamera(lifecycleCamera);

            return lifecycleCamera;
        }
    }

    public final LifecycleCameraRepositoryObserver findObserver(LifecycleOwner lifecycleOwner) {
        synchronized (this.lock) {
            Iterator iterator = this.lifecycleCameraObservers.keySet().iterator();

            LifecycleCameraRepositoryObserver observer;
            // Scans the observers one by one and compares owners with equals. Returns null when no
            // observer matches.
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                observer = (LifecycleCameraRepositoryObserver) iterator.next();
            } while (!lifecycleOwner.equals(observer.lifecycleOwner));

            return observer;
        }
    }

    /**
     * Returns true if the input {@link LifecycleOwner} has at least one
     * {@link LifecycleCamera} with use cases and false otherwise.
     */
    public final boolean hasUseCases(LifecycleOwner lifecycleOwner) {
        synchronized (lock) {
            LifecycleCameraRepositoryObserver observer = findObserver(lifecycleOwner);

            if (observer != null) {
                Set<CameraKey> keys = (Set) lifecycleCameraObservers.get(observer);
                for (CameraKey key : keys) {
                    LifecycleCamera lifecycleCamera = (LifecycleCamera) lifecycleCameras.get(key);
                    // Stops at the first camera that has use cases. An owner with no observer, or
                    // with only empty cameras, gives false.
                    if (!lifecycleCamera.getUseCases().isEmpty()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public final void registerLifecycleCamera(LifecycleCamera lifecycleCamera) {
        synchronized (lock) {
            LifecycleOwner lifecycleOwner = lifecycleCamera.getLifecycleOwner();
            CameraKey key = new CameraKey(
                    System.identityHashCode(lifecycleOwner),
                    lifecycleCamera.cameraGroup.getAdapterIdentifier()
            );

            LifecycleCameraRepositoryObserver observer = findObserver(lifecycleOwner);
            // Reuses the owner's existing key set, so a second camera of the same owner joins it.
            // Otherwise a fresh set is filled before its observer is stored.
            Set keys;
            if (observer != null) {
                keys = (Set) lifecycleCameraObservers.get(observer);
            } else {
                keys = new HashSet();
            }

            // A key already in the set leaves the set unchanged, and put replaces the camera
            // stored under that key.
            keys.add(key);
            lifecycleCameras.put(key, lifecycleCamera);

            if (observer == null) {
                LifecycleCameraRepositoryObserver repositoryObserver =
                        new LifecycleCameraRepositoryObserver(lifecycleOwner, this);
                lifecycleCameraObservers.put(repositoryObserver, keys);

                // Only an owner's first camera adds a lifecycle observer, so each owner is
                // observed once.
                lifecycleOwner.getLifecycle().addObserver(repositoryObserver);
            }
        }
    }

    public final void setActive(LifecycleOwner lifecycleOwner) {
        synchronized (lock) {

            // Owners without use cases never enter the stack, and nothing is resumed for them.
            if (!hasUseCases(lifecycleOwner)) {
                return;
            }

            // On an empty stack the owner is pushed with no one to suspend. In concurrent mode a
            // non-empty stack is left as it is and this owner is not added, but its cameras are
            // still resumed below.
            if (ownerStack.isEmpty()) {
                ownerStack.push(lifecycleOwner);
            } else {
                // Concurrent mode keeps the stack in its present order.
                if (this.operationState == null || this.operationState.getCameraOperatingMode() != CameraCoordinator.CAMERA_OPERATING_MODE_CONCURRENT) {
                    // Example: with B on top, setActive(A) suspends B's cameras, removes A from
                    // wherever it sat and pushes it, so the stack reads A then B. If A is already
                    // on top, nothing moves.
                    LifecycleOwner previousLifecycleOwner = (LifecycleOwner) ownerStack.peek();
                    if (!lifecycleOwner.equals(previousLifecycleOwner)) {
                        suspendCameras(previousLifecycleOwner);
                        // Removing before pushing keeps each owner on the stack at most once.
                        ownerStack.remove(lifecycleOwner);
                        ownerStack.push(lifecycleOwner);
                    }
                }
            }

            resumeCameras(lifecycleOwner);
        }
    }

    public final void deactivate(LifecycleOwner lifecycleOwner) {
        synchronized (lock) {
            // An owner that is not on the stack leaves the stack unchanged, but its cameras are
            // still suspended.
            ownerStack.remove(lifecycleOwner);

            suspendCameras(lifecycleOwner);

            // Example: with the stack reading A then B, deactivate(A) suspends A's cameras and
            // resumes B's.
            if (!ownerStack.isEmpty()) {
                resumeCameras((LifecycleOwner) ownerStack.peek());
            }
        }
    }

    public final void suspendCameras(LifecycleOwner lifecycleOwner) {
        synchronized (lock) {
            LifecycleCameraRepositoryObserver observer = findObserver(lifecycleOwner);
            // An owner with no observer makes this a no-op.
            if (observer != null) {
                Set<CameraKey> keys = (Set) lifecycleCameraObservers.get(observer);

                Iterator i = keys.iterator();

                while (i.hasNext()) {
                    CameraKey key = (CameraKey) i.next();
                    LifecycleCamera lifecycleCamera = (LifecycleCamera) lifecycleCameras.get(key);

                    lifecycleCamera.suspend();
                }
            }
        }
    }

    public final void unregisterCameras(HashSet<CameraKey> cameraKeys) {
        synchronized (lock) {
            // A null argument means every registered camera.
            Set<CameraKey> keys = (cameraKeys == null)
                    ? lifecycleCameras.keySet()
                    : cameraKeys;

            Iterator iKey = keys.iterator();
            while (iKey.hasNext()) {
                CameraKey key = (CameraKey) iKey.next();

                LifecycleCamera lifecycleCamera = (LifecycleCamera) lifecycleCameras.get(key);
                if (lifecycleCamera != null) {
                    // Unbinding does not remove the camera from lifecycleCameras, so the key set
                    // being iterated stays unchanged. An owner with several cameras is deactivated
                    // once per camera.
                    lifecycleCamera.unbindAll();

                    deactivate(lifecycleCamera.getLifecycleOwner());
                }
            }
        }
    }

    /**
     * Unregisters a {@link LifecycleCamera} from the repository, and its {@link LifecycleOwner} too when
     * that owner has no other registered camera.
     *
     * @param lifecycleCamera the camera to remove from the repository.
     */
    public final void unregisterLifecycleCamera(LifecycleCamera lifecycleCamera) {
        synchronized (lock) {
            LifecycleOwner lifecycleOwner = lifecycleCamera.getLifecycleOwner();
            CameraKey key = new CameraKey(
                    System.identityHashCode(lifecycleOwner),
                    lifecycleCamera.cameraGroup.getAdapterIdentifier()
            );
            // The key is rebuilt the same way as at registration: the owner's identity hash plus
            // the group's adapter identifier.
            lifecycleCameras.remove(key);

            // Owners whose set becomes empty are collected first and removed after the scan.
            // removeOwner changes lifecycleCameraObservers, and its key set is being iterated
            // here.
            Set<LifecycleOwner> lifecycleOwnersToUnregister = new HashSet();
            Iterator iterator = lifecycleCameraObservers.keySet().iterator();

            while (iterator.hasNext()) {
                LifecycleCameraRepositoryObserver observer = (LifecycleCameraRepositoryObserver) iterator.next();

                if (lifecycleOwner.equals(observer.lifecycleOwner)) {
                    Set<CameraKey> keys = (Set) lifecycleCameraObservers.get(observer);
                    keys.remove(key);

                    if (keys.isEmpty()) {
                        lifecycleOwnersToUnregister.add(observer.lifecycleOwner);
                    }
                }
            }

            iterator = lifecycleOwnersToUnregister.iterator();

            while (iterator.hasNext()) {
                LifecycleOwner lifecycleOwnerToUnregister = (LifecycleOwner) iterator.next();
                removeOwner(lifecycleOwnerToUnregister);
            }
        }
    }

    public final void removeOwner(LifecycleOwner lifecycleOwner) {
        synchronized (lock) {
            LifecycleCameraRepositoryObserver observer = findObserver(lifecycleOwner);

            if (observer != null) {
                // Deactivated while the observer is still registered, so suspendCameras can still
                // find this owner's cameras.
                deactivate(lifecycleOwner);
                Set<CameraKey> keys = (Set) lifecycleCameraObservers.get(observer);
                Iterator iterator = keys.iterator();

                while (iterator.hasNext()) {
                    CameraKey key = (CameraKey) iterator.next();
                    lifecycleCameras.remove(key);
                }

                lifecycleCameraObservers.remove(observer);
                // Detaching the observer stops further lifecycle callbacks for this owner.
                observer.lifecycleOwner.getLifecycle().removeObserver(observer);
            }
        }
    }

    public final void resumeCameras(LifecycleOwner lifecycleOwner) {
        synchronized (lock) {
            LifecycleCameraRepositoryObserver lifecycleCameraRepositoryObserver =
                    findObserver(lifecycleOwner);
            // Expects the owner to have a registered observer. setActive checks this through
            // hasUseCases, and deactivate resumes the stack head, which setActive pushed.
            Set<CameraKey> lifecycleCameraKeys = (Set) lifecycleCameraObservers.get(
                    lifecycleCameraRepositoryObserver);

            for (CameraKey key : lifecycleCameraKeys) {
                LifecycleCamera lifecycleCamera = (LifecycleCamera) lifecycleCameras.get(key);

                // Cameras without use cases stay suspended.
                if (!lifecycleCamera.getUseCases().isEmpty()) {
                    lifecycleCamera.unsuspend();
                }
            }
        }
    }
}

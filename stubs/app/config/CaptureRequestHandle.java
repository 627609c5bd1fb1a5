// Stand-in for a CameraX capture request handle: the listener told of its outcome.
package app.config;

import app.bridge.CaptureFailure;

import java.util.List;

public final class CaptureRequestHandle {
    public interface Listener {
        void onFailure(CaptureFailure failure);

        void onSuccess(List<?> results);
    }

    public final Listener listener;

    public CaptureRequestHandle(Listener listener) {
        this.listener = listener;
    }
}

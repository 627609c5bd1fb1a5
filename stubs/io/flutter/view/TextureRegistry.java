// Stand-in for the Flutter embedding's TextureRegistry (io.flutter.*, served by no registry): only
// the SurfaceProducer members that camera code calls.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    interface SurfaceProducer {
        interface Callback {
            default void onSurfaceAvailable() {
            }

            default void onSurfaceCleanup() {
            }
        }

        void setCallback(Callback callback);

        void setSize(int width, int height);

        Surface getSurface();
    }
}

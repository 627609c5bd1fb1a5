// Stand-in for camera2's internal ZoomControl.ZoomImpl: the sensor region the zoom crops to.
package app.camera;

import android.graphics.Rect;

public final class ZoomImpl {
    public final Rect cropRegion;

    public ZoomImpl(Rect cropRegion) {
        this.cropRegion = cropRegion;
    }

    public Rect cropSensorRegion() {
        return cropRegion;
    }
}

// Stand-in for camera2's internal FocusMeteringControl: the focus and metering state it keeps.
package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Rational;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public final class FocusMeteringControl {
    public final Camera2CameraControlImpl cameraControl;
    public final ScheduledExecutorService scheduler;
    public volatile boolean active;
    public Rational previewAspectRatio;
    public Object sessionListener;
    public CallbackToFutureAdapter.Completer<Object> runningCompleter;
    public ScheduledFuture<?> autoCancelHandle;
    public ScheduledFuture<?> timeoutHandle;
    public MeteringRectangle[] afRegions = new MeteringRectangle[0];
    public MeteringRectangle[] aeRegions = new MeteringRectangle[0];
    public MeteringRectangle[] awbRegions = new MeteringRectangle[0];
    public boolean focusTriggered;
    public boolean focusCompleted;
    public int templateType = 1;
    public int focusResult;
    public long focusSequenceId;

    public FocusMeteringControl(Camera2CameraControlImpl cameraControl, ScheduledExecutorService scheduler) {
        this.cameraControl = cameraControl;
        this.scheduler = scheduler;
    }

    /** The metering rectangles for points, at most maxRegions of them. */
    public List<MeteringRectangle> meteringRectangles(List<?> points, int maxRegions, Rational aspectRatio, Rect cropRegion, int mode) {
        List<MeteringRectangle> rectangles = new ArrayList<>();
        if (points.isEmpty() || maxRegions == 0) {
            return rectangles;
        }
        for (Object ignored : points) {
            if (rectangles.size() == maxRegions) {
                break;
            }
            // Each point gets the whole crop region at full weight here, and its position,
            // aspectRatio and mode are ignored; camera2's FocusMeteringControl instead builds a
            // rectangle around each point's own coordinates within the crop region.
            rectangles.add(new MeteringRectangle(cropRegion, MeteringRectangle.METERING_WEIGHT_MAX));
        }
        return rectangles;
    }
}

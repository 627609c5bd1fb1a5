// Stand-in for camera2's internal FocusMeteringControl timeout (0) and auto-cancel (1) tasks.
package app.camera;

public final class FocusScheduledTask implements Runnable {
    public final FocusMeteringControl control;
    public final long sequenceId;
    public final int kind;

    public FocusScheduledTask(FocusMeteringControl control, long sequenceId, int kind) {
        this.control = control;
        this.sequenceId = sequenceId;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (control.focusSequenceId != sequenceId) {
            return;
        }
        if (kind == 1) {
            control.afRegions = new android.hardware.camera2.params.MeteringRectangle[0];
            control.aeRegions = new android.hardware.camera2.params.MeteringRectangle[0];
            control.awbRegions = new android.hardware.camera2.params.MeteringRectangle[0];
        }
        // This stub completes the future with null. camera2 completes it with a
        // FocusMeteringResult, and its auto-cancel also sends a cancel request to the camera.
        if (control.runningCompleter != null) {
            control.runningCompleter.set(null);
            control.runningCompleter = null;
        }
    }
}

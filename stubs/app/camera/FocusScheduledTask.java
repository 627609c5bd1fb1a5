// Stand-in for camera2's internal FocusMeteringControl timeout (0) and auto-cancel (1) tasks.
package app.camera;

public final class FocusScheduledTask implements Runnable {
    public final CheckStats stats;
    public final long sequenceId;
    public final int kind;

    public FocusScheduledTask(CheckStats stats, long sequenceId, int kind) {
        this.stats = stats;
        this.sequenceId = sequenceId;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (stats.focusSequenceId != sequenceId) {
            return;
        }
        if (kind == 1) {
            stats.afRegions = new android.hardware.camera2.params.MeteringRectangle[0];
            stats.aeRegions = new android.hardware.camera2.params.MeteringRectangle[0];
            stats.awbRegions = new android.hardware.camera2.params.MeteringRectangle[0];
        }
        if (stats.runningCompleter != null) {
            stats.runningCompleter.set(null);
            stats.runningCompleter = null;
        }
    }
}

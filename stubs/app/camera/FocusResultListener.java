// Stand-in for camera2's internal focus-result capture listener of FocusMeteringControl.
package app.camera;

public final class FocusResultListener {
    public final CheckStats stats;
    public final boolean autoFocusModeActive;
    public final long sessionUpdateId;

    public FocusResultListener(CheckStats stats, boolean autoFocusModeActive, long sessionUpdateId) {
        this.stats = stats;
        this.autoFocusModeActive = autoFocusModeActive;
        this.sessionUpdateId = sessionUpdateId;
    }
}

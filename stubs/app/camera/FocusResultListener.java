// Stand-in for camera2's internal focus-result capture listener of FocusMeteringControl.
package app.camera;

/**
 * Only stores what it is given, whereas camera2's listener reads each capture result's AF state to
 * decide when the focus run ends.
 */
public final class FocusResultListener {
    public final FocusMeteringControl control;
    public final boolean autoFocusModeActive;
    public final long sessionUpdateId;

    public FocusResultListener(FocusMeteringControl control, boolean autoFocusModeActive, long sessionUpdateId) {
        this.control = control;
        this.autoFocusModeActive = autoFocusModeActive;
        this.sessionUpdateId = sessionUpdateId;
    }
}

package app.core;

import android.app.Activity;

/**
 * Target of the "app.example.vpn/haptics" channel (app.bridge.DispatchHandler kind 11): the
 * activity whose window plays the feedback. MainActivity builds it as support.Haptics.
 */
public final class HapticFeedbackHandler {
    public final Activity activity;

    public HapticFeedbackHandler(Activity activity) {
        this.activity = activity;
    }
}

package app.update;

import com.zenbefen.zenbefen.MainActivity;

import coroutines.PendingResult;

import frames.SuspendFrame;

public final class StartVpnContinuation extends SuspendFrame {
    public MainActivity activity;
    public PendingResult result;
    public Object value;
    public int label;
    public final MainActivity mainActivity;

    public StartVpnContinuation(MainActivity this$0, SuspendFrame completion) {
        super(completion);
        this.mainActivity = this$0;
    }

    @Override
    public final Object proceed(Object result) {
        this.value = result;
        // The high bit of label is set and the resume value kept in value before control returns
        // to ensureNotificationPermission.
        this.label |= Integer.MIN_VALUE;
        return mainActivity.ensureNotificationPermission(false, this);
    }
}

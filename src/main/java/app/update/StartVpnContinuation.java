/*
 * Continuation for MainActivity.ensureNotificationPermission, holding the values that method keeps
 * across a suspension.
 */
package app.update;

import com.zenbefen.zenbefen.MainActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.CompletableDeferred;

public final class StartVpnContinuation extends ContinuationImpl {
    public MainActivity activity;
    public CompletableDeferred result;
    public Object value;
    public int label;
    public final MainActivity mainActivity;

    public StartVpnContinuation(MainActivity mainActivity, Continuation completion) {
        super(completion);
        this.mainActivity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Stores the resume value and sets the sign bit of label, which the suspending method
        // reads as a resume, then re-enters it with this continuation.
        this.label |= Integer.MIN_VALUE;
        return mainActivity.ensureNotificationPermission(false, this);
    }
}

package app.update;

import com.zenbefen.zenbefen.MainActivity;

public final class ActivityCallContinuation extends X3.c_2 {
    public MainActivity activity;
    public PendingServiceStart request;
    public Object result;
    public int label;
    public final MainActivity this$0;

    public ActivityCallContinuation(MainActivity mainActivity, X3.c_2 completion) {
        super(completion);
        this.this$0 = mainActivity;
    }

    @Override
    public final Object m(Object obj) throws ServiceStartException {
        this.result = obj;
        // Sets the sign bit of label before re-entering startService with this object; the low
        // bits keep the saved state.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.startService(null, null, this);
    }
}

package app.service;

public final class StopContinuation extends X3.c_2 {
    public ServiceStopper machine;
    public Object result;
    public int labelBits;
    public final ServiceStopper source;

    public StopContinuation(ServiceStopper source, X3.c_2 completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Same resumption flag as the start continuation, set before re-entering stop().
        this.labelBits |= Integer.MIN_VALUE;
        return source.stop(this);
    }
}

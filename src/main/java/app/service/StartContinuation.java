package app.service;

/**
 * Continuation state for the suspending {@link ServiceStarter#start} call.
 */
public final class StartContinuation extends X3.c_2 {
    public StartState machine;
    public Object result;
    public int labelBits;
    public final ServiceStarter source;

    public StartContinuation(ServiceStarter source, X3.c_2 completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Sets the sign bit before re-entering start(), the flag Kotlin state machines use to tell
        // a resumption from a fresh call.
        this.labelBits |= Integer.MIN_VALUE;
        return source.start(this);
    }
}

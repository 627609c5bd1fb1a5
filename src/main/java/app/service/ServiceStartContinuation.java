package app.service;

public final class ServiceStartContinuation extends X3.c_2 {
    public NetworkRecovery transport;
    public f4.l_2 L$0;
    public int I$0;
    public Object result;
    public int label;
    public final NetworkRecovery runner;

    public ServiceStartContinuation(NetworkRecovery runner, X3.c_2 completion) {
        super(completion);
        this.runner = runner;
    }

    @Override
    public final Object m(Object it) {
        this.result = it;
        // Sets only the sign bit of label, keeping its lower bits, then re-enters runFallbackChain
        // with this object.
        this.label |= Integer.MIN_VALUE;
        return this.runner.runFallbackChain(null, null, null, null, this);
    }
}

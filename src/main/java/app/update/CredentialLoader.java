package app.update;

import app.core.ErrorReporter;

public final class CredentialLoader extends X3.h_2 implements f4.p_2 {
    public final BlackBoxController owner;

    public CredentialLoader(BlackBoxController completion, V3.d_2 continuation) {
        super(2, continuation);
        this.owner = completion;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        // Builds a fresh loader for the continuation and runs it at once with the unit value.
        return ((CredentialLoader) g((V3.d_2) obj2, (q4.t_2) obj)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        return new CredentialLoader(this.owner, continuation);
    }

    /**
     * Reads stored credentials under BlackBoxStore.LOCK. Any read error becomes
     * IllegalStateException, and null is returned when nothing is stored.
     */
    @Override
    public final Object m(Object obj) {
        ErrorReporter.throwOnFailure(obj);
        BlackBoxStore blackBoxStore = this.owner.store;
        Credentials credentials;
        synchronized (BlackBoxStore.LOCK) {
            try {
                credentials = blackBoxStore.readState().credentials;
            } catch (Exception e) {
                throw new IllegalStateException("Credential storage unavailable");
            }
        }
        if (credentials != null) {
            return credentials.toMap();
        }
        return null;
    }
}

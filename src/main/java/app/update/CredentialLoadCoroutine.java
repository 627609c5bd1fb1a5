package app.update;

import R1.D5;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * Coroutine body that reads the stored credentials under the store's lock and returns them without
 * suspending.
 */
public final class CredentialLoadCoroutine extends X3.h_2 implements f4.p_2 {

    public final BlackBoxController owner;

    public CredentialLoadCoroutine(BlackBoxController owner, V3.d_2 completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        q4.t_2 _scope = (q4.t_2) scope;
        // Each call runs a fresh instance built by g.
        return ((CredentialLoadCoroutine) g((V3.d_2) completion, _scope)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 completion, Object object) {
        return new CredentialLoadCoroutine(this.owner, completion);
    }

    @Override
    public final Object m(Object result) {

        kotlin.coroutines.intrinsics.CoroutineSingletons COROUTINE_SUSPENDED = CoroutineSingletons.COROUTINE_SUSPENDED;
        D5.b(result);

        CredentialStore store = this.owner.store;
        Credentials credentials;

        // Holding CredentialStore.lock keeps this read from overlapping other holders of the same
        // lock.
        synchronized (CredentialStore.lock) {
            try {
                credentials = store.readState().credentials;
            } catch (Exception e) {
                // The cause is dropped, so callers see only this fixed message.
                throw new IllegalStateException("Credential storage unavailable");
            }
        }

        return credentials;
    }
}

package app.update;

import R1.D5;

import com.zenbefen.core.mobile.Mobile;

public final class KeyFetcher extends X3.h_2 implements f4.p_2 {
    public final F3.o_2 $result;

    public KeyFetcher(F3.o_2 methodResult, V3.d_2 completion) {
        super(2, completion);
        this.$result = methodResult;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        return ((KeyFetcher) g((V3.d_2) completion, (q4.t_2) scope)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 completion, Object value) {
        return new KeyFetcher(this.$result, completion);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        F3.o_2 methodResult = this.$result;
        try {
            // On success the key goes to methodResult.b; a Throwable goes to D5.a, its result is
            // discarded, and methodResult receives nothing.
            methodResult.b(Mobile.getServerPublicKey());
        } catch (Throwable th) {
            D5.a(th);
        }
        return R3.l_2.a;
    }
}

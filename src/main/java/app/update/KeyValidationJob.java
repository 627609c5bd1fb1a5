package app.update;

import R1.D5;

import java.util.regex.Pattern;

public final class KeyValidationJob extends X3.h_2 implements f4.p_2 {
    public final Credentials input;
    public final BlackBoxController holder;

    public KeyValidationJob(BlackBoxController blackBoxController, Credentials credentials, V3.d_2 continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
        this.input = credentials;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        return ((KeyValidationJob) g((V3.d_2) obj2, (q4.t_2) obj)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        return new KeyValidationJob(this.holder, this.input, continuation);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        Credentials credential = this.input;
        blackBoxStore.getClass();
        String str = credential.token;
        int length = str.length();
        // Token must be 32..512 characters long
        if (32 <= length && length < 513) {
            Pattern pattern = Pattern.compile("[A-Za-z0-9_-]+");
            // After the length check the token may hold only ASCII letters, digits, underscore and
            // hyphen, and the build string must match exactly.
            if (pattern.matcher(str).matches() && credential.build.equals("1.6.1+161")) {
                // The store is touched only once every check has passed.
                BlackBoxStore.runLocked(new SwitchTask(blackBoxStore, 0, credential));
                return R3.l_2.a;
            }
        }
        // Any failed check ends here; FailureMapper maps this exception to INTEGRITY.
        throw new IllegalArgumentException("Failed requirement.");
    }
}

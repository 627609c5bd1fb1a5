/*
 * Checks a credential before storing it. The token must be 32 to 512 characters of letters,
 * digits, underscore or hyphen, and the build string must equal one fixed value. On success a
 * DispatchTask of kind 0 runs through BlackBoxStore.runLocked; otherwise IllegalArgumentException
 * is thrown.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import java.util.regex.Pattern;

public final class KeyValidationJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Credentials input;
    public final BlackBoxController holder;

    public KeyValidationJob(BlackBoxController blackBoxController, Credentials credentials, Continuation continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
        this.input = credentials;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((KeyValidationJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new KeyValidationJob(this.holder, this.input, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        Credentials credential = this.input;
        blackBoxStore.getClass();
        String token = credential.token;
        int length = token.length();
        // Token must be 32..512 characters long
        if (32 <= length && length < 513) {
            // matches() requires the whole token to fit, so a single space or dot anywhere fails
            // the check.
            Pattern pattern = Pattern.compile("[A-Za-z0-9_-]+");
            if (pattern.matcher(token).matches() && credential.build.equals("1.6.1+161")) {
                BlackBoxStore.runLocked(new DispatchTask(blackBoxStore, 0, credential));
                return Unit.INSTANCE;
            }
        }
        // Reached when the length, character or build check fails, with no hint of which one; for
        // example, a 31-character token ends here.
        throw new IllegalArgumentException("Failed requirement.");
    }
}

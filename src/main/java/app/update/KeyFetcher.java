/*
 * Coroutine body that answers a Flutter method call with the server public key from
 * Mobile.getServerPublicKey. invoke builds a fresh instance through create, carrying the same
 * MethodChannel.Result, and runs it at once. invokeSuspend rethrows a failed resume value before
 * it does any work.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import io.flutter.plugin.common.MethodChannel;

import com.zenbefen.core.mobile.Mobile;

public final class KeyFetcher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result result;

    public KeyFetcher(MethodChannel.Result methodResult, Continuation completion) {
        super(2, completion);
        this.result = methodResult;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((KeyFetcher) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new KeyFetcher(this.result, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MethodChannel.Result methodResult = this.result;
        try {
            // On success the key goes to methodResult.success; a Throwable is answered as an error.
            methodResult.success(Mobile.getServerPublicKey());
        } catch (Throwable th) {
            ResultKt.createFailure(th);
            // The error reply carries a fixed code and a Russian message saying the server key
            // could not be fetched, with null details. The Throwable itself is not sent back to
            // the caller.
            methodResult.error("GRPC_SERVER_PUBLIC_KEY", "Не удалось получить ключ сервера", null);
        }
        return Unit.INSTANCE;
    }
}

/*
 * Routes a one-argument call to a target chosen by kind. Kinds 0 to 2 hand the argument as a
 * callback to a ProbeConnection receiver. Kind 3 looks up a component through MlKitContext and
 * returns its result. Kind 4 registers a permission-result listener on an ActivityPluginBinding,
 * and any other kind completes a CompletableDeferred exceptionally with the argument.
 */
package app.update;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlinx.coroutines.CompletableDeferred;

public final class DelegatingFunction extends FunctionReferenceImpl implements Function1 {
    public final int kind;

    public DelegatingFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p0) {
        // kind must fit the type held in receiver; a mismatch shows up as ClassCastException only when
        // invoke runs.
        switch (this.kind) {
            case 0:
                ((ProbeConnection) this.receiver).bind((Function1) p0);
                return Unit.INSTANCE;
            case 1:
                ((ProbeConnection) this.receiver).requestPing((Function1) p0);
                return Unit.INSTANCE;
            case 2:
                ((ProbeConnection) this.receiver).requestStop((Function1) p0);
                return Unit.INSTANCE;
            case 3:
                // Kind 3 ignores receiver; a null argument is swapped for the static a0, so both
                // branches call the same looked-up component with a non-null argument.
                Q2.b_2 param = (Q2.b_2) p0;
                U2.c_2 result;
                if (param == null) {
                    result = ((U2.b_2) MlKitContext.getInstance().get(U2.b_2.class)).a(U2.c_2.a0);
                } else {
                    result = ((U2.b_2) MlKitContext.getInstance().get(U2.b_2.class)).a(param);
                }
                return result;
            case 4:
                ((ActivityPluginBinding) this.receiver).addRequestPermissionsResultListener((PluginRegistry.RequestPermissionsResultListener) p0);
                return Unit.INSTANCE;
            // Every kind above 4 and any negative kind lands here, so the receiver must then be a
            // CompletableDeferred and the argument a Throwable.
            default:
                ((CompletableDeferred) this.receiver).completeExceptionally((Throwable) p0);
                return Unit.INSTANCE;
        }
    }
}

/*
 * Sets one string value for a fixed key inside a preferences edit. The instance built by the
 * constructor acts as a template: invoke asks create for a copy bound to the MutablePreferences it
 * receives, then runs that copy's body at once with Unit as its input.
 */
package app.prefs;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Writes one string value under a fixed key into the preferences handed to invoke.
 */
public final class SetKeyAction extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Null on the template; only the copy made by create sets it, and invokeSuspend casts it to
     * MutablePreferences.
     */
    public Object editor;
    public final Preferences.Key key;

    public final String value;

    /**
     * Arity 2 matches invoke, which takes the preferences and a continuation.
     */
    public SetKeyAction(Preferences.Key key, String str, Continuation continuation) {
        super(2, continuation);
        this.key = key;
        this.value = str;
    }

    /**
     * The body is run directly and never suspends, so invoke always returns Unit.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        MutablePreferences preferences = (MutablePreferences) obj;
        SetKeyAction setKeyAction = (SetKeyAction) create(preferences, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        setKeyAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // key and value are passed to the copy, so the template stays unchanged and can make
        // further copies.
        SetKeyAction setKeyAction = new SetKeyAction(this.key, this.value, continuation);
        setKeyAction.editor = obj;
        return setKeyAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine was resumed with a failure result, before any write happens.
        ResultKt.throwOnFailure(obj);
        ((MutablePreferences) this.editor).set(this.key, this.value);
        return Unit.INSTANCE;
    }
}

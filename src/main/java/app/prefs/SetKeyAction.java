package app.prefs;

import app.core.ErrorReporter;

/**
 * Writes one string value under a fixed key into the preferences handed to d.
 */
public final class SetKeyAction extends X3.h_2 implements f4.p_2 {
    public Object editor;
    public final E0.d_2 key;

    public final String value;

    public SetKeyAction(E0.d_2 key, String str, V3.d_2 continuation) {
        super(2, continuation);
        this.key = key;
        this.value = str;
    }

    /**
     * Runs a fresh copy bound to the given preferences at once, and always returns unit.
     */
    @Override
    public final Object d(Object obj, Object obj2) {
        E0.b_2 preferences = (E0.b_2) obj;
        SetKeyAction setKeyAction = (SetKeyAction) g((V3.d_2) obj2, preferences);
        R3.l_2 unit = R3.l_2.a;
        setKeyAction.m(unit);
        return unit;
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        SetKeyAction setKeyAction = new SetKeyAction(this.key, this.value, continuation);
        setKeyAction.editor = obj;
        return setKeyAction;
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSuspended = W3.a_2.COROUTINE_SUSPENDED;
        ErrorReporter.throwOnFailure(obj);
        ((E0.b_2) this.editor).d(this.key, this.value);
        return R3.l_2.a;
    }
}

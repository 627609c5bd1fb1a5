package app.prefs;

import app.core.ErrorReporter;

import java.util.List;

/* Removes the given keys from the preferences, or all of them when no keys are given. */
public final class ClearKeysAction extends X3.h_2 implements f4.p_2 {
    /**
     * Set only on the copy made by g; m reads it as the preferences to change.
     */
    public Object editor;
    public final List keys;

    public ClearKeysAction(List list, V3.d_2 continuation) {
        super(2, continuation);
        this.keys = list;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        // Runs a fresh copy bound to the given preferences at once, and always returns unit.
        E0.b_2 preferences = (E0.b_2) obj;
        ClearKeysAction clearKeysAction = (ClearKeysAction) g((V3.d_2) obj2, preferences);
        R3.l_2 unit = R3.l_2.a;
        clearKeysAction.m(unit);
        return unit;
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        ClearKeysAction clearKeysAction = new ClearKeysAction(this.keys, continuation);
        clearKeysAction.editor = obj;
        return clearKeysAction;
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSuspended = W3.a_2.COROUTINE_SUSPENDED;
        ErrorReporter.throwOnFailure(obj);
        E0.b_2 preferences = (E0.b_2) this.editor;
        Iterable iterable = this.keys;
        if (iterable != null) {
            // A null list clears everything, while an empty list removes nothing.
            for (String name : (Iterable<String>) iterable) {
                g4.i.e(name, "name");
                E0.d_2 key = new E0.d_2(name);
                // In both branches b() runs before each change to a.
                preferences.b();
                preferences.a.remove(key);
            }
        } else {
            preferences.b();
            preferences.a.clear();
        }
        return R3.l_2.a;
    }
}

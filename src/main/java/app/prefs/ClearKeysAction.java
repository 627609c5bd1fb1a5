package app.prefs;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/* Removes the given keys from the preferences, or all of them when no keys are given. */
public final class ClearKeysAction extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only on the copy made by create; invokeSuspend reads it as the preferences to change.
     */
    public Object editor;
    public final List keys;

    public ClearKeysAction(List list, Continuation continuation) {
        super(2, continuation);
        this.keys = list;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Runs a fresh copy bound to the given preferences at once, and always returns unit.
        MutablePreferences preferences = (MutablePreferences) obj;
        ClearKeysAction clearKeysAction = (ClearKeysAction) create(preferences, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        clearKeysAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        ClearKeysAction clearKeysAction = new ClearKeysAction(this.keys, continuation);
        clearKeysAction.editor = obj;
        return clearKeysAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MutablePreferences preferences = (MutablePreferences) this.editor;
        Iterable iterable = this.keys;
        if (iterable != null) {
            // A null list clears everything, while an empty list removes nothing.
            for (String name : (Iterable<String>) iterable) {
                Intrinsics.checkNotNullParameter(name, "name");
                Preferences.Key key = new Preferences.Key(name);
                // In both branches checkNotFrozen runs before each change to the preferences map.
                preferences.checkNotFrozen$datastore_preferences_core();
                preferences.getPreferencesMap$datastore_preferences_core().remove(key);
            }
        } else {
            preferences.checkNotFrozen$datastore_preferences_core();
            preferences.getPreferencesMap$datastore_preferences_core().clear();
        }
        return Unit.INSTANCE;
    }
}

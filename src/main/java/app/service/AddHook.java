package app.service;

import kotlin.jvm.functions.Function1;

/**
 * Event adding a network hook under its key; neither argument is null-checked.
 */
public final class AddHook extends MonitorEvent {
    public final Object key;
    public final Function1 callback;

    public AddHook(Object key,Function1 callback){
        this.key=key;
        this.callback = callback;
    }

}

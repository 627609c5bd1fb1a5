package app.service;

import kotlin.jvm.functions.Function1;

/**
 * Event pairing a value with a callback; neither argument is null-checked.
 */
public final class KeyedCallback extends MonitorEvent {
    public final Object value;
    public final Function1 callback;

    public KeyedCallback(Object value,Function1 callback){
        this.value=value;
        this.callback = callback;
    }

}

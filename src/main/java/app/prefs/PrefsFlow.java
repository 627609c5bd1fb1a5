package app.prefs;

/**
 * Forwards each item of the wrapped flow through a PrefsCollector for key. Variant 0 selects
 * collector mode 0, and any other value selects mode 2.
 */
public final class PrefsFlow implements t4.d_2 {
    public final int variant;
    public final t4.d_2 deleteRecursively;
    public final E0.d_2 invoke;

    public PrefsFlow(t4.d_2 flow, E0.d_2 key, int variant) {
        this.variant = variant;
        this.deleteRecursively = flow;
        this.invoke = key;
    }

    @Override
    public final Object o(t4.e_2 collector, V3.d_2 continuation) {
        switch (this.variant) {
            case 0:
                Object result = this.deleteRecursively.o(new PrefsCollector(collector, this.invoke, 0), continuation);
                // The suspension marker is passed back unchanged so the caller suspends. Otherwise
                // the result is unit.
                return result == W3.a_2.COROUTINE_SUSPENDED ? result : R3.l_2.a;
            default:
                Object result2 = this.deleteRecursively.o(new PrefsCollector(collector, this.invoke, 2), continuation);
                return result2 == W3.a_2.COROUTINE_SUSPENDED ? result2 : R3.l_2.a;
        }
    }
}

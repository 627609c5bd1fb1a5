package app.core;

import com.zenbefen.core.libbox.CommandServerHandler;

/**
 * A callback whose kind picks its role. Kind 11 is the command-server handler of a probe core:
 * the core closing, or asking to reload (a probe core is never reloaded), runs the target, a
 * Function0 that stops the probe. Other kinds only hold their target (BackgroundTask variant 3
 * reads it as the cascading menu popup).
 */
public final class MultiCallback implements CommandServerHandler {
    public final int kind;
    public final Object target;

    public MultiCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void serviceReload() {
        if (kind == 11) {
            ((kotlin.jvm.functions.Function0) target).invoke();
        }
    }

    @Override
    public void postServiceClose() {
        if (kind == 11) {
            ((kotlin.jvm.functions.Function0) target).invoke();
        }
    }
}

package app.bridge;

/**
 * A pool of small tasks handed to executors and handlers; the kind picks the task, target and
 * payload are its two values.
 */
public final class TaskDispatcher implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public TaskDispatcher(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            // kind 18
            // kind 22
            // kind 23
            // kind 24
            // kind 25
            // kind 27
            default:
                throw new IllegalStateException("TaskDispatcher kind " + kind);
        }
    }
}

/*
 * Defers closing a ProbeConnection: the constructor captures the connection and a kind, and run,
 * whenever an executor or handler later invokes it, calls close on that captured connection.
 */
package app.update;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final ProbeConnection connection;

    public DelayedTask(ProbeConnection connection, int kind) {
        this.kind = kind;
        this.connection = connection;
    }

    // Every kind closes the connection
    public final void run() {
        switch (this.kind) {
            case 0:
                this.connection.close();
                return;
            case 1:
                this.connection.close();
                return;
            default:
                this.connection.close();
                return;
        }
    }
}

// Stand-in for ML Kit's obfuscated named background task, which ActionInvoker kind 5 queues.
package app.update;

public final class NamedTask implements Runnable {
    public final String name;
    public final int kind;

    public NamedTask(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}

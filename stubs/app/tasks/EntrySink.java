// Stand-in for an R8-merged library entry consumer (TaskRunnable kind 5).
package app.tasks;

public interface EntrySink {
    void accept(Object key, Object value);
}

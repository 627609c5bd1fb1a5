// Stand-in for an R8-merged library flag holder (TaskRunnable kind 6).
package app.runner;

public final class KeyValuePair {
    public volatile boolean enabled;
}

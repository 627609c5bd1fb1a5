// Stand-in for an R8-merged library flag holder (TaskRunnable kind 4).
package app.tasks;

public final class SwitchState {
    public volatile boolean active;
}

// Stand-in for an unidentified library type whose hasChanged() a function reference in
// NoArgAdapter (kind 0) calls.
package app.update;

public interface NetworkWatcher2 {
    boolean hasChanged();
}

// Stand-in for the package-private parts of androidx.fragment's FragmentManager that its
// activity-result callback reads: the launched-fragment stack and the fragment store.
package app.bridge2;

import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;

public class FragmentRegistry {
    public final ArrayDeque launchedFragments = new ArrayDeque();
    public final Store store = new Store();

    public static class Store {
        public final java.util.HashMap<String, Fragment> active = new java.util.HashMap<>();

        public Fragment findByWho(String who) {
            return active.get(who);
        }
    }
}

// Stand-in for androidx.fragment's package-private FragmentManager.LaunchedFragmentInfo: who
// started an activity for a result, and with which request code.
package app.bridge2;

public final class PendingLaunch {
    public final String who;
    public final int requestCode;

    public PendingLaunch(String who, int requestCode) {
        this.who = who;
        this.requestCode = requestCode;
    }
}

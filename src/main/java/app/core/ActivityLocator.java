package app.core;

import com.zenbefen.zenbefen.MainActivity;

/** Finds the running MainActivity, whose LiveData carry the service status and alerts. */
public final class ActivityLocator {
    private ActivityLocator() {
    }

    public static MainActivity current() {
        return MainActivity.instance;
    }
}

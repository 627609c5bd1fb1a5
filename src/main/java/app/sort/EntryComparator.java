package app.sort;

import app.update.PlatformMethodHandler;

import java.util.Comparator;

/**
 * Comparator chosen by kind. Kind 5 orders the installed apps of get_installed_packages by label,
 * ignoring case.
 */
public final class EntryComparator implements Comparator<Object> {
    public final int kind;

    public EntryComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        return String.CASE_INSENSITIVE_ORDER.compare(
                ((PlatformMethodHandler.InstalledApp) a).label,
                ((PlatformMethodHandler.InstalledApp) b).label);
    }
}

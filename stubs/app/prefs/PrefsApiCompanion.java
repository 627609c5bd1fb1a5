// Stand-in for the Pigeon host API's companion object of the Flutter shared-preferences plugin (not served).
package app.prefs;

public final class PrefsApiCompanion {
    public static final PrefsApiCompanion INSTANCE = new PrefsApiCompanion();

    private PrefsApiCompanion() {
    }
}

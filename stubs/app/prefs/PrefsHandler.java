// Stand-in for the Pigeon message codec of the Flutter shared-preferences plugin (not served); the kind picks which
// of the plugin's merged lazy values it is.
package app.prefs;

public final class PrefsHandler {
    public final int kind;

    public PrefsHandler(int kind) {
        this.kind = kind;
    }
}

// Stand-in for the Pigeon data class of the Flutter shared-preferences plugin (not served) that getEncodedStringList
// returns: the encoded list and its type.
package app.prefs;

public final class StringListResult {
    public final String jsonEncodedValue;
    public final int type;

    public StringListResult(String jsonEncodedValue, int type) {
        this.jsonEncodedValue = jsonEncodedValue;
        this.type = type;
    }
}

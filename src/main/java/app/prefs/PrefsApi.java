/*
 * Declares the typed read, write and clear operations of a preferences store, each taking a
 * SharedPreferencesOptions that carries a file name and a data-store flag. Getters return boxed
 * Long, Boolean, Double or String rather than primitives, and string lists come in plain and
 * encoded forms.
 */
package app.prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface PrefsApi {
    /**
     * DEFAULT exposes the companion singleton, so callers can reach it through the interface.
     */
    public static final PrefsApiCompanion DEFAULT = PrefsApiCompanion.INSTANCE;

    Long getLong(String str, SharedPreferencesOptions sharedPreferencesOptions);

    void setDouble(String str, double value, SharedPreferencesOptions sharedPreferencesOptions);

    void setBool(String str, boolean value, SharedPreferencesOptions sharedPreferencesOptions);

    String getString(String str, SharedPreferencesOptions sharedPreferencesOptions);

    void clear(List list, SharedPreferencesOptions sharedPreferencesOptions);

    ArrayList getStringList(String str, SharedPreferencesOptions sharedPreferencesOptions);

    /**
     * setStringList is the only operation here that declares a checked IOException.
     */
    void setStringList(String str, List list, SharedPreferencesOptions sharedPreferencesOptions) throws IOException;

    void setLong(String str, long value, SharedPreferencesOptions sharedPreferencesOptions);

    void setString(String str, String str2, SharedPreferencesOptions sharedPreferencesOptions);

    Boolean getBool(String str, SharedPreferencesOptions sharedPreferencesOptions);

    List getKeys(List list, SharedPreferencesOptions sharedPreferencesOptions);

    Double getDouble(String str, SharedPreferencesOptions sharedPreferencesOptions);

    Map getAll(List list, SharedPreferencesOptions sharedPreferencesOptions);

    /**
     * The encoded pair works on a single string per key, while getStringList returns a list.
     */
    StringListResult getEncodedStringList(String str, SharedPreferencesOptions sharedPreferencesOptions);

    void setEncodedStringList(String str, String str2, SharedPreferencesOptions sharedPreferencesOptions);
}

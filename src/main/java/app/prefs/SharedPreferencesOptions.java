/*
 * Value object pairing a preferences file name, which may be null, with a flag for whether a data
 * store is used; equality and hashing cover both fields.
 */
package app.prefs;

public final class SharedPreferencesOptions {
    public final String fileName;

    public final boolean useDataStore;

    public SharedPreferencesOptions(String str, boolean useDataStore) {
        this.fileName = str;
        this.useDataStore = useDataStore;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SharedPreferencesOptions)) {
            return false;
        }
        SharedPreferencesOptions sharedPreferencesOptions = (SharedPreferencesOptions) obj;
        // Intrinsics.areEqual compares fileName values that may be null, so two options with null
        // names are equal when their flags match.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.fileName, sharedPreferencesOptions.fileName) && this.useDataStore == sharedPreferencesOptions.useDataStore;
    }

    @Override
    public final int hashCode() {
        String str = this.fileName;
        // The name's hash times 31 plus Boolean.hashCode of the flag; a null name adds 0, so
        // (null, true) hashes to 1231.
        return Boolean.hashCode(this.useDataStore) + ((str == null ? 0 : str.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "SharedPreferencesPigeonOptions(fileName=" + this.fileName + ", useDataStore=" + this.useDataStore + ")";
    }
}

// Stand-in for ML Kit's obfuscated barcode client configuration built from a ValueRecord.
package app.values;

public final class TaggedValue {
    public final ValueRecord record;
    public final int kind;

    public TaggedValue(ValueRecord record, int kind) {
        this.record = record;
        this.kind = kind;
    }
}

package app.bridge;

/**
 * Small static helpers that R8 outlined from the app's code (string building, data-class hash
 * steps, failure throws). Each caller names the member it needs.
 */
public final class HashHelper {
    private HashHelper() {
    }

    /** Data-class hash step for an int field: (acc + value) * mul. */
    public static int combineInt(int value, int acc, int mul) {
        return (acc + Integer.hashCode(value)) * mul;
    }

    /** Data-class hash step for a long field: (acc + hash(value)) * mul. */
    public static int combineLong(long value, int acc, int mul) {
        return (acc + Long.hashCode(value)) * mul;
    }

    /** Data-class hash step for a non-null String field: (acc + value.hashCode()) * mul. */
    public static int combineString(String value, int acc, int mul) {
        return (acc + value.hashCode()) * mul;
    }

    /** Appends two parts to a builder and returns the whole string. */
    public static String joinParts(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /** Data-class hash step for a nullable field: (acc + (value == null ? 0 : value.hashCode())) * mul. */
    public static int combineNullable(Object value, int acc, int mul) {
        return (acc + (value == null ? 0 : value.hashCode())) * mul;
    }

    /** Joins two strings: first, then second. */
    public static String concat(String first, String second) {
        return first + second;
    }

    /** R8's stand-in for a branch it proved unreachable: a present value fails. */
    public static void check(Object value) {
        if (value != null) throw new NullPointerException();
    }

    /** R8's "throw null" for an encoder body it stripped: the failure to throw. */
    public static RuntimeException failure(Object value) {
        return new NullPointerException();
    }

    /** Firebase encoders: a field descriptor builder with one property (the name was not kept). */
    public static com.google.firebase.encoders.FieldDescriptor.Builder withProperty(Class<? extends java.lang.annotation.Annotation> type, java.lang.annotation.Annotation property) {
        return com.google.firebase.encoders.FieldDescriptor.builder(type.getName()).withProperty(property);
    }

    /** Firebase encoders: builds the field descriptor. */
    public static com.google.firebase.encoders.FieldDescriptor build(com.google.firebase.encoders.FieldDescriptor.Builder builder) {
        return builder.build();
    }

    /** Data-class hash step for a boolean field: (acc + hash(value)) * mul. */
    public static int combineBoolean(int acc, int mul, boolean value) {
        return (acc + Boolean.hashCode(value)) * mul;
    }

    /** A prefix followed by an int: prefix + value. */
    public static String concat(int value, String prefix) {
        return prefix + value;
    }
}

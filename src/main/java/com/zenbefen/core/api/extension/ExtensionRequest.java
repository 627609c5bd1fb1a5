/*
 * An immutable Wire message carrying a string id, a string-to-string map and unknown fields.
 * equals and hashCode cover all three, and the hash is cached after it is first computed. toString
 * passes the id through Internal.sanitize. Encoding and decoding go through ADAPTER.
 */
package com.zenbefen.core.api.extension;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.internal.Internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import okio.ByteString;

/**
 * Asks the core for an extension's current data. The data travels as a string map whose adapter the ADAPTER builds lazily.
 */
public final class ExtensionRequest extends Message {
    /**
     * The constructor hands this adapter to Message, so every instance encodes through it.
     */
    public static final ProtoAdapter<ExtensionRequest> ADAPTER = new ExtensionRequest$Companion$ADAPTER$1();
    private static final long serialVersionUID = 0L;
    private final String extension_id;
    private final Map<String, String> data;

    public ExtensionRequest(String extension_id, Map<String, String> data, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.extension_id = extension_id;
        // Stored as an immutable copy, so later changes to the caller's map do not show here, and
        // getData() cannot be modified.
        this.data = Internal.immutableCopyOf("data", data);
    }

    public final String getExtension_id() {
        return this.extension_id;
    }

    public final Map<String, String> getData() {
        return this.data;
    }

    @Override
    public Message.Builder newBuilder() {
        // Builders are not offered; calling this throws AssertionError, so messages are made only
        // through the constructor.
        throw new AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin");
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ExtensionRequest)) {
            return false;
        }
        ExtensionRequest that = (ExtensionRequest) other;
        return unknownFields().equals(that.unknownFields()) && this.extension_id.equals(that.extension_id) && this.data.equals(that.data);
    }

    @Override
    public int hashCode() {
        // A computed hash of 0 looks the same as a hash not yet computed, so such a message
        // recomputes it on each call; the value returned is still correct.
        int result = this.hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            // Example: with an unknown-fields hash of 1, an id hash of 2 and a map hash of 3, the
            // result is (1*37+2)*37+3 = 1446.
            result = result * 37 + this.extension_id.hashCode();
            result = result * 37 + this.data.hashCode();
            this.hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        List<String> result = new ArrayList<>();
        result.add("extension_id=" + Internal.sanitize(this.extension_id));
        // An empty map is left out of the string, while the id always appears.
        if (!this.data.isEmpty()) {
            result.add("data=" + this.data);
        }
        return CollectionsKt.joinToString(result, ", ", "ExtensionRequest{", "}", -1, "...", null);
    }
}

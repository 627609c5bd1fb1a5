/*
 * Converts ExtensionRequest to and from protobuf wire format with Wire. encodedSize and encode
 * must agree field by field, decode reads tags until the message ends, and redact drops unknown
 * fields. Field 1 is a string that is written only when non-empty, since proto3 omits defaults.
 * Field 2 is a map written through a lazily built string-to-string map adapter. Unknown fields
 * read by decode are kept on the message and written back by encode.
 */
package com.zenbefen.core.api.extension;

import app.prefs.ServiceProvider;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.Syntax;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Reflection;

import okio.ByteString;

/**
 * The ProtoAdapter of ExtensionRequest (extension_id = 1, data = 2). The map adapter of data is built
 * on first use: ServiceProvider(1) calls create().
 */
public final class ExtensionRequest$Companion$ADAPTER$1 extends ProtoAdapter<ExtensionRequest> {
    /**
     * Kotlin's default lazy is synchronized, so the map adapter is built at most once, on the
     * first getDataAdapter call, even across threads.
     */
    private final Lazy dataAdapter$delegate = LazyKt.lazy(new ServiceProvider(1));

    public ExtensionRequest$Companion$ADAPTER$1() {
        // LENGTH_DELIMITED because a message travels as length-prefixed bytes. The type URL and
        // the proto path identify the message to Wire.
        super(FieldEncoding.LENGTH_DELIMITED, Reflection.getOrCreateKotlinClass(ExtensionRequest.class), "type.googleapis.com/extension.ExtensionRequest", Syntax.PROTO_3, null, "v2/extension/extension.proto");
    }

    /** Builds the adapter of the string map field. */
    public static ProtoAdapter<Map<String, String>> create() {
        return ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING);
    }

    @SuppressWarnings("unchecked")
    private ProtoAdapter<Map<String, String>> getDataAdapter() {
        return (ProtoAdapter<Map<String, String>>) this.dataAdapter$delegate.getValue();
    }

    @Override
    public int encodedSize(ExtensionRequest value) {
        int size = value.unknownFields().size();
        // An empty id is the proto3 default and contributes zero bytes, mirroring the same check
        // in encode.
        if (!value.getExtension_id().equals("")) {
            size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.getExtension_id());
        }
        // The map adapter sizes one tagged entry per key, so an empty map adds nothing.
        return size + getDataAdapter().encodedSizeWithTag(2, value.getData());
    }

    @Override
    public void encode(ProtoWriter writer, ExtensionRequest value) throws IOException {
        if (!value.getExtension_id().equals("")) {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.getExtension_id());
        }
        getDataAdapter().encodeWithTag(writer, 2, value.getData());
        // Unknown fields are written last, after the known ones, and they were counted in
        // encodedSize as well.
        writer.writeBytes(value.unknownFields());
    }

    @Override
    public ExtensionRequest decode(ProtoReader reader) throws IOException {
        // These proto3 defaults apply when a field is absent: a missing field 1 decodes to an
        // empty string and a missing field 2 to an empty map.
        String extensionId = "";
        Map<String, String> data = new LinkedHashMap<>();
        long token = reader.beginMessage();
        int tag;
        while ((tag = reader.nextTag()) != -1) {
            if (tag == 1) {
                extensionId = ProtoAdapter.STRING.decode(reader);
            } else if (tag == 2) {
                // Each tag-2 record is one map entry; putAll merges the entries, so a repeated key
                // keeps the last value.
                data.putAll(getDataAdapter().decode(reader));
            } else {
                // The reader buffers unknown tags and returns them at endMessage instead of
                // dropping them.
                reader.readUnknownField(tag);
            }
        }
        ByteString unknownFields = reader.endMessageAndGetUnknownFields(token);
        return new ExtensionRequest(extensionId, data, unknownFields);
    }

    @Override
    public ExtensionRequest redact(ExtensionRequest value) {
        // Redaction here only clears unknown fields; both known fields are kept.
        return new ExtensionRequest(value.getExtension_id(), value.getData(), ByteString.EMPTY);
    }
}

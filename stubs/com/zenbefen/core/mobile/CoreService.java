// Part of the VPN core stand-in (the core's hcore.Core gRPC service; VPN core AAR, not served by any
// registry). It keeps the app settings it is sent and the run state its requests lead to; Start runs
// a box (libbox BoxInstance: the TUN through the app's PlatformInterface, the mixed inbound) from the
// config file, Stop and Mobile.stop stop it. Messages are read and written by tag with Wire's
// ProtoReader/ProtoWriter, the same schema as the app's api/v2/hcore messages.
package com.zenbefen.core.mobile;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.zenbefen.core.libbox.BoxInstance;
import com.zenbefen.core.libbox.Libbox;
import com.zenbefen.core.libbox.PlatformInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

final class CoreService implements GrpcServer.Handler {
    // hcore.CoreStates
    private static final int STOPPED = 0;
    private static final int STARTING = 1;
    private static final int STARTED = 2;
    private static final int STOPPING = 3;
    // hcore.MessageType
    private static final int EMPTY = 0;
    private static final int EMPTY_CONFIGURATION = 1;
    private static final int ALREADY_STARTED = 2;
    private static final int ALREADY_STOPPED = 3;
    private static final int ERROR_READING_CONFIG = 4;
    private static final int ERROR_PARSING_CONFIG = 5;
    private static final int START_SERVICE = 6;

    private SetupOptions options;
    private PlatformInterface platform;
    private JSONObject settings = new JSONObject();
    private int state = STOPPED;
    private BoxInstance box;

    synchronized void setup(SetupOptions options, PlatformInterface platform) {
        this.options = options;
        this.platform = platform;
    }

    synchronized void requireSetup() {
        if (options == null) {
            throw new IllegalStateException("core not set up");
        }
    }

    @Override
    public byte[] handle(String path, byte[] request) throws GrpcServer.Status {
        Map<Integer, Object> fields = decode(request);
        switch (path) {
            case "/hcore.Core/ChangeZenbefenSettings":
                return changeSettings(text(fields, 1));
            case "/hcore.Core/Start":
                return start(text(fields, 1), text(fields, 2), flag(fields, 6));
            case "/hcore.Core/Stop":
                return stopCall();
            default:
                throw new GrpcServer.Status(12, "unknown method " + path);
        }
    }

    /** ChangeZenbefenSettingsRequest.zenbefen_settings_json (1): the settings the next start uses. */
    private synchronized byte[] changeSettings(String json) {
        try {
            settings = new JSONObject(json);
        } catch (JSONException e) {
            return info(ERROR_PARSING_CONFIG, e.getMessage());
        }
        return info(EMPTY, "");
    }

    /**
     * StartRequest: config_path (1), config_content (2, used instead of the file when set),
     * raw_config (6, the config as it is, without the app settings' inbounds).
     */
    private synchronized byte[] start(String configPath, String configContent, boolean rawConfig) {
        if (options == null) {
            return info(START_SERVICE, "core not set up");
        }
        if (state == STARTED) {
            return info(ALREADY_STARTED, "");
        }
        String content = configContent;
        if (content.isEmpty()) {
            if (configPath.isEmpty()) {
                return info(EMPTY_CONFIGURATION, "");
            }
            File file = new File(configPath);
            if (!file.isAbsolute()) {
                file = new File(options.getBasePath(), configPath);
            }
            try {
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return info(ERROR_READING_CONFIG, e.toString());
            }
        }
        JSONObject config;
        try {
            config = new JSONObject(content);
        } catch (JSONException e) {
            return info(ERROR_PARSING_CONFIG, e.getMessage());
        }
        state = STARTING;
        try {
            box = BoxInstance.start(config, rawConfig ? null : settings, platform);
        } catch (Exception e) {
            state = STOPPED;
            return info(START_SERVICE, String.valueOf(e.getMessage()));
        }
        state = STARTED;
        Libbox.log("started " + (configPath.isEmpty() ? "inline config" : configPath));
        return info(EMPTY, "");
    }

    private synchronized byte[] stopCall() {
        if (state != STARTED) {
            return info(ALREADY_STOPPED, "");
        }
        stop();
        return info(EMPTY, "");
    }

    /** Stops the running box, if any. */
    synchronized void stop() {
        if (box == null) {
            state = STOPPED;
            return;
        }
        state = STOPPING;
        box.close();
        box = null;
        state = STOPPED;
        Libbox.log("stopped");
    }

    /** A CoreInfoResponse: core_state (1), message_type (2), message (3). */
    private byte[] info(int messageType, String message) {
        Buffer buffer = new Buffer();
        ProtoWriter writer = new ProtoWriter(buffer);
        try {
            if (state != STOPPED) {
                ProtoAdapter.INT32.encodeWithTag(writer, 1, state);
            }
            if (messageType != EMPTY) {
                ProtoAdapter.INT32.encodeWithTag(writer, 2, messageType);
            }
            if (!message.isEmpty()) {
                ProtoAdapter.STRING.encodeWithTag(writer, 3, message);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buffer.readByteArray();
    }

    /** Length-delimited fields as strings, varints as longs; other encodings are skipped. */
    private static Map<Integer, Object> decode(byte[] message) throws GrpcServer.Status {
        Map<Integer, Object> fields = new HashMap<>();
        try {
            ProtoReader reader = new ProtoReader(new Buffer().write(message));
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                FieldEncoding encoding = reader.peekFieldEncoding();
                if (encoding == FieldEncoding.LENGTH_DELIMITED) {
                    fields.put(tag, ProtoAdapter.STRING.decode(reader));
                } else if (encoding == FieldEncoding.VARINT) {
                    fields.put(tag, reader.readVarint64());
                } else {
                    reader.readUnknownField(tag);
                }
            }
            reader.endMessageAndGetUnknownFields(token);
        } catch (IOException e) {
            throw new GrpcServer.Status(13, "bad request: " + e.getMessage());
        }
        return fields;
    }

    private static String text(Map<Integer, Object> fields, int tag) {
        Object value = fields.get(tag);
        return value instanceof String ? (String) value : "";
    }

    private static boolean flag(Map<Integer, Object> fields, int tag) {
        Object value = fields.get(tag);
        return value instanceof Long && (Long) value != 0L;
    }
}

/*
 * Packs a job kind with two untyped operands so that one Callable type can be submitted to an
 * executor. call casts action and argument to the types its branch needs, so a mismatched pair
 * fails with ClassCastException only when the task runs. NetworkDnsTransport submits kind 0 with
 * itself and a domain and reads back the InetAddress array. The serializing kinds return a byte
 * array, and the default kind returns the DeviceInfoUtil instance.
 */
package app.update;

import android.content.Context;

import io.sentry.ISerializer;
import io.sentry.SentryBaseEvent;
import io.sentry.Session;
import io.sentry.android.core.DeviceInfoUtil;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.clientreport.ClientReport;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * One Callable for several jobs chosen by kind: 0 resolves a host on a given Network, 1 to 3
 * serialize a Sentry item to bytes, and any other value calls the Sentry Android core with the
 * given options.
 */
public final class CallableTask implements Callable {
    /**
     * Kinds 0 to 3 each require a specific action and argument type pair, and every other value
     * goes to the default branch.
     */
    public final int kind;
    public final Object action;
    public final Object argument;

    public CallableTask(Object action, int kind, Object argument) {
        this.kind = kind;
        this.action = action;
        this.argument = argument;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.kind) {
            case 0:
                // Performs the blocking host lookup of the transport's Network for the domain in
                // argument. The lookup returns every address kind, and the caller filters them by
                // family.
                return ((NetworkDnsTransport) this.action).network.getAllByName((String) this.argument);
            // Cases 1 to 3 differ only in the item type they cast to; each writes into memory with
            // the charset UTF-8.
            case 1: {
                ISerializer serializer = (ISerializer) this.action;
                Session item = (Session) this.argument;
                try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8))) {
                    // An IOException from serialize leaves call as is, since call declares it.
                    // Try-with-resources closes the writer and the stream whether serialize
                    // succeeds or fails.
                    serializer.serialize(item, writer);
                    return stream.toByteArray();
                }
            }
            case 2: {
                ISerializer serializer = (ISerializer) this.action;
                SentryBaseEvent item = (SentryBaseEvent) this.argument;
                try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8))) {
                    serializer.serialize(item, writer);
                    return stream.toByteArray();
                }
            }
            case 3: {
                ISerializer serializer = (ISerializer) this.action;
                ClientReport item = (ClientReport) this.argument;
                try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8))) {
                    serializer.serialize(item, writer);
                    return stream.toByteArray();
                }
            }
            default:
                // Example: kind 4 or -1 ends up here, where action must be a Context and argument
                // a SentryAndroidOptions.
                return DeviceInfoUtil.getInstance(((Context) this.action),
                        (SentryAndroidOptions) this.argument);
        }
    }
}

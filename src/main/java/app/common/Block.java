package app.common;

import app.update.Credentials;

import kotlin.jvm.functions.Function1;

/**
 * One-argument blocks of the app, picked by kind; value is the one value the block captured.
 * Kind 3 is the predicate "is the same credential as value".
 */
public final class Block implements Function1 {
    public final int kind;
    public final Object value;

    public Block(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object invoke(Object argument) {
        switch (this.kind) {
            case 3:
                // RemoveEntryJob drops every pending entry that matches the acknowledged one.
                return ((Credentials) argument).sameAs((Credentials) this.value);
            case 4:
                // RetryExecutor keeps the update download's call in flight on its task, so
                // UpdateManager.cancel and failTask can abort it; null clears it after an attempt.
                ((app.update.UpdateTask) this.value).call = (okhttp3.internal.connection.RealCall) argument;
                return kotlin.Unit.INSTANCE;
            default:
                throw new IllegalStateException("Block kind " + this.kind);
        }
    }
}

package app.core;

import com.zenbefen.zenbefen.constant.Status;

/**
 * Maps a status read from the service binder to the status the client listeners get. Both sides
 * use com.zenbefen.zenbefen.constant.Status, so the value passes through unchanged.
 */
public final class StatusConverter {
    private StatusConverter() {
    }

    public static Status convert(Status status) {
        return status;
    }
}

/*
 * Receives the platform channel's reply to one open request and updates the controller's open
 * flags. Each instance holds the openCount value current when it was made, and each callback
 * changes state only while that count still matches, so replies to an earlier open are ignored.
 */
package app.update;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class OpenBlackBoxResult implements MethodChannel.Result {

    public final BlackBoxController owner;
    public final long token;

    public OpenBlackBoxResult(BlackBoxController owner, long token) {
        this.owner = owner;
        this.token = token;
    }

    /**
     * Errors and notImplemented clear openSent and channelReady but leave openRequested unchanged.
     */
    @Override
    public final void error(String code, String message, Object details) {

        Intrinsics.checkNotNullParameter(code, "code");

        BlackBoxController controller = this.owner;

        if (controller.openCount == token) {
            controller.openSent = false;
            controller.channelReady = false;
        }
    }

    @Override
    public final void success(Object result) {

        BlackBoxController controller = this.owner;

        // A TRUE reply ends the pending request; any other value leaves openRequested set and
        // marks the channel not ready.
        if (controller.openCount == token) {
            controller.openSent = false;

            if (Intrinsics.areEqual(result, Boolean.TRUE)) {
                controller.openRequested = false;
            } else {
                controller.channelReady = false;
            }
        }
    }

    @Override
    public final void notImplemented() {

        BlackBoxController controller = this.owner;

        if (controller.openCount == this.token) {
            controller.openSent = false;
            controller.channelReady = false;
        }
    }
}

package app.update;

import kotlin.jvm.internal.Intrinsics;

/**
 * Callbacks for one open request. Each acts only while the controller's openCount still equals the
 * token, so replies to superseded opens are ignored.
 */
public final class ProbeListener implements G3.o_2 {

    public final BlackBoxController owner;
    public final long token;

    public ProbeListener(BlackBoxController owner, long token) {
        this.owner = owner;
        this.token = token;
    }

    /**
     * Errors and c clear openSent and channelReady but leave openRequested unchanged.
     */
    @Override
    public final void a(String code, String message, Object details) {

        Intrinsics.checkNotNullParameter(code, "code");

        BlackBoxController controller = this.owner;

        if (controller.openCount == token) {
            controller.openSent = false;
            controller.channelReady = false;
        }
    }

    @Override
    public final void b(Object result) {

        BlackBoxController controller = this.owner;

        if (controller.openCount == token) {
            controller.openSent = false;

            // Only a Boolean TRUE clears the pending request; any other result marks the channel
            // not ready.
            if (Intrinsics.areEqual(result, Boolean.TRUE)) {
                controller.openRequested = false;
            } else {
                controller.channelReady = false;
            }
        }
    }

    @Override
    public final void c() {

        BlackBoxController controller = this.owner;

        if (controller.openCount == this.token) {
            controller.openSent = false;
            controller.channelReady = false;
        }
    }
}

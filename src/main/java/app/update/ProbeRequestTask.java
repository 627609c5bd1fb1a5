/*
 * Handles one request message for the probe service. It checks the request id, runs the command
 * selected by what against the service if the message's bind token is still current, and replies
 * to the sender with the same code, an accepted flag in arg1 and the id. Any exception while
 * handling the command counts as a rejection, and a failed reply send is discarded.
 */
package app.update;

import kotlin.Result;
import kotlin.ResultKt;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.zenbefen.zenbefen.BarkTransportProbeService;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public final class ProbeRequestTask implements Runnable {

    public final BarkTransportProbeService service;
    public final int what;
    public final Bundle data;
    public final Messenger replyTo;
    public final long token;

    public ProbeRequestTask(
            BarkTransportProbeService service,
            int what,
            Bundle data,
            Messenger replyTo,
            long token
    ) {
        this.service = service;
        this.what = what;
        this.data = data;
        this.replyTo = replyTo;
        this.token = token;
    }

    @Override
    public final void run() {

        // A missing id ends the task with no reply at all.
        String id = data.getString("id");

        if (id == null) {
            return;
        }

        int length = id.length();

        // Example: an id of 15 or 81 characters is dropped silently, also without a reply; lengths
        // 16 to 80 go on.
        if (length < 16 || length > 80) {
            return;
        }

        int accepted = 0;

        // A token from an older bind skips the command, but the sender still gets a reply with
        // arg1 0.
        if (token == service.bindCount) {

            Object outcome;

            try {

                boolean handled;

                // Request codes: 1 starts a probe, 2 asks whether it is still running, 3 cancels it.
                if (what == 1) {

                    // Starting while another probe is active throws, and the catch below turns
                    // that into a rejected reply.
                    if (service.activeTag != null) {
                        throw new IllegalStateException("Check failed.");
                    }

                    service.startProbe(id, data, token);
                    handled = true;

                } else if (what == 2) {

                    handled = false;

                    // Reports running only if the id matches the active tag, a command server
                    // exists, stop has not been requested, and the deadline has not passed.
                    if (Intrinsics.areEqual(service.activeTag, id) && service.commandServer != null) {

                        AtomicBoolean finished = service.stopRequested;

                        handled = finished != null
                                && !finished.get()
                                && System.nanoTime() < service.deadlineNanos;
                    }

                } else if (what == 3) {

                    if (Intrinsics.areEqual(service.activeTag, id)) {
                        service.stopServer();
                    }

                    // A cancel is accepted even when the id does not match the active probe; in
                    // that case nothing is stopped.
                    handled = true;

                } else {
                    handled = false;
                }

                outcome = handled;

            } catch (Throwable e) {
                // The exception is wrapped as a failure value so the check below can treat it as a
                // rejection instead of letting it escape run.
                outcome = ResultKt.createFailure(e);
            }

            // An outcome of type Result.Failure counts as rejected; otherwise the Boolean decides.
            if ((Boolean) (outcome instanceof Result.Failure ? Boolean.FALSE : outcome)) {
                accepted = 1;
            }
        }

        // With no replyTo the command still runs, but no answer is sent.
        if (replyTo != null) {

            try {

                // The reply reuses the request code as what, so the sender can match it to its
                // request along with the echoed id.
                Message message = Message.obtain(null, what);
                message.arg1 = accepted;

                Bundle reply = new Bundle();
                reply.putString("id", id);
                message.setData(reply);

                replyTo.send(message);

            } catch (Throwable e) {
                // A send failure is wrapped and discarded, so run never throws because of the
                // reply.
                ResultKt.createFailure(e);
            }
        }
    }
}

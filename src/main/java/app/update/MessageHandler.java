/*
 * Routes messages from an Android Handler to worker tasks, chosen by kind. Kind 0 treats target as
 * a ProbeConnection and queues a ReplyTask on its worker. Any other kind treats target as the
 * probe service and queues a ProbeRequestTask on its scheduler. Both paths drop messages whose
 * sendingUid is not this process's uid, and both return true, so every message counts as handled.
 */
package app.update;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.zenbefen.zenbefen.BarkTransportProbeService;

import kotlin.jvm.internal.Intrinsics;

public final class MessageHandler implements Handler.Callback {
    public final int kind;
    public final Object target;

    public MessageHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (this.kind) {
            case 0: {
                // Only messages from this process that are addressed to this connection
                if (msg.sendingUid == Process.myUid() &&
                        Intrinsics.areEqual(msg.getData().getString("id"), ((ProbeConnection) target).clientId)) {
                    int requestCode = msg.what;
                    // Only the exact value 1 sets the flag; 0, 2 or any other arg1 means no
                    // attestation.
                    boolean hasAttestation = (msg.arg1 == 1);
                    ReplyTask task = new ReplyTask((ProbeConnection) target, requestCode, hasAttestation);
                    ((ProbeConnection) target).worker.execute(task);
                }
                return true;
            }
            default: {
                BarkTransportProbeService service = (BarkTransportProbeService) target;
                if (msg.sendingUid == Process.myUid()) {
                    int requestCode = msg.what;
                    // The data is copied before queueing because the task reads it on another
                    // thread after handleMessage returns, when the Message may already be
                    // recycled.
                    Bundle extras = new Bundle(msg.getData());
                    Messenger replyTo = msg.replyTo;
                    // bindCount is read now, so the task carries the generation seen when the
                    // request arrived even if the service is bound again before it runs.
                    long generation = service.bindCount;
                    // After shutdown, requests are dropped rather than submitted, since execute on
                    // a shut-down executor would throw RejectedExecutionException.
                    if (!service.scheduler.isShutdown()) {
                        service.scheduler.execute(new ProbeRequestTask(
                            service, requestCode, extras, replyTo, generation));
                    }
                }
                return true;
            }
        }
    }
}

/*
 * Replies to a Flutter MethodChannel result with the stored Serializable value when run. Every
 * mode makes the same success call, so mode only tells instances apart, and a null value replies
 * success(null).
 */
package app.update;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;

public final class ResultDelivery implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;
    public final Serializable value;

    public ResultDelivery(MethodChannel.Result result, Serializable value, int mode) {
        this.mode = mode;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.result.success(this.value);
                return;
            default:
                this.result.success(this.value);
                return;
        }
    }
}

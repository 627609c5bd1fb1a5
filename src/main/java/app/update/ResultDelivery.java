package app.update;

import java.io.Serializable;

/**
 * Both mode branches deliver the stored value to the result in the same way.
 */
public final class ResultDelivery implements Runnable {
    public final int mode;
    public final F3.o_2 result;
    public final Serializable value;

    public ResultDelivery(F3.o_2 methodResult, Serializable serializable, int i) {
        this.mode = i;
        this.result = methodResult;
        this.value = serializable;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.result.b(this.value);
                return;
            default:
                this.result.b(this.value);
                return;
        }
    }
}

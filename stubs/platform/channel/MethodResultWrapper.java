// Stand-in for a Flutter plugin's MethodResultWrapper (not served): a MethodChannel.Result that
// hands each reply to the wrapped result on the main thread.
package platform.channel;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

public class MethodResultWrapper implements MethodChannel.Result {
    public final MethodChannel.Result wrapped;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MethodResultWrapper(MethodChannel.Result wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void success(Object result) {
        handler.post(() -> wrapped.success(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        handler.post(() -> wrapped.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        handler.post(wrapped::notImplemented);
    }
}

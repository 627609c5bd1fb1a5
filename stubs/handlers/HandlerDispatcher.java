// Stand-in for kotlinx.coroutines.android.HandlerContext (the Android main dispatcher), whose
// handler field is private in the real library: DispatchFunction kind 4 is its merged cancellation
// lambda that removes a delayed resume from that handler.
package handlers;

import android.os.Handler;

public final class HandlerDispatcher {
    public final Handler handler;

    public HandlerDispatcher(Handler handler) {
        this.handler = handler;
    }
}

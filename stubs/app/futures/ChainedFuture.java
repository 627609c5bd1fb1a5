// Stand-in for CameraX's FutureChain (androidx.camera.core.impl.utils.futures), whose completer
// slot is package-private: the completer its resolver attaches once.
package app.futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public class ChainedFuture {
    public CallbackToFutureAdapter.Completer completer;
}

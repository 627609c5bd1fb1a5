package platform.channel;

import androidx.arch.core.util.Function;
import androidx.camera.core.impl.utils.futures.AsyncFunction;

import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * CameraX's AsyncFunction and androidx's Function as one type, for a class that serves as both:
 * apply gives a future where an AsyncFunction is expected and a plain value, possibly null,
 * elsewhere.
 */
public interface TransformBridge extends Function<Object, Object>, AsyncFunction<Object, Object> {
    @Override
    @Nullable
    ListenableFuture<Object> apply(Object input);
}

// Stand-in for the private lazies of sentry-android-replay's WindowSpy (decorViewClass and
// windowField, which the real object keeps private): the hidden DecorView class and its mWindow
// field, each looked up once.
package io.sentry.android.replay.util;

import java.lang.reflect.Field;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class WindowSpy {
    public static final Lazy<Class<?>> decorViewClass = LazyKt.lazy(() -> {
        try {
            return Class.forName("com.android.internal.policy.DecorView");
        } catch (Throwable e) {
            return null;
        }
    });

    public static final Lazy<Field> windowField = LazyKt.lazy(() -> {
        Class<?> decor = decorViewClass.getValue();
        if (decor == null) {
            return null;
        }
        try {
            Field field = decor.getDeclaredField("mWindow");
            field.setAccessible(true);
            return field;
        } catch (Throwable e) {
            return null;
        }
    });

    private WindowSpy() {
    }
}

// Stand-in for an R8-merged Sentry PixelCopy listener (kind 1: a replay screenshot is done).
package io.sentry.android.core.internal.util;

import android.view.PixelCopy;

public final class g_2 implements PixelCopy.OnPixelCopyFinishedListener {
    public final Object owner;
    public final int kind;
    public final Object view;

    public g_2(Object owner, int kind, Object view) {
        this.owner = owner;
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
    }
}

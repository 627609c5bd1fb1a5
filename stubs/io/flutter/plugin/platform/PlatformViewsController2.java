// Stand-in for the Flutter embedding's PlatformViewsController2 (not served): the views by id.
package io.flutter.plugin.platform;

import android.util.SparseArray;

public class PlatformViewsController2 {
    public final SparseArray<Object> platformViews = new SparseArray<>();
}

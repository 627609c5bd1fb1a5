// Stand-in for the Flutter embedding's FlutterView: the view that renders the Dart UI, looked up by
// the mode picker to place its anchor.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}

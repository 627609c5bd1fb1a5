// Stand-in for the share_plus plugin's Share (not served): the context it shares from, whose
// package names the plugin's FileProvider authority (ActionInvoker kind 16).
package dev.fluttercommunity.plus.share;

import android.app.Activity;
import android.content.Context;

public class Share {
    private final Context context;
    private final Activity activity;

    public Share(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public Context getContext() {
        return activity != null ? activity : context;
    }
}

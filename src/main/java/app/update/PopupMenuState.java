package app.update;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/**
 * Holds the view, menu helper, done flag, channel result and listener for one popup menu session,
 * and answers the session's "show" call once the popup closes. listener holds the id of the
 * picked mode, set by the popup's item-click listener; it stays null when nothing was picked.
 */
public final class PopupMenuState {
    public final View view;
    public final ModePicker debugMeta;
    public final ModePopup popupHelper;
    public final Ref.BooleanRef onDone;
    public final MethodChannel.Result onFailure;
    public final Ref.ObjectRef listener;

    public PopupMenuState(View view, ModePicker debugMeta, ModePopup popupHelper, Ref.BooleanRef onDone, MethodChannel.Result onFailure, Ref.ObjectRef listener) {
        this.view = view;
        this.debugMeta = debugMeta;
        this.popupHelper = popupHelper;
        this.onDone = onDone;
        this.onFailure = onFailure;
        this.listener = listener;
    }

    /**
     * The popup closed, after a pick or a dismiss: unless another path has answered already, the
     * popup stops being the picker's current one, the anchor layer is removed and "show" is
     * answered with the picked id (null when none).
     */
    public final void onDismiss() {
        if (this.onDone.element) {
            return;
        }
        this.onDone.element = true;
        if (this.debugMeta.current == this.popupHelper) {
            this.debugMeta.current = null;
        }
        ViewParent parent = this.view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this.view);
        }
        this.onFailure.success(this.listener.element);
    }
}

package app.update;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

/**
 * Holds the view, picker, popup, done flag, channel result and picked id for one popup menu
 * session, and answers the session's "show" call once the popup closes. picked holds the id of the
 * picked mode, set by the popup's item-click listener; it stays null when nothing was picked.
 */
public final class PopupMenuState {
    public final View view;
    public final ModePicker picker;
    public final ModePopup popup;
    public final Ref.BooleanRef done;
    public final MethodChannel.Result result;
    public final Ref.ObjectRef picked;

    public PopupMenuState(View view, ModePicker picker, ModePopup popup, Ref.BooleanRef done, MethodChannel.Result result, Ref.ObjectRef picked) {
        this.view = view;
        this.picker = picker;
        this.popup = popup;
        this.done = done;
        this.result = result;
        this.picked = picked;
    }

    /**
     * The popup closed, after a pick or a dismiss: unless another path has answered already, the
     * popup stops being the picker's current one, the anchor layer is removed and "show" is
     * answered with the picked id (null when none).
     */
    public final void onDismiss() {
        if (this.done.element) {
            return;
        }
        this.done.element = true;
        if (this.picker.current == this.popup) {
            this.picker.current = null;
        }
        ViewParent parent = this.view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this.view);
        }
        this.result.success(this.picked.element);
    }
}

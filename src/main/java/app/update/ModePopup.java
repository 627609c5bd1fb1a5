package app.update;

import android.view.MenuItem;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

/**
 * One mode-picker popup: its menu, the helper that shows it, the listener told of a picked item
 * and the session answered when the popup closes. As the menu's callback it passes item picks to
 * the listener; as the helper's dismiss listener it closes the session.
 */
public final class ModePopup implements MenuBuilder.Callback, PopupWindow.OnDismissListener {
    public MenuBuilder menu;
    public MenuPopupHelper helper;
    public PopupMenu.OnMenuItemClickListener itemClickListener;
    public PopupMenuState session;

    /** Closes the popup if it is showing; the session is answered through onDismiss. */
    public void dismiss() {
        this.helper.dismiss();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        PopupMenu.OnMenuItemClickListener listener = this.itemClickListener;
        return listener != null && listener.onMenuItemClick(item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
    }

    @Override
    public void onDismiss() {
        PopupMenuState state = this.session;
        if (state != null) {
            state.onDismiss();
        }
    }
}

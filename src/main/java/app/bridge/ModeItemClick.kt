package app.bridge

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import kotlin.jvm.internal.Ref

/**
 * Item-click listener of the mode-picker popup (kind 7, the only kind): an item's id is the index
 * of its row, and the row's "id" is kept in [picked] so that the dismissal answers "show" with it.
 */
class ModeItemClick(
    @JvmField val rows: List<Map<*, *>>,
    @JvmField val kind: Int,
    @JvmField val picked: Ref.ObjectRef<Any?>,
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val row = rows.getOrNull(item.itemId) ?: return false
        picked.element = row["id"]
        return true
    }
}

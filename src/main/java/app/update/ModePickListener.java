/*
 * Click handler for a list of modes on the tile preferences screen, with two paths chosen by slot.
 * With a slot, the picked mode id is saved to BarkModeStore for that slot and read back to confirm
 * it. The matching quick-settings tile is then asked to refresh, and the activity closes. Without
 * a slot, the list is disabled and BarkNativeCommand switches to the mode. A TaskCallback of kind
 * 0 then either re-enables the list or closes the activity when the command finishes.
 */
package app.update;

import android.content.ComponentName;
import android.service.quicksettings.TileService;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.bridge.HashHelper;

import com.zenbefen.zenbefen.BarkModeStore;
import com.zenbefen.zenbefen.BarkNativeCommand;
import com.zenbefen.zenbefen.BarkTilePreferencesActivity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ModePickListener implements AdapterView.OnItemClickListener {
    private final BarkTilePreferencesActivity activity;
    private final ListView listView;
    private final List modes;
    private final Integer slot;
    private final TextView statusView;

    public ModePickListener(List modes, Integer slot, BarkTilePreferencesActivity activity, TextView statusView, ListView listView) {
        this.modes = modes;
        this.slot = slot;
        this.activity = activity;
        this.statusView = statusView;
        this.listView = listView;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes modes directly, so modes must be in the same order as the adapter's
        // rows.
        BarkModeStore.Mode mode = (BarkModeStore.Mode) this.modes.get(position);
        Integer slot = this.slot;
        BarkTilePreferencesActivity activity = this.activity;
        TextView statusView = this.statusView;
        if (slot != null) {
            BarkModeStore barkModeStore = BarkModeStore.INSTANCE;
            barkModeStore.assign(slot, mode.getId());
            // Reading the slot back confirms that the store kept the id. If it did not, the status
            // text asks the user to retry and the screen stays open.
            if (Intrinsics.areEqual(barkModeStore.assigned(slot), mode.getId())) {
                int slotNumber = slot.intValue();
                Intrinsics.checkNotNullParameter(activity, "context");
                // Slots run from 1 to 6; any other value throws before a tile is addressed.
                if (!(1 <= slotNumber && slotNumber < 7)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Slot 1 uses the bare ModeTileService class name and every other slot appends its
                // number, so slot 3 addresses ModeTileService3.
                TileService.requestListeningState(activity, new ComponentName(activity, HashHelper.concat("com.zenbefen.zenbefen.bg.ModeTileService", slotNumber == 1 ? "" : String.valueOf(slotNumber))));
                activity.finish();
                return;
            }
            statusView.setText("Не удалось сохранить режим. Повторите попытку");
            return;
        }
        ListView listView = this.listView;
        listView.setEnabled(false);
        statusView.setText("Переключение…");
        BarkNativeCommand.INSTANCE.execute(true, mode.getId(), new TaskCallback(activity, statusView, listView, 0));
    }
}

/*
 * Carries out a tile click once its checks pass. It either opens the tile preferences screen for
 * the tile's mode slot, or it requests and executes a VPN command for the chosen mode. The click's
 * sequence, intent revision and mode are captured at construction and compared with the tile's
 * current values when invoke runs, so a stale click returns with no side effects.
 */
package app.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.zenbefen.zenbefen.BarkModeStore;
import com.zenbefen.zenbefen.BarkNativeCommand;
import com.zenbefen.zenbefen.BarkTilePreferencesActivity;
import com.zenbefen.zenbefen.bg.TileService;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class TileToggleAction implements Function0 {
    public final boolean showActivity;
    public final long sequence;
    public final String intentKey;
    public final String modeId;
    public final TileService service;

    public TileToggleAction(TileService tileService, long sequence, String intentKey, String modeId, boolean showActivity) {
        this.service = tileService;
        this.sequence = sequence;
        this.intentKey = intentKey;
        this.modeId = modeId;
        this.showActivity = showActivity;
    }

    @Override
    public Object invoke() {
        TileService tileService = this.service;

        // A newer click changes clickSequence, and a changed intent revision no longer equals
        // intentKey; either one makes this action a no-op.
        if (!tileService.destroyed && sequence == tileService.clickSequence
            && Intrinsics.areEqual(VpnSessionManager.companion.currentIntent$app_release().revision, intentKey)) {
            // When the slot's assigned mode is no longer modeId, the action stops here without
            // redrawing the tile.
            if (tileService.hasMode() && !Intrinsics.areEqual(BarkModeStore.INSTANCE.assigned(tileService.modeIndex()), modeId)) {
                return Unit.INSTANCE;
            }

            // Without a mode slot every mode counts as present; otherwise it must be one of the tile modes.
            boolean exists = true;
            if (tileService.hasMode()) {
                List<BarkModeStore.Mode> tileModes = BarkModeStore.INSTANCE.tileModes();
                exists = false;
                Iterator<BarkModeStore.Mode> iterator = tileModes.iterator();
                while (iterator.hasNext()) {
                    if (Intrinsics.areEqual(iterator.next().getId(), this.modeId)) {
                        exists = true;
                        break;
                    }
                }
            }

            // With showActivity false, a missing mode still falls through to the command path
            // below.
            if (showActivity && !exists) {
                Intent preferences = new Intent(tileService, BarkTilePreferencesActivity.class)
                    .putExtra("bark.modeTileSlot", tileService.modeIndex()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intrinsics.checkNotNullExpressionValue(preferences, "addFlags(...)");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // The request code is the slot index plus 40, for example 42 for slot 2, which
                    // gives each slot its own PendingIntent under FLAG_UPDATE_CURRENT.
                    tileService.startActivityAndCollapse(PendingIntent.getActivity(tileService, tileService.modeIndex() + 40, preferences, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                } else {
                    tileService.startActivityAndCollapse(preferences);
                }
            } else {
                String requestIntent = null;
                // If requestIntent throws, a fixed error subtitle is shown and lastIntentKey is
                // set to the current revision; requestIntent stays null, so nothing is executed.
                try {
                    requestIntent = BarkNativeCommand.INSTANCE.requestIntent$app_release(showActivity, modeId);
                } catch (Exception unused) {
                    tileService.subtitleOverride = "Не удалось сохранить команду VPN";
                    tileService.lastIntentKey = VpnSessionManager.companion.currentIntent$app_release().revision;
                }
                if (requestIntent != null) {
                    // The old subtitle is cleared before execution, and TileCommandCallback may
                    // set the command's result text later.
                    tileService.subtitleOverride = null;
                    BarkNativeCommand.INSTANCE.executeAccepted$app_release(showActivity, requestIntent, modeId, new TileCommandCallback(tileService, requestIntent, showActivity));
                }
                // Redraws the tile whether or not a command was started.
                tileService.updateTile();
            }
        }

        return Unit.INSTANCE;
    }
}

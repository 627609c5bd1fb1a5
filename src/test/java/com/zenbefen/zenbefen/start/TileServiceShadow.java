package com.zenbefen.zenbefen.start;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

/**
 * The system's part of TileService.startActivityAndCollapse(PendingIntent) (API 34 and later),
 * which Robolectric leaves to a system service that is not there: the pending intent is sent, so
 * the activity start is recorded as the system launches it.
 */
@Implements(TileService.class)
public class TileServiceShadow extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}

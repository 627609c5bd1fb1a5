package app.runnable;

import android.os.SystemClock;

import com.zenbefen.zenbefen.bg.TileService;

/**
 * The tile's refresh loop while it listens: redraws the tile every second (the tunnel and cleanup
 * state it shows change without a status callback) and asks the service for its status again once
 * the last request is older than 30 seconds.
 */
public final class RefreshRunnable implements Runnable {
    public static final long INTERVAL_MS = 1000L;
    public static final long STATUS_MAX_AGE_MS = 30000L;

    public final TileService tile;

    public RefreshRunnable(TileService tile) {
        this.tile = tile;
    }

    @Override
    public void run() {
        if (!tile.listening || tile.destroyed) {
            return;
        }
        tile.updateTile();
        if (SystemClock.elapsedRealtime() - tile.lastRefreshTime >= STATUS_MAX_AGE_MS) {
            tile.requestStatus();
        }
        tile.handler.postDelayed(this, INTERVAL_MS);
    }
}

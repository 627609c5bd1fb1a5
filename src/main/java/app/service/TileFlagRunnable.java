/*
 * Deferred update of a tile's error flag: kind 0 clears hasError and any other kind sets it. This
 * happens only while the tile is listening and its revision still equals the generation captured
 * at posting, so a runnable outlived by a newer revision does nothing.
 */
package app.service;

import com.zenbefen.zenbefen.bg.TileService;

public final class TileFlagRunnable implements Runnable {
    public final int kind;
    public final long generation;
    public final TileService tile;

    public TileFlagRunnable(TileService tileService, long generation, int kind) {
        this.kind = kind;
        this.tile = tileService;
        this.generation = generation;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (tile.listening && generation == tile.revision) {
                    tile.hasError = false;
                    tile.updateTile();
                }
                return;

            default:
                if (tile.listening && generation == tile.revision) {
                    tile.hasError = true;
                    tile.updateTile();
                }
                return;
        }
    }
}

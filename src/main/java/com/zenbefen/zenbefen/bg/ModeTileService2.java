/*
 * Quick Settings tile for mode slot 2, which TileService reads through modeIndex.
 */
package com.zenbefen.zenbefen.bg;

public final class ModeTileService2 extends TileService {

    public final int index;

    public ModeTileService2() {
        index = 2;
    }

    @Override
    public final int modeIndex() {
        return index;
    }
}

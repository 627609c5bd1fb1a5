/*
 * Quick Settings tile for mode slot 3, which TileService reads through modeIndex.
 */
package com.zenbefen.zenbefen.bg;

public final class ModeTileService3 extends TileService {

    public final int index;

    public ModeTileService3() {
        index = 3;
    }

    @Override
    public final int modeIndex() {
        return index;
    }
}

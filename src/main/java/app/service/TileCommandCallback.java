/*
 * Receives the result text of a tile command. If the tile is not destroyed and intentMatches still
 * accepts this command and strict flag, the text becomes the tile subtitle, the command is
 * recorded as lastIntentKey and the tile is redrawn; otherwise the result is dropped.
 */
package app.service;

import com.zenbefen.zenbefen.bg.TileService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TileCommandCallback implements Function1 {

    public final TileService service;
    public final String command;
    public final boolean strict;

    public TileCommandCallback(TileService tileService, String command, boolean strict) {
        this.service=tileService;
        this.command=command;
        this.strict=strict;
    }

    @Override
    public Object invoke(Object obj) {
        String result = (String)obj;
        TileService tileService = this.service;
        if(!tileService.destroyed && VpnSessionManager.companion.intentMatches$app_release(this.command,this.strict)) {
            tileService.subtitleOverride = result;
            tileService.lastIntentKey = this.command;
            tileService.updateTile();
        }
        return Unit.INSTANCE;
    }
}

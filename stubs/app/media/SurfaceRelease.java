// Stand-in for CameraX's private extra-preview lambda that releases the surface and its texture
// once the request is done with them (kind 0, the only kind).
package app.media;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.camera.core.SurfaceRequest;
import androidx.core.util.Consumer;

public final class SurfaceRelease implements Consumer<SurfaceRequest.Result> {
    public final Surface surface;
    public final int kind;
    public final SurfaceTexture texture;

    public SurfaceRelease(Surface surface, int kind, SurfaceTexture texture) {
        this.surface = surface;
        this.kind = kind;
        this.texture = texture;
    }

    @Override
    public void accept(SurfaceRequest.Result result) {
        surface.release();
        texture.release();
    }
}

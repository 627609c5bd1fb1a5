package app.update;

import R1.D5;

import app.bridge2.MultiAdapter;
import app.core.ApkVerifier;

import com.zenbefen.zenbefen.MainActivity;

import java.io.File;

public final class DownloadReleaseJob extends X3.h_2 implements f4.p_2 {
    public final MultiAdapter holder;
    public final File targetFile;
    public final long releaseSize;
    public final String releaseName;

    public DownloadReleaseJob(MultiAdapter multiAdapter, File file, long j, String str, V3.d_2 continuation) {
        super(2, continuation);
        this.holder = multiAdapter;
        this.targetFile = file;
        this.releaseSize = j;
        this.releaseName = str;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        return ((DownloadReleaseJob) g((V3.d_2) obj2, (q4.t_2) obj)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        // g copies all four fields, so every run checks the same file.
        return new DownloadReleaseJob(this.holder, this.targetFile, this.releaseSize, this.releaseName, continuation);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        // holder.delegate must be a MainActivity or the cast throws. File, expected size and name
        // pass through unchanged from the constructor; the last argument is always null.
        ApkVerifier.verifyApk((MainActivity) this.holder.delegate, this.targetFile, this.releaseSize, this.releaseName, null);
        return R3.l_2.a;
    }
}

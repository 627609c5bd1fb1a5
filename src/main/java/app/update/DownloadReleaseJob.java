package app.update;

import app.bridge2.MultiAdapter;
import app.core.ApkVerifier;

import com.zenbefen.zenbefen.MainActivity;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DownloadReleaseJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MultiAdapter holder;
    public final File targetFile;
    public final long code;
    public final String sha256;

    public DownloadReleaseJob(MultiAdapter holder, File targetFile, long code, String sha256, Continuation continuation) {
        super(2, continuation);
        this.holder = holder;
        this.targetFile = targetFile;
        this.code = code;
        this.sha256 = sha256;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DownloadReleaseJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // create copies all four fields, so every run checks the same file.
        return new DownloadReleaseJob(this.holder, this.targetFile, this.code, this.sha256, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // holder.delegate must be a MainActivity or the cast throws. File, version code and digest
        // pass through unchanged from the constructor; the last argument is always null.
        try {
            ApkVerifier.verifyApk((MainActivity) this.holder.delegate, this.targetFile, this.code, this.sha256, null);
        } catch (Exception e) {
            // A suspend body declares no checked exceptions; the verifier's pass through as they are.
            throw sneakyThrow(e);
        }
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

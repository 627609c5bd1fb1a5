package app.update;

import app.bridge.TaskDispatcher;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import androidx.camera.camera2.internal.StreamUseCaseUtil;
import androidx.camera.camera2.internal.SupportedSurfaceCombination;
import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.SurfaceConfig;

import com.zenbefen.zenbefen.BarkTransportProbeService;
import com.zenbefen.zenbefen.BarkUpdateDownloadService;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * One task type for unrelated jobs chosen by kind; owner and argument are cast to a different type
 * per kind, so a mismatched pair fails with ClassCastException.
 */
public final class DispatchTask implements Function0 {

    public final int kind;
    public final Object owner;
    public final Object argument;

    public DispatchTask(Object owner, int kind, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public Object invoke() {
        Object result = Unit.INSTANCE;
        int classId = this.kind;
        Object self = this.owner;
        Object aux = this.argument;

        if (classId == 0) {
            BlackBoxStore self1 = (BlackBoxStore) self;
            Credentials aux1 = (Credentials) aux;
            BlackBoxState state = self1.readState();
            // With 31 or more pending entries the task aborts before anything is written.
            if (state.pending.size() >= 31) {
                throw new IllegalStateException("Check failed.");
            }
            Credentials rec = state.current;
            if (rec != null) {
                // Saving the same credentials again does not push them onto the pending list.
                if (rec.sameAs(aux1)) {
                    rec = null;
                }
                if (rec != null) {
                    BlackBoxStore.addPending(state, rec);
                }
            }
            // Switching to other credentials turns notifications off and resets the cursor to 0;
            // the same credentials keep both.
            if (!aux1.sameAs(state.current)) {
                state.notifications = false;
                state.cursor = 0L;
            }
            state.current = aux1;
            self1.writeState(state);
            return result;
        } else if (classId == 1) {
            BarkTransportProbeService self1 = (BarkTransportProbeService) self;
            String aux1 = (String) aux;
            int koncheno = BarkTransportProbeService.NO_FLAGS;

            try {
                // Scheduling failures are reported, not thrown, so the caller still gets the unit
                // result.
                self1.scheduler.execute(new TaskDispatcher(self1, 25, aux1));
            } catch (Throwable tr) {
                ResultKt.createFailure(tr);
            }
            return result;

        } else if (classId == 2) {

            UpdateTask self1 = (UpdateTask) aux;
            BarkUpdateDownloadService self2 = (BarkUpdateDownloadService) self;
            int ostalenoZadachi = BarkUpdateDownloadService.defaultFlags;
            self2.finishTask(self1, false, false, false);
            return result;

        } else if (classId == 3) {

            Class self1 = (Class) self;
            com.squareup.wire.Message.Builder aux2;
            // If the owner class is a supertype of KotlinConstructorBuilder, one is built from the argument class;
            // otherwise the class is created reflectively, which needs an accessible no-arg
            // constructor, and failures are rethrown unchecked.
            if (self1.isAssignableFrom(com.squareup.wire.KotlinConstructorBuilder.class)) {
                aux2 = new com.squareup.wire.KotlinConstructorBuilder((Class) aux);
            } else {
                Object obj;
                try {
                    obj = self1.newInstance();
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
                Intrinsics.checkNotNull(obj);
                aux2 = (com.squareup.wire.Message.Builder) obj;
            }
            return aux2;

        } else {

            SupportedSurfaceCombination self1 = (SupportedSurfaceCombination) self;
            List aux1 = (List) aux;
            boolean allSupported = false;
            self1.getClass();
            Config.Option config = StreamUseCaseUtil.STREAM_USE_CASE_STREAM_SPEC_OPTION;
            CameraCharacteristicsCompat compat = characteristicsOf(self1);
            Intrinsics.checkNotNullParameter(compat, "characteristicsCompat");
            Intrinsics.checkNotNullParameter(aux1, "surfaceConfigs");
            // true only when every surface config uses a stream use case the camera supports
            do {
                // Stream use cases exist only from API 33, so older devices always get false.
                if (Build.VERSION.SDK_INT < 33) {
                    allSupported = false;
                    break;
                }
                long[] xy = (long[]) compat.get(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES);
                // A camera listing no use cases supports none.
                if (xy == null || xy.length == 0) {
                    allSupported = false;
                    break;
                }
                HashSet set = new HashSet();
                for (long vala : xy) {
                    set.add(vala);
                }
                allSupported = true;
                // An empty config list gives true once the camera lists any use case.
                for (SurfaceConfig krudBreakStream : (Iterable<SurfaceConfig>) aux1) {
                    if (!set.contains(krudBreakStream.getStreamUseCase().getValue())) {
                        allSupported = false;
                        break;
                    }
                }
            } while(false);
            return allSupported == true ? true : false;
        }
    }

    // SupportedSurfaceCombination keeps its camera characteristics in a private field with no
    // getter, so the copied CameraX branch reads it reflectively.
    private static CameraCharacteristicsCompat characteristicsOf(SupportedSurfaceCombination combination) {
        try {
            Field field = SupportedSurfaceCombination.class.getDeclaredField("mCharacteristics");
            field.setAccessible(true);
            return (CameraCharacteristicsCompat) field.get(combination);
        } catch (ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

/*
 * Runs one of five unrelated jobs chosen by kind, casting owner and argument to the types that job
 * expects, so a wrong pairing fails with ClassCastException. Kind 0 stores new credentials in the
 * black-box state, kind 1 queues a probe on the transport service's scheduler and kind 2 finishes
 * an update task. Kind 3 creates a Wire message builder, and any other kind reports whether a
 * camera supports every requested stream use case. Kinds 0, 1 and 2 return Unit, kind 3 returns
 * the builder and the last returns a Boolean.
 */
package app.update;

import app.bridge.TaskDispatcher;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import androidx.camera.camera2.internal.SupportedSurfaceCombination;
import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat;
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
        int kind = this.kind;
        Object owner = this.owner;
        Object argument = this.argument;

        if (kind == 0) {
            BlackBoxStore store = (BlackBoxStore) owner;
            Credentials credentials = (Credentials) argument;
            BlackBoxState state = store.readState();
            // The limit is checked before the old credentials are moved, so a state already
            // holding 31 pending entries throws before anything is written.
            if (state.pending.size() >= 31) {
                throw new IllegalStateException("Check failed.");
            }
            Credentials rec = state.current;
            // The previous current credentials go to the pending list unless they match the new
            // ones, so resubmitting the same credentials adds nothing.
            if (rec != null) {
                if (rec.sameAs(credentials)) {
                    rec = null;
                }
                if (rec != null) {
                    BlackBoxStore.addPending(state, rec);
                }
            }
            // This compares against the old current value, which is still in place here. A change
            // turns notifications off and restarts the cursor, so a cursor of 40 becomes 0.
            if (!credentials.sameAs(state.current)) {
                state.notifications = false;
                state.cursor = 0L;
            }
            state.current = credentials;
            store.writeState(state);
            return result;
        } else if (kind == 1) {
            BarkTransportProbeService service = (BarkTransportProbeService) owner;
            String tag = (String) argument;

            try {
                // Any Throwable from execute, such as a rejected task, is caught and the created
                // failure is discarded, so this branch never throws.
                service.scheduler.execute(new TaskDispatcher(service, 25, tag));
            } catch (Throwable tr) {
                ResultKt.createFailure(tr);
            }
            return result;

        } else if (kind == 2) {

            UpdateTask task = (UpdateTask) argument;
            BarkUpdateDownloadService service = (BarkUpdateDownloadService) owner;
            service.finishTask(task, false, false, false);
            return result;

        } else if (kind == 3) {

            Class builderClass = (Class) owner;
            com.squareup.wire.Message.Builder builder;
            // If the owner class is a supertype of KotlinConstructorBuilder, one is built from the argument class;
            // otherwise the class is created reflectively, which needs an accessible no-arg
            // constructor, and failures are rethrown unchecked.
            if (builderClass.isAssignableFrom(com.squareup.wire.KotlinConstructorBuilder.class)) {
                builder = new com.squareup.wire.KotlinConstructorBuilder((Class) argument);
            } else {
                Object instance;
                try {
                    instance = builderClass.newInstance();
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
                Intrinsics.checkNotNull(instance);
                builder = (com.squareup.wire.Message.Builder) instance;
            }
            return builder;

        } else {

            SupportedSurfaceCombination combination = (SupportedSurfaceCombination) owner;
            List surfaceConfigs = (List) argument;
            boolean allSupported = false;
            // getClass throws NullPointerException here if the owner is null, before the
            // reflective read.
            combination.getClass();
            CameraCharacteristicsCompat compat = characteristicsOf(combination);
            Intrinsics.checkNotNullParameter(compat, "characteristicsCompat");
            Intrinsics.checkNotNullParameter(surfaceConfigs, "surfaceConfigs");
            // true only when every surface config uses a stream use case the camera supports
            do {
                // SCALER_AVAILABLE_STREAM_USE_CASES is an API 33 characteristic, so older devices
                // always get false.
                if (Build.VERSION.SDK_INT < 33) {
                    allSupported = false;
                    break;
                }
                long[] useCases = (long[]) compat.get(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES);
                if (useCases == null || useCases.length == 0) {
                    allSupported = false;
                    break;
                }
                HashSet set = new HashSet();
                for (long useCase : useCases) {
                    set.add(useCase);
                }
                // The flag starts true, so an empty surfaceConfigs list yields true once the
                // camera reports any use case. Example: use cases {1, 4} with configs using 1 and
                // 3 stops at 3 and returns false.
                allSupported = true;
                for (SurfaceConfig surfaceConfig : (Iterable<SurfaceConfig>) surfaceConfigs) {
                    if (!set.contains(surfaceConfig.getStreamUseCase().getValue())) {
                        allSupported = false;
                        break;
                    }
                }
            } while(false);
            return allSupported;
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

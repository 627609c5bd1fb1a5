package app.update;

import app.core.ErrorReporter;

import app.bridge.TaskDispatcher;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import com.zenbefen.zenbefen.BarkTransportProbeService;
import com.zenbefen.zenbefen.BarkUpdateDownloadService;

import java.util.HashSet;
import java.util.List;

/**
 * One task type for unrelated jobs chosen by kind; owner and argument are cast to a different type
 * per kind, so a mismatched pair fails with ClassCastException.
 */
public final class DispatchTask implements f4.a_2 {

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
        Object result = R3.l_2.a;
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
                ErrorReporter.report(tr);
            }
            return result;

        } else if (classId == 2) {

            UpdateInfo self1 = (UpdateInfo) aux;
            BarkUpdateDownloadService self2 = (BarkUpdateDownloadService) self;
            int ostalenoZadachi = BarkUpdateDownloadService.defaultFlags;
            self2.finishTask(self1, false, false, false);
            return result;

        } else if (classId == 3) {

            Class self1 = (Class) self;
            com.squareup.wire.u_2 aux2;
            // If the owner class is a supertype of r_2, an r_2 is built from the argument class;
            // otherwise the class is created reflectively, which needs an accessible no-arg
            // constructor, and failures are rethrown unchecked.
            if (self1.isAssignableFrom(com.squareup.wire.r_2.class)) {
                aux2 = new com.squareup.wire.r_2((Class) aux);
            } else {
                Object obj;
                try {
                    obj = self1.newInstance();
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
                g4.i.b(obj);
                aux2 = (com.squareup.wire.u_2) obj;
            }
            return aux2;

        } else {

            v.k0_2 self1 = (v.k0_2) self;
            List aux1 = (List) aux;
            boolean allSupported = false;
            self1.getClass();
            I.g_2 config = v.i0_2.a;
            w.i compat = self1.m;
            g4.i.e(compat, "characteristicsCompat");
            g4.i.e(aux1, "surfaceConfigs");
            // true only when every surface config uses a stream use case the camera supports
            do {
                // Stream use cases exist only from API 33, so older devices always get false.
                if (Build.VERSION.SDK_INT < 33) {
                    allSupported = false;
                    break;
                }
                long[] xy = (long[]) compat.a(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES);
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
                for (I.L0_2 krudBreakStream : (Iterable<I.L0_2>) aux1) {
                    if (!set.contains(krudBreakStream.c.a())) {
                        allSupported = false;
                        break;
                    }
                }
            } while(false);
            return allSupported == true ? true : false;
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

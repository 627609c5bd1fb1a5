/*
 * Binder that answers transaction code 1 by reading a file descriptor and replying 1 or 0 for
 * whether it was protected. Other codes get the default Binder handling. A caller from another
 * uid, a missing reply parcel or a missing descriptor returns false with no reply. Protection
 * needs an active gate, a probe that returns true and a protect callback that returns true for the
 * raw fd. Any exception counts as not protected. Once read, the descriptor is closed on both the
 * normal and the exception path.
 */
package com.zenbefen.zenbefen;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;

import android.os.Binder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.update.ProbeConnection;

import kotlin.jvm.functions.Function1;

/** Binder that protects probe socket descriptors sent from this app's own process. */
public final class ProbeSocketProtector extends Binder {
    public final ProbeConnection gate;
    public final Function1 protect;

    public ProbeSocketProtector(ProbeConnection probeConnection, Function1 callback) {
        this.gate = probeConnection;
        this.protect = callback;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        // Only callers running under this app's own uid are served.
        if (Binder.getCallingUid() != android.os.Process.myUid() || reply == null) {
            return false;
        }
        ParcelFileDescriptor descriptor = data.readFileDescriptor();
        if (descriptor == null) {
            return false;
        }
        boolean isProtected;
        try {
            ProbeConnection gate = this.gate;
            Function1 protect = this.protect;
            Object result;
            try {
                // && short-circuits, so with the gate inactive neither probe nor protect runs.
                result = Boolean.valueOf(gate.active && ((Boolean) gate.probe.invoke()).booleanValue() && ((Boolean) protect.invoke(Integer.valueOf(descriptor.getFd()))).booleanValue());
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            isProtected = ((Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result)).booleanValue();
        } catch (Throwable th2) {
            try {
                throw th2;
            } finally {
                // Closes the descriptor, then lets the original throwable propagate.
                CloseableKt.closeFinally(descriptor, th2);
            }
        }
        // protect works on the fd number, so the descriptor is closed only after protect has
        // returned.
        CloseableKt.closeFinally(descriptor, null);
        reply.writeInt(isProtected ? 1 : 0);
        return true;
    }
}
